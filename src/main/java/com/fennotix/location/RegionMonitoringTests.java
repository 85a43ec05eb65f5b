/*
 * Runs ad-hoc self-checks on region handling. Each check builds a sample CircularRegion, sets date
 * and daily time windows on it, and asserts with Preconditions.checkState what OpeningTimesService
 * and the RateLimiter singleton report for it. A failed check throws IllegalStateException, which
 * ends the run.
 */
package com.fennotix.location;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.fennotix.model.CircularRegion;

import java.sql.Date;
import java.sql.Time;

/**
 * Some simple tests related to Location
 */
public final class RegionMonitoringTests {

	/**
	 * A directly constructed service used by every check here, a different object from the one
	 * ProximityReceiver obtains through getInstance.
	 */
	private static final OpeningTimesService openingTimesService = new OpeningTimesService();
	private static final String TAG = RegionMonitoringTests.class.getName();

	@SuppressWarnings("deprecation")
	private static void testOpeningTimesOne() {
		CircularRegion circularRegion = buildNewCircularRegion();
		// The deprecated java.sql.Date constructor counts years from 1900 and months from zero;
		// Time takes hour, minute and second.
		circularRegion.setStartDate(new Date(89, 7, 28));
		circularRegion.setEndDate(new Date(120, 8, 10));

		circularRegion.setStartTime(new Time(9, 0, 0));
		circularRegion.setEndTime(new Time(22, 0, 0));
		boolean openRightNow = openingTimesService
				.isOpenRightNow(circularRegion);
		Preconditions.checkState(openRightNow, "should be open: %s", circularRegion);
	}

	@SuppressWarnings("deprecation")
	private static void testOpeningtimesTwo() {
		CircularRegion circularRegion = buildNewCircularRegion();
		circularRegion.setStartDate(new Date(114, 8, 18));
		circularRegion.setEndDate(new Date(114, 9, 30));

		circularRegion.setStartTime(new Time(9, 0, 0));
		circularRegion.setEndTime(new Time(10, 0, 0));
		boolean openRightNow = openingTimesService
				.isOpenRightNow(circularRegion);
		Preconditions.checkState(!openRightNow, "shouldn't be open: %s",
				circularRegion);
	}

	@SuppressWarnings("deprecation")
	private static void testOpeningtimesThree() {
		CircularRegion circularRegion = buildNewCircularRegion();
		// Open from 26 September 2014 on, with no end in sight, so it passes on any later day
		// before 23:00.
		circularRegion.setStartDate(new Date(114, 8, 26));
		circularRegion.setEndDate(new Date(199, 11, 31));

		circularRegion.setStartTime(new Time(0, 0, 0));
		circularRegion.setEndTime(new Time(23, 0, 0));
		boolean openRightNow = openingTimesService
				.isOpenRightNow(circularRegion);
		// Reads the cached date stored under LAST_NOTIFICATION_Nothing1, so this check fails if a
		// notification for that identifier was registered within the period: one week, unless the
		// region carries its own period.
		boolean fine = RateLimiter.getInstance().isFrequencyFine(
				circularRegion);
		Preconditions.checkState(openRightNow, "shouldn't be closed: %s",
				circularRegion);
		Preconditions.checkState(fine, "The frequency should be fine: %s",
				circularRegion);
	}

	private static CircularRegion buildNewCircularRegion() {
		CircularRegion aCircularRegion = new CircularRegion();
		aCircularRegion.setDisplayName("Nothing1");
		aCircularRegion.setTypeName("CircularRegion");
		// A blank identifier would make isFrequencyFine return false and
		// getLastNotificationDateKey throw.
		aCircularRegion.setIdentifier("Nothing1");
		// These don't actually need to be real lat or long in this case.
		aCircularRegion.setLatitude(1.0);
		aCircularRegion.setLongitude(2.0);
		aCircularRegion.setMessage("Nothing1");
		aCircularRegion.setRadius(200);
		return aCircularRegion;
	}

	/**
	 * If a check throws, the exception propagates out of run and the success line is never logged.
	 */
	public static final void run() {
		Log.i(TAG,"XXX RUNNING REGION MONITORING TESTS!!!");
		testOpeningtimesThree();
		Log.i(TAG,"XXX SUCCESSFULLY FINISHED REGION MONITORING TESTS!!!");
	}
}
