package com.fennotix.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * social sharing promo in the feature list.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharePromo extends FeatureItem {

    /**
     * Kept fixed so that previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = -7675306133501071235L;

}
