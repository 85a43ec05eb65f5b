/*
 * Fetches app content and state from the backend over HTTP, caches the content JSON and the list
 * of stored assets in the default SharedPreferences, and downloads dynamic assets to storage.
 * getBackendAppContent makes two GET requests, attaches the AppState to the AppContent and adds a
 * bg.png asset to its common list. cacheAssetsToSDCard then downloads the asset URLs of such
 * content into a fresh directory. Only when every file arrives does it record the assets, hand the
 * directory to Model and install the new content. The constructor builds a shared ObjectMapper,
 * readers and writer that do all JSON work except fromJSON, which makes its own mapper. Most
 * methods catch every Throwable, log it and return null, false or nothing instead of throwing.
 */
package com.fennotix.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.fennotix.TinyApplication;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.service.ProgressUpdateEvent;
import com.fennotix.util.HttpUtils;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.type.TypeReference;

public class DefaultModelProvider implements ModelProvider {
	/**
	 * The two numbers are sent as the "ver" query parameter of the content request and the update
	 * request, respectively.
	 */
	private static final int SERVICE_VERSION_CONTENT = 6;
	private static final int SERVICE_VERSION_UPDATE = 2;	
	
	private static final String WARN_NO_CACHED_APP_CONTENT = "No cached AppContent was found, use the #hasCachedAppContent() function before calling this one.";
	/**
	 * Logs are tagged with the interface's simple name, not this class's.
	 */
	private static final String TAG = ModelProvider.class.getSimpleName();
			
	private SharedPreferences sharedPreferences = null;

	private ObjectReader objectReaderAppContent;
	private ObjectReader objectReaderAppState;
	private ObjectMapper objectMapper;
	private ObjectWriter objectWriterAppContent;
	/**
	 * Field initialisers run before the constructor body, so context is already set when the
	 * constructor reads the default preferences from it.
	 */
	private Context context = TinyApplication.getInstance().getApplicationContext();

	/**
	 * Readers and the writer are bound to their types once here and reused for every parse and
	 * serialisation.
	 */
	public DefaultModelProvider() {
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.objectMapper = new ObjectMapper();
		this.objectReaderAppContent = this.objectMapper.reader(AppContent.class);
		this.objectReaderAppState = this.objectMapper.reader(AppState.class);
		this.objectWriterAppContent = this.objectMapper.writerWithType(AppContent.class);
	}
	
	/**
	 * A stored value of length zero counts as no cache here.
	 */
	@Override
	public boolean hasCachedAppContent() {
		String appContentJson = this.sharedPreferences.getString(PREF_APP_CONTENT_JSON, null);
		return (appContentJson != null) && (appContentJson.length() > 0);		
	}

	/**
	 * Returns null when nothing is stored or the JSON fails to parse; a parse error is logged and
	 * shown as a debug toast, not thrown.
	 */
	@Override
	public AppContent getCachedAppContent() {
		AppContent appContent = null;
		String appContentJson = this.sharedPreferences.getString(PREF_APP_CONTENT_JSON, null);
		if (appContentJson == null) {
			Log.w(TAG, WARN_NO_CACHED_APP_CONTENT);
		} else {
			try {
				appContent = this.objectReaderAppContent.readValue(appContentJson);
			} catch(Throwable t) {
				Log.e(TAG, "Unexpected error while getting AppContent.", t);
				Utils.showDebugToast("Failed to get cached content JSON.");
			}
		}
		return appContent;
	}

