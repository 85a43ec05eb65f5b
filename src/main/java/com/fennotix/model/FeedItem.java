/*
 * Models one entry of a feed, with identity, text, publication time, author and attached images,
 * and is deserialized by Jackson 1.x with unknown keys ignored. Items are equal when their ids
 * match, so collections and contains checks are keyed on the id alone. The nested References
 * predicate selects the items that show a given FeedImage. COMPARATOR_TIMESTAMP_DESC orders items
 * newest first.
 */
package com.fennotix.model;

import android.util.Log;

import com.google.common.base.Predicate;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedItem implements Serializable {

	private static final long serialVersionUID = -4348870227490437160L;

	protected static final String TAG = FeedItem.class.getName();

	private String id;
	private String url;
	private String title;
	private String author;
	private String content;

	@JsonProperty("time_published")
	private Timestamp timePublished;
	private List<FeedImage> img;
	
	@JsonProperty("screen_name")
	private String screenName;

	public FeedItem() {
		// No-arg constructor
	}

	/**
	 * Obtain a human-readable publication date in local time.
	 *
	 * @return a human-readable publication date
	 */
	public String getTimePublishedFormatted() {
		String result;
		if (timePublished == null) {
			result = "";
		} else {
			// A new formatter is built on each call because SimpleDateFormat is not thread-safe;
			// output looks like Mar 05, 14:30 and uses the default time zone.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.UK);
			result = dateFormat.format(timePublished);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj) {
			result = result && true;
		} else if (!(obj instanceof FeedItem)) {
			result = result && false;
		} else {
			final FeedItem other = (FeedItem) obj;
			if (id == null) {
				result = result && other.id == null;
			} else {
				result = result && id.equals(other.id);
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		// Hashes only the id so that it stays consistent with equals; a null id gives 31 * 17 =
		// 527.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("FeedItem [");
		if (id != null) {
			builder.append("id=").append(id).append(", ");
		}
		if (title != null) {
			builder.append("title=").append(title).append(", ");
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Filter class that matches feed items that feature the
	 * specified image.
	 *
	 */
	public static final class References implements Predicate<FeedItem> {

		/**
		 * The image that apply looks for, fixed when the predicate is constructed.
		 */
		private FeedImage feedImage;

		public References(FeedImage feedImage) {
			this.feedImage = feedImage;
		}

		public static References image(FeedImage feedImage) {
			return new References(feedImage);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean apply(FeedItem feedItem) {
			boolean result = false;
			try {
				// contains uses FeedImage.equals, so an image matches by URL regardless of its
				// index; getImg never returns null, and the Throwable catch turns a null feedItem
				// into false with a logged error.
				result = feedItem.getImg().contains(feedImage);
			} catch (Throwable e) {
				Log.e(TAG, "Fail in References#apply()", e);
			}
			return result;
		}

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Timestamp getTimePublished() {
		return timePublished;
	}

	public void setTimePublished(Timestamp timePublished) {
		this.timePublished = timePublished;
	}

	public String getContent() {
		return content;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public List<FeedImage> getImg() {
		if (img == null) {
			// Stores an immutable empty list, so callers must not add to the returned list unless
			// setImg supplied a mutable one.
			img = Collections.emptyList();
		}

		return img;
	}

	public void setImg(List<FeedImage> img) {
		this.img = img;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Sorts newest first because rhs is compared to lhs. A null item or timestamp sorts after the
	 * dated items, as the oldest, and such items compare as equal among themselves.
	 */
	public static final Comparator<FeedItem> COMPARATOR_TIMESTAMP_DESC = new Comparator<FeedItem>() {

		@Override
		public int compare(FeedItem lhs, FeedItem rhs) {
			int result = 0;
			if (lhs == null || rhs == null) {
				Log.w(TAG, "FeedItem comparison failed, FeedItem missing.");
				// With only lhs null this is 1 - 0 = 1, which places lhs after rhs; with both null
				// it is 0 - 0 = 0.
				result = (lhs == null ? 1 : 0) - (rhs == null ? 1 : 0);
			} else {
				final Timestamp lhsTimestamp = lhs.getTimePublished();
			    final Timestamp rhsTimestamp = rhs.getTimePublished();
				if (lhsTimestamp == null || rhsTimestamp == null) {
					Log.w(TAG, "FeedItem comparison failed, timestamp missing.");
					result = (lhsTimestamp == null ? 1 : 0) - (rhsTimestamp == null ? 1 : 0);
				} else {
					// The comparison is reversed: lhs at 10:00 and rhs at 09:00 give a negative
					// result, so the newer lhs comes first.
					result = rhsTimestamp.compareTo(lhsTimestamp);
				}
			}
			return result;
		}
	};

}
