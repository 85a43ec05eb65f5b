/*
 * Serializable holder for a social feed page, filled by Jackson with unknown JSON properties
 * ignored. The page name, the feed data and a local URL for the name image are kept as plain
 * fields with getters and setters.
 */
package com.fennotix.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SocialFeedContent implements Serializable {
    private static final long serialVersionUID = -6282619606435732702L;

    private String pageName;
    
    /**
     * The feed data is read from the JSON key "app", not "feedApp".
     */
    @JsonProperty("app")
    private FeedApp feedApp;
    
    private String nameImageLocalUrl;

    /**
     * Leaves out null fields, and never shows nameImageLocalUrl.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SocialFeedContent [");
        if (pageName != null)
            builder.append("pageName=").append(pageName).append(", ");
        if (feedApp != null)
            builder.append("feedApp=").append(feedApp);
        builder.append("]");
        return builder.toString();
    }

    public FeedApp getFeedApp() {
        return feedApp;
    }

    public void setFeedApp(FeedApp feedApp) {
        this.feedApp = feedApp;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }
    
    /**
     * Reads the same field as getNameImageLocalUrl, so both return the local URL.
     */
    public String getNameImage() {
        return nameImageLocalUrl;
    }
    
    public String getNameImageLocalUrl(){
        return nameImageLocalUrl;
    }
    public void setNameImageLocalUrl(String nameImageLocalUrl){
        this.nameImageLocalUrl=nameImageLocalUrl;
    }
}
