/*
 * Drives a Facebook feed tab. A download runs in the background, and its result is compared with
 * the content cached before it started. The item cache and its images are flushed when the feed id
 * changed or the feed carries an error flag. Item thumbnails are downloaded, with retries when
 * some are missing, only when new items appeared, and onFeatureContentDownloaded follows either
 * way. When render data is prepared, new items are merged with a JSON-cached list, sorted newest
 * first and cut to feedItemsToShow, and thumbnails no kept item uses are deleted. The template's
 * snake_case placeholders are mapped to model names, and a tap on the feed URL opens the Facebook
 * app or the web page.
 */
package com.fennotix.fragment.features.appsme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.AppFeature;
import com.fennotix.model.FeatureData;
import com.fennotix.model.FeedApp;
import com.fennotix.model.FeedImage;
import com.fennotix.model.FeedItem;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;
import com.fennotix.model.SocialFeedContent;
import com.fennotix.service.AsyncTaskV2;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;
import com.fennotix.util.TrackingUtils;
import com.fennotix.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookFeedFeatureFragment extends DynamicFeatureFragment {
	/**
	 * Cache key for the merged and trimmed item list, which is stored separately from the cached
	 * feed content that getCachedFeedContent() returns.
	 */
	private static final String CACHED_FEED_ITEMS = "FacebookFeedFeatureFragment_" + "CACHED_FEED_ITEMS";

	private static final String PRETTY_NAME = "Facebook";

	/**
	 * Caps both the merged list kept in the cache and the items whose thumbnails are fetched; with
	 * 25 items, only the first 20 contribute image URLs.
	 */
	private int feedItemsToShow = 20;

	/**
	 * How many more times a download that misses images is started again before the feed shows
	 * without them.
	 */
	private int imageDownloadRetriesLeft;

	@Override
	protected void init() {
		if (isDynamicContentReady()){
			super.refreshFeatureContent();
		}

		if (Utils.isNetworkAvailable()) {
			refreshFeatureContent();
		}
	}

	@Override
	protected boolean usesDynamicContent() {
		return true;
	}

	@Override
	protected void onPullToRefreshExecution() {
		refreshFeatureContent();
	}

	@Override
	protected void refreshFeatureContent() {
		// The cached content is read before the task starts, so the comparison in onPostExecute
		// sees it alongside what getFeedContent() returns after downloadFeedContent() has run in
		// doInBackground.
		final SocialFeedContent oldSocialFeedContent = getCachedFeedContent();
		AsyncTaskV2<Void, Void, Void> downloadFacebookFeedContentTask = new AsyncTaskV2<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				downloadFeedContent();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				onSocialFeedContentDownloaded(oldSocialFeedContent);
			}
		};
		downloadFacebookFeedContentTask.execute();
	}

	/**
	 * The id check and the error-flag check may flush the item cache and its images before the
	 * image step is chosen. New items reset the retry budget to 3 and fetch thumbnails; otherwise
	 * the base callback runs straight away with no image download.
	 */
	protected void onSocialFeedContentDownloaded(SocialFeedContent cachedFacebookFeedContent) {
		checkIfFacebookIdChanged(cachedFacebookFeedContent); // this will
																// flush
																// the cache if
																// needed.
		checkForErrorMessageFlag();
		boolean contentHasNewFeedItems = contentHasNewFeedItems(cachedFacebookFeedContent);
		if (TinyApplication.DEBUG) Log.d(TAG, "contentHasNewFeedItems=" + contentHasNewFeedItems);
		if (contentHasNewFeedItems) {
			imageDownloadRetriesLeft = 3;
			downloadImagesOfFeed();
		} else {
			super.onFeatureContentDownloaded();
		}
	}

	/**
	 * Defaults to true, so missing old or new content, a null FeedApp or any exception counts as
	 * new and leads to an image download. It is false only when the old items contain all new ones
	 * by FeedItem equality, for example old [a, b, c] and new [b, c].
	 */
	protected boolean contentHasNewFeedItems(SocialFeedContent oldSocialFeedContent) {
		boolean contentHasNewFeedItems = true;
		try {
			if (oldSocialFeedContent != null) {
				FeedApp oldFeedApp = oldSocialFeedContent.getFeedApp();
				if (oldFeedApp != null) {
					List<FeedItem> oldItems = oldFeedApp.getItems();
					SocialFeedContent newSocialFeedContent = getFeedContent();
					if (newSocialFeedContent != null) {
						FeedApp newFeedApp = newSocialFeedContent.getFeedApp();
						if (newFeedApp != null) {
							List<FeedItem> newItems = newFeedApp.getItems();
							contentHasNewFeedItems = !oldItems.containsAll(newItems);
						}
					}
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error in contentHasNewFeedItems()", t);
		}
		return contentHasNewFeedItems;
	}

	protected void checkForErrorMessageFlag() {
		// Only a present FeedApp whose error flag is set flushes the cache; null content or an
		// exception leaves the cache as it is.
		try {
			SocialFeedContent currentSocialFeedContent = getFeedContent();
			if (currentSocialFeedContent != null) {
				FeedApp feedApp = currentSocialFeedContent.getFeedApp();
				if (feedApp != null) {
					boolean hasErrorMessage = feedApp.getIsErrorMessage();
					if (hasErrorMessage) {
						onFacebookFeedJsonHasErrorMessage();
					}
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error in checkForErrorMessageFlag() ", t);
		}
	}

	protected void onFacebookFeedJsonHasErrorMessage() {
		if (TinyApplication.INFO) Log.i(TAG, "error_message is detected in the feed, flushing cache.");
		flushCache();
	}

	protected void checkIfFacebookIdChanged(SocialFeedContent cachedFacebookFeedContent) {
		// Ids are compared ignoring case, so "AbC" and "abc" count as equal. A cached id with no
		// current id is kept, and two nulls do nothing. A current id with no cached one, or two
		// differing ids, flushes the cache.
		String cachedFeedUrl = getCachedFacebookId(cachedFacebookFeedContent);
		String currentFeedUrl = getCurrentFacebookId();
		if (TinyApplication.DEBUG) Log.d(TAG, "Checking if facebook ID has changed. cachedFeedUrl=" + cachedFeedUrl + ", currentFeedUrl=" + currentFeedUrl);
		if ((cachedFeedUrl != null && currentFeedUrl == null)) {
			if (TinyApplication.DEBUG) Log.d(TAG, "Only cached feed url is valid, no change.");
		} else if ((cachedFeedUrl != null && currentFeedUrl != null)) {
			boolean feedUrlsAreEqual = cachedFeedUrl.equalsIgnoreCase(currentFeedUrl);
			if (!feedUrlsAreEqual) {
				if (TinyApplication.DEBUG) Log.d(TAG, "Feed urls are different by equalsIgnoreCase().");
				onFeedUrlChanged();
			}
		} else if ((cachedFeedUrl == null && currentFeedUrl == null)) {
		} else {
			if (TinyApplication.DEBUG) Log.d(TAG, "Feed urls differ by one of them being blank.");
			onFeedUrlChanged();
		}
	}

	private String getCurrentFacebookId() {
		// Null when the content or its FeedApp is missing, which checkIfFacebookIdChanged treats
		// as a blank id.
		String currentFeedUrl = null;
		SocialFeedContent currentSocialFeedContent = getFeedContent();
		if (currentSocialFeedContent != null) {
			FeedApp feedApp = currentSocialFeedContent.getFeedApp();
			if (feedApp != null) {
				currentFeedUrl = getFeedId(feedApp);
			}
		}
		return currentFeedUrl;
	}

	private String getCachedFacebookId(SocialFeedContent cachedFacebookFeedContent) {
		String cachedFacebookId = null;
		if (cachedFacebookFeedContent != null) {
			FeedApp feedApp = cachedFacebookFeedContent.getFeedApp();
			if (feedApp != null) {
				cachedFacebookId = getFeedId(feedApp);
			}
		}
		return cachedFacebookId;
	}

	protected void onFeedUrlChanged() {
		if (TinyApplication.DEBUG) Log.d(TAG, "Change of facebook_id is detected. Flushing FeedItems");
		flushCache();
	}

	protected void flushCache() {
		// With an empty used list, no kept item protects any image, so the thumbnails of all
		// cached items are deleted before the stored list is replaced with null. Errors are
		// logged, not thrown.
		try {
			List<FeedItem> cachedFeedItems = getCachedFeedItems();
			List<FeedItem> emptyList = new ArrayList<FeedItem>();
			flushUnusedFeedItemsImages(cachedFeedItems, emptyList);
			cacheFeedItems(null);
		} catch (Throwable t) {
			Log.e(TAG, "Error while handling the change of the feed url.", t);
		}
	}

	private void downloadImagesOfFeed() {
		// The array can hold repeated URLs when items share an image, so success is judged by the
		// count of distinct URLs. For example, 12 URLs with 2 repeats need 10 files, and 9
		// arrivals trigger a retry.
		final String[] imageUrls = getImageUrlsOfFeed();
		String saveImageDir = Storage.getSaveImageDir();
		FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask(getActivity(), saveImageDir) {
			@Override
			protected void onPostExecute(Map<String, File> result) {
				super.onPostExecute(result);
				try {
					String[] filesToDownload = new HashSet<String>(Arrays.asList(imageUrls)).toArray(new String[0]);
					// If fewer distinct images arrived than were requested, the whole download is
					// retried, three times at most and while the tab is still shown.
					if (result.size() < filesToDownload.length && imageDownloadRetriesLeft-- > 0) {
						Handler handler = new Handler();
						Runnable runnable = new Runnable() {

							@Override
							public void run() {
								if (isAdded()) {
									// Each retry calls getImageUrlsOfFeed again, so it follows
									// feed content that changed during the delay.
									downloadImagesOfFeed();
								}
							}
						};
						handler.postDelayed(runnable, 10 * 1000);
					} else {
						// Reached when all distinct files arrived or no retries are left.
						FacebookFeedFeatureFragment.super.onFeatureContentDownloaded();
					}
				} catch (Throwable t) {
					Log.e(FacebookFeedFeatureFragment.this.TAG, "Error in downloadImagesOfFeed()", t);
				}
			}
		};
		fileDownloadAsyncTask.execute(imageUrls);
	}

	private String[] getImageUrlsOfFeed() {
		// The logo thumbnail comes first, then the thumbnail URLs of the first feedItemsToShow
		// items. Null images and null or empty URLs are skipped, and missing content gives an
		// empty array. For example, a logo plus 25 items with one image each yields 21 URLs.
		String[] imageUrls;
		List<String> imageUrlsList = new ArrayList<String>();
		SocialFeedContent feedContent = getFeedContent();
		if (feedContent != null) {
			FeedApp feedApp = feedContent.getFeedApp();
			if (feedApp != null) {
				String logoUrl = feedApp.getLogoThumbnailUrl();
				if (logoUrl != null && logoUrl.length() > 0) {
					imageUrlsList.add(logoUrl);
				}
				List<FeedItem> items = feedApp.getItems();
				for (int i = 0, size = items.size(); i < feedItemsToShow && i < size; i++) {
					FeedItem feedItem = items.get(i);
					List<FeedImage> feedImages = feedItem.getImg();
					for (FeedImage feedImage : feedImages) {
						if (feedImage != null) {
							String imageThumbnailUrl = feedImage.getThumbnailUrl();
							if (imageThumbnailUrl != null && imageThumbnailUrl.length() > 0) {
								imageUrlsList.add(imageThumbnailUrl);
							}
						}
					}
				}
				if (TinyApplication.DEBUG) Log.d(TAG, getTabsTag() + " Got " + imageUrlsList.size() + " image URLs.");
				imageUrls = imageUrlsList.toArray(new String[0]);
			} else {
				imageUrls = new String[0];
			}
		} else {
			imageUrls = new String[0];
		}
		return imageUrls;
	}

	@Override
	protected Object preProcessRenderData(Object renderData) {
		// Sets the page name and name image, merges the downloaded items with the cached list, and
		// writes the result back into both the FeedApp and the cache. Data that is not
		// SocialFeedContent, or has a null FeedApp, passes through with only the base step and a
		// warning.
		if (TinyApplication.DEBUG) Log.d(TAG, "ENTERING preProcessRenderData()");
		renderData = super.preProcessRenderData(renderData);
		if (!(renderData instanceof SocialFeedContent)) {
			Log.w(TAG, "RenderData is not SocialFeedContent, can't preprocess.");
		} else {
			SocialFeedContent feedContent = (SocialFeedContent) renderData;
			FeedApp feedApp = feedContent.getFeedApp();
			if (feedApp == null) {
				Log.w(TAG, "FeedApp is null, can't preprocess.");
			} else {
				AppFeature appFeature = getAppFeature();
				FeatureData featureData = appFeature.getFeatureData();
				String pageName = featureData.getPageName();
				feedContent.setPageName(pageName);

				feedContent.setNameImageLocalUrl("name.png");

				// MERGE
				List<FeedItem> items = feedApp.getItems();
				List<FeedItem> itemsMerged = mergeFeedItems(items);

				// SORT
				Collections.sort(itemsMerged, FeedItem.COMPARATOR_TIMESTAMP_DESC);
				feedApp.setItems(itemsMerged);
				// The stored list is where the next merge starts, so items stay shown after they
				// drop out of a later download, until the cap pushes them out.
				cacheFeedItems(itemsMerged);
			}
		}

		return renderData;
	}

	private List<FeedItem> getCachedFeedItems() {
		List<FeedItem> cachedFeedItems = ModelUtils.getCachedJsonAsList(getCachedFeedItemsKey(), FeedItem.class);
		if (cachedFeedItems == null) {
			cachedFeedItems = Lists.newArrayList();
		}
		return cachedFeedItems;
	}

	private void cacheFeedItems(List<FeedItem> feedItems) {
		ModelUtils.cacheObjectAsJson(getCachedFeedItemsKey(), feedItems);
	}

	/**
	 * The union relies on FeedItem equality, so an item present in both lists appears once. For
	 * example, 18 cached plus 5 new with 2 shared gives 21: the newest 20 are kept and 1 is
	 * flushed. Returns the cached items if merging throws.
	 */
	private List<FeedItem> mergeFeedItems(List<FeedItem> feedItems) {
		List<FeedItem> mergedFeedItems = null;
		List<FeedItem> cachedFeedItems = getCachedFeedItems();

		try {
			// A HashSet keeps no order, which is why the list is sorted before trimming; otherwise
			// the cut at feedItemsToShow would drop arbitrary items instead of the oldest.
			HashSet<FeedItem> hashSet = new HashSet<FeedItem>(cachedFeedItems);
			boolean feedItemsChanged = hashSet.addAll(feedItems);
			mergedFeedItems = new ArrayList<FeedItem>(hashSet);
			Collections.sort(mergedFeedItems, FeedItem.COMPARATOR_TIMESTAMP_DESC);

			if (TinyApplication.DEBUG) Log.d(TAG, "After merge: AnyFeedItemsChanged=" + feedItemsChanged + ", mergedFeedItems.size= " + mergedFeedItems.size());
			if (TinyApplication.VERBOSE) Log.v(TAG, "mergedFeedItems=" + mergedFeedItems);

			List<FeedItem> feedItemsToFlush = Collections.emptyList();
			int mergedFeedItemsSize = mergedFeedItems.size();
			if (mergedFeedItemsSize > feedItemsToShow) {
				// Both are views over the sorted list: the tail past the cap is flushed and the
				// head is kept.
				feedItemsToFlush = mergedFeedItems.subList(feedItemsToShow, mergedFeedItemsSize);
				mergedFeedItems = mergedFeedItems.subList(0, feedItemsToShow);
			}
			// The kept list is passed as the used list so that shared images survive; with the cap
			// not exceeded, the empty flush list deletes nothing.
			flushUnusedFeedItemsImages(feedItemsToFlush, mergedFeedItems);

			Log.d(TAG, "mergedFeedItemsSubList.size=" + mergedFeedItems.size());
		} catch (Throwable e) {
			Log.e(TAG, "Failed to merge FeedItems.", e);
			mergedFeedItems = cachedFeedItems;
		}

		return mergedFeedItems;
	}

	private void flushUnusedFeedItemsImages(List<FeedItem> unusedFeedItems, final List<FeedItem> usedFeedItems) {
		// Deletes the local thumbnail files of the unused items. Null or empty input does nothing,
		// and errors are logged.
		if (unusedFeedItems == null || unusedFeedItems.isEmpty()) {
			if (TinyApplication.DEBUG) Log.d(TAG, "No FeedItems to flush.");
		} else {
			if (TinyApplication.DEBUG) Log.d(TAG, "Flushing " + unusedFeedItems.size() + " Items.");
			try {
				for (FeedItem feedItem : unusedFeedItems) {
					if (TinyApplication.VERBOSE) Log.v(TAG, "Flushing FeedItem " + feedItem);
					List<FeedImage> feedImages = feedItem.getImg();
					for (FeedImage feedImage : feedImages) {
						if (feedImage != null) {
							File localThumbnailFile = feedImage.getLocalThumbnailFile();
							FeedItem.References usesImage = FeedItem.References.image(feedImage);
							// only delete images that no remaining item still references
							if (!Iterables.any(usedFeedItems, usesImage)) {
								Storage.deleteFileIfExists(localThumbnailFile);
							}
						}
					}
				}
			} catch (Throwable t) {
				Log.e(TAG, "Error while flusing FeedImages: ", t);
			}
		}
	}

	@Override
	protected String preProcessTemplateRaw(String templateRaw) {
		templateRaw = replaceUrlVariables(templateRaw);
		templateRaw = templateRaw.replace("{{logo}}", "{{localLogoThumbnailUrl}}");
		templateRaw = templateRaw.replace("{{time_published}}", "{{timePublishedFormatted}}");
		templateRaw = templateRaw.replace("{{#app}}", "{{#feedApp}}");
		templateRaw = templateRaw.replace("{{/app}}", "{{/feedApp}}");

		templateRaw = templateRaw.replace("{{^error_message}}", "{{^IsErrorMessage}}");
		templateRaw = templateRaw.replace("{{/error_message}}", "{{/IsErrorMessage}}");

		templateRaw = templateRaw.replace("{{facebook_id}}", "{{facebookId}}");
		templateRaw = templateRaw.replace("{{facebook_url_scheme}}", "{{facebookUrlScheme}}");
		templateRaw = templateRaw.replace("{{feed_url}}", "{{feedUrl}}");
		templateRaw = templateRaw.replace("{{screen_name}}", "{{screenName}}");
		templateRaw = templateRaw.replace("{{use_cached_content}}", "{{useCachedContent}}");

		return templateRaw;
	}

	private String replaceUrlVariables(String templateRaw) {
		// Only the first match is rewritten, and within it every {{url}} becomes
		// {{localThumbnailUrl}}, while {{url}} elsewhere keeps the remote address. Without a
		// match, the template comes back unchanged and a warning is logged.
		try {
			Pattern p = Pattern.compile(PATTERN_URL_OF_IMG);
			Matcher m = p.matcher(templateRaw);
			if (m.find()) {
				String bracketedImgSubmatcherGroup = m.group();
				String subNew = bracketedImgSubmatcherGroup.replace("{{url}}", "{{localThumbnailUrl}}");
				templateRaw = m.replaceFirst(subNew);
			} else {
				Log.w(TAG, "Missing {{url}} in FacebookFeed's {{items}}");
			}
		} catch (Throwable t) {
			Log.e(TAG, "Replacing {{url}}s for facebook feed failed:", t);
		}
		return templateRaw;
	}

	@Override
	protected boolean onShouldOverrideUrlLoadingWebViewClient(WebView view, String url, WebViewClient webViewClient) {
		FeedApp feedApp = getFeedContent().getFeedApp();
		String facebookUrl = feedApp.getUrl();

		boolean isProcessingDone;
		if (url.equals(facebookUrl)) {
			onFeedUrlClicked(feedApp);
			isProcessingDone = true;
		} else {
			isProcessingDone = super.onShouldOverrideUrlLoadingWebViewClient(view, url, webViewClient);
		}
		return isProcessingDone;
	}

	protected void onFeedUrlClicked(FeedApp feedApp) {
		// Tracks the click as a share-via-Facebook event, then starts the intent built from the
		// feed's URL scheme and web URL.
		String trackingCategory = TrackingUtils.getCategory();
		String eventAction = TrackingUtils.EVENT_ACTION_SHARE;
		String trackingLabel = TrackingUtils.EVENT_LABEL_ON_SHARE_VIA_FACEBOOK;
		TrackingUtils.trackEvent(getActivity(), trackingCategory, eventAction, trackingLabel);
		Intent intent = getOpenFacebookIntent(feedApp.getFacebookUrlScheme(), feedApp.getUrl());
		getActivity().startActivity(intent);
	}

	public static Intent getOpenFacebookIntent(String facebookUrlScheme, String url) {
		// getPackageInfo throws when the Facebook app package is not installed, so the intent then
		// views the web URL; when the app is present, it views facebookUrlScheme.
		Context context = TinyApplication.getInstance().getApplicationContext();
		Intent intent;
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrlScheme));
		} catch (Throwable e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		return intent;
	}

	/**
	 * Matches from just after "#img" up to the last "/img" on the same line, with {{url}} in
	 * between; dot does not cross line breaks. In {{#img}}<img src="{{url}}">{{/img}} the match is
	 * }}<img src="{{url}}">{{ .
	 */
	private static final String PATTERN_URL_OF_IMG = "(?<=#img).*(\\{\\{url\\}\\}).*(?=/img)";

	@Override
	protected Object getRenderData() {
		return getFeedContent();
	}

	/* **** Where the feed comes from; the Twitter feed overrides these **** */
	protected SocialFeedContent getFeedContent() {
		return Model.getFacebookFeedContent();
	}

	protected SocialFeedContent getCachedFeedContent() {
		return Model.getCachedFacebookFeedContent();
	}

	protected void downloadFeedContent() {
		Model.downloadFacebookFeedContent();
	}

	protected String getFeedId(FeedApp feedApp) {
		// Read for both the cached and the current content when checkIfFacebookIdChanged compares
		// them.
		return feedApp.getFacebookId();
	}

	protected String getCachedFeedItemsKey() {
		return CACHED_FEED_ITEMS;
	}

	@Override
	protected PullToRefreshBase.Mode getPullToRefreshMode() {
		return PullToRefreshBase.Mode.PULL_FROM_START;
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
		return "facebookFeed";
	}
}
