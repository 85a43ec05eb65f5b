/*
 * Map tab that downloads one map image before rendering. refreshFeatureContent resolves the
 * image's remote URL from the feature data and runs a FileDownloadAsyncTask into the save-image
 * directory. On completion it shows the error page if nothing was saved, or else lets the base
 * class render. preProcessTemplateRaw points the template at the local image key so the downloaded
 * copy is shown.
 */
package com.fennotix.fragment.features.appsme;

import android.util.Log;

import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.AppFeature;
import com.fennotix.model.FeatureData;
import com.fennotix.model.ModelUtils;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;

import java.io.File;
import java.util.Map;

public class MapFeatureFragment extends DynamicFeatureFragment
{
	private static final String PRETTY_NAME = "Map";

	public static final String MAP_IMAGE_PNG = "map.png";


	@Override
	protected boolean usesDynamicContent() {
		return true;
	}

	@Override
	protected void refreshFeatureContent() {

	AppFeature appFeatureMap = getAppFeature();

	// With no feature there is nothing to download, so the base render runs directly and the
	// method returns.
	if (appFeatureMap == null) {
		super.refreshFeatureContent();
		Log.w(TAG, "AppFeature is null, cannot download mapImage.");
		return;
	}

	try{
		FeatureData featureData = appFeatureMap.getFeatureData();
		String mapImage = featureData.getMapImage();

		String mapImageUrl = ModelUtils.getRemoteResourceUrl(mapImage);
		if (TinyApplication.DEBUG) Log.d(TAG, "Downloading map image for the Map from " + mapImageUrl);

		// try downloading the map image and render the page when done
		FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask(
				getActivity(), Storage.getSaveImageDir(), null,
				true) {

			@Override
			protected void onPostExecute(Map<String, File> result) {
				if (TinyApplication.DEBUG) Log.d(TAG, "Download results: " + result);
				super.onPostExecute(result);

				// An empty result means the single image was not saved, so the error page replaces
				// the map.
				if (result.isEmpty()) {
					showErrorPage();
				} else {
					MapFeatureFragment.super.refreshFeatureContent();
				}
			}
		};

		fileDownloadAsyncTask.execute(mapImageUrl);
	}catch(Throwable t){
		Log.e(TAG,"Fail in refreshFeatureContent()", t);
		showErrorPage();
	}
}

	@Override
	protected String preProcessTemplateRaw(String templateRaw)
	{
		// These renames run before the base processing, so the base already sees the local image
		// key and the fixed viewmap.png name.
		String result = templateRaw.replace("{{{mapImage}}}", "{{{mapImageLocalUrl}}}");
		result = result.replace("{{{img}}}", "viewmap.png");
		result = super.preProcessTemplateRaw(result);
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
        return R.drawable.tab_map;
    }


    @Override
    public String getTabsTag()
    {
        return PRETTY_NAME;
    }

    @Override
    protected String getAppFeatureName() {
        return "map";
    }
}
