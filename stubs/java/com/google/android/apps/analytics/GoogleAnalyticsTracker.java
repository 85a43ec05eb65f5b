/*
 * Stand-in for Google Analytics for Android v1's GoogleAnalyticsTracker, which no registry serves.
 * It keeps the page views and events it is told while started, and on dispatch() logs them under
 * the tag "GoogleAnalyticsTracker" instead of sending them to Google.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private final List<String> pendingHits = new ArrayList<String>();

    private String accountId;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * The context goes unused here, while the library's tracker uses it to store hits in a local
     * database until they are dispatched.
     */
    public synchronized void start(String accountId, Context context) {
        this.accountId = accountId;
    }

    public void trackPageView(String pageUrl) {
        track("pageview " + pageUrl);
    }

    public void trackEvent(String category, String action, String label, int value) {
        track("event category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }

    private synchronized void track(String hit) {
        if (accountId == null) {
            Log.w(TAG, "Not started, dropped: " + hit);
        } else {
            pendingHits.add(accountId + " " + hit);
            Log.i(TAG, "Tracked " + accountId + " " + hit);
        }
    }

    public synchronized boolean dispatch() {
        for (String hit : pendingHits) {
            Log.i(TAG, "Dispatched " + hit);
        }
        pendingHits.clear();
        return true;
    }

    public synchronized void stop() {
        accountId = null;
    }
}
