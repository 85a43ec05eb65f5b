/*
 * Holds the common and android asset lists parsed from JSON, ignoring unknown JSON fields. The
 * getters create and store an empty list when a field is null, so callers can add to the returned
 * list and asList can join both without null checks.
 */
package com.fennotix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DynamicAssets implements Serializable {
	private static final long serialVersionUID = -92675371668751447L;
	
	private List<DynamicAsset> common;
	private List<DynamicAsset> android;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DynamicAssets [");
		if (common != null)
			builder.append("common=").append(common).append(", ");
		if (android != null)
			builder.append("android=").append(android);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * This function must NOT return NULL.
	 * @return the Android assets followed by the common assets
	 */
	public List<DynamicAsset> asList() {
		// Each call builds a new list, so adding to it changes neither field.
		List<DynamicAsset> commonAndroid = new ArrayList<DynamicAsset>();
		commonAndroid.addAll(this.getAndroid());
		commonAndroid.addAll(this.getCommon());
		return commonAndroid;
	}
	
	/**
	 * The created list is stored in the field, so later calls return the same list and additions
	 * made through it persist.
	 */
	public List<DynamicAsset> getCommon() {
		if(this.common == null) {
			this.common = new ArrayList<DynamicAsset>();
		}
		return common;
	}
	/**
	 * Accepts null; the next getCommon call then swaps in a fresh empty list.
	 */
	public void setCommon(List<DynamicAsset> common) {
		this.common = common;
	}
	public List<DynamicAsset> getAndroid() {
		if(this.android == null) {
			this.android = new ArrayList<DynamicAsset>();
		}
		return android;
	}
	/**
	 * Accepts null; the next getAndroid call then swaps in a fresh empty list.
	 */
	public void setAndroid(List<DynamicAsset> android) {
		this.android = android;
	}
}
