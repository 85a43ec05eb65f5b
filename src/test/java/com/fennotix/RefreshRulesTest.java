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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public class RefreshRulesTest extends AppTestBase {

    @Test
    public void pullIsRefusedOfflineAndWhileAnUpdateRunsAndANewerApkIsAnnounced() throws Exception {
        host.start();
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);
        WebView info = host.page(InfoFeatureFragment.class);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowToast.reset();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHost.pull(info);
        host.runUntil(() -> ShadowToast.shownToastCount() > 0, 5000);
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        Path state = new File(host.backend.getDataDir(), "apps/sample/state.json").toPath();
        Files.writeString(state, "{\"version_code\": 2}");
        ShadowToast.reset();
        AppHost.pull(info);
        AppHost.pull(host.page(PriceListFeatureFragment.class));
        host.runUntil(() -> ShadowToast.showedToast("A new version of this app is available."), 10000);
        assertTrue(ShadowToast.showedToast("Updates are still pending."));
    }
}
