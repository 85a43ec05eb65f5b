/*
 * Sends usage events to Google Analytics and one install event to an in-house HTTP endpoint. Each
 * public tracking method first calls initGoogleTracker, which reads the tracking id from
 * resources. When that id is long enough, it fetches the tracker singleton, starts it and stores
 * it in the shared mGAT field. The method then tracks a page view or event, dispatches queued
 * hits, or stops the tracker only if mGAT is non-null. Categories take the form
 * "/<appId>/android_smartphone".
 */
package com.fennotix.util;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.fennotix.R;
import com.fennotix.TinyApplication;

/**
 * Light wrapper over Google Tracker.
 */
public class TrackingUtils {
		
	private static final String TAG = TrackingUtils.class.getName();
	
	/**
	 * Action values go in trackEvent's action argument, and the EVENT_LABEL values below go in its
	 * label argument.
	 */
	public static String EVENT_ACTION_INSTALL = "install";
	public static String EVENT_ACTION_CONTACTS = "contact";
	public static String EVENT_ACTION_DEALS = "deals";
	public static String EVENT_ACTION_GALLERY = "gallery";
	public static String EVENT_ACTION_MAP = "map";
	public static String EVENT_ACTION_FACEBOOK = "facebook";
	public static String EVENT_ACTION_TWITTER = "twitter";
	public static String EVENT_ACTION_LINKEDIN = "linkedin";
	public static String EVENT_ACTION_CALL = "call";
	public static String EVENT_ACTION_EMAIL = "email";
	public static String EVENT_ACTION_WEBSITE = "website";
	public static String EVENT_ACTION_SHARE = "share";
	
	public static String EVENT_LABEL_FIRST_RUN = "firstRun";
	public static String EVENT_LABEL_ON_VIEW_MAP = "onViewMap";
	public static String EVENT_LABEL_ON_CALL = "onCall";
	public static String EVENT_LABEL_ON_EMAIL = "onEmail";
	public static String EVENT_LABEL_ON_WEBSITE = "onWebsite";
	public static String EVENT_LABEL_ON_VIEW_IMAGE = "onViewImage";
	public static String EVENT_LABEL_ON_CLAIM = "onClaim";
	public static String EVENT_LABEL_ON_VIEW_PROFILE = "onViewProfile";
	public static String EVENT_LABEL_ON_SHARE_VIA_FACEBOOK = "onShareViaFacebook";
	public static String EVENT_LABEL_ON_SHARE_VIA_TWITTER = "onShareViaTwitter";
	public static String EVENT_LABEL_ON_SHARE_VIA_EMAIL = "onShareViaEmail";
	public static String EVENT_LABEL_ON_VISIT_WEBSITE = "onVisitWebsite";
	
	public static String TF_LOGIN_OPENED = "TF_LOGIN_OPENED";
	public static String TF_LOGIN_SUCCESSFUL = "TF_LOGIN_SUCCESSFUL";
	public static String TF_LOGIN_FAILED = "TF_LOGIN_FAILED";

	public static String ANDROID_SMARTPHONE_LABEL = "android_smartphone";

	/**
	 * Shared by every tracking method and assigned only when a usable id is found. Once set, it
	 * keeps its value even if a later call finds no id.
	 */
	private static GoogleAnalyticsTracker mGAT;
	private static String googleTrackId = null;
	
	/**
	 * Configure GoogleAnalyticsTracker
	 */
    private static GoogleAnalyticsTracker initGoogleTracker(Context cxt) {
        // The id is re-read from resources on every call, not cached from an earlier one.
        googleTrackId = cxt.getString(R.string.google_track_id);

        if(TinyApplication.DEBUG) Log.d(TAG, "initGoogleTracker() googleTrackId:" + googleTrackId);
        // An id of zero or one character counts as missing.
        if (googleTrackId != null && googleTrackId.length() > 1) {
            mGAT = GoogleAnalyticsTracker.getInstance();

            mGAT.start(googleTrackId, cxt);
            if(TinyApplication.INFO) Log.i(TAG, "GoogleAnalyticsTracker started for: " + googleTrackId);
        } else {
            Log.w(TAG, "googleTrackId is missing, couldn't start trackign.");
        }
        // This can be non-null from an earlier successful call even when the id is missing this
        // time.
        return mGAT;
    }

