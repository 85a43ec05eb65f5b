/*
 * Walks the pull rules in one run. With no active network, a pull only shows a toast. With the
 * backend stopped, a pull fails and the Model logs that the downloaded content is null, and the
 * update succeeds once the backend is back. When the backend's state announces a higher version
 * code, two pulls in a row show both the new-version toast and the pending-updates toast.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.fennotix.fragment.features.appsme.InfoFeatureFragment;
import com.fennotix.fragment.features.appsme.PriceListFeatureFragment;
import com.fennotix.model.Model;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public class RefreshRulesTest extends AppTestBase {

    @Test
    public void pullIsRefusedOfflineAndWhileAnUpdateRunsIsRetriedWhileTheBackendIsAwayAndANewerApkIsAnnounced()
            throws Exception {
        host.start();
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);
        WebView info = host.page(InfoFeatureFragment.class);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Kept so the network can be restored after the offline step; setting null is how the
        // shadow reports no connection.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowToast.reset();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHost.pull(info);
        host.runUntil(() -> ShadowToast.shownToastCount() > 0, 5000);
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        host.backend.stop();
        AppHost.pull(info);
        host.runUntil(() -> ShadowLog.getLogsForTag(Model.class.getName()).stream()
                .anyMatch(log -> log.msg.startsWith("The downloaded AppContent is null.")), 10000);
        Path content = new File(host.backend.getDataDir(), "apps/sample/content.json").toPath();
        Files.writeString(content, Files.readString(content)
                .replace("2026-12-01T09:00:00.000+0000", "2026-12-10T09:00:00.000+0000")
                .replace("Opening hours", "Hours this week"));
        host.backend.start();
        // No second pull is made here, so seeing the new text proves the failed pull was retried
        // on its own once the backend came back.
        host.runUntil(() -> host.contentShown() && !Model.anyOperationsRunning()
                && AppHost.html(host.page(InfoFeatureFragment.class)).contains("Hours this week"), 20000);

        Path state = new File(host.backend.getDataDir(), "apps/sample/state.json").toPath();
        Files.writeString(state, "{\"version_code\": 2}");
        ShadowToast.reset();
        AppHost.pull(host.page(InfoFeatureFragment.class));
        // This second pull comes while the first one's update is still running, which is what
        // gives the pending-updates toast asserted below.
        AppHost.pull(host.page(PriceListFeatureFragment.class));
        host.runUntil(() -> ShadowToast.showedToast("A new version of this app is available."), 10000);
        assertTrue(ShadowToast.showedToast("Updates are still pending."));
    }
}
