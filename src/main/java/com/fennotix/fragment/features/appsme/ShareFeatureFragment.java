/*
 * Prepares the share page's data before the base class renders it. preProcessRenderData finds the
 * item named shareEmail and sets its URL to a mailto string resource chosen by device. It then
 * cuts each item's image path down to its file name and hands the FeatureData to the base step.
 * Data that is null, is not FeatureData, or has no items is returned without those changes.
 */
package com.fennotix.fragment.features.appsme;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.common.base.Strings;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.FeatureData;
import com.fennotix.model.FeatureItem;
import com.fennotix.util.Utils;

import java.util.List;
import java.util.Locale;

public class ShareFeatureFragment extends DynamicFeatureFragment
{
	@SuppressWarnings("unused")
	private static final String PRETTY_NAME = "Share";


	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected Object preProcessRenderData(Object renderData)
	{
		if(renderData == null) {
			return null;
		}

		if(!(renderData instanceof FeatureData)) {
			Log.w(TAG, "Expected renderData to be instanceof FeatureData");

		}else {
			FeatureData featureData = (FeatureData) renderData;
			List<FeatureItem> featureItems = featureData.getFeatureItems();

			if(featureItems == null || featureItems.isEmpty()) {
				Log.w(TAG, "No FeatureItems found, can't preprocess renderData");

			}else {
				FeatureItem shareEmail = getFeatureItemShareEmail(featureItems);

				preProcessShareEmail(shareEmail);

				preProcessImgs(featureItems);

				// The base preProcessRenderData runs only in this branch; the null, wrong-type and
				// empty cases skip it.
				renderData = super.preProcessRenderData(featureData);
			}
		}

		return renderData;
	}

	protected List<FeatureItem> preProcessImgs(List<FeatureItem> featureItems)
	{
		try {
			for(FeatureItem featureItem : featureItems)
			{
				if(featureItem == null) continue;
				String img = featureItem.getImg();
				if(Strings.isNullOrEmpty(img)) continue;
				// Keeps the text after the last slash, e.g. a/b/share.png becomes share.png; with
				// no slash the index is -1 + 1 = 0 and the value stays whole.
				img = img.substring(img.lastIndexOf("/") + 1);
				featureItem.setImg(img);
			}
		}catch(Throwable t)
		{
			Log.e(TAG, "Error in preProcessImgs()", t);
		}

		return featureItems;
	}

	private FeatureItem preProcessShareEmail(FeatureItem shareEmail)
	{
		if (shareEmail == null)
			return null;

		String url;

		// The simplified URL is chosen only when the device name contains htc, in any case, and
		// the API level is 11 or lower; every other device gets the rich URL.
		boolean isHtc = Utils.getDeviceName().toLowerCase(Locale.UK).contains("htc");
		boolean atMostHoneycomb = Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB; // Android 3.0 and below

		boolean needsSimpleMailToUrl = isHtc && atMostHoneycomb;

		int urlResId;
		if (needsSimpleMailToUrl) {
			urlResId = R.string.share_via_email_simplified_mailto_url;
		} else {
			urlResId = R.string.share_via_email_rich_mailto_url;
		}

		Context context =  TinyApplication.getInstance().getApplicationContext();
		url = context.getString(urlResId);

		shareEmail.setUrl(url);
		return shareEmail;
	}

	private FeatureItem getFeatureItemShareEmail(List<FeatureItem> featureItems)
	{
		for (FeatureItem featureItem : featureItems)
		{
			// The first item with this name is returned; no match gives null, which
			// preProcessShareEmail then ignores.
			if (featureItem.getName().equals("shareEmail"))
			{
				return featureItem;
			}
		}

		return null;
	}

    @Override
    public int getTabsIcon()
    {
        return R.drawable.tab_share;
    }


    @Override
    public String getTabsTag()
    {
        return PRETTY_NAME;
    }

    @Override
    protected String getAppFeatureName() {
        return "share";
    }
}
