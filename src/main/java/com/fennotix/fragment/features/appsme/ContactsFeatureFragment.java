/*
 * Supplies the contacts tab: the "Contact" tag, its icon, dynamic content turned on, and the app
 * feature name "contacts" for the base DynamicFeatureFragment.
 */
package com.fennotix.fragment.features.appsme;

import com.fennotix.R;
import com.fennotix.fragment.DynamicFeatureFragment;

public class ContactsFeatureFragment extends DynamicFeatureFragment{
	private static final String PRETTY_NAME = "Contact";
	
	@Override
	protected boolean usesDynamicContent(){
		return true;
	}
	
	@Override
	public int getTabsIcon(){
		return R.drawable.tab_contacts;
	}
	
	@Override
	public String getTabsTag(){
		return PRETTY_NAME;
	}
	
	@Override
	protected String getAppFeatureName() {
		return "contacts";
	}
	
}
