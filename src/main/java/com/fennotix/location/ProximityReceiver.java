package com.fennotix.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.fennotix.LaunchActivity;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.model.CircularRegion;
import com.fennotix.model.ModelUtils;
import com.fennotix.model.Region;
import com.fennotix.util.Utils;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Receives region entry and exit broadcasts and shows notifications for them.
 */
public class ProximityReceiver extends BroadcastReceiver {

	/**
	 * Every log line and the persistent geo log are tagged with the fully qualified class name.
	 */
	private static final String TAG = ProximityReceiver.class.getName();
	public static final String ACTION = "com.fennotix.location.REGION_ENTRY_OR_EXIT";

	/**
	 * Static, so one executor outlives the short-lived receiver instances. Its single thread shows
	 * delayed notifications one at a time, in order of due time.
	 */
	private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors
			.newScheduledThreadPool(1);

	private final OpeningTimesService openingTimesService = OpeningTimesService
			.getInstance();

	private final RateLimiter rateLimiter = RateLimiter.getInstance();

	/**
	 * Handles a region entry or exit broadcast. A missing 'entering' extra is
	 * treated as exiting. Regions that are rate limited by
	 * {@link RateLimiter} or closed according to {@link OpeningTimesService}
	 * will not trigger a notification.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any failure is logged and swallowed, including the IllegalArgumentException from
		// regionOfIntent and Iterables.find failing to match. This way the closing log lines below
		// are always written.
		try {

			// Let's first determine if we are ENTERING or EXITING the region...
			boolean isEntering = intent.getBooleanExtra("entering", false);

			// wrap the region found by the received intent in Google's optional
			Optional<CircularRegion> region = regionOfIntent(intent);
			Utils.persistentGeoLog("NEW PROXIMITY MESSAGE RECEIVED");
			Utils.persistentGeoLog("=============================================");
			Utils.persistentGeoLog("isEntering: " + isEntering + ", Region: " + ModelUtils.asPrettyJson(region));

			// When the region is missing, neither check runs and the rate limiter records nothing.
			if (region.isPresent()) {
				CircularRegion aRegion = region.get();

				// Here we need to make sure that we do not exceed a certain max
				// allowed number of same region notifications in a given time
				// period.
				final boolean frequencyFine = this.rateLimiter
						.isFrequencyFine(aRegion);

				// Next we make sure that the location is still open...
				final boolean openRightNow = this.openingTimesService
						.isOpenRightNow(aRegion);

				// Both checks are always evaluated, so the suppression log reports both values.
				if (frequencyFine && openRightNow) {
					String message = "GEO => scheduled notification for "
							+ ModelUtils.asPrettyJson(aRegion);
					Log.i(TAG, message);
					Utils.persistentGeoLog(message);
					// The date is recorded when the notification is scheduled, not when it is
					// shown. An exit outside DEBUG shows nothing but still starts a new rate-limit
					// period for the region.
					scheduleNotification(context, isEntering, aRegion);
					// Remember when this region last notified
					this.rateLimiter.registerLastNotificationDate(aRegion);
				} else {
					String message = "GEO => suppressed a region. " + "frequencyFine: " + frequencyFine + ", openRightNow: "
							+ openRightNow + ", The region as JSON: " + ModelUtils.asPrettyJson(aRegion);
					Log.i(TAG, message);
					Utils.persistentGeoLog(message);
				}
			} else {
				Log.w(TAG, "Unknown region encountered.");
			}
		} catch (Throwable t) {
			Log.e(TAG, "Fail in onReceive()", t);
			Utils.persistentGeoLog("Fail in onReceive: " +
					Throwables.getStackTraceAsString(t));
		}
		Utils.persistentGeoLog("END OF RELATED LOG MESSAGES FOR THIS NOTIFICATION");
		Utils.persistentGeoLog("=============================================");
	}

	/**
	 * Throws IllegalArgumentException when the intent has no extras or lacks the identifier key.
	 * The key is matched exactly, leading space included.
	 */
	private Optional<CircularRegion> regionOfIntent(Intent intent) {

		Preconditions.checkArgument(intent != null, "Intent is null.");

		final Bundle extras = intent.getExtras();

		Preconditions.checkArgument(extras != null, "Intent extras is null.");
		Preconditions.checkArgument(!extras.isEmpty(),
				"Intent extras is empty.");
		Preconditions
				.checkArgument(
						extras.containsKey(Region.IDENTIFIER),
						"Intent extras missing extra with key " + Region.IDENTIFIER);

		/*
		 * Grab the region ID from the intent and find the corresponding
		 * Region in the LocationService.
		 */
		final String identifier = extras.getString(Region.IDENTIFIER);
		final LocationService locationService = LocationService.getInstance();

		final Set<CircularRegion> regions = locationService
				.getMonitoredRegions();
		// Iterables.find throws NoSuchElementException when no monitored region has this id. So
		// the region must be monitored even when the feed lookup below would succeed.
		final CircularRegion region = Iterables.find(regions,
				new Region.FindById(identifier));

		final Optional<CircularRegion> regionFromFeed = locationService
				.getCircularRegionById(identifier);
		// The feed's copy of the region takes precedence over the monitored one.
		if (regionFromFeed.isPresent()) {
			return Optional.of(regionFromFeed.get());
		} else {
			return Optional.of(region);
		}
	}

	/*
	 * Schedule to show the notification in 5 secs.
	 */
	private void scheduleNotification(final Context context,
			final boolean isEntering, final CircularRegion region) {
		Runnable command = new Runnable() {
			@Override
			public void run() {
				showNotification(context, isEntering, region);
			}
		};
		// show the notification in 5 secs.
		EXECUTOR_SERVICE.schedule(command, 5, TimeUnit.SECONDS);
	}

	/*
	 * Show a simple notification or suppress depending upon 'entering' and
	 * debug mode.
	 */
	private void showNotification(final Context context,
			final boolean isEntering, final CircularRegion region) {
		// Exits are shown only in DEBUG builds, and only DEBUG builds prefix the message with the
		// direction.
		if (isEntering || TinyApplication.DEBUG) {
			String status = isEntering ? "ENTERING: " : "EXITING: ";
			String message = region.getMessage();
			if (TinyApplication.DEBUG) {
				message = status + message;
			}

			String title = context.getString(R.string.app_name);
			Optional<Bitmap> bitmapOpt = iconAsBitmap(context);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context);

			mBuilder.setSmallIcon(R.drawable.icon);
			if (bitmapOpt.isPresent()) {
				mBuilder.setLargeIcon(bitmapOpt.get());
			}

			mBuilder.setContentTitle(title);
			mBuilder.setContentText(message);

			// Use the default sound, vibration and lights
			mBuilder.setDefaults(Notification.DEFAULT_ALL);

			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(context, LaunchActivity.class);

			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent. All of them open LaunchActivity.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(contentIntent);
			Notification notification = mBuilder.build();
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// Using the region's request code as the notification id makes a new notification for
			// a region replace its previous one.
			int identifier = region.getPendingIntentRequestCode();
			notificationManager.notify(identifier, notification);
		}
	}

	private Optional<Bitmap> iconAsBitmap(Context context) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon);
		return Optional.of(bitmap);
	}
}
