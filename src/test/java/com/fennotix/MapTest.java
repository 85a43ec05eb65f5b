/*
 * Checks the map page in three stages. At first it shows a non-empty local map image and the
 * static open-in-maps image. After the backend loses the map and its update time is bumped, a pull
 * shows the not-available page and the map is requested at least twice more. Then, with the
 * connection off for ten seconds, the screen is closed and the connection restored; for twenty
 * seconds after that, no further download may be logged. Requests are counted by their log lines.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.webkit.WebView;

import com.fennotix.fragment.features.appsme.MapFeatureFragment;
import com.fennotix.model.Model;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapTest extends AppTestBase {

    private static long mapDownloads() {
        // Each attempt logs one "Downloading map image" line under the MapFeature tag, so the
        // count grows by one per request.
        return ShadowLog.getLogsForTag("MapFeature").stream().filter(log -> log.msg.startsWith("Downloading map image")).count();
    }

    @Test
    public void theMapImageIsDownloadedAndShownAndAMissingOneIsAskedForOnlyWhileTheScreenIsThere() throws Exception {
        host.start();
        String map = AppHost.html(host.page(MapFeatureFragment.class));
        // The captured group is the local path of the downloaded image.
        Matcher image = Pattern.compile("<img src=\"file://([^\"]*)\" alt=\"Map\">").matcher(map);
        assertTrue(map, image.find());
        assertTrue(new File(image.group(1)).length() > 0);
        assertTrue(map.contains("<img src=\"viewmap.png\" alt=\"Open in maps\">"));

        // The backend loses the map: the error page shows and the map is asked for again.
        Path app = new File(host.backend.getDataDir(), "apps/sample").toPath();
        // Deleting the file and bumping the map's update time makes the pull fetch again and fail.
        Files.delete(app.resolve("files/map.png"));
        Files.writeString(app.resolve("content.json"), Files.readString(app.resolve("content.json"))
                .replace("\"Map\",\n    \"time_last_updated\": \"2026-12-01", "\"Map\",\n    \"time_last_updated\": \"2026-12-10"));
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);
        WebView page = host.page(MapFeatureFragment.class);
        long before = mapDownloads();
        AppHost.pull(page);
        // More than one attempt after the pull shows that the map is asked for again after
        // failing.
        host.runUntil(() -> AppHost.html(page).contains("<h1>Not available</h1>") && mapDownloads() > before + 1, 20000);

        // Offline, the page waits for the connection. Once the user has left, the map is not asked
        // for any more, even when the connection is back.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network puts the app offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        long offlineAt = SystemClock.uptimeMillis();
        // Lets the host run for ten seconds of SystemClock uptime while offline, with the screen
        // still open.
        host.runUntil(() -> SystemClock.uptimeMillis() > offlineAt + 10000, 10000);
        host.current().finish();
        // A null current activity means the screen has gone.
        host.runUntil(() -> host.current() == null, 5000);
        // Count taken after leaving; it must not change from here on.
        long afterLeaving = mapDownloads();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        long leftAt = SystemClock.uptimeMillis();
        host.runUntil(() -> SystemClock.uptimeMillis() > leftAt + 20000, 20000);
        // Twenty seconds back online bring no new map request.
        assertEquals(afterLeaving, mapDownloads());
    }
}
