/*
 * Info tab bound to the feature name "info" with its own icon and tag. Loading and rendering come
 * entirely from DynamicFeatureFragment, since onResume only calls super.
 */
package com.fennotix.fragment.features.appsme;

import com.fennotix.R;
import com.fennotix.fragment.DynamicFeatureFragment;

public class InfoFeatureFragment extends DynamicFeatureFragment
{
	private static final String PRETTY_NAME = "Info";


	@Override
	public void onResume()
	{
		super.onResume();
	}


    @Override
    public int getTabsIcon()
    {
        return R.drawable.tab_info;
    }


    @Override
    public String getTabsTag()
    {
        return PRETTY_NAME;
    }

    @Override
    protected String getAppFeatureName() {
        return "info";
    }
}
