/*
 * Wraps a TinyWebView in the pull-to-refresh library's base view: the library calls
 * createRefreshableView for the inner view and asks isReadyForPull whether a downward drag starts
 * a pull. The indicator methods drive the same refreshing state from code.
 */
package com.fennotix.web;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * A TinyWebView that can be pulled down to refresh its content.
 */
public class PullToRefreshWebView extends PullToRefreshBase<TinyWebView> {

	public PullToRefreshWebView(final Context context) {
		super(context);
	}

	@Override
	protected TinyWebView createRefreshableView(final Context context, final AttributeSet attrs) {
		return new TinyWebView(context, attrs);
	}

	@Override
	protected boolean isReadyForPull() {
		// A pull may start only when the page is scrolled to its very top; at any other offset the
		// drag scrolls the page.
		return getRefreshableView().getScrollY() == 0;
	}

	public void setHeaderLayoutBackgroundColor(final int color) {
		getHeaderLayout().setBackgroundColor(color);
	}

	/**
	 * Shows the refreshing state without calling the refresh listener.
	 */
	public void showProgressIndicator() {
		setRefreshing();
	}

	public void hideProgressIndicator() {
		onRefreshComplete();
	}
}
