package com.fennotix.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.fennotix.TinyApplication;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.CollectionType;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

public final class ModelUtils {
    private static final String TAG = ModelUtils.class.getName();

    /**
     * Width used by every overload that takes no width argument, 500 by default. It is static and
     * shared by all callers, so a change through setDynamicImagesWidth affects all later name,
     * path and URL lookups.
     */
    private static int dynamicImagesWidth = 500;

    /**
     * One mapper serves all JSON reads and writes here, so any configuration on it applies to
     * cache, service and string parsing alike.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    public static int getDynamicImagesWidth() {
        return dynamicImagesWidth;
    }

    public static void setDynamicImagesWidth(final int newDynamicImagesWidth) {
        dynamicImagesWidth = newDynamicImagesWidth;
    }

    /**
     * Returns null instead of throwing for null or non-numeric input: "12" gives 12, while "1.5"
     * or "" give null.
     */
    public static Integer tryParse(final String input) {
        Integer result = null;
        try {
            result = Integer.valueOf(input);
        } catch (NumberFormatException e) {}
        return result;
    }

    /**
     * Blank keys are rejected before prefs are touched. Otherwise the object is written as JSON
     * under the key with a synchronous commit. Serialization errors and a false commit result are
     * only logged, so the caller cannot tell whether the value was stored.
     */
    public static void cacheObjectAsJson(final String key, final Object objectToCache) {
        if (key == null || key.length() < 1) {
            Log.e(TAG, "The key is blank, cannot cache the object.");
        } else {
            try {
                final SharedPreferences prefs = TinyApplication.getInstance().getSharedPreferences();
                final String json = objectMapper.writeValueAsString(objectToCache);
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putString(key, json);
                final boolean commitSuccessful = edit.commit();
                if (!commitSuccessful) {
                    Log.e(TAG, "Failed to commit the dynamic assets into prefs.");
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error in cacheObjectAsJson() key: " + key + ", object: " + objectToCache, t);
            }
        }
    }

    /**
     * Assuming the object was cached using {@link #cacheObjectAsJson(String, Object)}, retrieve the
     * cached Set from the local prefs.
     * 
     * @param key the key for the object to look up
     * @param elementsclass the type/class of the set elements
     * @return the cached set, an empty set if none was cached matching the key, or null if the key is blank
     */
    public static <T extends Set<E>, E> T getCachedJsonAsSet(final String key, final Class<? extends E> elementsclass) {
        // The element class goes into a Set type so Jackson builds elements of that class rather
        // than generic maps. A missing key and unreadable JSON both end with a new empty HashSet,
        // so null comes back only for a blank key.
        Set<E> result = null;
        if (key == null || key.length() < 1) {
            Log.e(TAG, "The key is blank, cannot retreive the object.");
        } else {
            try {
                final SharedPreferences prefs = TinyApplication.getInstance().getSharedPreferences();
                final String json = prefs.getString(key, null);

                final TypeFactory typeFactory = objectMapper.getTypeFactory();
                final CollectionType collectionType = typeFactory.constructCollectionType(Set.class, elementsclass);

                if (json != null) {
                    result = objectMapper.readValue(json, collectionType);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error in getCachedJsonAsObject() key:" + key, t);
            }
            if (result == null || !(result instanceof Set<?>)) {
                result = Sets.newHashSet();
            }
        }
        return (T) result;
    }

    /**
     * Assuming the object was cached using {@link #cacheObjectAsJson(String, Object)}, retrieve the
     * cached List from the local prefs.
     * 
     * @param key the key for the object to look up
     * @param elementsClass the type/class of the list elements
     * @return the list or null if none was cached matching the key
     */
    public static <E> List<E> getCachedJsonAsList(final String key, final Class<? extends E> elementsClass) {
        // Unlike the Set variant there is no empty fallback: a blank key, a missing key or
        // unreadable JSON all return null, so callers must null-check.
        List<E> result = null;
        if (key == null || key.length() < 1) {
            Log.e(TAG, "The key is blank, cannot retreive the object.");
        } else {
            try {
                final SharedPreferences prefs = TinyApplication.getInstance().getSharedPreferences();
                final String json = prefs.getString(key, null);

                final TypeFactory typeFactory = objectMapper.getTypeFactory();
                final CollectionType collectionType = typeFactory.constructCollectionType(List.class, elementsClass);

                if (json != null) {
                    result = objectMapper.readValue(json, collectionType);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error in getCachedJsonAsObject() key:" + key, t);
            }
        }
        return result;
    }

    /**
     * The Android Uri is converted to a java.net.URL through its string form. A string that URL
     * cannot parse, such as one without a scheme, yields absent and no request is made.
     */
    public static <T> Optional<T> serviceResponse(final Uri serviceUri, final Class<T> clazz) {
        final String urlString = serviceUri.toString();
        Log.i(TAG, "urlString: " + urlString);
        URL url;
        try {
            url = new URL(urlString);
            Log.i(TAG, "URL: " + url.toString());
        } catch (Throwable t) {
            Log.e(TAG, "Fail in jsonServiceResponse() URL: " + urlString, t);
            return Optional.absent();
        }
        return jsonServiceResponse(url, clazz);
    }

    /**
     * Jackson opens the URL and reads the response body itself, so this does network I/O on the
     * calling thread. Connection errors, bodies that are not valid JSON for the class, and a JSON
     * null all end as absent.
     */
    public static <T> Optional<T> jsonServiceResponse(final URL serviceUrl, final Class<T> clazz) {
        T object = null;
        try {
            final TypeFactory typeFactory = objectMapper.getTypeFactory();
            final JavaType javaType = typeFactory.constructType(clazz);
            object = objectMapper.readValue(serviceUrl, javaType);
            Log.d(TAG, "JSON response of " + serviceUrl + " => " + object);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in jsonServiceResponse() url:" + serviceUrl, t);
        }
        if (object == null) {
            return Optional.absent();
        } else {
            return Optional.of(object);
        }
    }

    /**
     * Returns null instead of throwing when the string is null or cannot be read as the class. The
     * whole input is logged on failure.
     */
    public static <T> T jsonAsObject(final String jsonString, final Class<T> clazz) {
        T result = null;
        try {
            final TypeFactory typeFactory = objectMapper.getTypeFactory();
            final JavaType javaType = typeFactory.constructType(clazz);
            result = objectMapper.readValue(jsonString, javaType);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in jsonAsObject() jsonString:" + jsonString, t);
        }
        return result;
    }

    /**
     * Assuming the object was cached using {@link #cacheObjectAsJson(String, Object)}, retrieve the
     * cached object from the local prefs.
     * 
     * @param key the key for the object to look up
     * @param clazz the type to cast the object to
     * @return the object or null if none was cached matching the key
     */
    public static <T> T getCachedJsonAsObject(final String key, final Class<T> clazz) {
        // A parse failure is logged and returns null, the same as a missing key.
        T result = null;
        if (key == null || key.length() < 1) {
            Log.e(TAG, "The key is blank, cannot retreive the object.");
        } else {
            try {
                final SharedPreferences prefs = TinyApplication.getInstance().getSharedPreferences();
                final String json = prefs.getString(key, null);
                final TypeFactory typeFactory = objectMapper.getTypeFactory();
                final JavaType javaType = typeFactory.constructType(clazz);
                if (json != null) {
                    result = objectMapper.readValue(json, javaType);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error in getCachedJsonAsObject() key:" + key, t);
            }
        }
        return result;
    }

    /**
     * Returns null for a null intent, a missing extra or an extra of another type. Exceptions from
     * reading the extra are logged rather than thrown.
     */
    public static AppContent getExtraAppContent(final Intent intent) {
        AppContent result = null;
        if (intent == null) {
            result = null;
        } else {
            try {
                final Serializable serializableExtra = intent.getSerializableExtra(Model.EXTRA_APP_CONTENT);
                if (serializableExtra instanceof AppContent) {
                    result = (AppContent) serializableExtra;
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error in getExtraAppContent()", t);
            }
        }
        return result;
    }

    /**
     * get the local file path of the gallery image at given index
     * 
     * @param indexOfFeatureItem index of the gallery item to lookup
     * @return local file path of the image, or null if there is no item at that index
     */
    public static String getGalleryLocalFilePathByIndex(final int indexOfFeatureItem) {
        final FeatureItem featureItem = getGalleryFeatureItemByIndex(indexOfFeatureItem);
        return featureItem == null ? null : featureItem.getLocalFilePath();
    }

    /**
     * Scans the gallery items in order and compares each local file URL exactly, so duplicate URLs
     * resolve to the lowest index. Blank input or no match give -1. The position found is the
     * index that getGalleryFeatureItemByIndex takes.
     */
    public static int getIndexByGalleryLocalFileUrl(final String localImageUrl) {
        if (localImageUrl == null || localImageUrl.length() < 1) {
            Log.e(TAG, "localImageUrl is blank.");
            return -1;
        } else {
            final AppFeature appFeatureGallery = Model.getAppContent().getApp().appFeatureForName("gallery");
            final List<FeatureItem> featureItems = appFeatureGallery.getFeatureData().getFeatureItems();
            final FeatureItem[] featureItemsArray = featureItems.toArray(new FeatureItem[0]);
            for (int i = 0; i < featureItems.size(); i++) {
                if (localImageUrl.equals(featureItemsArray[i].getLocalFileUrl())) {
                    return i;
                }
            }
            Log.w(TAG, "Did not find FeatureItem for URL:" + localImageUrl);
            return -1;
        }
    }

    /**
     * get the gallery item at given index
     * 
     * @param indexOfFeatureItem index of the gallery item to lookup
     * @return the feature item, or null if the index is past the end of the gallery
     */
    public static FeatureItem getGalleryFeatureItemByIndex(final int indexOfFeatureItem) {
        final AppFeature appFeatureGallery = Model.getAppContent().getApp().appFeatureForName("gallery");
        final List<FeatureItem> featureItems = appFeatureGallery.getFeatureData().getFeatureItems();
        // Only the upper bound is checked, so a negative index reaches the array access and throws
        // ArrayIndexOutOfBoundsException.
        if (indexOfFeatureItem >= featureItems.size()) {
            return null;
        }
        final FeatureItem[] featureItemsArray = featureItems.toArray(new FeatureItem[0]);
        return featureItemsArray[indexOfFeatureItem];
    }

    public static String getLocalResourceUrl(final String input) {
        final String localFilePath = getLocalResourcePath(input);
        final String localFileUrl = "file://" + localFilePath;
        return localFileUrl;
    }

    public static String getLocalResourceUrlNoWidth(final String input) {
        final String localFilePath = getLocalResourcePathNoWidth(input);
        final String localFileUrl = "file://" + localFilePath;
        return localFileUrl;
    }

    public static String getLocalResourceUrl(final String input, final int targetWidth) {
        final String localFilePath = getLocalResourcePath(input, targetWidth);
        final String localFileUrl = "file://" + localFilePath;
        return localFileUrl;
    }

    public static String getLocalResourceName(final String input, final int targetWidth) {
        // The local name is a hash of the full remote URL, width included, so each width of the
        // same image gets its own file name.
        final String remoteFileUrl = getRemoteResourceUrl(input, targetWidth);
        // remoteFileUrl can be null
        final String hashedUrlString = Utils.hashUrlString(remoteFileUrl);
        return hashedUrlString;
    }

    public static String getLocalResourceNameNoWidth(final String input, final int targetWidth) {
        // The URL hashed here carries no width, so every targetWidth gives the same name for a
        // given input.
        final String remoteFileUrl = getRemoteResourceUrlNoWidth(input, targetWidth);
        // remoteFileUrl can be null
        final String hashedUrlString = Utils.hashUrlString(remoteFileUrl);
        return hashedUrlString;
    }

    public static String getLocalResourceName(final String input) {
        // FIXME address the dynamic images widthness
        return getLocalResourceName(input, dynamicImagesWidth);
    }

    public static String getLocalResourcePath(final String input) {
        // FIXME address the dynamic images widthness
        return getLocalResourcePath(input, dynamicImagesWidth);
    }
    public static String getLocalResourcePathNoWidth(final String input) {
        // FIXME address the dynamic images widthness
        return getLocalResourcePathNoWidth(input, dynamicImagesWidth);
    }

    public static String getLocalResourcePath(final String input, final int targetWidth) {
        final String hashedUrlString = getLocalResourceName(input, targetWidth);
        // The file name is appended directly to the save directory and no separator is added here.
        final String localFilePath = Storage.getSaveImageDir() + hashedUrlString;
        return localFilePath;
    }
    public static String getLocalResourcePathNoWidth(final String input, final int targetWidth) {
        final String hashedUrlString = getLocalResourceNameNoWidth(input, targetWidth);
        final String localFilePath = Storage.getSaveImageDir() + hashedUrlString;
        return localFilePath;
    }

    public static String getRemoteResourceUrl(final String input) {
        return getRemoteResourceUrl(input, dynamicImagesWidth);
    }

    public static String getRemoteResourceUrlNoWidth(final String input) {
        return getRemoteResourceUrlNoWidth(input, dynamicImagesWidth);
    }
    /**
     * The width is appended with "&", so it reads as a separate parameter only when the input
     * already has a query string. For example, "img?id=7" with width 500 becomes "img?id=7&w=500".
     * Null or empty input gives null.
     */
    public static String getRemoteResourceUrl(final String input, final int targetWidth) {
        String result;
        if (input == null || input.length() < 1) {
            result = null;
        } else {
            result = input + "&w=" + targetWidth;
            if (TinyApplication.VERBOSE) {
                Log.v(TAG, "getRemoteResourceUrl() input: " + input + " => " + result);
            }
        }
        return result;
    }

    public static String getRemoteResourceUrlNoWidth(final String input, final int targetWidth) {
        String result;
        if (input == null || input.length() < 1) {
            result = null;
        } else {
            // The input comes back unchanged and the width argument plays no part in the result.
            result = input;
            if (TinyApplication.VERBOSE) {
                Log.v(TAG, "getRemoteResourceUrlNoWidth() input: " + input + " => " + result);
            }
        }
        return result;
    }

    public static String hashLoyaltyCode(final String codeEntered) {
        final String result = Utils.sha512(codeEntered);
        return result;
    }

    /**
     * Replace the value of the named query parameter (matched ignoring case) in the given URL.
     * 
     * @param urlString the url to update
     * @param paramName the name of the query parameter to track
     * @param newValue the value of the query parameter to inject
     * @return the updated URL with the one query parameter changed
     */
    public static String replaceParameter(final String urlString, final String paramName, final String newValue) {
        // A blank URL, parameter name or value fails at once with IllegalArgumentException from
        // Preconditions.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(urlString), "url is blank");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(paramName), "paramName is blank");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(newValue), "newValue is blank");
        // code requires URL to have scheme, authority and host
        final Uri uri = Uri.parse(urlString);
        // The result is rebuilt from the scheme, authority, path and fragment. User info and port
        // survive inside the authority. The original query is not copied; it is re-added below
        // from the parsed pairs.
        final Uri.Builder b = new Uri.Builder();
        b.scheme(uri.getScheme());
        b.authority(uri.getAuthority());
        b.path(uri.getPath());
        b.fragment(uri.getFragment());
        List<NameValuePair> params;
        try {
            // URLEncodedUtils decodes the pairs and appendQueryParameter re-encodes them. The
            // result's encoding can therefore differ from the input's, even for parameters that
            // were not replaced.
            params = URLEncodedUtils.parse(new URI(urlString), "UTF-8");
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("URL is not valid: ", e);
        }
        // Every pair whose name matches ignoring case is replaced, and names keep their original
        // spelling and order. For example, query "W=100&x=1" with paramName "w" and newValue "500"
        // becomes "W=500&x=1". A parameter not already in the URL is not added.
        for (final NameValuePair param : params) {
            final String name = param.getName();
            String value = param.getValue();
            if (name.equalsIgnoreCase(paramName)) {
                value = newValue;
            }
            b.appendQueryParameter(name, value);
        }
        final Uri uriReplaced = b.build();

        Log.i(TAG, "QUERY REPLACER BEFORE: " + urlString);
        final String urlStringReplacerAfter = uriReplaced.toString();
        Log.i(TAG, "QUERY REPLACER AFTER: " + urlStringReplacerAfter);

        return urlStringReplacerAfter;
    }

    public static String asPrettyJson(Object object) {
        String result;
        try {
            // If pretty printing throws, the object's own toString is returned instead.
            result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in isFrequencyFine() ", t);
            result = object.toString();
        }
        return result;
    }

}
