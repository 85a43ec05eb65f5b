package com.fennotix.fragment;

import android.content.Context;
import android.widget.TabHost;

/**
 * Interface for an object that can embed fragments into a TabHost.  
 * 
 */
public interface EmbeddableIntoTabHost {

	/**
	 * Embeds the fragment into a TabHost.
	 * @param tabHostContext The context of the TabHost.
	 * @param tabHost The TabHost to be embedded into.
	 */
	public void embedIntoTabHost(Context tabHostContext, TabHost tabHost);
	
	/**
	 * The identifying name of the tab. 
	 */
	public String getTabsTag();
	
	/**
	 * The icon (res id) for the tab.
	 */
	public int getTabsIcon();

	
	/**
	 * The String name that is displayed for the tab.
	 */
	public String getDisplayName();
}
