package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallPingTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aProductionBuildPingsTheBackendOnItsFirstLaunchOnly() {
        TinyApplication.productionBuild = true;

        host.start();
        host.runUntil(() -> !host.backend.getEvents().isEmpty(), 10000);
        host.current().finish();
        host.launch(LaunchActivity.class);
        host.runUntil(host::contentShown, 10000);

        assertEquals("[/AppAnalytics?id=sample&platform=android_smartphone&event=install]", host.backend.getEvents().toString());
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
                .anyMatch(log -> log.msg.contains("category=/sample/android_smartphone action=install label=firstRun")));
    }
}
