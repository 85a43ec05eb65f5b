/*
 * Sends URL loads in a WebView through an optional JavascriptBridge, and after each page load adds
 * an extra stylesheet on API levels below 16. If the part of a URL before its last '$' is a
 * registered handler key, the bridge takes the URL, runs the handler and calls back into the page.
 * Every other URL, and every URL while no bridge is set, goes to the default WebViewClient
 * handling. The bridge can be set or replaced at any time through setJavascriptBridge.
 */
package com.fennotix.web;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennotix.TinyApplication;

import java.util.Locale;

/**
 * Extends the {@link WebViewClient} and handles the custom JavaScript bridging. Includes
 * conditional styling once a page has finished loading.
 */
public class TinyWebViewClient extends WebViewClient {

	private static final String TAG = TinyWebViewClient.class.getName();
	private JavascriptBridge javascriptBridge;
	private String pageName;

	public TinyWebViewClient(final Context context, final String pageName) {
		super();
		// Null or empty names become "Unknown". Other names are lower-cased with a fixed locale,
		// so the result does not depend on the device locale.
		if (pageName == null || pageName.length() < 1) {
			Log.e(TAG, "Page name parameter is blank.");
			this.pageName = "Unknown";
		} else {
			this.pageName = pageName.toLowerCase(Locale.UK);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		boolean result;
		if (javascriptBridge == null) {
			result = super.shouldOverrideUrlLoading(view, url);
		} else if (javascriptBridge.urlIsBridgedCall(url)) {
			javascriptBridge.handleBridgedCall(view, url);
			// Returning true stops the WebView from navigating to the bridged URL.
			result = true;
		} else {
			result = super.shouldOverrideUrlLoading(view, url);
		}
		return result;
	}

	@Override
	public void onPageFinished(final WebView webView, String url) {
		includeConditionalStyling(webView);
	}

	protected void includeConditionalStyling(final WebView webView) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			if (TinyApplication.VERBOSE) {
				Log.v(TAG, "API level is above 15, skipping the inclusion of 'App.android.below16.css'");
			}
		} else {
			if (TinyApplication.VERBOSE) {
				Log.v(TAG, "Including 'App.android.below16.css' because API level is under 16 (Jelly Bean)");
			}
			StringBuilder sb = new StringBuilder();
			sb.append("javascript:var xyzLink = document.createElement('link');");
			sb.append("xyzLink.href = 'App.android.below16.css';");
			sb.append("xyzLink.type = 'text/css';");
			sb.append("xyzLink.rel = 'stylesheet';");
			sb.append("document.getElementsByTagName('head')[0].appendChild(xyzLink);");
			webView.loadUrl(sb.toString());
		}
	}

	public String getPageName() {
		return pageName;
	}

	public JavascriptBridge getJavascriptBridge() {
		return javascriptBridge;
	}

	public void setJavascriptBridge(JavascriptBridge javascriptBridge) {
		this.javascriptBridge = javascriptBridge;
	}
}
