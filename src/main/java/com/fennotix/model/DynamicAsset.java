/*
 * Describes one downloadable file by its name, URL and last-update timestamp, bound to backend
 * JSON by Jackson. The name and timestamp are read from file_name and time_last_updated, and
 * unknown fields are ignored. equals and hashCode both use all three fields with null-safe checks,
 * so instances behave consistently in hash-based collections.
 */
package com.fennotix.model;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DynamicAsset implements Serializable {
	private static final long serialVersionUID = 268047879242626455L;
	
	@JsonProperty(value="file_name")
	private String fileName;
	@JsonProperty(value="time_last_updated")
	private Timestamp timeLastUpdated;
	private String url;
	
	/**
	 * Any DynamicAsset, including a subclass, can be equal; two instances whose three fields are
	 * all null are equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean eq = (this == o);
		if(!eq && (o instanceof DynamicAsset)) {
			eq = true;
			DynamicAsset other = (DynamicAsset) o;
			eq &= (this.timeLastUpdated == null ? other.getTimeLastUpdated() == null : this.timeLastUpdated.equals(other.getTimeLastUpdated()));
			eq &= (this.fileName == null ? other.getFileName() == null : this.fileName.equals(other.getFileName()));
			eq &= (this.url == null ? other.getUrl() == null : this.url.equals(other.getUrl()));
		}
		
		return eq;
	}
	
	@Override
	public int hashCode() {
	    // A 17/31 fold over the URL, file name and timestamp, with 0 for a null field, so objects
	    // that equals matches always get the same hash.
	    int result = 17;
	    
	    result = 31 * result + ((this.url == null) ? 0 : this.url.hashCode());
	    result = 31 * result + ((this.fileName == null) ? 0 : this.fileName.hashCode());
	    result = 31 * result + ((this.timeLastUpdated != null) ? this.timeLastUpdated.hashCode() : 0);
	    
	    return result;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DynamicAsset [");
		if (url != null)
			builder.append("url=").append(url).append(", ");
		if (fileName != null)
			builder.append("fileName=").append(fileName).append(", ");
		if (timeLastUpdated != null)
			builder.append("timeLastUpdated=").append(timeLastUpdated);
		builder.append("]");
		return builder.toString();
	}
	
	public Timestamp getTimeLastUpdated() {
		return timeLastUpdated;
	}
	public void setTimeLastUpdated(Timestamp timeLastUpdated) {
		this.timeLastUpdated = timeLastUpdated;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
