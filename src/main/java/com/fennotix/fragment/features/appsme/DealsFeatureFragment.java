package com.fennotix.fragment.features.appsme;

import android.content.Context;
import android.util.Log;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.AppFeature;
import com.fennotix.model.FeatureData;
import com.fennotix.model.FeatureItem;
import com.fennotix.model.ModelUtils;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DealsFeatureFragment extends DynamicFeatureFragment {
	private static final String PRETTY_NAME = "Deals";

	@Override
	protected void refreshFeatureContent() {
		AppFeature appFeature = getAppFeature();
		// The feature is passed through preProcessRenderData before its items are read for image
		// URLs.
		appFeature = (AppFeature) preProcessRenderData(appFeature);
		final String[] dealsRemoteFileUrls = getDealsCroppedImageUrls(appFeature);
		if (TinyApplication.DEBUG) Log.d(TAG, "Downloading " + dealsRemoteFileUrls.length + " images.");
		Context context = getActivity();
		String saveImageDir = Storage.getSaveImageDir();
		FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask(context, saveImageDir) {
			@Override
			protected void onPostExecute(Map<String, File> result) {
				super.onPostExecute(result);
				try {
					// Duplicate URLs are removed before comparing. For example, URLs [a, a, b]
					// need 2 files, so a result of size 2 proceeds and a result of size 1 shows
					// the error page.
					String[] filesToDownload = new HashSet<String>(Arrays.asList(dealsRemoteFileUrls)).toArray(new String[0]);
					if (result.size() < filesToDownload.length){
						showErrorPage();
					}
					else {
						DealsFeatureFragment.super.refreshFeatureContent();
					}
				}
				catch(Throwable t){
					Log.e(DealsFeatureFragment.this.TAG, "Error in refreshFeatureContent()", t);
				}
			}
		};
		fileDownloadAsyncTask.execute(dealsRemoteFileUrls);
	}

	@Override
	protected boolean usesDynamicContent() {
		return true;
	}

	/**
	 * A null feature or null feature data gives an empty array. Each item's cropped image goes
	 * through getRemoteResourceUrl with 160 as its second argument, and items for which that
	 * returns null are skipped.
	 */
	private String[] getDealsCroppedImageUrls(AppFeature appFeature) {
		String[] imageUrls;
		List<String> imageUrlsList = new ArrayList<String>();
		if (appFeature == null) {
			imageUrls = new String[0];
		} else {
			FeatureData featureData = appFeature.getFeatureData();
			if (featureData == null) {
				imageUrls = new String[0];
			} else {
				List<FeatureItem> featureItems = featureData.getFeatureItems();
				for (FeatureItem featureItem : featureItems) {
					String url = ModelUtils.getRemoteResourceUrl(featureItem.getDealImageCropped(), 160);
					if (url != null) {
						imageUrlsList.add(url);
					}
				}
				imageUrls = imageUrlsList.toArray(new String[0]);
			}
		}
		return imageUrls;
	}

	@Override
	protected String preProcessTemplateRaw(String templateRaw) {
		templateRaw = super.preProcessTemplateRaw(templateRaw);

		// Each raw field name is replaced as a plain substring everywhere in the template, not
		// only inside placeholders.
		Map<String, String> fieldnamemappings = FeatureItem.fieldNameMapping;
		for (String rawFieldName : fieldnamemappings.keySet()) {
			String camelCaseFieldName = fieldnamemappings.get(rawFieldName);
			templateRaw = templateRaw.replace(rawFieldName, camelCaseFieldName);
			if (TinyApplication.VERBOSE) Log.v(TAG, "Replacing '" + rawFieldName + "' with '" + camelCaseFieldName + "'");
		}

		String dealDetailHrefOld = "href=\"#dealDetail_";
		String dealDetailHrefNew = dealDetailHrefOld.replace("#", "deal://");
		templateRaw = templateRaw.replaceAll(dealDetailHrefOld, dealDetailHrefNew);

		return templateRaw;
	}

	@Override
	protected String renderTemplate() {
		String rendered = super.renderTemplate();
		// The path is joined with no separators added, so the directory strings must end with one
		// for the file to land inside the web directory.
		String webDirPath = Storage.getSDCardRoot() + Storage.getSaveWebDir();
		String filePath = webDirPath + "deals_rendered" + ".tpl.html";
		Storage storage = new Storage();
		storage.storeHTMLFile(filePath, rendered);
		return rendered;
	}

	@Override
	public PullToRefreshBase.Mode getPullToRefreshMode() {
		return PullToRefreshBase.Mode.PULL_FROM_START;
	}

	@Override
	public int getTabsIcon() {
		return R.drawable.tab_deals;
	}

	@Override
	public String getTabsTag() {
		return PRETTY_NAME;
	}

	@Override
	protected String getAppFeatureName() {
		return "deals";
	}
}