    public static void trackPageView(Context cxt, String pageLabel, String optionalTrackUrl) {
        // The tracker is started again before each page view, as in every public method here.
        initGoogleTracker(cxt);
        if (mGAT != null) {
            mGAT.trackPageView(pageLabel);
            if(TinyApplication.DEBUG) Log.d(TAG, "trackPageView() + pageLabel=" + pageLabel);
        } else {
            Log.w(TAG, "not tracked pageview for pageLabel " + pageLabel);
        }
    }

	public static void trackEvent(Context cxt, String category, String action, String label) {
        if(TinyApplication.DEBUG) Log.d(TAG, "Category:" + category + ", action:" + action );
		initGoogleTracker(cxt);
        if (mGAT != null) {
            // Each event is recorded with a value of 1.
            mGAT.trackEvent(category, action, label, 1);
            if(TinyApplication.DEBUG) Log.d(TAG, "trackEvent() catgory=" + category + ", action=" + action + ", label=" + label);
        } else {
            Log.w(TAG, "Failed to track event: catgory=" + category + ", action=" + action + ", label=" + label);
        }
	}
	
	public static void syncTracking(Context cxt){
        if(TinyApplication.DEBUG) Log.d(TAG, "syncTracking() initialising Google Tracker.");
		initGoogleTracker(cxt);
		// Sends hits the tracker has queued.
		if (mGAT != null) mGAT.dispatch();
	}
	
	public static void stopTracking(Context cxt){
        if(TinyApplication.DEBUG) Log.d(TAG, "stopTracking() initialising Google Tracker.");
		// The tracker is started before it is stopped, so stop applies to a tracker that was just
		// started.
		initGoogleTracker(cxt);
        if (mGAT != null){
	        if(TinyApplication.DEBUG) Log.d(TAG, "stopTracking() stopping Google Tracker.");
	        mGAT.stop(); 
        }
	}

    public static String getCategory() {
        String appId = TinyApplication.getAppId();
        // For example, an app id "abc" gives "/abc/android_smartphone".
        String category = "/" + appId + "/" + ANDROID_SMARTPHONE_LABEL;
        return category;
    }

	public static void sendInstallTrackEvent() {
        Context context = TinyApplication.getInstance().getApplicationContext();
		try {
			String appID = TinyApplication.getAppId();
			// Builds the same category string as getCategory, inline.
			String category = "/" + appID + "/";
			category += ANDROID_SMARTPHONE_LABEL;
			String action = EVENT_ACTION_INSTALL;
			String label = EVENT_LABEL_FIRST_RUN;
			TrackingUtils.trackEvent(context, category, action, label);
		} catch (Throwable t) {
			// Only exceptions thrown while building or sending the event reach here. A missing
			// tracker is logged as a warning inside trackEvent instead.
			Log.e(TAG, "Fail in sendInstallTrackEvent()", t);
		}
	}

    public static void sendInstallInHouse() {
        String id = TinyApplication.getAppId();
        String domain = TinyApplication.getDomain();
        // The URL is built by plain concatenation with no encoding. For example, domain D and id 7
        // give "D/AppAnalytics?id=7&platform=android_smartphone&event=install".
        final String analyticsServiceUrl = domain + "/AppAnalytics?id=" + id + "&platform=android_smartphone&event=install";

        // The GET request runs on a new thread so the network call stays off the caller's thread.
        // Its result is not read.
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpUtils.doHttpGetRequest(analyticsServiceUrl);
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void trackTwitterShare() {
        Context context = getContext();
        String label = TrackingUtils.EVENT_LABEL_ON_SHARE_VIA_TWITTER;
        String action = TrackingUtils.EVENT_ACTION_SHARE;
        // The category comes from getCategory, so it matches the install event's format.
        TrackingUtils.trackEvent(context, getCategory(), action, label);
    }

    private static Context getContext() {
        // The application context is used so no activity is held through this call.
        return TinyApplication.getInstance().getApplicationContext();
    }


}
