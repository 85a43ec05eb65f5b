package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.fennotix.activity.ContentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartClientTest {

    private AppHost host;

    @After
    public void tearDown() {
        host.close();
    }

    private long loadedPages() {
        return AppHost.webViews(host.current().getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(webView -> !AppHost.html(webView).isEmpty()).count();
    }

    @Test
    public void firstStartShowsTheTabsInFeatureIndexOrderEachWithItsPage() throws Exception {
        host = new AppHost();
        host.launch(LaunchActivity.class);
        host.runUntil(() -> host.current() instanceof ContentActivity && loadedPages() == 18, 60000);

        ContentActivity content = (ContentActivity) host.current();
        assertEquals("[About, Prices, Deals, Gallery, Map, Video, Ask us, Loyalty, Contact, Call, Email, Website,"
                + " Facebook, Twitter, LinkedIn, News, Tweets, Share]",
                AppHost.texts(content.getWindow().getDecorView(), R.id.tab_text, new ArrayList<>()).toString());
        List<WebView> pages = AppHost.webViews(content.getWindow().getDecorView(), new ArrayList<>());
        for (WebView page : pages) {
            System.out.println("PAGE: " + AppHost.html(page));
        }
        assertTrue(AppHost.html(pages.get(0)).contains("Opening hours"));
    }
}
