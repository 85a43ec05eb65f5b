/*
 * Checks that in the shell app, once a preview is logged in and its own content is shown, tapping
 * an email link on the contacts page or a share link on the share page starts no activity. The tap
 * only shows the sharing-disabled alert.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fennotix.fragment.features.appsme.ContactsFeatureFragment;
import com.fennotix.fragment.features.appsme.ShareFeatureFragment;
import com.fennotix.model.Model;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SharingDisabledShellTest extends AppTestBase {

    private static void assertSharingDisabledOnTap(WebView page, String href) {
        // Cleared first, so the dialog checked below is the one this tap opened and not one left
        // by an earlier tap.
        ShadowAlertDialog.reset();
        assertTrue(AppHost.tap(page, href));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.label_shell_app_sharing_disabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void emailAndShareLinksShowTheSharingDisabledDialog() {
        LoginShellTest.logIn(host, "sample", "preview@bakery.example");
        // The base folder no longer pointing at the bundled assets means the logged-in app's
        // downloaded content has been taken up.
        host.runUntil(() -> !Model.baseDirPointsToAssetsFolder() && host.contentShown(), 60000);

        assertSharingDisabledOnTap(host.page(ContactsFeatureFragment.class), "mailto:hello@bakery.example");
        assertSharingDisabledOnTap(host.page(ShareFeatureFragment.class),
                "http://www.facebook.com/sharer.php?u=http%3A%2F%2Fbakery.example%2F");
    }
}