	/**
	 * Both requests run on the calling thread one after the other; if either download or parse
	 * throws, the result is null rather than content without state.
	 */
	@Override
	public AppContent getBackendAppContent() {
		AppContent appContent = null;
		try {
			// first, download the AppContent
			String contentUrl = TinyApplication.getContentUrl();
			// The suffix is joined with '&', so it forms an extra parameter only when the base URL
			// already holds a query; with SERVICE_VERSION_CONTENT 6 it is "&ver=6".
			contentUrl += "&ver=" + SERVICE_VERSION_CONTENT;
			if (TinyApplication.DEBUG) {
				Log.d(TAG, "Getting Content from: " + contentUrl);
			}
			String appContentJson = HttpUtils.doHttpGetRequest(contentUrl);
			if (TinyApplication.DEBUG) {
				Log.d(TAG, "AppContent JSON downloaded: " + appContentJson);
			}
			appContent = this.objectReaderAppContent.readValue(appContentJson);
			if (TinyApplication.DEBUG) {
				Log.d(TAG, "Backend's AppContent deserialised successfully.");
			}
			
			// second, download the AppState
			String updateUrl = TinyApplication.getUpdateUrl();
			updateUrl += "&ver=" + SERVICE_VERSION_UPDATE;
			if (TinyApplication.DEBUG) {
				Log.d(TAG, "Downloading AppState from: " + updateUrl);
			}
			
			// Only reached after the content JSON parsed, so a bad content response skips this
			// request.
			String updateJson = HttpUtils.doHttpGetRequest(updateUrl);
			AppState appState = this.objectReaderAppState.readValue(updateJson);
			
			if (TinyApplication.DEBUG) {
				Log.d(TAG, "Attaching AppState to AppContent.");
			}
			if(TinyApplication.VERBOSE) {
				Log.v(TAG, "AppState: " + appState);
			}
			
			// Attached before preprocessing, so the returned object carries both parts.
			appContent.setAppState(appState);
			
			// third, preprocess the AppContent
			appContent = this.preProcessAppContent(appContent);			
		} catch (Throwable t) {
			Log.e(TAG, "Error while fetching backend's AppContent.", t);
			appContent = null;
		}
		return appContent;		
	}
	
	/**
	 * Mutates the given object's common asset list in place and returns the same reference; a
	 * failure inside is logged and the content is returned as far as it was changed.
	 */
	private AppContent preProcessAppContent(AppContent appContent) {
		if(appContent != null) {
			try {
				App app = appContent.getApp();
				if(app != null) {
					final String bgPngUrl = app.getBackground();
					// Only a non-empty background URL produces the extra asset.
					if((bgPngUrl != null) && (bgPngUrl.length() >= 1)) {
						// there is a bg.png
						DynamicAssets dynamicAssets = app.getDynamicAssets();
						if(dynamicAssets != null) {
							List<DynamicAsset> commonAssets = dynamicAssets.getCommon();
							if(commonAssets != null) {
								DynamicAsset dynamicAssetBgPng = new DynamicAsset();
								dynamicAssetBgPng.setFileName("bg.png");
								dynamicAssetBgPng.setUrl(bgPngUrl);
								
								// take "time_last_updated" from the first common asset
								for(DynamicAsset dynamicAsset : commonAssets) {
									dynamicAssetBgPng.setTimeLastUpdated(dynamicAsset.getTimeLastUpdated());
									break;
								}
								
								// Added to the list held by DynamicAssets itself, so the extra
								// asset stays in the content object.
								commonAssets.add(dynamicAssetBgPng);								
							}							
						}
					}
				}
			} catch(Throwable t) {
				Log.e(TAG, "Failed to preprocess AppContent.", t);
			}
		}
		return appContent;
	}

	@Override
	public AppState getBackendAppState() {
		Log.e(TAG, "getBackendAppState unimplemented.");
		return null;
	}
	
