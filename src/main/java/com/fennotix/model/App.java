/*
 * Jackson-mapped data of one app as the backend sends it. JSON fields unknown to this class are
 * ignored, and snake_case keys map to fields through @JsonProperty. Besides getters and setters,
 * it looks up a feature by name, returning a shared placeholder instead of null, and it has a
 * toString that lists only the fields that are set.
 */
package com.fennotix.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One business's app: its feature tabs, the assets its pages use, its background image, the
 * regions that trigger notifications and its push settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class App implements Serializable {
    /**
     * A fixed value, so serialized instances stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -6542393402446962379L;

    @JsonProperty("time_last_updated")
    private Timestamp timeLastUpdated;
    @JsonProperty("app_features")
    private Set<AppFeature> appFeatures;
    @JsonProperty("dynamic_assets")
    private DynamicAssets dynamicAssets;
    /**
     * background and regions carry no annotation, so their JSON keys are the field names
     * themselves.
     */
    private String background;
    private Set<Region> regions;
    @JsonProperty("push_config")
    private PushConfig pushConfig;

    /**
     * The feature whose name matches exactly, or AppFeature.EMPTY itself when there is none.
     */
    public AppFeature appFeatureForName(String name) {
        // Example: with features "news" and "map", "map" returns the map feature, while "shop" or
        // a null name returns EMPTY.
        for (AppFeature appFeature : getAppFeatures()) {
            // Null entries in the set are skipped rather than failing the lookup.
            if (appFeature != null && name != null && name.equals(appFeature.getName())) {
                return appFeature;
            }
        }
        return AppFeature.EMPTY;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("App [");
        if (timeLastUpdated != null) {
            builder.append("timeLastUpdated=").append(timeLastUpdated).append(", ");
        }
        if (appFeatures != null) {
            builder.append("appFeatures=").append(appFeatures).append(", ");
        }
        if (dynamicAssets != null) {
            builder.append("dynamicAssets=").append(dynamicAssets).append(", ");
        }
        if (background != null) {
            builder.append("background=").append(background).append(", ");
        }
        if (regions != null) {
            builder.append("regions=").append(regions).append(", ");
        }
        if (pushConfig != null) {
            builder.append("pushConfig=").append(pushConfig);
        }
        builder.append("]");
        return builder.toString();
    }

    public Timestamp getTimeLastUpdated() {
        return timeLastUpdated;
    }

    public void setTimeLastUpdated(Timestamp timeLastUpdated) {
        this.timeLastUpdated = timeLastUpdated;
    }

    /**
     * Never returns null; callers may add to the returned live set.
     */
    public Set<AppFeature> getAppFeatures() {
        // Because AppFeature equality is by name, adding a second feature with an existing name
        // leaves this set unchanged.
        if (appFeatures == null) {
            appFeatures = new HashSet<AppFeature>();
        }
        return appFeatures;
    }

    public void setAppFeatures(Set<AppFeature> appFeatures) {
        // Stores the given set itself; a null here is replaced by an empty set on the next get.
        this.appFeatures = appFeatures;
    }

    public DynamicAssets getDynamicAssets() {
        return dynamicAssets;
    }

    public void setDynamicAssets(DynamicAssets dynamicAssets) {
        this.dynamicAssets = dynamicAssets;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public Set<Region> getRegions() {
        return regions;
    }

    public void setRegions(Set<Region> regions) {
        this.regions = regions;
    }

    public PushConfig getPushConfig() {
        return pushConfig;
    }

    public void setPushConfig(PushConfig pushConfig) {
        this.pushConfig = pushConfig;
    }
}
