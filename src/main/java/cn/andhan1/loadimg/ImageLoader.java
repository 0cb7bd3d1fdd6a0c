/*
 * Fetches one image per call on a new thread, decodes the bytes into a bitmap and posts the
 * drawable to the main thread, where the callback gets it with the original url. Bytes that do not
 * decode, and any exception, are only logged, so the callback is then not called.
 */
package cn.andhan1.loadimg;

import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import cn.andhan1.util.StreamTool;

/** Downloads an image on a worker thread and hands it to the callback on the main thread. */
public class ImageLoader {
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void loadDrawable(final String url, final RequestCallback cb) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					byte[] data = StreamTool.read(conn.getInputStream());
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap == null) {
						Log.w("ImageLoader", "不是图片: " + url);
						return;
					}
					final BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
					// Posting through the main-looper handler lets the callback touch views
					// directly.
					handler.post(new Runnable() {
						public void run() {
							cb.imageLoaded(drawable, url);
						}
					});
				} catch (Exception e) {
					Log.w("ImageLoader", "加载失败: " + url, e);
				}
			}
		}).start();
	}
}