	/**
	 * Registers a background operation at the start; the null, partial and success branches of
	 * onPostExecute and the catch below each register it finished.
	 */
	@Override
	public void cacheAssetsToSDCard(final AppContent newAppContent, boolean shouldWait) {
		Model.registerBackgroundOperationStarted();
		try {
			// each download goes into a new, randomly named base directory
			final String baseDirName = UUID.randomUUID().toString();
			final String baseDirPath = Storage.getSaveWebDir(baseDirName);
			final String[] dynamicAssetUrls = this.getDynamicAssetUrlArray(newAppContent);
			// Array and map come from the same asset list, but a shared URL appears once in the
			// map and repeatedly in the array: three assets where two share a URL give an array of
			// 3 and a map of 2.
			final Map<String, String> urlsToFileNames = this.getDynamicAssetsUrlToFileNameMap(newAppContent);
			FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask(this.context, baseDirPath, urlsToFileNames) {
				// One event object per task is reused: each progress update overwrites its
				// progress and posts the same instance.
				final ProgressUpdateEvent event = new ProgressUpdateEvent();
				@Override
				protected void onProgressUpdate(final Integer... values) {
					super.onProgressUpdate(values);
					// send events to interested subscribers
					this.event.setProgress(values[0]);
					TinyApplication.EVENT_BUS.post(this.event);
				}
				@Override
				protected void onPostExecute(final Map<String, File> result) {
					super.onPostExecute(result);
					if (result == null) {
						Utils.showDebugToast("Failed to obtain assets.");
						Model.registerBackgroundOperationFinished();
					} else {
						final int sizeResults = result.size();
						final int urlsSize = urlsToFileNames.size();
						Utils.showDebugToast("Downloaded " + sizeResults + " (" + urlsSize + ") assets.");
						if (TinyApplication.DEBUG) {
							Log.d(TAG, "Caching assets finished.");
						}
						// Compared against the map's distinct URLs: with 5 URLs and 4 files
						// returned, the new content is not applied and only the operation is
						// closed.
						if (sizeResults < urlsSize) {
							Log.e(TAG, "Some assets are failed to download.");
							Model.registerBackgroundOperationFinished();
						} else {
							// Assets are recorded and the directory is handed to Model before any
							// broadcast, and the operation is marked finished before the new
							// content is set.
							List<DynamicAsset> assets = Model.getAllDynamicAssetsAsList(newAppContent);
							DefaultModelProvider.this.cacheDynamicAssets(assets);							
							
							Model.setTemporaryBaseDirPath(baseDirPath);
							Storage.mergeTmpAndNewBaseDirs();
							
							Model.sendAssetsChangedBroadcast();
							
							Model.registerBackgroundOperationFinished();
							
							Model.setAppContent(newAppContent);
							
							// first check timestamp changes
							boolean modelTimestampChanged = Model.modelTimestampChanged(newAppContent);
							// and only then send the broadcast
							Model.sendModelChangedBroadcast(modelTimestampChanged, newAppContent);							
						}
					}
				}
			};
			
			// AsyncTask must be executed on the main thread, so the start is posted to a handler
			// on the main looper: after 10000 ms when shouldWait is true, at once otherwise.
			final Looper mainLooper = TinyApplication.getInstance().getApplicationContext().getMainLooper();
			new Handler(mainLooper).postDelayed(new Runnable() {
		         @Override
		         public void run() {
		        	fileDownloadAsyncTask.execute(dynamicAssetUrls);
		     		Utils.showDebugToast("Dowloading dynamic assets...");
		         }
		     }, (shouldWait ? 10000 : 0));			
		} catch(Throwable t) {
			// Closes the operation opened above, since no task will report back.
			Log.e(TAG, "Failed to cache assets to SD card: ", t);
			Model.registerBackgroundOperationFinished();
		}
	}
	
