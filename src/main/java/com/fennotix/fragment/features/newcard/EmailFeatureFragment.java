/*
 * A dynamic feature fragment bound to the "email" app feature, with dynamic content turned on,
 * shown under the email tab icon and the "Email" tag; its onResume only delegates.
 */
package com.fennotix.fragment.features.newcard;

import com.fennotix.R;
import com.fennotix.fragment.DynamicFeatureFragment;

public class EmailFeatureFragment extends DynamicFeatureFragment {

    private static final String PRETTY_NAME = "Email";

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
        return R.drawable.tab_email;
    }

    @Override
    public String getTabsTag() {
        return PRETTY_NAME;
    }

    @Override
    protected String getAppFeatureName() {
        return "email";
    }

}
