/*
 * Checks that a loyalty tab appears only outside production builds when the backend's app lists no
 * loyalty feature. The test strips every loyalty entry from the served content, starts a
 * production build and sees no Loyalty tab. It then clears the production flag, marks the content
 * as newer and pulls the info page. Finally it waits for the Loyalty tab and checks that the card
 * page holds the expected offer heading.
 */
package com.fennotix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

public class DummyLoyaltyTest extends AppTestBase {

    /**
     * Gathers the text of every tab_text view under the current window and reports whether any of
     * them reads exactly "Loyalty".
     */
    private boolean loyaltyTabShown() {
        return AppHost.texts(host.current().getWindow().getDecorView(), R.id.tab_text, new ArrayList<>()).contains("Loyalty");
    }

    @Test
    public void anAppWithoutLoyaltyGetsTheDummyCardInNonProductionBuildsOnly() throws Exception {
        // The backend's app has no loyalty card.
        File content = new File(host.backend.getDataDir(), "apps/sample/content.json");
        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = mapper.readTree(content);
        // Removing through the iterator keeps the loop valid while the features array shrinks, so
        // every loyalty entry goes in one pass.
        for (Iterator<JsonNode> features = ((ArrayNode) json.get("app").get("app_features")).iterator(); features.hasNext();) {
            if (features.next().get("name").asText().equals("loyalty")) {
                features.remove();
            }
        }
        // Writes the edited tree back over the file the backend serves, before the app first
        // starts.
        mapper.writeValue(content, json);

        // The flag must be set before start so that the first content load already runs as a
        // production build.
        TinyApplication.productionBuild = true;
        host.start();
        assertFalse(loyaltyTabShown());

        TinyApplication.productionBuild = false;
        // Lets the startup operations finish so that the later pull is not mixed up with the first
        // load.
        host.runUntil(() -> !Model.anyOperationsRunning(), 10000);
        ((ObjectNode) json.get("app")).put("time_last_updated", "2026-12-10T09:00:00.000+0000");
        mapper.writeValue(content, json);
        AppHost.pull(host.page(InfoFeatureFragment.class));
        host.runUntil(() -> host.contentShown() && loyaltyTabShown(), 20000);
        assertTrue(AppHost.html(host.page(LoyaltyFeatureFragment.class)).contains("<h1>This is the offer of the loyalty.</h1>"));
    }
}
