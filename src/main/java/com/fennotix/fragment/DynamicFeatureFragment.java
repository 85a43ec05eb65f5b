/*
 * Base class for tab fragments that each show one app feature as a Mustache template rendered into
 * a pull-to-refresh web view. onCreate() builds the view, subscribes to app-content broadcasts and
 * loads an empty page; when that page finishes, init() chooses between rendering the current data,
 * refreshing first (downloading an avatar image for dynamic features) or showing an error page
 * that polls for the network. Rendering reads the feature's .tpl.html file from the model's base
 * directory, rewrites some tags, fills it with the feature data and stores the HTML in
 * templateRendered, which loadFeatureTemplateHtml() then loads against the base URL. A page
 * finishing at that base URL marks the content loaded, and the fragment at the last view pager
 * index then starts a model update. Per-feature download timestamps kept in the JSON cache decide
 * whether content is stale.
 */
package com.fennotix.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.google.common.base.Strings;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.activity.ContentActivity;
import com.fennotix.activity.DealDetailFragment;
import com.fennotix.model.App;
import com.fennotix.model.AppContent;
import com.fennotix.model.AppFeature;
import com.fennotix.model.FeatureData;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;
import com.fennotix.service.AsyncTaskV2;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;
import com.fennotix.util.TrackingUtils;
import com.fennotix.util.Utils;
import com.fennotix.web.JavascriptBridge;
import com.fennotix.web.PullToRefreshWebView;
import com.fennotix.web.TinyWebView;
import com.fennotix.web.TinyWebViewClient;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public abstract class DynamicFeatureFragment extends Fragment implements EmbeddableIntoTabHost {

	/**
	 * Prefix of the per-feature cache key; getLastDownloadedTimestampKey() appends the feature
	 * name, so each feature keeps its own timestamp.
	 */
	private static final String LAST_DOWNLOADED_TIMESTAMP = "com.fennotix.fragment.DynamicFeatureFragment.LAST_DOWNLOADED_TIMESTAMP";

	protected final String TAG;
	protected PullToRefreshWebView pullToRefreshWebView;
	protected TinyWebView tinyWebView = null;
	/**
	 * Hand-off between renderTemplate(), which may run on a background thread, and
	 * loadFeatureTemplateHtml(), which loads it; it stays at the last successful render when a
	 * render fails.
	 */
	private String templateRendered = "";
	/**
	 * Stays -1 until setIndexInViewPager() is called; it decides main-thread rendering in
	 * loadFeatureContent() and the last-feature check.
	 */
	private int indexInViewPager = -1;
	/**
	 * Guarded by this fragment's monitor through isContentLoaded()/setContentLoaded(), the same
	 * lock init() and loadFeatureContent() hold.
	 */
	private boolean contentLoaded = false;
	protected volatile int webViewsVerticalOrigin = 0;
	/**
	 * Runs the error page's network poll; what it holds is dropped with the fragment.
	 */
	private final Handler errorPagePollHandler = new Handler(Looper.getMainLooper());

	public DynamicFeatureFragment() {
		// getTabsTag() runs here, before any subclass field is initialised, so an override must
		// return a value that does not depend on instance fields.
		TAG = getTabsTag() + "Feature";
	}

	protected boolean isPullToRefreshAllowed() {
		// Blocks a manual refresh while any model operation is still running, so refreshes do not
		// stack up.
		return !Model.anyOperationsRunning();
	}

	private final PullToRefreshBase.OnRefreshListener<TinyWebView> defaultOnRefreshListener = new PullToRefreshBase.OnRefreshListener<TinyWebView>() {

		@Override
		public void onRefresh(PullToRefreshBase<TinyWebView> refreshView) {
			onPullToRefresh(refreshView);
		}

	};

	private final BroadcastReceiver onModelChangedBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Delegates so that subclasses can override the reaction to
			// Model.Events.APP_CONTENT_CHANGED.
			onModelChangedBroadcastReceived(context, intent);
		}

	};

	protected void onModelChangedBroadcastReceived(Context context, Intent intent) {
		// This is called multiple times, once by each feature tab:
		if (featureHasNewerContent() && Utils.isNetworkAvailable()) {
			// Only refreshes when the feature changed and the network is up; otherwise the else
			// branch clears any indicator left by a pull-to-refresh.
			refreshFeatureContent();
		} else {
			pullToRefreshWebView.hideProgressIndicator();
		}
	}

	protected boolean featureHasNewerContent() {

		// Worked example: last download at 10:00 and feature updated at 10:05 gives true; equal
		// times give false, because after() is strict.
		boolean featureHasNewerContent = false;

		// Returns false if the app content, the app or the feature is missing:
		AppContent appContent = Model.getAppContent();
		if (appContent != null) {
			App app = appContent.getApp();
			if (app == null) {
				if (TinyApplication.INFO) {Log.i(TAG, "featureHasNewerContent=false => app == null");}
			} else {

				// Get timestamps:
				AppFeature appFeatureNew = app.appFeatureForName(getAppFeatureName());
				if (appFeatureNew == AppFeature.EMPTY) {
					if (TinyApplication.INFO) {Log.i(TAG, "featureHasNewerContent=false => appFeatureNew == AppFeature.EMPTY");}
				} else {
					Timestamp lastDownloadedTimestamp = getLastDownloadedTimestamp();
					if (lastDownloadedTimestamp == null) {
						// No stored timestamp means this feature was never downloaded, so it
						// always counts as newer.
						featureHasNewerContent = true;
					} else {
						// A feature with no update time of its own is treated as newer too, which
						// forces a refresh.
						Timestamp timestampNew = appFeatureNew.getTimeLastUpdated();

						// Either timestamp might be null:
						if (timestampNew == null || lastDownloadedTimestamp == null) {
							if (TinyApplication.INFO) {Log.i(TAG, "featureHasNewerContent=true => timestampNew == null || timestampCurrent == null");}
							featureHasNewerContent = true;
						} else {
							featureHasNewerContent = timestampNew.after(lastDownloadedTimestamp);
							if (TinyApplication.INFO) {Log.i(TAG, "featureHasNewerContent=" + featureHasNewerContent + " => timestampNew.after(lastDownloadedTimestamp); timestampNew=" + timestampNew + ", lastDownloadedTimestamp=" + lastDownloadedTimestamp);}
						}
					}

				}

			}

		} else {
			if (TinyApplication.INFO) {Log.i(TAG, "featureHasNewerContent=false => appContent == null");}
		}
		

		return featureHasNewerContent;
	}

	protected AppFeature getCachedAppFeature() {
		// Unlike getAppFeature(), this reads the cached content and catches nothing, so a missing
		// cached app throws to the caller.
		return Model.getCachedAppContent().getApp().appFeatureForName(getAppFeatureName());
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (TinyApplication.VERBOSE) {Log.v(TAG, "ENTERING " + getTabsTag() + "#onCreate()");}

		// Must be created before initTinyWebView(), which takes its web view from this widget.
		pullToRefreshWebView = new PullToRefreshWebView(getActivity());

		if (tinyWebView == null) {
			initTinyWebView();
		}

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pullToRefreshWebView.setLayoutParams(layoutParams);
		pullToRefreshWebView.setHeaderLayoutBackgroundColor(Color.TRANSPARENT);
		pullToRefreshWebView.setMode(getPullToRefreshMode());
		// The listener is a field, so this is the same instance for the fragment's whole life.
		pullToRefreshWebView.setOnRefreshListener(defaultOnRefreshListener);

		// Registered here and unregistered in onDestroy(), which keeps the pair balanced over the
		// fragment's life.
		subscribeToModelEvents();


		if (TinyApplication.VERBOSE) {Log.v(TAG, "EXITING " + getTabsTag() + "#onCreate()");}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		if (TinyApplication.VERBOSE) {Log.v(TAG, "ENTERING " + getTabsTag() + "#onCreateView()");}

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dynamic_feature_fragment, container, false);
		// This is the view built in onCreate(), not one inflated here, so a view made anew for the
		// same fragment takes it from the one before.
		if (pullToRefreshWebView.getParent() != null) {
			((ViewGroup) pullToRefreshWebView.getParent()).removeView(pullToRefreshWebView);
		}
		rootView.addView(pullToRefreshWebView);

		if (TinyApplication.VERBOSE) {Log.v(TAG, "EXITING " + getTabsTag() + "#onCreateView()");}

		return rootView;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (TinyApplication.VERBOSE) {Log.v(TAG, "ENTERING " + getTabsTag() + "#onResume()");}
	}

	protected synchronized void init() {
		// First, try from the cached data:
		if (isDynamicContentReady()) {
			loadFeatureContent();
		} else if (Utils.isNetworkAvailable()) {
			refreshFeatureContent();
		} else if (!isContentLoaded() && usesDynamicContent()) {
			// Offline and nothing shown yet: the refresh still runs, because its download callback
			// goes on to load the content even when the download fails.
			pullToRefreshWebView.showProgressIndicator();
			refreshFeatureContent();
		} else {
			Log.e(TAG, "No cached data, no network, no content loaded yet.");
			// Reached when nothing can be shown; the error page then polls the network and calls
			// init() again.
			showErrorPage();
		}
		
	}

	protected boolean isDynamicContentReady() {
		// Starts true so that static features are always ready; only dynamic ones compare
		// timestamps.
		boolean dynamicContentReady = true;
		if (usesDynamicContent()) {

			// Check if the timestamps are ready but return false if not:
			Timestamp lastDownloadedTimestamp = getLastDownloadedTimestamp();
			Timestamp timeLastUpdated = getAppFeature().getTimeLastUpdated();
			if (lastDownloadedTimestamp == null || timeLastUpdated == null) {

				// Something is not right, this fragment should be updated:
				dynamicContentReady = false;
			} else {

				// Compare the timestamps to decide if the content matches the latest update:
				if (timeLastUpdated.after(lastDownloadedTimestamp)) {
					dynamicContentReady = false;
				}
			}
		}
		
		return dynamicContentReady;
	}

	protected boolean usesDynamicContent() {
		// Subclasses that download remote resources override this; it switches on the timestamp
		// checks and the avatar download in refreshFeatureContent().
		return false; // Most features don't use dynamic content, return true if yours does
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (TinyApplication.VERBOSE) {Log.v(TAG, "onDestroy() " + getTabsTag());}
		
		unSubscribeFromModelEvents();
		// Drops any pending error-page poll so it cannot call init() on a destroyed fragment.
		errorPagePollHandler.removeCallbacksAndMessages(null);
	}


	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (TinyApplication.VERBOSE) {Log.v(TAG, "onPause() " + getTabsTag());}
	}

	protected void onPullToRefresh(PullToRefreshBase<TinyWebView> refreshView) {
		if (isPullToRefreshAllowed()) {
			if (Utils.isNetworkAvailable(getActivity())) {
				// Runs only when no model operation is pending and the activity reports a network;
				// both other branches hide the indicator the pull has shown.
				onPullToRefreshExecution();
			} else {
				Utils.showToastNoNetwork();
				pullToRefreshWebView.hideProgressIndicator();
			}
		} else {
			pullToRefreshWebView.hideProgressIndicator();
			Utils.showDebugToast("Updates are still pending.");
		}
	}

	/**
	 * Called from onPullToRefresh() when the network is active. Feature fragments with more sophisticated logic can override this method if necessary.
	 */
	protected void onPullToRefreshExecution() {
		Model.updateAsynchronously();
	}

	/**
	 * Override to change the TinyWebView's properties on creation.
	 */
	protected void initTinyWebView() {
		if (TinyApplication.VERBOSE) {Log.v(TAG, "ENTERING " + getTabsTag() + " #initTinyWebView()");}

		// The web view belongs to the pull-to-refresh widget, so pullToRefreshWebView must already
		// exist.
		tinyWebView = pullToRefreshWebView.getRefreshableView();
		tinyWebView.setHorizontalScrollBarEnabled(false);
		tinyWebView.setVerticalScrollBarEnabled(false);
		tinyWebView.getSettings().setAllowFileAccess(true);
		// LOAD_NO_CACHE makes every load fetch again rather than reuse the WebView cache.
		tinyWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		tinyWebView.setBackgroundToTransparent();

		TinyWebViewClient tinyWebViewClient = getTinyWebViewClient();
		tinyWebView.setWebViewClient(tinyWebViewClient);
		// This empty page does not finish at the model's base URL, so its onPageFinished runs
		// init() and starts the first real load.
		tinyWebView.loadData("", "text/html", "utf-8");

		boolean hasConnection = Utils.isNetworkAvailable();
		// Passes the network state as it is when the view is created.
		tinyWebView.setNetworkAvailable(hasConnection);
	}

	protected JavascriptBridge getJavascriptBridge() {
		return JavascriptBridge.newInstance();
	}

	protected TinyWebViewClient getTinyWebViewClient() {
		Context context = getActivity();
		// The client is bound to this feature's name and forwards page-finished and URL events to
		// the fragment's overridable hooks.
		TinyWebViewClient client = new TinyWebViewClient(context, getAppFeatureName()) {

			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				onPageFinishedOfWebView(webView, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.e(DynamicFeatureFragment.this.TAG, "onReceivedError() description=" + description + ", failingUrl=" + failingUrl);
				// The failing URL is shown to the user as a centred toast as well as logged.
				Utils.showToast("Can't open: " + failingUrl, Gravity.CENTER);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Call super first:
				boolean shouldOverrideSuper = super.shouldOverrideUrlLoading(view, url);

				// Call the subclass' function to get the result:
				boolean shouldOverrideChild = onShouldOverrideUrlLoadingWebViewClient(view, url, this);

				// Both hooks always run, so the superclass side effects happen even when the
				// subclass handles the URL; the base subclass hook always returns true, so
				// navigation is always taken over.
				return shouldOverrideChild || shouldOverrideSuper;
			}
		};

		client.setJavascriptBridge(getJavascriptBridge());
		return client;
	}

	protected void onPageFinishedOfWebView(WebView webView, String url) {
		if (TinyApplication.VERBOSE) {Log.v(TAG, "ENTERING "  + " onPageFinishedOfWebView() url: " + url);}

		// Runs before the URL check, so every finished page, including the empty bootstrap page,
		// nudges the view pager.
		hackViewPagersOnPageScrollStateChanged();

		// Feature content and the error page are both loaded with Model.getBaseDirUrl() as their
		// URL, so only they count as loaded content; any other page, such as the empty one from
		// initTinyWebView(), runs init().
		boolean contentIsJustDummy = !url.equals(Model.getBaseDirUrl());
		if (!contentIsJustDummy) {
			onLoadedFeatureContent();
		} else {
			init();
		}
	}

	protected void hackViewPagersOnPageScrollStateChanged() {
		// Any failure, including a missing activity, is logged and swallowed so page loading and
		// tab selection carry on.
		try {
			FragmentActivity activity = getActivity();
			if (activity instanceof ContentActivity) {
				((ContentActivity) activity).scrollViewPagerBy(1);
			} else {
				Log.w(TAG, "ContentActivity could not be retreived.");
			}
		} catch (Throwable t) {
			Log.e(TAG, "Failed hackCallViewPagersOnPageScrollStateChanged()", t);
		}
	}

	protected void onLoadedFeatureContent() {
		// Marks the content loaded before the rest, so onSelected() no longer shows the indicator
		// for this tab.
		setContentLoaded(true);
		pullToRefreshWebView.hideProgressIndicator();
		
		checkIfThisIsLastFeature();

		// Now that the content is loaded:
		TinyApplication.getInstance().onStartupFinished();
	}

	private void checkIfThisIsLastFeature() {
		FragmentActivity activity = getActivity();
		if (activity == null || !(activity instanceof ContentActivity)) {
			Log.e(TAG, "Can't check if this is the last feature or not.");
		} else {

			// Compare the the index in the viewpager with the number of views -1:
			ContentActivity contentActivity = (ContentActivity) activity;
			// Example: with 5 feature fragments the last index is 4, and only the fragment at
			// index 4 starts the model update, and only when no operation is running.
			int indexOfLastFeature = contentActivity.getFeatureFragmentsCount() - 1;
			boolean anyOperationsRunning = Model.anyOperationsRunning();
			if (indexInViewPager == indexOfLastFeature && !anyOperationsRunning) {
				Log.i(TAG, "Last feature is loaded, updating the model.");
				Model.updateAsynchronously();
				contentActivity.enableContextMenuForView(pullToRefreshWebView);
			}
		}
	}

	protected boolean onShouldOverrideUrlLoadingWebViewClient(WebView view, String url, WebViewClient webViewClient) {
		String originalURL = view.getOriginalUrl();
		Context context = getActivity();
		String pageName = getAppFeatureName();

		if (TinyApplication.DEBUG) {Log.d(TAG, "should override in " + originalURL + ", url=" + url);}

		// Tracking category built from the app id and the platform label, e.g. "/<appId>/<label>".
		String category = "/" + TinyApplication.getAppId() + "/" + TrackingUtils.ANDROID_SMARTPHONE_LABEL;
		// Branch order matters: scheme prefixes come first, and the share URL checks come before
		// the generic http branch so shares are tracked with the page name as the action.
		if (url.startsWith("tel:")) {
			// handle phone calls

			// Track this event:
			TrackingUtils.trackEvent(context, category, pageName, TrackingUtils.EVENT_LABEL_ON_CALL);

			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			context.startActivity(intent);

		} else if (url.startsWith("mailto:")) {
			// handle e-mails

			if (TinyApplication.isShellApp()) {
				showSharingDisabledDialog();
			} else {

				// Track this event:
				TrackingUtils.trackEvent(context, category, pageName, (pageName.equals(TrackingUtils.EVENT_ACTION_SHARE) ? TrackingUtils.EVENT_LABEL_ON_SHARE_VIA_EMAIL : TrackingUtils.EVENT_LABEL_ON_EMAIL));

				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				context.startActivity(intent);
			}
		} else if (url.startsWith("deal:")) {
			// handle deal claim

			// Track this event:
			TrackingUtils.trackEvent(context, category, pageName, TrackingUtils.EVENT_LABEL_ON_CLAIM);

			Intent i = new Intent(context, DealDetailFragment.class);
			i.putExtra(DealDetailFragment.EXTRA_DEAL_ID, url.replace("deal://", ""));
			context.startActivity(i);

		} else if (url.contains("facebook.com/sharer")) {
			// handle facebook shares

			if (TinyApplication.isShellApp()) {
				showSharingDisabledDialog();
			} else {

				// Track this event:
				TrackingUtils.trackEvent(context, category, pageName, TrackingUtils.EVENT_LABEL_ON_SHARE_VIA_FACEBOOK);

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				context.startActivity(i);

			}
		} else if (url.contains("twitter.com/share")) {
			// handle twitter shares

			if (TinyApplication.isShellApp()) {
				showSharingDisabledDialog();
			} else {

				// Track this event:
				TrackingUtils.trackEvent(context, category, pageName, TrackingUtils.EVENT_LABEL_ON_SHARE_VIA_TWITTER);

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				context.startActivity(i);

			}
		} else if (url.startsWith("http") || url.startsWith("https")) {
			// handle http(s) links

			// Track this event:
			if (url.contains("facebook.com")) {
				TrackingUtils.trackEvent(context, category, TrackingUtils.EVENT_ACTION_SHARE, TrackingUtils.EVENT_LABEL_ON_SHARE_VIA_FACEBOOK);
			} else if (url.contains("twitter.com")) {
				TrackingUtils.trackEvent(context, category, TrackingUtils.EVENT_ACTION_SHARE, TrackingUtils.EVENT_LABEL_ON_SHARE_VIA_TWITTER);
			} else {
				TrackingUtils.trackEvent(context, category, TrackingUtils.EVENT_ACTION_SHARE, TrackingUtils.EVENT_LABEL_ON_SHARE_VIA_EMAIL);
			}

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i);

		} else {
			// Any other URL, e.g. a local file link, opens inside this same web view.
			view.loadUrl(url);
		}

		// Returning true keeps the WebView from navigating by itself; each branch has already
		// acted on the URL.
		return true; // Return true, as all cases have been handled
	}

	protected void showSharingDisabledDialog() {
		String sharingDisabledMessage = null;
		try {
			int idOfMessage = R.string.label_shell_app_sharing_disabled;
			sharingDisabledMessage =  getActivity().getString(idOfMessage);

			// On click listener
			DialogInterface.OnClickListener onPositiveClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss(); // Close the dialog
				}
			};

			// Build a common dialog
			AlertDialog alertDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(sharingDisabledMessage);
			builder.setPositiveButton(R.string.label_ok, onPositiveClick);
			alertDialog = builder.create();

			// Show the dialog
			alertDialog.show();

		} catch (Throwable t) {
			Log.e(TAG, "Fail in showSharingDisabledDialog()", t);
			// If the string resource was read before the failure, the toast shows it; only when it
			// is missing is the built-in English text used.
			if (Strings.isNullOrEmpty(sharingDisabledMessage)) {
				sharingDisabledMessage = "This is a preview app. Sharing has been disabled.";
			}
			Utils.showToast(sharingDisabledMessage);
		}
	}

	/**
	 * Override if you need to do more complex processing to your tempalte or need to provide different yet still complex render data that varies depeding on the app feature. Otherwise, it renders the feature data returned by getRenderData() with mustache.
	 */
	protected String renderTemplate() {
		// Read failures do not throw: getTemplateRaw() returns an error message, which is then
		// compiled and shown as the template.
		String templateRaw = getTemplateRaw();
		String templatePath = getTemplatePath();

		if (TinyApplication.VERBOSE) {Log.v(TAG, getTabsTag() + "->templateRaw: " + templateRaw);}

		StringReader stringReader = new StringReader(templateRaw);
		MustacheFactory mf = new DefaultMustacheFactory();
		// The template path is passed to Mustache as the template's name; the template itself is
		// compiled from the string on each call.
		Mustache mustache = mf.compile(stringReader, templatePath);

		Object renderData = getRenderData();

		String result;
		// Null data only shows the error page while nothing is loaded yet; once content is loaded
		// the template is executed even with null data.
		if (renderData == null && !isContentLoaded()) {
			showErrorPage();
			Log.e(TAG, "Couldn't get renderData, showing error page.");
			// templateRendered keeps its previous value here, so a later loadFeatureTemplateHtml()
			// shows the old page.
			result = "";
		} else {

			// Optional pre-processing:
			renderData = preProcessRenderData(renderData);

			if (TinyApplication.VERBOSE) {
				String renderDataAsString = null;
				try { // Marshal the render data to JSON.
					ObjectMapper mapper = new ObjectMapper();
					ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
					renderDataAsString = writer.writeValueAsString(renderData);
				} catch (Throwable t) {
					Log.w(TAG, "Failed to marshal render data into JSON.", t);
				}
				// Falls back to toString() when JSON marshalling fails, so the verbose log always
				// gets some text for non-null data.
				if (renderDataAsString == null && renderData != null) {
					renderDataAsString = renderData.toString();
				}
				Log.v(TAG, getTabsTag() + "->preProcessedRenderData: " + renderDataAsString);
			}

			Writer writer = mustache.execute(new StringWriter(), renderData);

			// Stored in the field because loadFeatureContent() ignores the return value and
			// loadFeatureTemplateHtml() reads the field.
			templateRendered = writer.toString();

			if (TinyApplication.VERBOSE) {Log.v(TAG, getTabsTag() + "->templateRendered: " + templateRendered);}

			result = templateRendered;

		}

		return result;
	}

	protected Object preProcessRenderData(Object renderData) {
		return renderData;
	}
	
	protected String preProcessTemplateRaw(String templateRaw) {
		// Adapts template tags to the render data: "{{#items}}…{{/items}}" becomes
		// "{{#featureItems}}…{{/featureItems}}", image placeholders and the asset URL become
		// relative file names resolved against the base URL, and the avatar tag reads
		// avatarLocalUrl.
		String preProcessedTemplateRaw = templateRaw.replace("{{#items}}", "{{#featureItems}}").replace("{{/items}}", "{{/featureItems}}").replace("{{{nameImage}}}", "name.png").replace("file:///android_asset/web/name.png", "name.png").replace("{{{qrcodeImage}}}", "qrcode.png").replace("{{{avatar}}}", "{{{avatarLocalUrl}}}");
		return preProcessedTemplateRaw;
	}

	protected String getTemplateRaw() {

		// Fill in template:
		String templateRaw = null;
		try {
			String templatePath = getTemplatePath();
			if (TinyApplication.DEBUG) {Log.d(TAG, "Getting raw tempmlate from: " + templatePath);}
			templateRaw = Utils.readFile(templatePath);
			// A null file read makes this call throw, which lands in the catch below.
			templateRaw = preProcessTemplateRaw(templateRaw);
		} catch (Throwable t) {
			Log.d(TAG, "Failed to obtain the raw template", t);

			// This fallback text goes through Mustache like a real template and is shown to the
			// user.
			templateRaw = "Internal error while retreiving content template.";
		}

		return templateRaw;
	}

	protected String getTemplatePath() {
		File templateFile = getTemplateFile();
		return templateFile.getPath();
	}

	protected File getTemplateFile() {
		String templateFilePath = getTemplateFileForFeature(getAppFeature());
		return new File(templateFilePath);
	}

	protected String getTemplateFileForFeature(AppFeature appFeature) {
		// Plain concatenation adds no separator, so the base path must already end with one, e.g.
		// "<base>/" + "menu.tpl.html".
		return Model.getBaseDirPath() + getTemplateFileName();
	}

	protected String getTemplateFileName() {
		return getAppFeatureName() + ".tpl.html";
	}

	@Override
	public abstract String getTabsTag();

	@Override
	public abstract int getTabsIcon();

	protected abstract String getAppFeatureName();

	@Override
	public String getDisplayName() {
		String tabDisplayName = null;

		try {
			AppFeature appFeature = getAppFeature();
			// Returns null when the feature is null; only a thrown error falls back to the feature
			// name.
			if (appFeature == null) {
				Log.i(TAG, "AppFeature is null for " + getTabsTag() + ". Trying the cache...");
			} else {
				tabDisplayName = appFeature.getDisplayName();
			}

		} catch (Throwable t) {
			Log.e(TAG, "Fail in getDisplayName() ", t);
			tabDisplayName = getAppFeatureName();
		}

		return tabDisplayName;
	}

	// Function to embed the current Fragment into a tab:
	@Override
	public void embedIntoTabHost(Context context, TabHost tabHost) {

		// Set the icon
		View viewIndicator = LayoutInflater.from(context).inflate(R.layout.vpi__tab, null);
		TextView textView = (TextView) viewIndicator.findViewById(R.id.tab_text);
		ImageView imageView = (ImageView) viewIndicator.findViewById(R.id.tab_icon);
		textView.setText(getDisplayName());
		imageView.setBackgroundResource(getTabsIcon());

		// Host into the tab:
		final TextView textViewContent = new TextView(context);
		// The tab shows only the indicator; its content is one placeholder TextView, returned on
		// every call.
		TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory() {

			@Override
			public View createTabContent(String tag) {
				return textViewContent;
			}
		};
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(getTabsTag()).setIndicator(viewIndicator).setContent(tabContentFactory);
		tabHost.addTab(tabSpec);
	}

	protected synchronized void loadFeatureContent() {
		if (TinyApplication.DEBUG) {Log.d(TAG, getTabsTag() + " loadFeatureContent()");}

		// Render on the main thread if on the first fragment only:
		boolean shouldRenderOnMainThread = (indexInViewPager == 0);
		// Example: index 0 or the "loyalty" feature renders and loads at once; a fragment at index
		// 2 renders in the background and loads afterwards.
		shouldRenderOnMainThread |= getAppFeatureName().equals("loyalty"); // The loyalty feature is always rendered on the main thread.

		if (shouldRenderOnMainThread) {
			// Rendering must finish before loading, since loadFeatureTemplateHtml() reads the
			// templateRendered field that renderTemplate() sets.
			renderTemplate();
			loadFeatureTemplateHtml();
		} else {

			// Render on a background thread:
			new AsyncTaskV2<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					renderTemplate();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// Loads only after the background render completes; the synchronized method
					// has already returned by then, so the lock does not cover this step.
					loadFeatureTemplateHtml();
				}
			}.execute();

		}

	}

	protected void refreshFeatureContent() {
		if (!usesDynamicContent()) {
			// Do nothing and load the feature content:
			onFeatureContentDownloaded();
		} else {
			// Download first, then call loadFeatureContent when the download is complete:

			// Step 1: download data
			// Step 2: onFeatureContentDownloaded();

			// Get the urls of the remote resources:
			AppFeature appFeature = getAppFeature();
			// getAppFeature() returns AppFeature.EMPTY rather than null on failure, and a null
			// feature data means no avatar is downloaded.
			FeatureData featureData = appFeature.getFeatureData();
			String avatar = featureData == null ? null : featureData.getAvatar();

			// Only download remote resources like pictures:
			avatar = ModelUtils.getRemoteResourceUrl(avatar);

			if (avatar != null) {
				if (TinyApplication.DEBUG) {Log.d(TAG, "Downloading avatar image from " + avatar);}
				new FileDownloadAsyncTask(getActivity(), Storage.getSaveImageDir(), null, true) {
					@Override
					protected void onPostExecute(Map<String, File> result) {
						// Continues whether or not the download worked; the result map is not
						// checked.
						onFeatureContentDownloaded();
					}
				}.execute(avatar);
			} else {
				onFeatureContentDownloaded();
			}
		}
	}

	protected void onFeatureContentDownloaded() {
		if (TinyApplication.DEBUG) {Log.d(TAG, "onFeatureContentDownloaded()");}
		Timestamp timestamp = getAppFeature().getTimeLastUpdated();
		// Stored before loading so later timestamp checks see this version as downloaded; a null
		// update time is stored as is and counts as stale next time.
		setLastDownloadedTimestamp(timestamp);

		loadFeatureContent();
	}

	protected void showErrorPage() {
		Log.w(TAG, "Showing the error page to the user.");
		Runnable action = new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread because the web view may be touched only there, while
				// renderTemplate() may call this from a background thread.
				pullToRefreshWebView.showProgressIndicator();
				loadErrorPageHtml();

				// Poll for network availability, one poll at a time:
				errorPagePollHandler.removeCallbacksAndMessages(null);
				final Runnable poller = new Runnable() {

					@Override
					public void run() {

						if (Utils.isNetworkAvailable()) {

							init(); // Try again!

						} else {
							// Not available inspect again in a few seconds:
							errorPagePollHandler.postDelayed(this, 5000);
						}
					}
				};
				// Clearing the handler just before ensures each new error page replaces any
				// earlier poll instead of adding a second chain.
				errorPagePollHandler.postDelayed(poller, 5000);

			}
		};
		FragmentActivity activity = getActivity();
		if (activity == null) {
			Log.e(TAG, "Can't get the actvity => can't show error page.");
		} else {
			activity.runOnUiThread(action);
		}
	}

	protected void loadErrorPageHtml() {
		try {
			String baseUrl = Model.getBaseDirUrl();
			String errorPageMarkup = getErrorPageHtml();
			// Loaded against the base URL so its relative resources resolve; its finish is then
			// handled like feature content in onPageFinishedOfWebView().
			tinyWebView.loadDataWithBaseURL(baseUrl, errorPageMarkup, "text/html", "UTF-8", null);
		} catch (Throwable t) {
			// Not really that much we can do here
			Log.e(TAG, "Error in loadErrorPageHtml()", t);
		}
	}

	protected String getErrorPageHtml() {
		String errorPageHtml = "Ooops, unexpected error. Please try again later.";
		try {
			String errorPagePath = Model.getBaseDirPath() + "error.html";
			// Reads error.html from the model's base directory; when that fails the built-in
			// sentence above is returned.
			errorPageHtml = Utils.readFile(errorPagePath);
		} catch (Throwable e) {
			Log.e(TAG, "Error while getErrorPageHtml()");
		}
		return errorPageHtml;
	}

	/**
	 * Reload the previously rendered Mustache template in the WebView.
	 */ 
	protected void loadFeatureTemplateHtml() {
		String baseUrl = Model.getBaseDirUrl();
		if (TinyApplication.DEBUG) {
			Log.v(TAG, getTabsTag() + " baseUrl:" + baseUrl + " templateRendered:" + templateRendered);
			// In debug builds a copy of the rendered HTML is written to external storage, one file
			// per feature name.
			Utils.writeToFile(Storage.getSDCardRoot() + Storage.getSaveDir() + "templateRendered_" + getAppFeatureName() + ".html", templateRendered);
		}
		// Shows whatever templateRendered holds now, which is empty until the first successful
		// render.
		tinyWebView.loadDataWithBaseURL(baseUrl, templateRendered, "text/html", "UTF-8", null);
	}

	protected PullToRefreshBase.Mode getPullToRefreshMode() {
		return PullToRefreshBase.Mode.PULL_FROM_START;
	}

	protected AppFeature getAppFeature() {
		// Starts as AppFeature.EMPTY so callers get that, not null, when content or app is missing
		// and an exception is thrown.
		AppFeature appFeature = AppFeature.EMPTY;
		try {
			// Get updated app feature:
			AppContent appContent = Model.getAppContent();
			App app = appContent.getApp();

			appFeature = app.appFeatureForName(getAppFeatureName());

		} catch (Throwable t) {
			Log.e(TAG, "Fail in getAppFeature()", t);
		}

		return appFeature;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DynamicFeatureFragment [");
		if (getAppFeatureName() != null) {
			builder.append("getAppFeatureName()=");
			builder.append(getAppFeatureName());
			builder.append(", ");
		}
		if (getAppFeature() != null) {
			builder.append("getAppFeature().getFeatureIndex()=");
			builder.append(getAppFeature().getFeatureIndex());
			builder.append(", ");
		}
		if (getAppFeature() != null && getAppFeature().getName() != null) {
			builder.append("getAppFeature().getName()=");
			builder.append(getAppFeature().getName());
		}
		builder.append("]");
		return builder.toString();
	}

	private void subscribeToModelEvents() {
		// Uses the activity's context, so this needs the fragment attached, as it is during
		// onCreate().
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilterModelReady = new IntentFilter(Model.Events.APP_CONTENT_CHANGED);
		localBroadcastManager.registerReceiver(onModelChangedBroadcastReceiver, intentFilterModelReady);
	}

	private void unSubscribeFromModelEvents() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		if (TinyApplication.DEBUG) {Log.d(TAG, "Unsubscribing for the MODEL_READY Model event.");}
		// Works because the receiver is a final field, the same instance that was registered.
		localBroadcastManager.unregisterReceiver(onModelChangedBroadcastReceiver);
	}

	public int getScreenWidth() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Needs an attached activity; getActivity() returning null would throw here.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.widthPixels;
	}

	protected final Timestamp getLastDownloadedTimestamp() {

		Timestamp timestamp = null;
		try {
			String key = getLastDownloadedTimestampKey();
			// Errors are logged and give null, which the callers treat as never downloaded.
			timestamp = ModelUtils.getCachedJsonAsObject(key, Timestamp.class);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in getLastDownloadedTimestamp()", t);
		}

		return timestamp;
	}

	protected final void setLastDownloadedTimestamp(Timestamp timestamp) {
		try {
			String key = getLastDownloadedTimestampKey();
			ModelUtils.cacheObjectAsJson(key, timestamp);

		} catch (Throwable t) {
			Log.e(TAG, "Fail in setLastDownloadedTimestamp()", t);
		}
	}

	protected final String getLastDownloadedTimestampKey() {
		String featureName = getAppFeatureName();
		// Example: for feature "menu" the key is the constant prefix followed directly by "menu",
		// with no separator.
		String preferenceKey = LAST_DOWNLOADED_TIMESTAMP + featureName;
		return preferenceKey;
	}

	protected Object getRenderData() {
		AppFeature appFeature = getAppFeature();
		FeatureData featureData = appFeature.getFeatureData();
		if (featureData != null) {
			// Sets the domain on the model's own feature data object before it is returned for
			// rendering.
			featureData.setDomain(TinyApplication.getDomain());
		}

		return featureData;
	}

	protected final static SharedPreferences getSharedPreferences() {
		// Uses the application context, so these static helpers work without an attached fragment.
		Context context = TinyApplication.getInstance().getApplicationContext();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences;
	}

	protected final static SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferences().edit();
	}

	public void onSelected() {
		if (TinyApplication.DEBUG) {Log.d(TAG, getTabsTag() + "#onSelected()");}

		// Shows the indicator for a tab selected before its content has loaded;
		// onLoadedFeatureContent() hides it again.
		if ((!isContentLoaded()) && pullToRefreshWebView != null) {
			Log.d(TAG, "Content is still loading: setting PTR to refresh mode.");
			pullToRefreshWebView.showProgressIndicator();
		}

		hackViewPagersOnPageScrollStateChanged();

		// Performs a click on the pull-to-refresh view each time the tab is selected.
		pullToRefreshWebView.performClick();
	}

	public int getIndexInViewPager() {
		return indexInViewPager;
	}

	public void setIndexInViewPager(int indexInViewPager) {
		this.indexInViewPager = indexInViewPager;
	}

	public boolean isContentLoaded() {
		// Locks on this fragment, so a call waits while init() or loadFeatureContent() is running.
		synchronized (this) {
			return contentLoaded;
		}
	}

	public void setContentLoaded(boolean contentLoaded) {
		synchronized (this) {
			this.contentLoaded = contentLoaded;
		}
	}

}
