/*
 * Jackson reads an app's push keys and channel list into this object, mapping app_id and
 * client_key through @JsonProperty and skipping unknown keys. channels is never handed out as
 * null.
 */
package com.fennotix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The Parse push settings of an app. An instance without appId or clientKey means no push.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushConfig implements Serializable {
    private static final long serialVersionUID = -1858526212370719544L;

    @JsonProperty("app_id")
    private String appId;
    @JsonProperty("client_key")
    private String clientKey;
    private List<String> channels;

    /**
     * The explicit no-argument constructor lets Jackson create the instance before filling its
     * fields.
     */
    public PushConfig() {
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PushConfig [");
        if (appId != null) {
            builder.append("appId=").append(appId).append(", ");
        }
        if (clientKey != null) {
            builder.append("clientKey=").append(clientKey).append(", ");
        }
        // channels is read directly rather than through getChannels, so printing never creates an
        // empty list.
        if (channels != null) {
            builder.append("channels=").append(channels);
        }
        builder.append("]");
        return builder.toString();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    /**
     * Never returns null.
     */
    public List<String> getChannels() {
        // The first call on an instance read without channels stores a new empty list, so channels
        // a caller adds to the returned list are kept in this object.
        if (channels == null) {
            channels = new ArrayList<String>();
        }
        return channels;
    }

    public void setChannels(List<String> channels) {
        this.channels = channels;
    }
}
