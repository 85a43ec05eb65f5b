/*
 * Maps AppFeature names to concrete DynamicFeatureFragment subclasses. createInstances calls
 * createInstance for each feature in the set and keeps only the non-null results, in the set's
 * iteration order. createInstance rejects a null feature or a blank name, then compares the name
 * against a fixed set of exact, case-sensitive strings. An unmatched name gives null, and each of
 * these problems is logged and also reported through Utils.showDebugToast.
 */
package com.fennotix.fragment;

import android.util.Log;

import com.fennotix.TinyApplication;
import com.fennotix.fragment.features.appsme.ContactsFeatureFragment;
import com.fennotix.fragment.features.appsme.DealsFeatureFragment;
import com.fennotix.fragment.features.appsme.FacebookFeatureFragment;
import com.fennotix.fragment.features.appsme.FacebookFeedFeatureFragment;
import com.fennotix.fragment.features.appsme.FormFeatureFragment;
import com.fennotix.fragment.features.appsme.GalleryFeatureFragment;
import com.fennotix.fragment.features.appsme.InfoFeatureFragment;
import com.fennotix.fragment.features.appsme.LinkedInFeatureFragment;
import com.fennotix.fragment.features.appsme.LoyaltyFeatureFragment;
import com.fennotix.fragment.features.appsme.MapFeatureFragment;
import com.fennotix.fragment.features.appsme.PriceListFeatureFragment;
import com.fennotix.fragment.features.appsme.ShareFeatureFragment;
import com.fennotix.fragment.features.appsme.TwitterFeatureFragment;
import com.fennotix.fragment.features.appsme.TwitterFeedFeatureFragment;
import com.fennotix.fragment.features.appsme.VideoFeatureFragment;
import com.fennotix.fragment.features.newcard.CallFeatureFragment;
import com.fennotix.fragment.features.newcard.EmailFeatureFragment;
import com.fennotix.fragment.features.newcard.WebsiteFeatureFragment;
import com.fennotix.model.AppFeature;
import com.fennotix.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Creates DynamicFeatureFragments for AppFeatures, chosen by the feature name.
 * 
 */
public class DynamicFeatureFragmentFactory {
	private static final String TAG = DynamicFeatureFragmentFactory.class.getName();

	/**
	 * appFeatures must not be null because it is iterated directly; an empty set gives an empty
	 * list.
	 */
	public static List<DynamicFeatureFragment> createInstances(Set<AppFeature> appFeatures) {
		List<DynamicFeatureFragment> dynamicFeatureFragments = new ArrayList<DynamicFeatureFragment>();
		for (AppFeature appFeature : appFeatures) {
			DynamicFeatureFragment dynamicFeatureFragment = DynamicFeatureFragmentFactory.createInstance(appFeature);
			// Null results from invalid or unrecognised features are dropped, so the caller
			// receives only fragments that were created.
			if (dynamicFeatureFragment != null) {
				dynamicFeatureFragments.add(dynamicFeatureFragment);
			} else {
				Log.e(TAG, "A dynamicFeatureFragment is null.");
			}
		}
		return dynamicFeatureFragments;
	}

	/**
	 * Creates a new instance of an DynamicFeatureFragment based on the AppFeature. Will return null if no such
	 * DynamicFeatureFragment exists for the given AppFeature.
	 */
	public static DynamicFeatureFragment createInstance(AppFeature appFeature) {
		// Stays null for a null feature or a blank name; those paths reach the final return
		// without building anything.
		DynamicFeatureFragment dynamicFeatureFragment = null;
		if (appFeature == null) {
			Log.e(TAG, "AppFeautre is null.");
			Utils.showDebugToast("A feature is invalid, can't load it.");
		} else {
			String featureName = appFeature.getName();
			// Only a zero-length name counts as blank. Whitespace is not trimmed, so a name such
			// as " " falls through to the matching below and ends as unrecognised.
			if (featureName == null || featureName.length() < 1) {
				Log.e(TAG, "FeatureName is blank.");
				Utils.showDebugToast("A feature is invalid, can't load it.");
			} else {
				// Names must match exactly, so "priceList" builds a PriceListFeatureFragment while
				// "pricelist" is unrecognised. Each branch constructs a new fragment, so separate
				// calls never return the same instance.
				if (featureName.equals("contacts")) {
					dynamicFeatureFragment = new ContactsFeatureFragment();
				} else if (featureName.equals("deals")) {
					dynamicFeatureFragment = new DealsFeatureFragment();
				} else if (featureName.equals("facebook")) {
					dynamicFeatureFragment = new FacebookFeatureFragment();
				} else if (featureName.equals("gallery")) {
					dynamicFeatureFragment = new GalleryFeatureFragment();
				} else if (featureName.equals("info")) {
					dynamicFeatureFragment = new InfoFeatureFragment();
				} else if (featureName.equals("linkedin")) {
					dynamicFeatureFragment = new LinkedInFeatureFragment();
				} else if (featureName.equals("map")) {
					dynamicFeatureFragment = new MapFeatureFragment();
				} else if (featureName.equals("priceList")) {
					dynamicFeatureFragment = new PriceListFeatureFragment();
				} else if (featureName.equals("share")) {
					dynamicFeatureFragment = new ShareFeatureFragment();
				} else if (featureName.equals("twitter")) {
					dynamicFeatureFragment = new TwitterFeatureFragment();
				}
				// newcard tabs
				else if (featureName.equals("call")) {
					dynamicFeatureFragment = new CallFeatureFragment();
				} else if (featureName.equals("email")) {
					dynamicFeatureFragment = new EmailFeatureFragment();
				} else if (featureName.equals("website")) {
					dynamicFeatureFragment = new WebsiteFeatureFragment();
				}
				// Feeds
				else if (featureName.equals("facebookFeed")) {
					dynamicFeatureFragment = new FacebookFeedFeatureFragment();
				} else if (featureName.equals("twitterFeed")) {
					dynamicFeatureFragment = new TwitterFeedFeatureFragment();
				}
				// LOYALTY
				else if (featureName.equals("loyalty")) {
					dynamicFeatureFragment = new LoyaltyFeatureFragment();
				}
				// VIDEO
				else if (featureName.equals("video")) {
					dynamicFeatureFragment = new VideoFeatureFragment();
				}
				// FORM
				else if (featureName.equals("form")) {
					dynamicFeatureFragment = new FormFeatureFragment();
				} else {
					Log.e(TAG, "Unrecognized AppFeature.");
					if(featureName != null) {
						Utils.showDebugToast("Can't load feature: " + featureName);
					}
					// Returns early so that the debug log below runs only for a fragment that was
					// created.
					return null;
				}
				// With TinyApplication.DEBUG set, logs the feature name that the new fragment
				// reports for itself.
				if (TinyApplication.DEBUG) {
					Log.d(TAG, "Created dynamicFeatureFragment " + dynamicFeatureFragment.getAppFeatureName());
				}
			}
		}
		// Null here only for a null feature or a blank name; otherwise this is the newly created
		// fragment.
		return dynamicFeatureFragment;
	}
}
