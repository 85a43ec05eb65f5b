package com.fennotix.model;

import java.util.List;

/**
 * Interface providing access to promotions, apps, and other
 * data.
 */
public interface ModelProvider {
	
	/** Symbolic key for the app content JSON preference. */
	final String PREF_APP_CONTENT_JSON = ModelProvider.class.getName() + "_JSON"; 
			
	/** Symbolic key for the cached assets preference. */
	final String PREF_CACHED_ASSETS = ModelProvider.class.getName() + "_CACHED_ASSETS";
	
	/**
	 * Obtain the backend app content object.
	 *
	 * @return the app content object
	 */
	AppContent getBackendAppContent();
	
	/**
	 * Obtain the backend app state.
	 *
	 * @return the app state
	 */
	AppState getBackendAppState();
	
	/**
	 * Obtain the cached app content object.
	 *
	 * @return the app content
	 */
	public AppContent getCachedAppContent();

	/**
	 * Obtain a list of all the cached dynamic assets.
	 *
	 * @return the dynamic assets
	 */
	public List<DynamicAsset> getCachedDynamicAssets();
	
	/** Clear the cached app content. */
	public void clearAppContentCache();

	/**
	 * Obtain whether there is any cached app content.
	 * @return <code>true</code> if there is any cached app content
	 */
	public boolean hasCachedAppContent();

	/**
	 * Computes the difference between a list of cached assets and backend assets.
	 * @param backendAppContent the backend assets
	 * @return <code>true</code> if any cached assets are outdated
	 */
	boolean anyCachedAssetsOutdated(final AppContent backendAppContent);

	/**
	 * Cache app content
	 * @param appContent app content object
	 */
	public void cacheAppContent(final AppContent appContent);
	
	/**
	 * Cache app content assets to SD Card
	 * @param appContent app content object
	 */
	public void cacheAssetsToSDCard(final AppContent appContent, final boolean shouldWait);
	
	/** 
	 * Cache the app content dynamic assets
	 *  @param dynamicAssets List of dynamic assets
	 */
	public void cacheDynamicAssets(final List<DynamicAsset> dynamicAssets);
}
