/*
 * A dynamic feature fragment bound to the "call" app feature, shown under the call tab icon and
 * the "Call" tag; its onResume only delegates to the base class.
 */
package com.fennotix.fragment.features.newcard;

import com.fennotix.R;
import com.fennotix.fragment.DynamicFeatureFragment;

public class CallFeatureFragment extends DynamicFeatureFragment {

    private static final String PRETTY_NAME = "Call";

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int getTabsIcon() {
        return R.drawable.tab_call;
    }

    @Override
    public String getTabsTag() {
        return PRETTY_NAME;
    }

    @Override
    protected String getAppFeatureName() {
        return "call";
    }

}
