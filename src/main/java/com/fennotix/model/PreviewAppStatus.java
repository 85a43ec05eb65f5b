/*
 * Holds the backend's preview decision as read by Jackson: an id, a previewable flag and an
 * optional error text, with unknown keys ignored.
 */
package com.fennotix.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The backend's answer to whether an app may be previewed in the shell app, and under which id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreviewAppStatus implements Serializable {
    private static final long serialVersionUID = 6150340935129561270L;

    private String id;
    /**
     * A primitive boolean, so a response without previewable reads as false, the same as an
     * explicit refusal.
     */
    private boolean previewable;
    @JsonProperty("error_message")
    private String errorMessage;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PreviewAppStatus [");
        if (id != null) {
            builder.append("id=").append(id).append(", ");
        }
        // previewable is always printed, and errorMessage brings its own leading separator, so a
        // refusal with only a message prints PreviewAppStatus [previewable=false, errorMessage=x].
        builder.append("previewable=").append(previewable);
        if (errorMessage != null) {
            builder.append(", errorMessage=").append(errorMessage);
        }
        builder.append("]");
        return builder.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isPreviewable() {
        return previewable;
    }

    public void setPreviewable(boolean previewable) {
        this.previewable = previewable;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
