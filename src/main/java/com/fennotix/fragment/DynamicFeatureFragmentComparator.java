/*
 * Orders DynamicFeatureFragments by the feature index of their AppFeature. Each fragment's feature
 * is looked up by name in the loaded App model when one exists; otherwise it is taken from the
 * fragment itself. The two Integer indexes are compared in ascending order. A missing fragment,
 * feature or index is logged and makes the pair compare as equal (0).
 */
package com.fennotix.fragment;

import android.util.Log;

import com.fennotix.model.App;
import com.fennotix.model.AppContent;
import com.fennotix.model.AppFeature;
import com.fennotix.model.Model;

import java.util.Comparator;

/**
 * Compares two DynamicFeatureFragments by their AppFeature#getFeatureIndex(). This is used to ensure some deterministic
 * method of organising the tabs for each dynamic feature fragment.
 * 
 */
public class DynamicFeatureFragmentComparator implements Comparator<DynamicFeatureFragment> {
	private static final String TAG = DynamicFeatureFragmentComparator.class.getName();

	@Override
	public int compare(DynamicFeatureFragment lhs, DynamicFeatureFragment rhs) {
		int result = 0;
		if (lhs == null || rhs == null) {
			Log.e(TAG, "Failed to compare " + lhs + " with " + rhs);
		} else {

			String lhsAppFeatureName = lhs.getAppFeatureName();
			String rhsAppFeatureName = rhs.getAppFeatureName();

			AppFeature lhsAppFeature = null;
			AppFeature rhsAppFeature = null;

			AppContent appContent = Model.getAppContent();
			// Features are resolved by name from the loaded App when it is available. The
			// fragments' own features are used only when the content or its App is null.
			if (appContent != null && appContent.getApp() != null) {
				App app = appContent.getApp();
				lhsAppFeature = app.appFeatureForName(lhsAppFeatureName);
				rhsAppFeature = app.appFeatureForName(rhsAppFeatureName);
			} else {
				lhsAppFeature = lhs.getAppFeature();
				rhsAppFeature = rhs.getAppFeature();
			}

			if (lhsAppFeature == null || rhsAppFeature == null) {
				Log.e(TAG, "Failed to compare " + lhs + " with " + rhs + ". AppFeature(s) missing.");
			} else {
				Integer lhsFeatureIndex = lhsAppFeature.getFeatureIndex();
				Integer rhsFeatureIndex = rhsAppFeature.getFeatureIndex();
				if (lhsFeatureIndex == null || rhsFeatureIndex == null) {
					Log.e(TAG, "Failed to compare " + lhs + " with " + rhs + ". FeatureIndex(es) missing.");
				} else {
					// Example: indexes 2 and 5 give a negative result, so the fragment with index
					// 2 sorts first.
					result = lhsFeatureIndex.compareTo(rhsFeatureIndex);
				}
			}
		}
		return result;
	}

}
