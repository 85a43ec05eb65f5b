/*
 * Checks the links on the deals page and that tapping one opens the detail screen with that deal
 * shown. The tap goes straight to the page's WebViewClient, and the started intent is read from
 * Robolectric's queue before any step could launch it. The test then launches that intent itself.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.fennotix.activity.DealDetailFragment;
import com.fennotix.fragment.features.appsme.DealsFeatureFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class DealsTest extends AppTestBase {

    @Test
    public void tappingADealOpensItsDetail() {
        host.start();
        WebView deals = host.page(DealsFeatureFragment.class);
        assertEquals("[deal://dealDetail_7, deal://dealDetail_8, #, tel:+442079460000, mailto:deals@bakery.example]",
                AppHost.links(deals).toString());

        // True means the app took the deal URL itself and started an activity instead of letting
        // the page navigate.
        assertTrue(AppHost.tap(deals, "deal://dealDetail_8"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DealDetailFragment.class.getName(), started.getComponent().getClassName());
        DealDetailFragment detail = host.launch(started);

        String html = AppHost.html(AppHost.webViews(detail.getWindow().getDecorView(), new ArrayList<>()).get(0));
        // The tapped deal's element is the active one, the other deal stays inactive, the list is
        // hidden and no back navigation is drawn.
        assertTrue(html, html.contains("<div class=\"dealDetail active\" id=\"dealDetail_8\">"));
        assertTrue(html.contains("<div class=\"dealDetail\" id=\"dealDetail_7\">"));
        assertTrue(html.contains("id=\"dealsView\" style=\"display:none;\""));
        assertFalse(html.contains("<nav class=\"back\">"));
    }
}
