/*
 * Facebook tab that reuses the base template handling after swapping the {{{avatar}}} placeholder
 * for the file name facebookavatar.png.
 */
package com.fennotix.fragment.features.appsme;

import com.fennotix.R;
import com.fennotix.fragment.DynamicFeatureFragment;

public class FacebookFeatureFragment extends DynamicFeatureFragment {
	private static final String PRETTY_NAME = "Facebook";

	@Override
	protected String preProcessTemplateRaw(String templateRaw) {
		// The swap runs before the base preprocessing, so that step sees the file name instead of
		// the placeholder.
		templateRaw = templateRaw.replace("{{{avatar}}}", "facebookavatar.png");
		templateRaw = super.preProcessTemplateRaw(templateRaw);
		return templateRaw;
	}

	@Override
	public int getTabsIcon() {
		return R.drawable.tab_facebook;
	}

	@Override
	public String getTabsTag() {
		return PRETTY_NAME;
	}

	@Override
	protected String getAppFeatureName() {
		return "facebook";
	}
}
