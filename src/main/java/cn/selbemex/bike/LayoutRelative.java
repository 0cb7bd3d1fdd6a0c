package cn.selbemex.bike;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Root of the slide menu. Every touch goes through a GestureDetector; once a drag turns out to be
 * horizontal the layout takes the rest of the gesture from its children (so taps still reach them),
 * reports each step through doOnScroll and the lifting finger through doOnRelease.
 */
public class LayoutRelative extends RelativeLayout {

	public interface OnScrollListener {
		void doOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		void doOnRelease();
	}

	private GestureDetector mGestureDetector;
	private OnScrollListener mListener;
	private boolean bScrolling;// 当前手势是水平拖动

	public LayoutRelative(Context context) {
		this(context, null);
	}

	public LayoutRelative(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!bScrolling && e1 != null
						&& Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
					bScrolling = true;
				}
				if (bScrolling && mListener != null) {
					mListener.doOnScroll(e1, e2, distanceX, distanceY);
				}
				return bScrolling;
			}
		});
		mGestureDetector.setIsLongpressEnabled(false);
	}

	public void setOnScrollListener(OnScrollListener l) {
		mListener = l;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			bScrolling = false;
		}
		mGestureDetector.onTouchEvent(ev);
		boolean handled = super.dispatchTouchEvent(ev);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && bScrolling) {
			bScrolling = false;
			if (mListener != null) {
				mListener.doOnRelease();
			}
		}
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return bScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;// 拦截后的拖动由本布局接收
	}
}
