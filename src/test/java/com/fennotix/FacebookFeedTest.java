package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.fennotix.fragment.features.appsme.FacebookFeedFeatureFragment;
import com.fennotix.model.Model;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookFeedTest extends AppTestBase {

    static int count(String html, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(html);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    static String item(String id, String content, String day) {
        return "{\"id\": \"" + id + "\", \"content\": \"" + content + "\", \"time_published\": \"2026-12-" + day
                + "T08:00:00.000+0000\"}";
    }

    @Test
    public void theNewest20ItemsMergedWithTheCachedOnesShowAndANewFeedIdFlushesTheCache() throws Exception {
        host.start();
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);
        WebView feed = host.page(FacebookFeedFeatureFragment.class);
        String page = AppHost.html(feed);
        assertEquals(20, count(page, "<article>"));
        assertTrue(page.contains("News number 20 ") && !page.contains("News number 21 "));
        Matcher thumbnails = Pattern.compile("<img src=\"file://([^\"]*)\"").matcher(page);
        while (thumbnails.find()) {
            assertTrue(new File(thumbnails.group(1)).length() > 0);
        }

        // Three newer posts: merged with the cached ones, the oldest three go.
        Path feedJson = new File(host.backend.getDataDir(), "apps/sample/feeds/facebookFeed.json").toPath();
        Files.writeString(feedJson, Files.readString(feedJson).replace("\"items\": [", "\"items\": ["
                + item("fb23", "Fresh 1", "03") + ", " + item("fb24", "Fresh 2", "02") + ", " + item("fb25", "Fresh 3", "01")
                + ", "));
        AppHost.pull(feed);
        host.runUntil(() -> AppHost.html(feed).contains("Fresh 3"), 20000);
        page = AppHost.html(feed);
        assertEquals(20, count(page, "<article>"));
        assertTrue(page.contains("Fresh 1") && page.contains("News number 17 ") && !page.contains("News number 18 "));

        // Another Facebook page: the cached posts go.
        Files.writeString(feedJson, "{\"app\": {\"url\": \"https://www.facebook.com/otherbakery\", \"facebook_id\": \"other\","
                + " \"items\": [" + item("ob1", "Other 1", "05") + "]}}");
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);
        AppHost.pull(feed);
        host.runUntil(() -> AppHost.html(feed).contains("Other 1"), 20000);
        assertEquals(1, count(AppHost.html(feed), "<article>"));
    }
}
