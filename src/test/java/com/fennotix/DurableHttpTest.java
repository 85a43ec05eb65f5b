/*
 * Checks that analytics events survive a backend outage and are delivered once the connection
 * returns. With the backend stopped, a redeemed event fails; it is logged with HTTP -1 and kept in
 * a persistent stack stored in shared preferences. A completed event joins it on the stack. After
 * the backend restarts and a connectivity broadcast goes out, both arrive newest first, and the
 * stack drains.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.fennotix.analytics.DurableAnalyticsService;
import com.fennotix.collections.PersistentStack;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

public class DurableHttpTest extends AppTestBase {

    @Test
    public void eventsTheBackendMissesAreKeptAndSentNewestFirstWhenTheConnectionReturns() throws Exception {
        // Key of the preferences entry that backs the stack. The same string goes to
        // PersistentStack.of, so the test and the service read one store.
        String queueKey = "sample_DURABLE_HTTP_SERVICE_BACKING_STORE";
        File analyticsLog = new File(RuntimeEnvironment.getApplication().getFilesDir(), "analytics.log");
        // The queue lives in the preferences, so a stack read anew, as after a restart, holds the events.
        Supplier<String> queue = () -> RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).getString(queueKey, "");
        // Stopping the backend before any event is raised makes the first send fail.
        host.backend.stop();

        DurableAnalyticsService.get().loyaltyCardRedeemed();
        host.runUntil(() -> !PersistentStack.of(queueKey, String.class).isEmpty(), 10000);
        // The analytics log must record the failed request with HTTP -1.
        assertTrue(Files.readString(analyticsLog.toPath()).contains("#3 => HTTP -1"));
        assertTrue(queue.get().contains("event=loyalty_card_redeemed"));

        DurableAnalyticsService.get().loyaltyCardCompleted();
        host.runUntil(() -> queue.get().contains("event=loyalty_card_completed"), 10000);

        host.backend.start();
        // Restarting the backend announces nothing by itself; the connectivity broadcast signals
        // that the connection is back.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.runUntil(() -> host.backend.getEvents().size() == 2, 10000);

        // Completed comes before redeemed, the reverse of the order they were raised, because the
        // stack hands out the latest event first.
        assertEquals("[/AppAnalytics?id=sample&platform=android_smartphone&event=loyalty_card_completed&value=1,"
                + " /AppAnalytics?id=sample&platform=android_smartphone&event=loyalty_card_redeemed&value=1]",
                host.backend.getEvents().toString());
        // Delivery and clearing the stack are checked apart, so the test waits until the stack is
        // empty before reading the log.
        host.runUntil(() -> PersistentStack.of(queueKey, String.class).isEmpty(), 10000);
        assertFalse(Files.readString(analyticsLog.toPath()).isEmpty());
    }
}