	/**
	 * True when Model reports at least one outdated asset for the new content; any exception
	 * yields false.
	 */
	@Override
	public boolean anyCachedAssetsOutdated(AppContent newAppContent) {
		boolean anyCachedAssetsOutdated = false;
		try {
			List<DynamicAsset> outdatedDynamicAssetsAsList = Model.getOutdatedDynamicAssetsAsList(newAppContent);
			if(!outdatedDynamicAssetsAsList.isEmpty()) {
				anyCachedAssetsOutdated = true;
			} else {
				anyCachedAssetsOutdated = false;				
			}
			
			if(TinyApplication.DEBUG) {
				Log.d(TAG, "anyCachedAssetsOutdated=" + anyCachedAssetsOutdated + ", outdatedDynamicAssetsAsList:" + outdatedDynamicAssetsAsList);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Failed to check timestamp of cached assets.", t);
		}
		
		return anyCachedAssetsOutdated;
	}	

	/**
	 * Passing null to putString removes the key, so hasCachedAppContent returns false afterwards.
	 */
	@Override
	public void clearAppContentCache() {
		try {
			SharedPreferences.Editor editor = this.sharedPreferences.edit();
			editor.putString(PREF_APP_CONTENT_JSON, null);
			editor.commit();
		} catch(Throwable t) {
			Log.e(TAG, "Error while caching the AppContent.", t);
		}
	}	
	
	/**
	 * A null content is only logged; otherwise it is serialised with the AppContent-typed writer
	 * and committed synchronously, replacing any earlier cache.
	 */
	@Override
	public void cacheAppContent(AppContent appContent) {
		if(appContent == null) {
			Log.e(TAG, "AppContent is null, could not cache it.");
		} else {
			try {
				SharedPreferences.Editor editor = this.sharedPreferences.edit();
				String appContentJson = this.objectWriterAppContent.writeValueAsString(appContent);
				editor.putString(PREF_APP_CONTENT_JSON, appContentJson);
				editor.commit();
			} catch(Throwable t) {
				Log.e(TAG, "Error while caching the AppContent.", t);
			}
		}
	}
	
	private Map<String, String> getDynamicAssetsUrlToFileNameMap(AppContent newAppContent) {
		return getDynamicAssetsUrlToFileNameMap(Model.getAllDynamicAssetsAsList(newAppContent));
	}
	
	/**
	 * Returns an empty map for a null or empty list, never null.
	 */
	private Map<String, String> getDynamicAssetsUrlToFileNameMap(List<DynamicAsset> dynamicAssets) {
		Map<String, String> urlsToFilenames;
		if((dynamicAssets == null) || dynamicAssets.isEmpty()) {
			urlsToFilenames = new HashMap<String, String>();
		} else {
			urlsToFilenames = new HashMap<String, String>(dynamicAssets.size());
			for(DynamicAsset dynamicAsset : dynamicAssets) {
				// If two assets share a URL, the file name of the later one wins. An asset without
				// a URL is left out, as it is from the URL array.
				if (dynamicAsset.getUrl() != null) {
					urlsToFilenames.put(dynamicAsset.getUrl(), dynamicAsset.getFileName());
				}
			}
		}
		return urlsToFilenames;
	}
	
	/**
	 * Collections2.transform returns a lazy view, so the URLs are copied into a list before
	 * becoming an array, which may be empty.
	 */
	private String[] getDynamicAssetUrlArray(AppContent newAppContent) {
		List<DynamicAsset> dynamicAssets = Model.getAllDynamicAssetsAsList(newAppContent);
		// Assets without a URL are dropped, as they are from the URL map.
		Collection<String> transformed = Collections2.transform(dynamicAssets, dynamicAssetToUrlTransformer);
		@SuppressWarnings("unchecked")
		Collection<String> filtered = Lists.newArrayList(Iterables.filter(transformed, Predicates.notNull()));
		String[] dynamicAssetUrls = filtered.toArray(new String[0]);
		return dynamicAssetUrls;
	}

	/**
	 * Falls back to an empty list when nothing is stored or the JSON cannot be parsed, since
	 * fromJSON returns null on failure; null comes back only if an exception escapes before that
	 * fallback.
	 */
	@Override
	public List<DynamicAsset> getCachedDynamicAssets() {
		List<DynamicAsset> dynamicAssets = null;
		try {
			String json = this.sharedPreferences.getString(PREF_CACHED_ASSETS, null);
			if(json != null) {
				// The anonymous TypeReference subclass carries the generic element type, so
				// Jackson builds DynamicAsset objects rather than maps.
				dynamicAssets = DefaultModelProvider.fromJSON(new TypeReference<List<DynamicAsset>>(){}, json);
			}
			if(dynamicAssets == null) {
				dynamicAssets = new ArrayList<DynamicAsset>();				
			}
		} catch(Throwable t) {
			Log.e(TAG, "Faield to retreive cached assets from prefs.", t);
		}
		return dynamicAssets;
	}
	
    /**
     * Builds a new ObjectMapper on every call and returns null instead of throwing when parsing
     * fails.
     */
    public static <T> T fromJSON(final TypeReference<T> type, String jsonPacket) {
        T data = null;
        try {
            data = new ObjectMapper().readValue(jsonPacket, type);
        } catch (Throwable t) {
        	Log.e(TAG, "Fail in deserialization: ", t);
        }
        return data;
    }

	/**
	 * Replaces the whole stored list with the given one; a failed commit is logged but not
	 * reported to the caller.
	 */
	@Override
	public void cacheDynamicAssets(List<DynamicAsset> dynamicAssets) {
		try {
			String json = this.objectMapper.writeValueAsString(dynamicAssets);
			SharedPreferences.Editor editor = this.sharedPreferences.edit();
		    editor.putString(PREF_CACHED_ASSETS, json);
		    boolean commitSuccessful = editor.commit();
		    if(!commitSuccessful) {
		    	Log.e(TAG, "Faield to commit the dynamic assets into prefs.");
		    }
		} catch(Throwable t) {
			Log.e(TAG, "Failed to cache the dynamic assets.", t);
		}
	}

	 // transform between DynamicAsset and URL
	 private static Function<DynamicAsset, String> dynamicAssetToUrlTransformer = new Function<DynamicAsset, String>() {

		// Returns the URL or null; the notNull filter in getDynamicAssetUrlArray removes the nulls
		// afterwards.
		@Override
		public String apply(DynamicAsset dynamicAsset) {
			return (dynamicAsset.getUrl() != null) ? dynamicAsset.getUrl() : null;
		}	    
	 };	
}
