package cn.andhan1.loadimg;

import android.graphics.drawable.Drawable;

/** Receives an image loaded by ImageLoader, on the main thread. */
public interface RequestCallback {
	void imageLoaded(Drawable drawable, String imageUrl);
}
