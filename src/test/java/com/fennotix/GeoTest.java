/*
 * Checks region monitoring after start. Two regions, market and shop, are monitored, each with a
 * stored proximity PendingIntent and one app receiver. An entry is simulated by firing that
 * PendingIntent with the entering extra; the test knows the entry was handled when geo.log gains
 * another end marker. A first entry to shop posts one notification that opens LaunchActivity. A
 * second entry is suppressed by frequency, and market is suppressed as closed. Last, an overnight
 * CircularRegion is judged closed.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.fennotix.location.LocationService;
import com.fennotix.location.OpeningTimesService;
import com.fennotix.location.ProximityReceiver;
import com.fennotix.model.CircularRegion;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.Time;
import java.util.TreeSet;

public class GeoTest extends AppTestBase {

    /**
     * The proximity alert of the region, as the system keeps it.
     */
    private static PendingIntent alertOf(String identifier) {
        // FLAG_NO_CREATE returns the existing PendingIntent or null and never creates one. It
        // matches only one made with the identifier's hashCode as request code and an Intent for
        // ProximityReceiver.
        Context context = RuntimeEnvironment.getApplication();
        return PendingIntent.getBroadcast(context, identifier.hashCode(), new Intent(context, ProximityReceiver.class),
                PendingIntent.FLAG_NO_CREATE);
    }

    private void enter(String identifier) throws Exception {
        // Counts the log's pieces before sending, so the wait below can tell when this entry has
        // added a marker.
        int handled = geoLog().split("END OF RELATED LOG MESSAGES").length;
        // KEY_PROXIMITY_ENTERING set to true marks the broadcast as an entry, the way
        // LocationManager marks real alerts.
        alertOf(identifier).send(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        host.runUntil(() -> geoLog().split("END OF RELATED LOG MESSAGES").length > handled, 10000);
    }

    /**
     * A missing log reads as empty. IO failures are rethrown unchecked so the method can be called
     * inside the wait lambdas.
     */
    private static String geoLog() {
        try {
            File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "geo.log");
            return log.exists() ? Files.readString(log.toPath()) : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void anEntryWithinOpeningTimesNotifiesOnceAndOpensTheApp() throws Exception {
        host.start();
        // The app registers one receiver for the region broadcasts, however many regions there are;
        // the host registers the manifest's too.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction(ProximityReceiver.ACTION)).count());
        // TreeSet sorts the identifiers, so the string check does not depend on the order in which
        // regions come back.
        TreeSet<String> monitored = new TreeSet<>();
        for (CircularRegion region : LocationService.getInstance().getMonitoredRegions()) {
            monitored.add(region.getIdentifier());
            assertNotNull(alertOf(region.getIdentifier()));
        }
        assertEquals("[market, shop]", monitored.toString());

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        enter("shop");
        // Exactly one notification is expected for the first shop entry.
        host.runUntil(() -> shadowOf(notifications).size() == 1, 10000);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("ENTERING: Fresh bread is out of the oven!", shadowOf(notification).getContentText().toString());
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        enter("shop");
        // The second shop entry comes straight after a notification: frequency fails while the
        // shop is open.
        assertTrue(geoLog().contains("GEO => suppressed a region. frequencyFine: false, openRightNow: true"));
        enter("market");
        // Market passes the frequency check but is outside its opening times.
        assertTrue(geoLog().contains("GEO => suppressed a region. frequencyFine: true, openRightNow: false"));

        // Hours whose closing time comes before the opening time can't be read: closed.
        CircularRegion overnight = new CircularRegion();
        overnight.setMessage("Open all night");
        // The deprecated java.sql.Date takes the year as an offset from 1900 and counts months
        // from 0. The span covers the present, so only the hours can make the region closed.
        overnight.setStartDate(new Date(100, 0, 1));
        overnight.setEndDate(new Date(199, 11, 31));
        overnight.setStartTime(new Time(22, 0, 0));
        overnight.setEndTime(new Time(6, 0, 0));
        // Opening at 22:00 and closing at 06:00 puts the closing time before the opening time.
        assertFalse(OpeningTimesService.getInstance().isOpenRightNow(overnight));
    }
}
