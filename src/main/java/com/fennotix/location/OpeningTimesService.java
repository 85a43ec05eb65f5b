package com.fennotix.location;

import android.util.Log;

import com.google.common.base.Throwables;
import com.fennotix.model.CircularRegion;
import com.fennotix.util.Utils;

import java.sql.Date;
import java.sql.Time;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * <p>
 * A service to decide if something is open or closed. For this to work
 * a {@link CircularRegion} with the necessary attributes must be provided.
 * </p>
 */
public class OpeningTimesService {

    private static final String TAG = OpeningTimesService.class.getName();

    /**
     * The class holds no state beyond constants, so the shared instance and newInstance() behave
     * alike.
     */
    private static final OpeningTimesService INSTANCE = new OpeningTimesService();


    public static OpeningTimesService newInstance(){
        return new OpeningTimesService();
    }

    public static OpeningTimesService getInstance(){
        return INSTANCE;
    }





    public boolean isOpenRightNow(CircularRegion circularRegion){
        // The result starts true and is only ANDed later. If the interval step throws, as for
        // hours whose closing time comes before the opening time, the result is closed.
        boolean isOpenRightNow = true;

        // A region without a message counts as closed.
        if(circularRegion == null || circularRegion.getMessage() == null){
            Log.e(TAG, "ArgumentError: CircularRegion is invalid.");
            Utils.persistentGeoLog("ArgumentError: CircularRegion is invalid.");
            isOpenRightNow = false;
        }else{
            Utils.persistentGeoLog("isOpenRightNow() => THE BAIT 4.");

            Date startDate    = circularRegion.getStartDate();
            Date endDate      = circularRegion.getEndDate();

            /* Times have no date attached but are rather seen as local times.
               Hence, we convert them to LocalTime objects which are then
               interpreted by Joda in the user's current time zone. */

            Time javaStartTime = circularRegion.getStartTime();
            Time javaEndTime = circularRegion.getEndTime();

            Utils.persistentGeoLog("startDate: " + startDate + ", endDate:" + endDate + ", startTime: " + javaStartTime + ", endTime: " + javaEndTime);

            // All four bounds are required, and a missing one means closed.
            if(startDate == null || endDate == null || javaStartTime == null || javaEndTime == null){
                Log.e(TAG, "Region's constraints are invalid: " + circularRegion);
                Utils.persistentGeoLog("Region's constraints are invalid: " + circularRegion.toString());
                isOpenRightNow = false;
            } else {

                // 1. Find out the current time zone offset from UTC.
                TimeZone timeZoneJdk = TimeZone.getDefault();

                Utils.persistentGeoLog("timeZoneJdk name: " + timeZoneJdk.getDisplayName());
                Utils.persistentGeoLog("timeZoneJdk ID: " + timeZoneJdk.getID());

                long systemCurrentMillis = System.currentTimeMillis();
                // The offset includes DST at this instant. For example, 3600000 ms gives +01:00,
                // and that fixed offset is then applied to every date below.
                int offsetSystemCurrentMillis = timeZoneJdk.getOffset(systemCurrentMillis);

                Utils.persistentGeoLog("offsetSystemCurrentMillis: " + String.valueOf(offsetSystemCurrentMillis));


                // 2. Switching now to Joda-Time: This offset is used to create
                //    a time zone in Joda-Time used to get us the right DateTime
                //    instances later on.
                DateTimeZone timeZone = DateTimeZone.forOffsetMillis(offsetSystemCurrentMillis);

                Utils.persistentGeoLog("Currently used time zone => " + timeZone);

                // 3. LocalDate and LocalTime instances have no time zone information
                //    associated to them, so the date and time boundaries are interpreted
                //    in the time zone determined above.
                LocalDate localStartDate    = new LocalDate(startDate, timeZone);
                LocalDate localEndDate      = new LocalDate(endDate, timeZone);

                LocalTime localStartTime   = new LocalTime(javaStartTime, timeZone);
                LocalTime localEndTime     = new LocalTime(javaEndTime, timeZone);

                // 5. We now want to be able to combine the date intervals (opening days)
                //    with the own time intervals (opening hours). Therefore we need to
                //    work with DateTime instances again.
                LocalDateTime localStartDateTime    = localStartDate.toLocalDateTime(localStartTime);
                LocalDateTime localEndDateTime      = localEndDate.toLocalDateTime(localEndTime);

                try{

                    Utils.persistentGeoLog("localStartDate: " + localStartDate + ", localEndDate: " + localEndDate + ", localStartTime:" + localStartTime + ", localEndTime: " + localEndTime);

                    // 6. The following gives us an interval object that represents
                    //    the span of opening days.
                    Interval openingDateInterval = new Interval(localStartDateTime.toDateTime(), localEndDateTime.toDateTime());

                    Utils.persistentGeoLog("openingDateInterval:" + openingDateInterval);

                    // 7. Today's opening and closing times.
                    DateTime todaysOpeningDateTime = LocalDateTime.now().withTime(localStartTime.getHourOfDay(),
                            localStartTime.getMinuteOfHour(), localStartTime.getSecondOfMinute(), localStartTime.getMillisOfSecond()).toDateTime(timeZone);

                    Utils.persistentGeoLog("todaysOpeningDateTime:" + todaysOpeningDateTime);

                    DateTime todaysClosingDateTime = LocalDateTime.now().withTime(localEndTime.getHourOfDay(),
                            localEndTime.getMinuteOfHour(), localEndTime.getSecondOfMinute(), localEndTime.getMillisOfSecond()).toDateTime(timeZone);

                    Utils.persistentGeoLog("todaysClosingDateTime:" + todaysClosingDateTime);

                    // 8. This is what we have opening hours for right now. Note also that the time zone's
                    //    offset is taken into account because we pass timeZone to toDateTime().
                    Interval openingTimeInterval = new Interval(todaysOpeningDateTime, todaysClosingDateTime);

                    Utils.persistentGeoLog("openingTimeInterval:" + openingTimeInterval + ", rightNow: " + DateTime.now() + ", rightNowTZ: " + DateTime.now(timeZone));

                    // 9. These two lines do the processing for us: Using Intervals it's pretty easy
                    boolean openAtThisInstant   = openingTimeInterval.containsNow();
                    boolean openOnThisDay       = openingDateInterval.containsNow();
                    // Non-short-circuit & evaluates both checks so both get logged.
                    isOpenRightNow &= openAtThisInstant & openOnThisDay;

                    Utils.persistentGeoLog("isOpenRightNow: " + isOpenRightNow + ", openAtThisInstant:" + openAtThisInstant + ", openOnThisDay: " + (openOnThisDay) );
                }catch(Throwable t){
                    Log.e(TAG, "Fail in isOpenRightNow()", t);
                    Utils.persistentGeoLog("Fail in isOpenRightNow() " + Throwables.getStackTraceAsString(t));
                    isOpenRightNow = false;

                }

            }

        }

        return isOpenRightNow;
    }


}
