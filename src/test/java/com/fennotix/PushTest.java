/*
 * Checks that the app's push setup follows the backend's push config. A start with a valid config
 * subscribes the Parse channels, stores the application id and enables Parse's push service and
 * broadcast receiver. A later pull, after the backend blanks the client key, unsubscribes every
 * channel and disables both components. componentStates reads both components' enabled settings as
 * one comma-joined string, which the waits compare against.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fennotix.fragment.features.appsme.InfoFeatureFragment;
import com.fennotix.model.Model;
import com.parse.PushService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;

public class PushTest extends AppTestBase {

    private static String componentStates() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getComponentEnabledSetting(new ComponentName(context, "com.parse.PushService")) + ","
                + packageManager.getComponentEnabledSetting(new ComponentName(context, "com.parse.ParseBroadcastReceiver"));
    }

    @Test
    public void aValidPushConfigSubscribesItsChannelsAndAnInvalidOneUnsubscribes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String enabled = PackageManager.COMPONENT_ENABLED_STATE_ENABLED + "," + PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        host.start();
        // Subscriptions and component states settle asynchronously after start, so both are polled
        // together in one condition rather than asserted once.
        host.runUntil(() -> PushService.getSubscriptions(context).size() == 2 && componentStates().equals(enabled), 10000);
        assertEquals("[news, offers]", new TreeSet<>(PushService.getSubscriptions(context)).toString());
        assertEquals("sampleParseAppId",
                context.getSharedPreferences("com.parse", Context.MODE_PRIVATE).getString("applicationId", null));

        // The start's operations must be over first, or the pull below could meet an update still
        // running and be refused as pending.
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);
        Path content = new File(host.backend.getDataDir(), "apps/sample/content.json").toPath();
        // An empty client key makes the config invalid, which is the case the second half of the
        // test checks.
        Files.writeString(content, Files.readString(content).replace("\"client_key\": \"sampleParseClientKey\"", "\"client_key\": \"\""));
        AppHost.pull(host.page(InfoFeatureFragment.class));

        String disabled = PackageManager.COMPONENT_ENABLED_STATE_DISABLED + "," + PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        host.runUntil(() -> PushService.getSubscriptions(context).isEmpty() && componentStates().equals(disabled), 10000);
    }
}
