/*
 * Runs through the debug entries of the long-press menu on the share feature's page in one test.
 * Each entry is checked by what it leaves behind: a dialog title, a file in Downloads, a changed
 * model timestamp or a toast. pick opens the menu afresh each time and idles the main looper after
 * the click, while runUntil waits for work an entry does off the main thread. The last check shows
 * no entry left the content screen.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.fennotix.activity.ContentActivity;
import com.fennotix.fragment.features.appsme.ShareFeatureFragment;
import com.fennotix.model.AppFeature;
import com.fennotix.model.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;

public class DebugToolsTest extends AppTestBase {

    /**
     * Long-presses the last tab's page and picks the context menu's entry.
     */
    private void pick(String entry) {
        // Reset first, so the latest alert dialog below is the menu just opened, not an earlier
        // dialog.
        ShadowAlertDialog.reset();
        ((android.view.View) host.page(ShareFeatureFragment.class).getParent()).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries match by their full text, and a missing one fails with its name in the
            // message.
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(entry + " is not in the menu");
    }

    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty rather than null when no dialog exists yet, so the equals checks in the waits
        // cannot throw.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void theContextMenuOffersTheDebugTools() throws Exception {
        ContentActivity content = host.start();
        // The entries then run with no model operation in progress.
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);

        pick("Show preferences");
        host.runUntil(() -> latestDialogTitle().equals("SharedPreferences"), 10000);
        AlertDialog preferences = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(preferences).getMessage().toString().contains("com.fennotix.model.ModelProvider_JSON"));

        pick("Save preferences to Downloads");
        // Looked for in the public Downloads folder, which relies on the mounted storage the host
        // sets up.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".shardpreferences.txt");
        host.runUntil(saved::exists, 10000);
        assertTrue(Files.readString(saved.toPath()).contains("com.fennotix.model.ModelProvider_JSON"));

        pick("Show logs");
        host.runUntil(() -> latestDialogTitle().equals("Logs"), 10000);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("com.fennotix"));
        File log = new File(saved.getParentFile(), "tiny-android.log");
        host.runUntil(() -> log.exists() && log.length() > 0, 10000);
        assertTrue(Files.readString(log.toPath()).contains("com.fennotix"));

        AppFeature loyalty = Model.getAppContent().getApp().appFeatureForName("loyalty");
        // Read before the pick, so the bump can be seen to move the time forward.
        long before = loyalty.getTimeLastUpdated().getTime();
        pick("Bump loyalty timestamps");
        // No wait here: the bump must be done by the time pick returns from idling the main
        // looper.
        assertTrue(loyalty.getTimeLastUpdated().getTime() > before);
        // The offer text must then end with the arrow followed by the offer.
        assertTrue(loyalty.getFeatureData().getLoyaltyOffer().endsWith(" => Buy five coffees, get one free"));

        // Cleared so the first toast counted after the pick is the outcome, not one shown earlier.
        ShadowToast.reset();
        pick("Run region monitoring tests");
        host.runUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
        String outcome = ShadowToast.getTextOfLatestToast();
        assertTrue(outcome.startsWith("Region monitoring tests"));
        // They check a place that is open every day until 23:00.
        assertTrue(outcome, LocalTime.now().getHour() == 23 || outcome.equals("Region monitoring tests passed."));
        // Every entry ran over the content screen, and it is still the current activity.
        assertEquals(content, host.current());
    }
}
