/*
 * LinkedIn tab bound to the feature name "linkedin", with its own icon and tag, rendered by the
 * base fragment.
 */
package com.fennotix.fragment.features.appsme;

import com.fennotix.R;
import com.fennotix.fragment.DynamicFeatureFragment;

public class LinkedInFeatureFragment extends DynamicFeatureFragment
{
	@SuppressWarnings("unused")
	private static final String PRETTY_NAME = "LinkedIn";

	
	
	@Override
	protected String preProcessTemplateRaw(String templateRaw)
	{
		// The avatar placeholder becomes the fixed file name linkedinavatar.png before the base
		// processing, so the base never sees that placeholder.
		String result = super.preProcessTemplateRaw(templateRaw.replace("{{{avatar}}}", "linkedinavatar.png"));
		return result;
	}
	

	@Override
	public void onResume()
	{
		super.onResume();
	}



    @Override
    public int getTabsIcon()
    {
        return R.drawable.tab_linkedin;
    }


    @Override
    public String getTabsTag()
    {
        return PRETTY_NAME;
    }

    @Override
    protected String getAppFeatureName() {
        return "linkedin";
    }
}
