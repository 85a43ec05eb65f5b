package com.fennotix.location;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.fennotix.model.CircularRegion;
import com.fennotix.model.ModelUtils;
import com.fennotix.model.Region;
import com.fennotix.util.Utils;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * This class is responsible for determining if we are firing notifications at
 * an appropriate rate. By default, we limit notifications to once a week, but
 * this can be changed for each region if desired.
 * 
 */
public final class RateLimiter {

	private static final String TAG = RateLimiter.class.getName();
	private static final RateLimiter INSTANCE = new RateLimiter();
	private static final String LAST_NOTIFICATION = "LAST_NOTIFICATION_%s";
	/**
	 * 7 days × 24 h × 3600 s × 1000 ms = 604800000.
	 */
	private static final Long ONE_WEEK_IN_MILLISECONDS = Long.valueOf(604800000); 
	
	private static final Long DEFAULT_GEO_NOTIFICATION_PERIOD = ONE_WEEK_IN_MILLISECONDS;

	private RateLimiter() {
	}

	public static final RateLimiter getInstance() {
		return INSTANCE;
	}

	/**
	 * True if there was no last notification, or if it was more than a week
	 * ago by default or {@link CircularRegion#getPeriodMilliseconds()} used as
	 * an override in milliseconds.
	 */
	public final boolean isFrequencyFine(CircularRegion aRegion) {
		boolean result = false;
		String asPrettyJson = ModelUtils.asPrettyJson(aRegion);
		Log.d(TAG, "Deciding about frequency for " + asPrettyJson);
		if (aRegion == null) {
			result = false;
			Log.w(TAG, "Region was null defaulting to false.");
		} else if (!aRegion.hasIdentifier()) {
			result = false;
			Log.w(TAG, "Invalid region object with a blank identifier.");
		} else {
			// For identifier "Nothing1" the key is "LAST_NOTIFICATION_Nothing1".
			String lastNotificationDateKey = getLastNotificationDateKey(aRegion);
			Long periodMilliseconds;
			if (aRegion.hasPeriodMilliseconds()) {
				periodMilliseconds = aRegion.getPeriodMilliseconds();
			} else {
				periodMilliseconds = DEFAULT_GEO_NOTIFICATION_PERIOD;
			}

			String lastNotificationDateString = ModelUtils.getCachedJsonAsObject(
					lastNotificationDateKey,
					String.class);

			// A region that has never notified always passes.
			if (lastNotificationDateString == null) {
				result = true;
				String message = "No last notification Date for " + aRegion.getIdentifier();
				Log.d(TAG, message);
				Utils.persistentGeoLog(message);
			} else {
				// The stored value is written from LocalDateTime, so it carries no zone offset.
				DateTime lastNotificationDate = DateTime
						.parse(lastNotificationDateString);
				// Passes only once strictly more than the period has elapsed. With the default, a
				// region last notified at 10:00 passes again only after 10:00 seven days later.
				result = lastNotificationDate.plus(periodMilliseconds)
						.isBeforeNow();
				String message = "isFrequencyFine: " + result
						+ ", lastNotificationDate: "
						+ lastNotificationDate.toString() + ", periodMilliseconds: "
						+ periodMilliseconds;
				Log.d(TAG, message);
				Utils.persistentGeoLog(message);
			}
		}
		return result;
	}

	/**
	 * Store the last notification date for a region in the {@link ModelUtils}
	 * cache/preferences system.
	 */
	public final void registerLastNotificationDate(Region aRegion) {
		// Null input is only logged here rather than thrown, unlike getLastNotificationDateKey.
		if (aRegion == null) {
			Log.e(TAG,
					"Arg aRegion is null: registerLastNotificationDate()");
		} else if (aRegion.getIdentifier() == null) {
			Log.e(TAG,
					"region.identifier null: registerLastNotificationDate()");
		} else {

			/* Store the Last notification date */
			String dateKey = getLastNotificationDateKey(aRegion);
			// Each call overwrites the previous date for the region, so only the latest is kept.
			LocalDateTime localDateTime = LocalDateTime.now();
			ModelUtils.cacheObjectAsJson(dateKey, localDateTime.toString());
		}
	}

	/**
	 * Returns the key with which to store or lookup the last notification
	 * date of a region.
	 * 
	 * @throws IllegalArgumentException
	 *             for null regions or regions without an identifier.
	 */
	protected final String getLastNotificationDateKey(Region aRegion) {
		Preconditions.checkArgument(aRegion != null);
		Preconditions.checkArgument(aRegion.hasIdentifier());
		String identifier = aRegion.getIdentifier();
		return String.format(LAST_NOTIFICATION, identifier);
	}
}
