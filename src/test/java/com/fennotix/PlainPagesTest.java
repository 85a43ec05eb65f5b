/*
 * Taps links on the contacts and share pages and checks the intent each one starts. The phone link
 * must open the dialer, the email link an email composer, the site link a browser and the share
 * link a browser view. Email sharing must start an ACTION_SENDTO intent. All four actions must
 * also show up as tracker events for the app and platform.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.fennotix.fragment.features.appsme.ContactsFeatureFragment;
import com.fennotix.fragment.features.appsme.ShareFeatureFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

public class PlainPagesTest extends AppTestBase {

    /**
     * Asserts that the link is offered and that the tap was handled. It then returns the next
     * intent Robolectric recorded, or null if the tap started nothing.
     */
    private static Intent tapAndGetStarted(WebView page, String href) {
        assertTrue(href + " is on the page", AppHost.links(page).contains(href));
        assertTrue(AppHost.tap(page, href));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Compares the intent's action and its data as a string.
     */
    private static void assertStarted(Intent intent, String action, String data) {
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void linksOpenTheDialerEmailAndBrowserAndAreTracked() {
        host.start();
        WebView contacts = host.page(ContactsFeatureFragment.class);
        WebView share = host.page(ShareFeatureFragment.class);

        assertStarted(tapAndGetStarted(contacts, "tel:+442079460000"), Intent.ACTION_DIAL, "tel:+442079460000");
        assertStarted(tapAndGetStarted(contacts, "mailto:hello@bakery.example"), Intent.ACTION_SENDTO,
                "mailto:hello@bakery.example");
        assertStarted(tapAndGetStarted(contacts, "http://bakery.example/"), Intent.ACTION_VIEW, "http://bakery.example/");
        // The share link carries the site address percent-encoded as its u parameter.
        String sharer = "http://www.facebook.com/sharer.php?u=http%3A%2F%2Fbakery.example%2F";
        assertStarted(tapAndGetStarted(share, sharer), Intent.ACTION_VIEW, sharer);
        // The email share link comes from the app's string resource, so the test follows whatever
        // it holds and checks only the action.
        Intent shareByEmail = tapAndGetStarted(share, RuntimeEnvironment.getApplication().getString(R.string.share_via_email_rich_mailto_url));
        assertEquals(Intent.ACTION_SENDTO, shareByEmail.getAction());

        // Joins every tracker message into one string so each expected event becomes a substring
        // check.
        String tracked = ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().map(log -> log.msg)
                .collect(Collectors.joining("\n"));
        for (String event : new String[] {"action=contacts label=onCall", "action=contacts label=onEmail",
                "action=share label=onShareViaEmail", "action=share label=onShareViaFacebook"}) {
            // Each event must appear right after the category for this app and platform.
            assertTrue(event + " in\n" + tracked, tracked.contains("category=/sample/android_smartphone " + event));
        }
    }
}
