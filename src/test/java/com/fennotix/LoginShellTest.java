/*
 * Logs into the sample app through the login screen and waits until content shows from a base dir
 * outside the assets folder. It then checks the override and the dialogs, and that the login
 * screen is destroyed and off the bus. Progress must end at 100, every update delivered on the
 * main thread, with 18 feature pages and the info heading shown. After a two-second idle, it
 * copies sample into a new bistro app on the backend and logs in to that. The old base dir must be
 * deleted and the new heading shown. ProgressRecorder listens on the bus for the whole test.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.fennotix.activity.ContentActivity;
import com.fennotix.activity.LoginActivity;
import com.fennotix.fragment.features.appsme.InfoFeatureFragment;
import com.fennotix.model.Model;
import com.fennotix.service.ProgressUpdateEvent;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class LoginShellTest extends AppTestBase {

    /**
     * Records the progress the bus delivers, and on which thread.
     */
    public static class ProgressRecorder {
        /**
         * Progress values in the order the bus delivered them.
         */
        final List<Integer> progress = new ArrayList<>();
        /**
         * Starts true and is ANDed on each event, so one delivery off the main looper leaves it
         * false for good. It stays true if no event arrives.
         */
        boolean onMainThread = true;

        /**
         * Otto finds this method by its annotation and its parameter type.
         */
        @Subscribe
        public void onProgressUpdate(ProgressUpdateEvent event) {
            progress.add(event.getProgress());
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
        }
    }

    /**
     * Launches LaunchActivity, waits until a LoginActivity is current, fills both fields and
     * clicks. It returns straight away without waiting for the outcome.
     */
    static LoginActivity logIn(AppHost host, String appId, String email) {
        host.launch(LaunchActivity.class);
        host.runUntil(() -> host.current() instanceof LoginActivity, 10000);
        LoginActivity login = (LoginActivity) host.current();
        ((EditText) login.findViewById(R.id.editTextAppId)).setText(appId);
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        login.findViewById(R.id.buttonLogIn).performClick();
        return login;
    }

    @Test
    public void loginShowsThePreviewedAppAndLoggingIntoAnotherDropsTheOldOne() throws Exception {
        ProgressRecorder recorder = new ProgressRecorder();
        // Registering before the login makes sure no progress event of the download is missed.
        TinyApplication.EVENT_BUS.register(recorder);

        LoginActivity login = logIn(host, "sample", "preview@bakery.example");
        host.runUntil(() -> !Model.baseDirPointsToAssetsFolder() && host.contentShown(), 60000);

        assertEquals("sample", TinyApplication.getAppIdOverride());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The login spinner gave way to the download's progress bar, and the login screen is gone
        // from the bus too.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertTrue(login.isDestroyed());
        // Otto throws IllegalArgumentException when asked to unregister an object it does not
        // hold, so this shows the login screen is no longer registered.
        assertThrows(IllegalArgumentException.class, () -> TinyApplication.EVENT_BUS.unregister(login));
        // Reads the last progress value; if no progress arrived, the list is empty and get throws.
        assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
        assertTrue(recorder.onMainThread);
        assertEquals(18, ((ContentActivity) host.current()).getFeatureFragmentsCount());
        assertTrue(AppHost.html(host.page(InfoFeatureFragment.class)).contains("<h1>About us</h1>"));
        // The updates that the last tab starts, and the reloads they bring, end: no update for two
        // seconds.
        long[] idleSince = {System.currentTimeMillis()};
        host.runUntil(() -> {
            if (Model.anyOperationsRunning()) {
                idleSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - idleSince[0] > 2000;
        }, 20000);

        // The backend gets a second app; the user leaves and logs in to it.
        Path apps = new File(host.backend.getDataDir(), "apps").toPath();
        // Bistro gets sample's content with only the heading changed, plus its state and files.
        // Files.copy throws if a target already exists.
        Files.createDirectories(apps.resolve("bistro/files"));
        Files.writeString(apps.resolve("bistro/content.json"),
                Files.readString(apps.resolve("sample/content.json")).replace("About us", "About the bistro"));
        Files.copy(apps.resolve("sample/state.json"), apps.resolve("bistro/state.json"));
        for (File file : apps.resolve("sample/files").toFile().listFiles()) {
            Files.copy(file.toPath(), apps.resolve("bistro/files").resolve(file.getName()));
        }
        // Kept so the test can tell when the base dir has moved and check that the old one is
        // gone.
        String sampleBaseDir = Model.getBaseDirPath();
        host.current().finish();
        logIn(host, "bistro", "preview@bakery.example");
        // The wait also requires a base dir path other than sample's, otherwise the old content
        // could meet the other conditions.
        host.runUntil(() -> host.contentShown() && !Model.baseDirPointsToAssetsFolder()
                && !Model.getBaseDirPath().equals(sampleBaseDir), 60000);

        assertEquals("bistro", TinyApplication.getAppIdOverride());
        // Logging into another app deletes the previous app's base dir.
        assertFalse(new File(sampleBaseDir).exists());
        assertTrue(AppHost.html(host.page(InfoFeatureFragment.class)).contains("<h1>About the bistro</h1>"));
    }
}
