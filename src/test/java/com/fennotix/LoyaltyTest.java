/*
 * Drives the loyalty card. Its action links carry a marker prefix. Tapping one asks for a staff
 * code in an alert, and the right code opens a LoyaltyDialogActivity whose web view holds numbered
 * stamp links and a confirm link. A wrong code brings up a new prompt with an error, and
 * cancelling opens no modal. Two stamps, then three, fill a five-stamp card; redeeming empties it.
 * The backend must get one analytics event per step, in order. A newer six-stamp scheme is then
 * published while the card holds two stamps, and the update action carries them over.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.fennotix.fragment.features.appsme.LoyaltyFeatureFragment;
import com.fennotix.fragment.features.appsme.LoyaltyFeatureFragment.LoyaltyDialogActivity;
import com.fennotix.model.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

public class LoyaltyTest extends AppTestBase {

    /**
     * Prefix that marks action links in the card and modal pages; every tap uses it plus a
     * fragment such as "#confirm".
     */
    private static final String MARKER = ":LOYALTY_ACTION_MARKER:";

    /**
     * Types the code into the latest alert, presses its positive button and idles the main looper
     * so the click's effects run. It returns that alert so the caller can tell it from any later
     * one.
     */
    private static AlertDialog enterCode(String code) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(code);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return prompt;
    }

    /**
     * Taps the card's link, gives the staff code, stamps the given stamps in the modal and confirms.
     */
    private void stamp(String link, int... stamps) {
        // Always starts from the card page's web view, whichever screen was shown before.
        WebView card = host.page(LoyaltyFeatureFragment.class);
        // Checks that the link is offered first, so a missing action fails here instead of timing
        // out later.
        assertTrue(AppHost.links(card).contains(MARKER + link));
        AppHost.tap(card, MARKER + link);
        enterCode("2468");
        host.runUntil(() -> host.current() instanceof LoyaltyDialogActivity, 10000);
        // The modal's page is the first web view found under its window.
        WebView modal = AppHost.webViews(host.current().getWindow().getDecorView(), new ArrayList<>()).get(0);
        for (int stamp : stamps) {
            AppHost.tap(modal, MARKER + "#" + stamp);
            host.runUntil(() -> true, 1000);
        }
        AppHost.tap(modal, MARKER + "#confirm");
        // Waits until the modal is gone and some other activity is current.
        host.runUntil(() -> host.current() != null && !(host.current() instanceof LoyaltyDialogActivity), 10000);
    }

    /**
     * Counts the highlighted stamps on the card page with the shared count helper.
     */
    private int stampsShown() {
        return FacebookFeedTest.count(AppHost.html(host.page(LoyaltyFeatureFragment.class)), "class=\"stamp highlighted\"");
    }

    @Test
    public void staffCodeGuardsTheCardWhichCollectsStampsIsRedeemedWhenFullAndTakesItsStampsToANewScheme()
            throws Exception {
        host.start();
        WebView card = host.page(LoyaltyFeatureFragment.class);

        AppHost.tap(card, MARKER + "#additive");
        AlertDialog wrong = enterCode("1111");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A wrong code must raise a fresh, showing prompt, not leave the first one.
        assertTrue(again != wrong && again.isShowing());
        assertEquals("Incorrect code!", ((EditText) shadowOf(again).getView()).getError().toString());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.runUntil(() -> true, 1000);
        // Cancelling the second prompt must not open the stamp modal.
        assertFalse(host.current() instanceof LoyaltyDialogActivity);

        stamp("#additive", 0, 1);
        // Two stamps in one confirmation send one event, with value 2.
        host.runUntil(() -> stampsShown() == 2 && host.backend.getEvents().size() == 1, 10000);
        // Stamps 2, 3 and 4 bring the total to 5, the scheme's amount. That fills the card, adds a
        // stamp event and a completed event, and offers redeem.
        stamp("#3", 2, 3, 4);
        host.runUntil(() -> stampsShown() == 5 && AppHost.links(host.page(LoyaltyFeatureFragment.class))
                .contains(MARKER + "#redeem") && host.backend.getEvents().size() == 3, 10000);
        stamp("#redeem");
        // Redeeming clears the highlighted stamps and sends a fourth event.
        host.runUntil(() -> stampsShown() == 0 && host.backend.getEvents().size() == 4, 10000);

        // Strips the prefix shared by all events so the comparison reads only event and value.
        String events = host.backend.getEvents().toString().replace("/AppAnalytics?id=sample&platform=android_smartphone&", "");
        assertEquals("[event=loyalty_stamp_added&value=2, event=loyalty_stamp_added&value=3, event=loyalty_card_completed&value=1,"
                + " event=loyalty_card_redeemed&value=1]", events);
        assertTrue(AppHost.links(host.page(LoyaltyFeatureFragment.class)).contains(MARKER + "#additive"));

        // A newer scheme is published while the card has stamps: staff move them to it.
        stamp("#additive", 0, 1);
        host.runUntil(() -> stampsShown() == 2 && !Model.anyOperationsRunning(), 10000);
        Path content = new File(host.backend.getDataDir(), "apps/sample/content.json").toPath();
        // The replacements depend on the exact JSON layout, newline and indent included. If the
        // layout differs, nothing changes and the wait for "#update" times out.
        Files.writeString(content, Files.readString(content)
                .replace("\"Loyalty\",\n    \"time_last_updated\": \"2026-12-01", "\"Loyalty\",\n    \"time_last_updated\": \"2026-12-10")
                .replace("\"loyalty_stamp_amount\": 5", "\"loyalty_stamp_amount\": 6")
                .replace("Buy five coffees, get one free", "Buy six coffees, get two free"));
        AppHost.pull(host.page(LoyaltyFeatureFragment.class));
        host.runUntil(() -> AppHost.links(host.page(LoyaltyFeatureFragment.class)).contains(MARKER + "#update"), 20000);
        stamp("#update");
        host.runUntil(() -> AppHost.html(host.page(LoyaltyFeatureFragment.class)).contains("Buy six coffees, get two free"), 10000);
        // Counts every element whose class starts with "stamp ", which must now give the six slots
        // of the new scheme.
        assertEquals(6, FacebookFeedTest.count(AppHost.html(host.page(LoyaltyFeatureFragment.class)), "class=\"stamp "));
        // The two stamps from before the update are still highlighted.
        assertEquals(2, stampsShown());
    }
}
