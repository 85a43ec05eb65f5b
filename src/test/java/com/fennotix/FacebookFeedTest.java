/*
 * Exercises the feed page through three loads. After start it shows exactly 20 articles, each
 * thumbnail a non-empty local file. Next, three newer posts are added at the head of the backend's
 * feed file; after a pull they merge with the cached posts and the list stays at 20. Last, the
 * file is replaced with a feed carrying another id. Only its three posts remain: dated ones newest
 * first, the undated one last. The count helper is shared with LoyaltyTest.
 */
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

    /**
     * Counts the matches of regex in html, scanning left to right with find. It returns 0 when
     * nothing matches; a page with 20 "<article>" tags gives 20.
     */
    static int count(String html, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(html);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Builds one JSON feed item whose publish time falls at 08:00 UTC on the given day. The day
     * must be two digits, such as "03".
     */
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
        // The trailing space makes each check match one item number exactly, not a longer number
        // that starts with the same digits.
        assertTrue(page.contains("News number 20 ") && !page.contains("News number 21 "));
        // File.length returns 0 for a missing file, so this also catches a thumbnail path with no
        // file behind it.
        Matcher thumbnails = Pattern.compile("<img src=\"file://([^\"]*)\"").matcher(page);
        while (thumbnails.find()) {
            assertTrue(new File(thumbnails.group(1)).length() > 0);
        }

        // Three newer posts: merged with the cached ones, the oldest three go.
        Path feedJson = new File(host.backend.getDataDir(), "apps/sample/feeds/facebookFeed.json").toPath();
        // Days 03, 02 and 01 make the three fresh items the newest, in that order.
        Files.writeString(feedJson, Files.readString(feedJson).replace("\"items\": [", "\"items\": ["
                + item("fb23", "Fresh 1", "03") + ", " + item("fb24", "Fresh 2", "02") + ", " + item("fb25", "Fresh 3", "01")
                + ", "));
        AppHost.pull(feed);
        host.runUntil(() -> AppHost.html(feed).contains("Fresh 3"), 20000);
        page = AppHost.html(feed);
        assertEquals(20, count(page, "<article>"));
        // 3 fresh items plus 20 cached ones make 23, cut to 20. The three oldest, news numbers 18
        // to 20, drop out, so the highest-numbered news items are the oldest.
        assertTrue(page.contains("Fresh 1") && page.contains("News number 17 ") && !page.contains("News number 18 "));

        // Another Facebook page: the cached posts go. An undated post comes after the dated ones,
        // and a picture the backend no longer has does not hold the page back.
        Files.writeString(feedJson, "{\"app\": {\"url\": \"https://www.facebook.com/otherbakery\", \"facebook_id\": \"other\","
                + " \"items\": [" + item("ob1", "Other 1", "05") + ", {\"id\": \"ob0\", \"content\": \"Other undated\", \"img\":"
                + " [{\"url\": \"http://primary.example/File?app=sample&name=gone.png\"}]}, " + item("ob2", "Other 2", "07") + "]}}");
        // Waits out running operations so the next pull reads the rewritten file.
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);
        AppHost.pull(feed);
        // The longer wait allows for the request for the picture the backend no longer has.
        host.runUntil(() -> AppHost.html(feed).contains("Other 1"), 60000);
        page = AppHost.html(feed);
        // Only the new id's three posts remain; none of the earlier cached posts survive.
        assertEquals(3, count(page, "<article>"));
        // Other 2 (day 07) must come before Other 1 (day 05), with the undated post last. The page
        // text is the failure message.
        assertTrue(page, page.indexOf("Other 2") < page.indexOf("Other 1") && page.indexOf("Other 1") < page.indexOf("Other undated"));
    }
}
