/*
 * Price list tab bound to the feature name "priceList", with its own icon and tag. All loading and
 * rendering comes from DynamicFeatureFragment, and onResume only calls super.
 */
package com.fennotix.fragment.features.appsme;

import com.fennotix.R;
import com.fennotix.fragment.DynamicFeatureFragment;

public class PriceListFeatureFragment extends DynamicFeatureFragment
{
	@SuppressWarnings("unused")
	private static final String PRETTY_NAME = "Price List";


	@Override
	public void onResume()
	{
		super.onResume();
	}


    @Override
    public int getTabsIcon()
    {
        return R.drawable.tab_pricelist;
    }


    @Override
    public String getTabsTag()
    {
        return PRETTY_NAME;
    }

    @Override
    protected String getAppFeatureName() {
        return "priceList";
    }
}
