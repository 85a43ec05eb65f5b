/*
 * Checks three starts. With no network and nothing cached, the launch activity shows the
 * no-content toast and finishes. One online start caches the content. A later offline launch then
 * shows all 18 features, with the gallery page exactly as first rendered.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fennotix.activity.ContentActivity;
import com.fennotix.fragment.features.appsme.GalleryFeatureFragment;
import com.fennotix.model.Model;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartOfflineTest extends AppTestBase {

    @Test
    public void offlineTheFirstStartIsRefusedAndALaterStartShowsTheCachedContent() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LaunchActivity launch = host.launch(LaunchActivity.class);
        host.runUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
        assertEquals(launch.getString(R.string.activity_launch_no_content_no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(launch.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        host.start();
        String gallery = AppHost.html(host.page(GalleryFeatureFragment.class));
        // Waits for the start's operations to end, so none is still running when the app is closed
        // and relaunched.
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);

        // Offline again, after a restart: only what the app cached is there.
        host.current().finish();
        // Clearing the in-memory content makes the next launch read the cached copy instead of
        // reusing what this process still holds.
        Model.setAppContent(null);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.launch(LaunchActivity.class);
        host.runUntil(host::contentShown, 20000);
        assertEquals(18, ((ContentActivity) host.current()).getFeatureFragmentsCount());
        assertEquals(gallery, AppHost.html(host.page(GalleryFeatureFragment.class)));
    }
}
