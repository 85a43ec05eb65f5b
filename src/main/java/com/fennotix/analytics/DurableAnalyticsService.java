/*
 * Reports loyalty-card events to an analytics endpoint as HTTP GET requests. One shared instance
 * builds a URI from the application's domain and app id, then adds an event name and a value as
 * query parameters. It hands the URI to DurableHttpService for asynchronous delivery. The event
 * methods are synchronized on the instance, and each catches and logs any Throwable instead of
 * passing it to the caller.
 */
package com.fennotix.analytics;

import android.net.Uri;
import android.util.Log;

import com.fennotix.TinyApplication;
import com.fennotix.service.DurableHttpService;

public final class DurableAnalyticsService {
	// fields
	private static final DurableAnalyticsService INSTANCE = new DurableAnalyticsService();
	private static final String TAG = DurableAnalyticsService.class.getName();

	// constructors
	protected DurableAnalyticsService() {
	}

	// methods
	public static DurableAnalyticsService get() {
		return INSTANCE;
	}

	/*
	 * API stuff
	 */
	public final synchronized void loyaltyStampAdded(int cardCount) {
		try {
			// Example: a card count of 3 gives the query id, platform, then
			// event=loyalty_stamp_added and value=3, in that order.
			Uri uri = getBaseUri().appendQueryParameter("event", Event.LOYALTY_STAMP_ADDED)
					.appendQueryParameter("value", String.valueOf(cardCount)).build();
			DurableHttpService.get().durableGetAsync(uri);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in loyaltyStampAdded()", t);
		}
	}
	
	public final synchronized void loyaltyCardCompleted() {
		try {
			// Completion and redemption always send the fixed value "1".
			Uri uri = getBaseUri().appendQueryParameter("event", Event.LOYALTY_STAMP_COMPLETED)
					.appendQueryParameter("value", "1").build();
			DurableHttpService.get().durableGetAsync(uri);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in loyaltyStampAdded()", t);
		}
	}
	
	public final synchronized void loyaltyCardRedeemed() {
		try {
			Uri uri = getBaseUri().appendQueryParameter("event", Event.LOYALTY_STAMP_REDEEMED)
					.appendQueryParameter("value", "1").build();
			DurableHttpService.get().durableGetAsync(uri);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in loyaltyStampAdded()", t);
		}
	}

	/*
	 * HTTP stuff
	 */
	protected final Uri.Builder getBaseUri() {
		String domain = TinyApplication.getDomain().replace("http://", "");
		Uri.Builder builder = new Uri.Builder()
				.scheme("http")
				.authority(domain)
				.appendPath("AppAnalytics")
				.appendQueryParameter("id", TinyApplication.getAppId())
				.appendQueryParameter("platform", "android_smartphone");
		return builder;
	}

	// Constants
	public static final class Event {
		// Events
		public static final String LOYALTY_STAMP_ADDED = "loyalty_stamp_added";
		public static final String LOYALTY_STAMP_COMPLETED = "loyalty_card_completed";
		public static final String LOYALTY_STAMP_REDEEMED = "loyalty_card_redeemed";
	}
}
