/*
 * Represents one image of a feed item, identified by its URL and carrying an index. Local and
 * remote thumbnail locations are derived from ModelUtils at the current dynamic image width.
 * Equality and hashing use only the URL, so images with the same URL but different indexes are
 * equal, and FeedItem.References relies on that through List.contains.
 */
package com.fennotix.model;

import android.util.Log;

import java.io.File;
import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedImage implements Serializable {

	private static final long serialVersionUID = -7970417744736910573L;

	private static final String TAG = FeedImage.class.getName();

	private String url;

	private int index;

	public FeedImage() {
		// No-arg constructor.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("FeedImage [");
		if (url != null) {
			builder.append("url=").append(url).append(", ");
		}
		builder.append("index=").append(index).append("]");
		return builder.toString();
	}

	@JsonIgnore
	public String getLocalUrl() {
		return ModelUtils.getLocalResourceUrl(url);
	}

	/**
	 * Obtain the local thumbnail file.
	 *
	 * @return the local thumbnail file
	 */
	@JsonIgnore
	public File getLocalThumbnailFile() {
		final int dynamicImagesWidth = ModelUtils.getDynamicImagesWidth();
		final String path = ModelUtils.getLocalResourcePath(url, dynamicImagesWidth);
		File result = new File(path);
		return result;
	}

	@JsonIgnore
	public String getLocalThumbnailUrl() {
		String result = null;
		final File localFile = getLocalThumbnailFile();
		if (localFile == null) {
			Log.e(TAG, "Local file is null for " + url);
		} else if (localFile.length() < 1) {
			Log.e(TAG,
					"Local file's " + localFile + " length is 0  fr " + url
							+ " at ");
		} else {
			final int dynamicImagesWidth = ModelUtils.getDynamicImagesWidth();
			result = ModelUtils.getLocalResourceUrl(url,
					dynamicImagesWidth);
		}
		return result;
	}

	
	@JsonIgnore
	public String getThumbnailUrl() {
		final int dynamicImagesWidth = ModelUtils.getDynamicImagesWidth();
		final String result = ModelUtils.getRemoteResourceUrl(url,
				dynamicImagesWidth);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		// Starts true and is narrowed with &&, so the result is true for the same instance, false
		// for other types, and otherwise the null-safe URL comparison.
		boolean result = true;
		if (this == obj) {
			result = result && true;
		} else if (!(obj instanceof FeedImage)) {
			result = result && false;
		} else {
			final FeedImage other = (FeedImage) obj;
			if (url == null) {
				result = result && other.url == null;
			} else {
				result = result && url.equals(other.url);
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
		// A null URL hashes to 31 * 17 + 0 = 527, which is consistent with equals treating two
		// null URLs as equal.
		int result = 17;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
