/*
 * A dynamic feature fragment bound to the "website" app feature, with dynamic content turned on,
 * shown under the website drawable and the "Website" tag; its onResume only delegates.
 */
package com.fennotix.fragment.features.newcard;

import com.fennotix.R;
import com.fennotix.fragment.DynamicFeatureFragment;

public class WebsiteFeatureFragment extends DynamicFeatureFragment {

    private static final String PRETTY_NAME = "Website";

    @Override
    protected boolean usesDynamicContent() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int getTabsIcon() {
        return R.drawable.website;
    }

    @Override
    public String getTabsTag() {
        return PRETTY_NAME;
    }

    @Override
    protected String getAppFeatureName() {
        return "website";
    }

}
