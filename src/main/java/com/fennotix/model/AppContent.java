/*
 * Top-level document of the content URL, mapped by Jackson with unknown fields ignored. It holds
 * the app and, under "app_state", the package state that TinyApplication.isUpdateAvailable
 * compares with the installed version.
 */
package com.fennotix.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Everything the backend serves for one app: the app itself and, attached after download, the
 * state of its Android package. Both are kept in the cached JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppContent implements Serializable {
    private static final long serialVersionUID = 4390582251366815734L;

    private App app;

    @JsonProperty("app_state")
    private AppState appState;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AppContent [");
        if (app != null) {
            builder.append("app=").append(app).append(", ");
        }
        if (appState != null) {
            builder.append("appState=").append(appState);
        }
        builder.append("]");
        return builder.toString();
    }

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public AppState getAppState() {
        return appState;
    }

    public void setAppState(AppState appState) {
        this.appState = appState;
    }
}
