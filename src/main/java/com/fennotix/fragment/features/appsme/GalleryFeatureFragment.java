/*
 * Shows a gallery page whose images are downloaded to local storage before the page is drawn, and
 * opens a detail screen when a local image is tapped. refreshFeatureContent collects the feature's
 * remote file URLs and runs a FileDownloadAsyncTask into the save-image directory. When the task
 * finishes it either shows the error page or lets the base class render. preProcessTemplateRaw
 * points image placeholders at local URLs, so rendered links contain that directory, which
 * onShouldOverrideUrlLoadingWebViewClient uses to recognise image taps.
 */
package com.fennotix.fragment.features.appsme;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.activity.ImageDetailActivity;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;
import com.fennotix.util.TrackingUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class GalleryFeatureFragment extends DynamicFeatureFragment
{
	@SuppressWarnings("unused")
	private static final String PRETTY_NAME = "Gallery";


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean usesDynamicContent() {
		return true;
	}
	
	@Override
	protected void refreshFeatureContent() {

		final String[] galleryRemoteFileUrls = getAppFeature().getAllRemoteFileUrls(160);
		if (TinyApplication.VERBOSE) Log.v(TAG, "Getting "+galleryRemoteFileUrls.length+" images.");

		// try downloading the images requested and render the page when done
		FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask(getActivity(), Storage.getSaveImageDir()) {

			@Override
			protected void onPostExecute(Map<String, File> result)
			{
				super.onPostExecute(result);
				try{
					// Handle case of download failure.
					String[] requestedGalleryItems = new HashSet<String>(Arrays.asList(galleryRemoteFileUrls)).toArray(new String[0]);
					if(result.size() < requestedGalleryItems.length)
					{
						showErrorPage();
					} else {
						// The qualified super call is needed inside the anonymous task, and base
						// rendering runs only once every distinct image has a result.
						GalleryFeatureFragment.super.refreshFeatureContent();
					}
				}catch(Throwable t)
				{
					Log.e(TAG, "Error in refreshFeatureContent()", t);
				}
			}};
			
		// The download runs in the background and onPostExecute above runs when it completes, so
		// this method returns before anything is rendered.
		fileDownloadAsyncTask.execute(galleryRemoteFileUrls);
	}
	
	@Override
	protected boolean onShouldOverrideUrlLoadingWebViewClient(WebView view, String url, WebViewClient tinyWebViewClient)
	{
        String featureName = getAppFeature().getName();
		final FragmentActivity activity = getActivity();
		int imagesSize = getAppFeature().getFeatureData().getFeatureItems().size();

		boolean result;
		// URLs containing the save-image directory are the local image links produced by the
		// rewritten template; any other URL goes to the base handling.
		if(url.contains(Storage.getSaveImageDir())){
            String category = TrackingUtils.getCategory();
			TrackingUtils.trackEvent(activity, category, featureName, TrackingUtils.EVENT_LABEL_ON_VIEW_IMAGE);
			Intent detailIntent = new Intent(activity, ImageDetailActivity.class);
			detailIntent.putExtra(ImageDetailActivity.EXTRA_IMAGE, url);
            detailIntent.putExtra(ImageDetailActivity.NUMBER_OF_IMAGES, imagesSize);

            @SuppressWarnings("unchecked")
			Serializable features = (Serializable)getAppFeature().getFeatureData().getFeatureItems();
            detailIntent.putExtra(ImageDetailActivity.GALLERY_FEATURE_ITEMS, features);

            activity.startActivity(detailIntent);
            result = true;
        } else {
         	result = super.onShouldOverrideUrlLoadingWebViewClient(view, url, tinyWebViewClient);
        }
		return result;
	}
	
	@Override
	protected String preProcessTemplateRaw(String templateRaw)
	{
		String result = super.preProcessTemplateRaw(templateRaw);
		// These renames run after the base processing and make the filename and thumbnail
		// placeholders resolve to the downloaded local files.
		result = result.replace("{{filename}}", "{{localFileUrl}}");
		result = result.replace("{{thumbnail}}", "{{localThumbnailUrl}}");
		return result;
	}


    @Override
    public Mode getPullToRefreshMode()
    {
        return Mode.PULL_FROM_START;
    }


    @Override
    public int getTabsIcon()
    {
        return R.drawable.tab_gallery;
    }


    @Override
    public String getTabsTag()
    {
        return PRETTY_NAME;
    }

    @Override
    protected String getAppFeatureName() {
        return "gallery";
    }
}
