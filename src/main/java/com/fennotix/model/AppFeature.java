/*
 * Jackson-mapped data of one feature tab, with identity by name alone. equals and hashCode read
 * only the name, so a HashSet keeps the first of two features that share a name. It collects the
 * remote file URLs of its items in two forms, counts loyalty stamps into the stamped field, and
 * provides the shared EMPTY placeholder for a missing feature.
 */
package com.fennotix.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One feature tab of an app. Features are told apart by name, so an app holds one of each.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppFeature implements Serializable {
    private static final long serialVersionUID = 2920317001357633391L;

    /**
     * Stands for a feature the app does not have; App.appFeatureForName returns this very
     * instance, so callers may compare with ==. Its feature data is empty, not null, for the
     * fragments read it unchecked.
     */
    public static final AppFeature EMPTY = new AppFeature();

    static {
        // The static initializer runs once, right after EMPTY is created when the class loads, so
        // EMPTY is never seen without its FeatureData.
        EMPTY.setFeatureData(new FeatureData());
    }

    private String name;
    @JsonProperty("display_name")
    private String displayName;
    /**
     * An Integer, so it is null when the JSON lacks it, and toString then leaves it out.
     */
    @JsonProperty("feature_index")
    private Integer featureIndex;
    @JsonProperty("time_last_updated")
    private Timestamp timeLastUpdated;
    @JsonProperty("feature_data")
    private FeatureData featureData;
    @JsonProperty("dynamic_assets")
    private DynamicAssets dynamicAssets;

    public AppFeature() {
    }

    /**
     * Sets only the name; every other field stays null.
     */
    public AppFeature(String name) {
        this.name = name;
    }

    /**
     * The remote URLs, at the given width, of the files of the feature's items. Items without a
     * file are left out.
     */
    public String[] getAllRemoteFileUrls(int width) {
        return getRemoteFileUrls(width, true);
    }

    /**
     * The remote URLs of the files of the feature's items, as they are, without a width.
     */
    @JsonIgnore
    public String[] getAllRemoteFileUrlsNoWidth() {
        // Without @JsonIgnore, Jackson would treat this argument-free getter as a property and
        // write it into the JSON. The configured dynamic image width is still handed to
        // getRemoteFileUrlNoWidth for each item.
        return getRemoteFileUrls(ModelUtils.getDynamicImagesWidth(), false);
    }

    private String[] getRemoteFileUrls(int width, boolean withWidth) {
        List<String> urls = new ArrayList<String>();
        // A null featureData yields an empty array, never null.
        if (featureData != null) {
            for (FeatureItem featureItem : featureData.getFeatureItems()) {
                String url = withWidth ? featureItem.getRemoteFileUrl(width) : featureItem.getRemoteFileUrlNoWidth(width);
                // Example: three items, one of them without a file, give an array of two URLs in
                // the order of getFeatureItems.
                if (url != null) {
                    urls.add(url);
                }
            }
        }
        return urls.toArray(new String[0]);
    }

    /**
     * Sets the loyalty "stamped" count to the number of stamps that are stamped.
     */
    public void updateStampedField() {
        if (featureData != null) {
            // Example: five stamps, three stamped and one null, set stamped to 3.
            int stamped = 0;
            for (Stamp stamp : featureData.getStamps()) {
                if (stamp != null && stamp.isStamped()) {
                    stamped++;
                }
            }
            featureData.setStamped(stamped);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppFeature)) {
            return false;
        }
        AppFeature other = (AppFeature) obj;
        // Two features with null names are equal, and a feature with a name never equals one
        // without.
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // Example: a null name gives 527 (31 * 17). The hash uses only the name, as equals does,
        // so equal features always share a hash.
        return 31 * 17 + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AppFeature [");
        if (name != null) {
            builder.append("name=").append(name).append(", ");
        }
        if (displayName != null) {
            builder.append("displayName=").append(displayName).append(", ");
        }
        if (featureIndex != null) {
            builder.append("featureIndex=").append(featureIndex).append(", ");
        }
        if (timeLastUpdated != null) {
            builder.append("timeLastUpdated=").append(timeLastUpdated).append(", ");
        }
        if (featureData != null) {
            builder.append("featureData=").append(featureData).append(", ");
        }
        if (dynamicAssets != null) {
            builder.append("dynamicAssets=").append(dynamicAssets);
        }
        builder.append("]");
        return builder.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getFeatureIndex() {
        return featureIndex;
    }

    public void setFeatureIndex(Integer featureIndex) {
        this.featureIndex = featureIndex;
    }

    public Timestamp getTimeLastUpdated() {
        return timeLastUpdated;
    }

    public void setTimeLastUpdated(Timestamp timeLastUpdated) {
        this.timeLastUpdated = timeLastUpdated;
    }

    public FeatureData getFeatureData() {
        return featureData;
    }

    public void setFeatureData(FeatureData featureData) {
        this.featureData = featureData;
    }

    public DynamicAssets getDynamicAssets() {
        return dynamicAssets;
    }

    public void setDynamicAssets(DynamicAssets dynamicAssets) {
        this.dynamicAssets = dynamicAssets;
    }
}
