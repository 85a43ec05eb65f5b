package com.fennotix.web;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import com.fennotix.TinyApplication;

/**
 * Extends the standard {@link WebView}:
 * <ol>
 * <li>can make its background transparent and</li>
 * <li>remembers and restores its vertical scroll position.</li>
 * </ol>
 */
public class TinyWebView extends WebView {

	protected static final String TAG = TinyWebView.class.getName();

	public TinyWebView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public TinyWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public TinyWebView(final Context context) {
		super(context);
	}

	/**
	 * Last vertical offset reported by onScrollChanged. A value of 0 means there is nothing to
	 * restore.
	 */
	private volatile int verticalOrigin = 0;

	/**
	 * Make the WebView background transparent
	 */
	public void setBackgroundToTransparent() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// Alpha 1 of 255 looks transparent while not being fully transparent.
			this.setBackgroundColor(Color.argb(1, 0, 0, 0));
		} else {
			this.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void restoreScrollPositionOfWebView() {
		// Captured before posting because onScrollChanged keeps overwriting verticalOrigin, e.g.
		// back to 0 while the page reloads.
		final int savedVerticalOrigin = this.verticalOrigin;
		// Only restore if a scroll position was recorded
		if (this.verticalOrigin > 0) {
			final TinyWebView view = this;
			// Restore the scroll state only once the page is back at the top
			Runnable waitForScrollToBeZeroRunnable = new Runnable() {

				@Override
				public void run() {
					if (view.getScrollY() > 0) {
						// Polls every 10 ms with no limit until the page is at the top. If it
						// never gets there, this keeps reposting.
						view.postDelayed(this, 10);
					} else {
						if (TinyApplication.DEBUG) {
							Log.d(TAG, "Restoring webview scroll state to " + savedVerticalOrigin);
						}
						view.scrollTo(0, savedVerticalOrigin);
					}
				}
			};
			this.postDelayed(waitForScrollToBeZeroRunnable, 10);
		}
	}

	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		this.verticalOrigin = t;
	}

	public int getVerticalOrigin() {
		return verticalOrigin;
	}
}
