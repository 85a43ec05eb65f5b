package com.fennotix.web;

import android.util.Log;
import android.webkit.WebView;

import com.google.common.base.Strings;
import com.fennotix.TinyApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps prefixed URLs to handlers whose results are passed back to a JavaScript method in the DOM.
 */
public class JavascriptBridge {

	public static final String TAG = "JavascriptBridge";

	public static final String DEFAULT_URL_PREFIX = "file://";
	private String urlPrefix = DEFAULT_URL_PREFIX;

	/**
	 * Keys are prefixed URLs without the '$' and method name. Null until first use, then created
	 * lazily by getHandlers().
	 */
	private Map<String, Callable<String>> handlers;

	public JavascriptBridge(final Map<String, Callable<String>> handlers) {
		super();
		this.handlers = handlers;
	}

	public JavascriptBridge(final Map<String, Callable<String>> handlers, final String urlPrefix) {
		super();
		this.handlers = handlers;
		this.setUrlPrefix(urlPrefix);
	}

	public static final JavascriptBridge newInstance() {
		return new JavascriptBridge(null);
	}

	public void registerHandler(final String url, final Callable<String> handler) {
		if (handler == null) {
			Log.e(TAG, "Invalid argument, handler is null.");
			return;
		}
		if (Strings.isNullOrEmpty(url)) {
			Log.e(TAG, "Invalid url, handler is blank.");
			return;
		}
		final String prefixedUrl = this.getPrefixedUrl(url);
		this.getHandlers().put(prefixedUrl, handler);
		if (TinyApplication.DEBUG) Log.d(TAG, "Registered handler for " + prefixedUrl);
	}

	/**
	 * Checks whether the url is supposed to be handled by JavaScript bridge or not.
	 * 
	 * @param url
	 * @return <b>true</b> if this url should be handled by the JavaScript bridge
	 */
	public boolean urlIsBridgedCall(final String url) {
		if (Strings.isNullOrEmpty(url)) {
			Log.e(TAG, "Blank URL provided, not bridgable for sure.");
			return false;
		}
		final String urlWithoutMethodName = this.getUrlWithoutMethodName(url);
		final boolean bridgable = this.getHandlers().keySet().contains(urlWithoutMethodName);
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "Possible handlers: " + this.getHandlers().keySet());
			Log.d(TAG, "Looking up handler for: " + urlWithoutMethodName + " => " + bridgable);
		}
		return bridgable;
	}

	/**
	 * Run the platform initiated callback in the Dom.
	 * 
	 * @param view WebView where the request was triggered from
	 * @param url URL with the name of the method encoded
	 */
	public void handleBridgedCall(final WebView view, final String url) {
		final String urlWithoutMethodName = getUrlWithoutMethodName(url);
		final Callable<String> handler = this.getHandlers().get(urlWithoutMethodName);
		if (handler == null) {
			Log.e(TAG, "Cant find handler for " + urlWithoutMethodName);
			return;
		}
		String argument;
		try {
			// The handler runs synchronously before the page is called. If it throws, nothing is
			// sent to the page.
			argument = handler.call();
		} catch (final Exception e) {
			Log.e(TAG, "Fail in handleBridgedCall()", e);
			return;
		}
		// run the method and pass the handler's result into it
		final String methodName = getMethodName(url);
		// With methodName "render" and argument "42", the snippet calls render(42); inside a
		// try/catch.
		final String jsSnippet = getJsSnippet(methodName, argument);
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "DOM EXEC: " + methodName + " < " + argument);
			Log.d(TAG, jsSnippet);
		}
		view.loadUrl("javascript:" + jsSnippet);
	}

	/**
	 * Extracts the method name from the <b>url</b> based on this pattern: <code>
	 * "some/page.html$methodName"
	 * </code>
	 * <br>
	 * if a null or empty url is provided, it is returned unchanged, or<br>
	 * if no '$' sign is detected after the first character, an empty string is returned, or<br>
	 * if the extraction fails, <code>"console.error"</code> is returned.
	 * 
	 * @param url
	 * @return the extracted method name
	 */
	protected String getMethodName(final String url) {
		if (Strings.isNullOrEmpty(url)) {
			return url;
		}
		// Uses the last '$', so a '$' earlier in the path stays in the handler key. Position 0
		// counts as no '$'.
		final int dollarPos = url.lastIndexOf("$");
		final boolean hasDollar = dollarPos > 0;
		if (!hasDollar) {
			Log.e(TAG, "Fail in getMethodName, url is missing $: " + url);
			return "";
		}
		try {
			// A trailing '$' gives an empty method name.
			return url.substring(dollarPos + 1, url.length());
		} catch (final Throwable t) {
			Log.e(TAG, "Fail in getMethodName(" + url + ")", t);
			return "console.error";
		}
	}

	/**
	 * Extracts and returns the URL with it's prefix, but WITHOUT the method name and the '$' sign.
	 * 
	 * @param url
	 * @return URL WITHOUT the method name and '$' sign.
	 */
	protected String getUrlWithoutMethodName(final String url) {
		if (Strings.isNullOrEmpty(url)) return url;
		final int dollarPos = url.lastIndexOf("$");
		final boolean hasDollar = dollarPos > 0;
		// Must split at the same '$' as getMethodName so the key and the method name line up.
		if (hasDollar) return url.substring(0, dollarPos);
		return url;
	}

	/**
	 * A map passed to the constructor is used directly. A ConcurrentHashMap is created only when
	 * none was given.
	 */
	protected Map<String, Callable<String>> getHandlers() {
		if (handlers == null) {
			handlers = new ConcurrentHashMap<String, Callable<String>>();
		}
		return this.handlers;
	}

	protected String getUrlPrefix() {
		if (this.urlPrefix == null) return DEFAULT_URL_PREFIX;
		return this.urlPrefix;
	}

	protected void setUrlPrefix(final String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	/**
	 * Returns the <b>url</b> with it's prefix added
	 * 
	 * @param url
	 * @return the prefixed url
	 */
	protected String getPrefixedUrl(final String url) {
		final String prefix = getUrlPrefix();
		return prefix + url;
	}

	/**
	 * Returns the method call with the method name and the arguments appended, wrapped in a
	 * try/catch block.
	 * 
	 * @param methodName
	 * @param arguments
	 * @return js snippet that can be executed in the WebView
	 */
	protected String getJsSnippet(final String methodName, final String arguments) {
		try {
			// The handler's result is inserted verbatim as JavaScript source. A string result must
			// already be quoted, e.g. "'hi'", or be a JSON literal.
			return wrapJsInTryCatch(methodName + "(" + arguments + ");\t", methodName);
		} catch (final Throwable t) {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			final String stacktrace = sw.toString();
			return "console.error('Java stacktrace: \\n" + stacktrace + "');";
		}
	}

	/** Wrap the given javascript code in a try {} catch {} block */
	private String wrapJsInTryCatch(final String js, final String callbackName) {
		final StringBuilder sb = new StringBuilder();
		sb.append("try {").append(js).append("}");
		sb.append("catch(e) {");
		sb.append("console.error('Native callback: " + callbackName + "');");
		sb.append("console.error('Failed with message: ' + e.message, e);");
		// The snippet goes into a quoted string here, so its quotes, backslashes and line breaks
		// are escaped.
		sb.append("console.error('Was executing JS: "
				+ js.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "');");
		sb.append("}");
		return sb.toString();
	}
}
