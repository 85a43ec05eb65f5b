/*
 * Checks the Twitter feed page. It renders 20 posts and the account header, and each thumbnail
 * points at a local file that is not empty. Tapping the account link opens it with a view intent
 * and logs a share event with the analytics tracker.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.fennotix.fragment.features.appsme.TwitterFeedFeatureFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterFeedTest extends AppTestBase {

    @Test
    public void theTwitterFeedShowsWithItsThumbnailsAndItsLinkOpensTheFeed() {
        host.start();
        WebView feed = host.page(TwitterFeedFeatureFragment.class);
        String page = AppHost.html(feed);
        assertEquals(20, FacebookFeedTest.count(page, "<article>"));
        assertTrue(page.contains("<h1><a href=\"https://twitter.com/samplebakery\">@samplebakery</a></h1><p>samplebakery</p>"));
        // Only images with a file URL are counted; the captured group is the local path, which
        // must name a file that is not empty.
        Matcher thumbnails = Pattern.compile("<img src=\"file://([^\"]*)\"").matcher(page);
        int count = 0;
        while (thumbnails.find()) {
            assertTrue(new File(thumbnails.group(1)).length() > 0);
            count++;
        }
        assertEquals("logo and two post images", 3, count);

        assertTrue(AppHost.tap(feed, "https://twitter.com/samplebakery"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://twitter.com/samplebakery", started.getDataString());
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
                .anyMatch(log -> log.msg.contains("action=share label=onShareViaTwitter")));
    }
}
