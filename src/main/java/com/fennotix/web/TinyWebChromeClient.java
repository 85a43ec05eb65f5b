/*
 * Logs JavaScript console messages and alert texts to the Android log when TinyApplication.DEBUG
 * is set, while alerts still go through the default WebChromeClient handling.
 */
package com.fennotix.web;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fennotix.TinyApplication;

/**
 * Extends the {@link WebChromeClient} and logs console messages and alerts in debug builds.
 */
public class TinyWebChromeClient extends WebChromeClient {

	private static final String TAG = TinyWebChromeClient.class.getName();

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "JS: " + consoleMessage.message() + " <= " + consoleMessage.sourceId() + "["
					+ consoleMessage.lineNumber() + "]");
		}
		// Returning true marks each console message as handled, even when DEBUG is off and nothing
		// is logged.
		return true;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "onJsAlert() message=" + message);
		}
		return super.onJsAlert(view, url, message, result);
	}
}
