/*
 * Maps the update response's version_code onto an int and drops every other field the JSON
 * carries.
 */
package com.fennotix.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * What the update URL returns: the newest version code of the app's Android package.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppState implements Serializable {
    private static final long serialVersionUID = -3385101452113640862L;

    /**
     * When the key is missing, versionCode keeps the int default 0, and toString prints it as
     * versionCode=0.
     */
    @JsonProperty("version_code")
    private int versionCode;

    @Override
    public String toString() {
        return "AppState [versionCode=" + versionCode + "]";
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
