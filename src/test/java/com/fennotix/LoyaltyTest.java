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

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class LoyaltyTest extends AppTestBase {

    private static final String MARKER = ":LOYALTY_ACTION_MARKER:";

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
        WebView card = host.page(LoyaltyFeatureFragment.class);
        assertTrue(AppHost.links(card).contains(MARKER + link));
        AppHost.tap(card, MARKER + link);
        enterCode("2468");
        host.runUntil(() -> host.current() instanceof LoyaltyDialogActivity, 10000);
        WebView modal = AppHost.webViews(host.current().getWindow().getDecorView(), new ArrayList<>()).get(0);
        for (int stamp : stamps) {
            AppHost.tap(modal, MARKER + "#" + stamp);
            host.runUntil(() -> true, 1000);
        }
        AppHost.tap(modal, MARKER + "#confirm");
        host.runUntil(() -> host.current() != null && !(host.current() instanceof LoyaltyDialogActivity), 10000);
    }

    private int stampsShown() {
        return FacebookFeedTest.count(AppHost.html(host.page(LoyaltyFeatureFragment.class)), "class=\"stamp highlighted\"");
    }

    @Test
    public void staffCodeGuardsTheCardWhichCollectsStampsAndIsRedeemedWhenFull() {
        host.start();
        WebView card = host.page(LoyaltyFeatureFragment.class);

        AppHost.tap(card, MARKER + "#additive");
        AlertDialog wrong = enterCode("1111");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != wrong && again.isShowing());
        assertEquals("Incorrect code!", ((EditText) shadowOf(again).getView()).getError().toString());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.runUntil(() -> true, 1000);
        assertFalse(host.current() instanceof LoyaltyDialogActivity);

        stamp("#additive", 0, 1);
        host.runUntil(() -> stampsShown() == 2 && host.backend.getEvents().size() == 1, 10000);
        stamp("#3", 2, 3, 4);
        host.runUntil(() -> stampsShown() == 5 && AppHost.links(host.page(LoyaltyFeatureFragment.class))
                .contains(MARKER + "#redeem") && host.backend.getEvents().size() == 3, 10000);
        stamp("#redeem");
        host.runUntil(() -> stampsShown() == 0 && host.backend.getEvents().size() == 4, 10000);

        String events = host.backend.getEvents().toString().replace("/AppAnalytics?id=sample&platform=android_smartphone&", "");
        assertEquals("[event=loyalty_stamp_added&value=2, event=loyalty_stamp_added&value=3, event=loyalty_card_completed&value=1,"
                + " event=loyalty_card_redeemed&value=1]", events);
        assertTrue(AppHost.links(host.page(LoyaltyFeatureFragment.class)).contains(MARKER + "#additive"));
    }
}
