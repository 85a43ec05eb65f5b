/*
 * Checks that a production build's first launch sends one install event to the backend and logs an
 * install tracker event with label firstRun. Finishing and relaunching must add no second install
 * event.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class InstallPingTest extends AppTestBase {

    @Test
    public void aProductionBuildPingsTheBackendOnItsFirstLaunchOnly() {
        TinyApplication.productionBuild = true;

        host.start();
        host.runUntil(() -> !host.backend.getEvents().isEmpty(), 10000);
        // The relaunch exists only to prove that a later launch sends nothing, so the backend must
        // still list a single event.
        host.current().finish();
        host.launch(LaunchActivity.class);
        host.runUntil(host::contentShown, 10000);

        assertEquals("[/AppAnalytics?id=sample&platform=android_smartphone&event=install]", host.backend.getEvents().toString());
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
                .anyMatch(log -> log.msg.contains("category=/sample/android_smartphone action=install label=firstRun")));
    }
}
