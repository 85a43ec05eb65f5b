/*
 * Checks two cases. A pull of newer content with a changed asset builds the content in a new base
 * folder, shows the new text from both content.json and the info template, and deletes the old
 * folder. When a listed asset can't be downloaded, the update ends with a logged failure and the
 * base folder stays as it was. The asset entry without a URL, added in the first round, does not
 * stop that update.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennotix.fragment.features.appsme.InfoFeatureFragment;
import com.fennotix.model.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public class RefreshTest extends AppTestBase {

    @Test
    public void pullBringsNewerContentAndChangedAssetsIntoANewFolderUnlessAnAssetCantBeHad() throws Exception {
        host.start();
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);
        String oldBaseDir = Model.getBaseDirPath();

        // The backend's app changes: newer content, a changed info page and a changed asset, and an
        // asset without a URL.
        Path app = new File(host.backend.getDataDir(), "apps/sample").toPath();
        Files.writeString(app.resolve("content.json"), Files.readString(app.resolve("content.json"))
                .replace("2026-12-01T09:00:00.000+0000", "2026-12-10T09:00:00.000+0000")
                .replace("Opening hours", "Hours this week")
                .replace("\"common\": [", "\"common\": [{\"file_name\": \"spare.png\"}, "));
        Files.writeString(app.resolve("files/info.tpl.html"), Files.readString(app.resolve("files/info.tpl.html"))
                .replace("<footer>Sample Bakery</footer>", "<footer>Baked fresh every day</footer>"));

        AppHost.pull(host.page(InfoFeatureFragment.class));
        // A changed base folder path is the sign that the update was taken up in full.
        host.runUntil(() -> host.contentShown() && !Model.getBaseDirPath().equals(oldBaseDir), 60000);

        String info = AppHost.html(host.page(InfoFeatureFragment.class));
        assertTrue(info, info.contains("Hours this week") && info.contains("Baked fresh every day"));
        assertFalse(new File(oldBaseDir).exists());

        // An asset the backend does not have: nothing is taken up, and the update ends.
        String newBaseDir = Model.getBaseDirPath();
        // A later time stamp again, so this content counts as newer. gone.png is in no files
        // folder of the app, so its download gets a 404.
        Files.writeString(app.resolve("content.json"), Files.readString(app.resolve("content.json"))
                .replace("2026-12-10T09:00:00.000+0000", "2026-12-11T09:00:00.000+0000")
                .replace("\"common\": [", "\"common\": [{\"file_name\": \"gone.png\", \"url\":"
                        + " \"http://primary.example/File?app=sample&name=gone.png\"}, "));
        // The previous update's operations must be over, or the pull below would only report
        // pending updates.
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);
        AppHost.pull(host.page(InfoFeatureFragment.class));
        host.runUntil(() -> ShadowLog.getLogsForTag("ModelProvider").stream()
                .anyMatch(log -> log.msg.equals("Some assets are failed to download.")) && !Model.anyOperationsRunning(), 60000);
        assertEquals(newBaseDir, Model.getBaseDirPath());
    }
}
