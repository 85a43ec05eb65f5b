/*
 * Checks that a newer update can drop the loyalty feature and leave the website feature with no
 * feature data. A pull must then rebuild the tab strip without a Loyalty tab while content stays
 * shown. The loyalty page is opened first, so its tab is live when the update removes it. The
 * content file is edited through Jackson's tree model and written back before the pull.
 */
package com.fennotix;

import com.fennotix.fragment.features.appsme.InfoFeatureFragment;
import com.fennotix.fragment.features.appsme.LoyaltyFeatureFragment;
import com.fennotix.model.Model;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class RefreshDropsLoyaltyTest extends AppTestBase {

    @Test
    public void anUpdateThatDropsTheLoyaltyCardRebuildsTheTabsWithoutItEvenWithAFeatureWithoutData()
            throws Exception {
        // Set before start so that the whole run, including the rebuild, takes the
        // production-build path.
        TinyApplication.productionBuild = true;
        host.start();
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);
        host.page(LoyaltyFeatureFragment.class);

        // The backend's app loses its loyalty card, and its website feature its data, in a newer update.
        File content = new File(host.backend.getDataDir(), "apps/sample/content.json");
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = mapper.readTree(content);
        for (Iterator<JsonNode> features = ((ArrayNode) json.get("app").get("app_features")).iterator(); features.hasNext();) {
            JsonNode feature = features.next();
            if (feature.get("name").asText().equals("loyalty")) {
                // Removing through the iterator lets the loop drop an element of the array it is
                // walking without a concurrent modification failure.
                features.remove();
            } else if (feature.get("name").asText().equals("website")) {
                ((ObjectNode) feature).remove("feature_data");
                ((ObjectNode) feature).put("time_last_updated", "2026-12-10T09:00:00.000+0000");
            }
        }
        ((ObjectNode) json.get("app")).put("time_last_updated", "2026-12-10T09:00:00.000+0000");
        mapper.writeValue(content, json);

        AppHost.pull(host.page(InfoFeatureFragment.class));
        host.runUntil(() -> !Model.anyOperationsRunning() && host.contentShown() && !AppHost.texts(
                host.current().getWindow().getDecorView(), R.id.tab_text, new ArrayList<>()).contains("Loyalty"), 20000);
    }
}
