/*
 * Checks the first start. The tabs come in feature index order, with one web view page per
 * feature. A page survives its fragment being detached and attached again. The options menu lists
 * all 18 features and moves the pager to the one picked.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennotix.activity.ContentActivity;
import com.fennotix.fragment.features.appsme.InfoFeatureFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class StartClientTest extends AppTestBase {

    @Test
    public void firstStartShowsTheTabsInFeatureIndexOrderEachWithItsPage() {
        ContentActivity content = host.start();

        assertEquals("[About, Prices, Deals, Gallery, Map, Video, Ask us, Loyalty, Contact, Call, Email, Website,"
                + " Facebook, Twitter, LinkedIn, News, Tweets, Share]",
                AppHost.texts(content.getWindow().getDecorView(), R.id.tab_text, new ArrayList<>()).toString());
        assertEquals(18, AppHost.webViews(content.getWindow().getDecorView(), new ArrayList<>()).size());
        assertTrue(AppHost.html(host.page(InfoFeatureFragment.class)).contains("<h2>Opening hours</h2>"));

        // The pager may drop a page's view and make it anew for the same feature: the page comes back.
        WebView info = host.page(InfoFeatureFragment.class);
        Fragment infoFeature = content.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof InfoFeatureFragment).findFirst().get();
        content.getSupportFragmentManager().beginTransaction().detach(infoFeature).commit();
        // Executing right after each commit makes the detach finish, dropping the view, before the
        // attach makes it again.
        content.getSupportFragmentManager().executePendingTransactions();
        content.getSupportFragmentManager().beginTransaction().attach(infoFeature).commit();
        content.getSupportFragmentManager().executePendingTransactions();
        assertEquals(info, host.page(InfoFeatureFragment.class));

        // The menu lists the features; picking one shows its page.
        shadowOf(content).clickMenuItem(1);
        ListView features = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(18, features.getCount());
        // Item 3 is Gallery, the fourth tab above, so the menu keeps the tab order and its
        // positions match the pager's.
        assertEquals("Gallery", ((TextView) features.getAdapter().getView(3, null, features).findViewById(R.id.menu_text))
                .getText().toString());
        shadowOf(features).performItemClick(3);
        // Idling the main looper runs whatever the click queued before the pager's position is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ViewPager) content.findViewById(R.id.pager)).getCurrentItem());
    }
}
