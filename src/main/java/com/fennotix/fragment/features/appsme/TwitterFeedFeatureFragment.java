/*
 * Twitter version of the social feed tab. It inherits all of its feed logic and supplies only the
 * Twitter sources: in-memory and cached feed content from Model, the download call, the feed id,
 * its own cached-items key, the tab icon and tag, and a click action that logs a share and opens
 * the item's URL.
 */
package com.fennotix.fragment.features.appsme;

import android.content.Intent;
import android.net.Uri;

import com.fennotix.R;
import com.fennotix.model.FeedApp;
import com.fennotix.model.Model;
import com.fennotix.model.SocialFeedContent;
import com.fennotix.util.TrackingUtils;

/**
 * Twitter feed tab: the Facebook feed tab's logic on the Twitter feed.
 */
public class TwitterFeedFeatureFragment extends FacebookFeedFeatureFragment {
	/**
	 * Prefixed with this class's name, so its cached items are kept under a key of their own.
	 */
	private static final String CACHED_FEED_ITEMS = "TwitterFeedFeatureFragment_" + "CACHED_FEED_ITEMS";

	private static final String PRETTY_NAME = "Twitter";

	/**
	 * Falls back to the cache when nothing is held in memory, as the Facebook feed does.
	 */
	@Override
	protected SocialFeedContent getFeedContent() {
		SocialFeedContent twitterFeedContent = Model.getTwitterFeedContent();
		return twitterFeedContent != null ? twitterFeedContent : Model.getCachedTwitterFeedContent();
	}

	@Override
	protected SocialFeedContent getCachedFeedContent() {
		return Model.getCachedTwitterFeedContent();
	}

	@Override
	protected void downloadFeedContent() {
		Model.downloadTwitterFeedContent();
	}

	@Override
	protected String getFeedId(FeedApp feedApp) {
		Long twitterUserId = feedApp.getTwitterUserId();
		// Example: a user id of 12345 gives "12345"; a feed app without one gives null.
		return twitterUserId == null ? null : twitterUserId.toString();
	}

	@Override
	protected String getCachedFeedItemsKey() {
		return CACHED_FEED_ITEMS;
	}

	@Override
	protected void onFeedUrlClicked(FeedApp feedApp) {
		TrackingUtils.trackTwitterShare();
		// The share is tracked first, then the URL is handed to any app that handles ACTION_VIEW.
		getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(feedApp.getUrl())));
	}

	@Override
	public int getTabsIcon() {
		return R.drawable.tab_twitter;
	}

	@Override
	public String getTabsTag() {
		return PRETTY_NAME;
	}

	@Override
	protected String getAppFeatureName() {
		return "twitterFeed";
	}
}
