/*
 * Holds one feed's metadata and its list of FeedItem entries as a Serializable bean that Jackson
 * 1.x fills from JSON. Unknown keys are ignored, and snake_case keys such as time_last_updated are
 * mapped onto fields through @JsonProperty. Plain accessors carry the data, and getItems turns a
 * missing list into an empty one so callers can iterate without a null check. The two logo
 * thumbnail methods ask ModelUtils for the dynamic image width and build a local or remote URL
 * from the logo path. toString gives a bounded summary for logging.
 */
package com.fennotix.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Feed app, container for items and feed/app info.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedApp implements Serializable {

	/**
	 * Changing this value makes FeedApp instances serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 8047752516504878625L;

	private String url;
	private String title;
	private String logo;
	private String author;
	@JsonProperty("screen_name")
	private String screenName;
	@JsonProperty("time_last_updated")
	private Timestamp timeLastUpdated;
	@JsonProperty("use_cached_content")
	private boolean useCachedContent;
	private List<FeedItem> items;

	/**
	 * Despite its name this is a boolean flag; it is read from the error_message key and exposed
	 * through getIsErrorMessage and setErrorMessage.
	 */
	@JsonProperty("error_message")
	private boolean errorMessage;
	
	@JsonProperty("facebook_id")
	private String facebookId;
	
	@JsonProperty("facebook_url_scheme")
	private String facebookUrlScheme;
	
	@JsonProperty("feed_url")
	private String feedUrl;
	
	@JsonProperty("twitter_user_id")
	private Long twitterUserId;
	
	public FeedApp() {
		// No-arg constructor
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("FeedApp [");
		if (url != null) {
			builder.append("url=").append(url).append(", ");
		}
		if (title != null) {
			builder.append("title=").append(title).append(", ");
		}
		if (logo != null) {
			builder.append("logo=").append(logo).append(", ");
		}
		if (author != null) {
			builder.append("author=").append(author).append(", ");
		}
		if (screenName != null) {
			builder.append("screenName=").append(screenName).append(", ");
		}
		if (timeLastUpdated != null) {
			builder.append("timeLastUpdated=").append(timeLastUpdated)
					.append(", ");
		}
		// The primitive fields are printed every time because they cannot be null.
		builder.append("useCachedContent=").append(useCachedContent)
				.append(", ");
		if (items != null) {
			// Only the first ten items are printed: with 25 items subList(0, 10) is shown, and
			// with 3 items subList(0, 3), which keeps log lines short for large feeds.
			builder.append("items=")
					.append(items.subList(0, Math.min(items.size(), 10)))
					.append(", ");
		}
		builder.append("errorMessage=").append(errorMessage).append(", ");
		if (facebookId != null) {
			builder.append("facebookId=").append(facebookId).append(", ");
		}
		if (facebookUrlScheme != null) {
			builder.append("facebookUrlScheme=").append(facebookUrlScheme)
					.append(", ");
		}
		if (feedUrl != null) {
			builder.append("feedUrl=").append(feedUrl).append(", ");
		}
		if (twitterUserId != null) {
			builder.append("twitterUserId=").append(twitterUserId);
		}
		builder.append("]");
		return builder.toString();
	}

	public String getLocalLogoThumbnailUrl() {
		final int width = ModelUtils.getDynamicImagesWidth();
		return ModelUtils.getLocalResourceUrl(logo, width);
	}
	
	/**
	 * Returns null when no logo is set, without asking ModelUtils for a remote URL.
	 */
	public String getLogoThumbnailUrl() {
		final int width = ModelUtils.getDynamicImagesWidth();
		return logo == null ? null : ModelUtils.getRemoteResourceUrl(logo, width);
	}

	public String getLogo() {
		return logo;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public Timestamp getTimeLastUpdated() {
		return timeLastUpdated;
	}

	public void setTimeLastUpdated(final Timestamp timeLastUpdated) {
		this.timeLastUpdated = timeLastUpdated;
	}

	public boolean isUseCachedContent() {
		return useCachedContent;
	}

	public void setUseCachedContent(boolean useCachedContent) {
		this.useCachedContent = useCachedContent;
	}

	public List<FeedItem> getItems() {
		// The stored Collections.emptyList() is immutable, so adding to the returned list throws
		// UnsupportedOperationException until setItems supplies a real list; after the first call,
		// toString also reports items=[].
		if (items == null) {
			items = Collections.emptyList();
		}

		return items;
	}

	public void setItems(List<FeedItem> items) {
		this.items = items;
	}

	public String getFacebookUrlScheme() {
		return facebookUrlScheme;
	}

	public void setFacebookUrlScheme(String facebookUrlScheme) {
		this.facebookUrlScheme = facebookUrlScheme;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getFeedUrl() {
		return feedUrl;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public boolean getIsErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(boolean errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Long getTwitterUserId() {
		return twitterUserId;
	}

	public void setTwitterUserId(Long twitterUserId) {
		this.twitterUserId = twitterUserId;
	}
	
}
