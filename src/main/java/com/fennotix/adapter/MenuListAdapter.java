/*
 * Builds one menu row per DynamicFeatureFragment. The constructor collects each fragment's tab tag
 * into the list that the ArrayAdapter base holds as its items. getView then looks up the fragment
 * at the same position and fills a newly inflated row with that fragment's display name and icon
 * resource. The fragment list and the tag list must therefore keep the same order and count.
 */
package com.fennotix.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotix.R;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.fragment.EmbeddableIntoTabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An extension of an ArrayAdapter that creates a menu item for each DynamicFeatureFragment.
 * 
 */
public class MenuListAdapter extends ArrayAdapter<String> {
	private static final String TAG = MenuListAdapter.class.getName();
	private final Context context;
	private final List<DynamicFeatureFragment> dynamicFeatureFragments;
	/**
	 * Shared by all instances; each call to getValues replaces it with a new list.
	 */
	private static List<String> values;

	public MenuListAdapter(Context context, List<DynamicFeatureFragment> dynamicFeatureFragments) {
		// getValues is static because it runs inside the super call, before this object's fields
		// are set.
		super(context, R.layout.menu_item, getValues(dynamicFeatureFragments));
		this.dynamicFeatureFragments = dynamicFeatureFragments;
		this.context = context;
	}

	private static List<String> getValues(List<DynamicFeatureFragment> dynamicFeatureFragments) {
		values = new ArrayList<String>();
		for (EmbeddableIntoTabHost embeddableIntoTabHost : dynamicFeatureFragments) {
			values.add(embeddableIntoTabHost.getTabsTag());
		}
		return values;
	}

	// TODO possible optimization with the use of ViewHolder and recycling.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is ignored; false leaves attaching
		// the row to the list itself.
		View rowView = inflater.inflate(R.layout.menu_item, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.menu_text);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.menu_icon);
		// The position indexes the fragment list directly, which relies on that list matching the
		// tags given to the base adapter.
		DynamicFeatureFragment dynamicFeatureFragment = dynamicFeatureFragments.get(position);
		if (dynamicFeatureFragment == null) {
			Log.e(TAG, "DynamicFeatureFragment is null.");
		}
		
		String displayName = dynamicFeatureFragment.getDisplayName();
		int tabsIcon = dynamicFeatureFragment.getTabsIcon();
		
		textView.setText(displayName);
		// Change the icon
		imageView.setImageResource(tabsIcon);

		return rowView;
	}

	/**
	 * Upper-cases only the first character using UK locale rules, so "menu" becomes "Menu"; null
	 * or empty input is logged and returned unchanged.
	 */
	private String firstLetterUpperCase(String string) {
		if (string != null && string.length() >= 1) {
			string = string.substring(0, 1).toUpperCase(Locale.UK) + string.substring(1, string.length());
		} else {
			Log.e(TAG, "Can't capitalize blank String.");
		}
		return string;
	}
}
