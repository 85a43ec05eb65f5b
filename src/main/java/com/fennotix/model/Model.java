/*
 * Keeps the app's downloaded content in static state and broadcasts its changes to the rest of the
 * app. A background task fetches new AppContent from the model provider, retrying while the result
 * is null, and hands it to onBackEndAppContentDownloaded. That method either stores it, caches
 * assets or announces an APK update, then lowers the background-operation counter that
 * executeUpdateTask raised. One read-write lock guards the in-memory app content and social feeds,
 * while SharedPreferences hold the base directory the web assets are served from, plus a temporary
 * path that applyTemporaryBaseDirPath later swaps in.
 */
package com.fennotix.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.common.base.Strings;
import com.fennotix.TinyApplication;
import com.fennotix.util.HttpUtils;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;

public class Model {

    /**
     * Log tag, and also the prefix of the intent extra key and of the preference keys below.
     */
    private static final String TAG = Model.class.getName();
    /**
     * Boolean intent extra set by sendModelChangedBroadcast; true only when the new content's
     * last-update time is strictly later than the old one's.
     */
    public static final String TIMESTAMP_CHANGED = Model.class.getName() + "_MODEL_TIMESTAMP_CHANGED";
    public static final String EXTRA_APP_CONTENT = "EXTRA_APP_CONTENT";
    private static final String ASSETS_BASE_DIR = Model.class.getName() + "_ASSETS_BASE_DIR";
    private static final String ASSETS_TMP_BASE_DIR = Model.class.getName() + "_ASSETS_TMP_BASE_DIR";
    private static final String DEFAULT_BASE_DIR_PATH = "/android_asset/web/";
    private static final String CACHED_FACEBOOK_FEED_CONTENT = "com.fennotix.model.Model.CACHED_FACEBOOK_FEED_CONTENT";
    private static final String CACHED_TWITTER_FEED_CONTENT = "com.fennotix.model.Model.CACHED_TWITTER_FEED_CONTENT";
    private static final String CACHED_PUSH_CONFIG = "com.fennotix.model.Model.CACHED_PUSH_CONFIG";
    private static ModelProvider modelProvider = null;
    /**
     * Guards appContent and both social feeds; also held as a read lock while the update task is
     * checked and replaced.
     */
    private static ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();
    /**
     * An AsyncTask instance can execute only once, so this field is replaced with a fresh task
     * whenever the old one has finished or its result was null.
     */
    private static AsyncTask<Void, Void, AppContent> asyncTaskModelUpdate = new AsyncTaskModelUpdate();

    /**
     * Fetches AppContent off the main thread and passes it to the model on the main thread in
     * onPostExecute.
     */
    private static class AsyncTaskModelUpdate extends AsyncTask<Void, Void, AppContent> {
        @Override
        protected AppContent doInBackground(Void... params) {
            // Blocking fetch from the provider; a null return is the only signal of failure that
            // onPostExecute checks.
            AppContent newAppContent = getModelProvider().getBackendAppContent();

            return newAppContent;
        }

        public AsyncTaskModelUpdate() {
        }

        @Override
        protected void onPostExecute(final AppContent result) {
            super.onPostExecute(result);

            // On a null result the counter raised by executeUpdateTask is lowered first, because
            // the retry's updateAsynchronously raises it again through executeUpdateTask. The
            // retry repeats for as long as results come back null and the network is reported
            // available; once it is not, updateAsynchronously skips and the loop ends.
            if (result == null) {
                Log.e(TAG, "The downloaded AppContent is null. Retrying.");
                registerBackgroundOperationFinished();
                // The current task is still in the middle of finishing, so a new instance is
                // installed before the retry instead of reusing this one.
                asyncTaskModelUpdate = new AsyncTaskModelUpdate();
                updateAsynchronously();
            } else {
                onBackEndAppContentDownloaded(result);
            }
        }

    }


    /**
     * Null until content is set from cache or from the backend; isModelReady relies on this null
     * check.
     */
    private static AppContent appContent = null;
    private static volatile int backgroundOperationsRunning = 0;
    /**
     * Guards backgroundOperationsRunning. A lock of its own, as the counter is raised while the
     * update holds the read lock of the one above.
     */
    private static final ReentrantReadWriteLock backgroundOperationsLock = new ReentrantReadWriteLock();
    /**
     * Both feeds stay null until a download or setter stores them; each setter also writes the
     * value to the JSON cache.
     */
    private static volatile SocialFeedContent facebookFeedContent = null;
    private static volatile SocialFeedContent twitterFeedContent = null;

    /**
     * Pairs with registerBackgroundOperationStarted; anyOperationsRunning reports true while more
     * starts than finishes have been registered.
     */
    public static void registerBackgroundOperationFinished() {
        if (TinyApplication.INFO) {
            Log.i(TAG, "ENTERING registerBackgroundOperationFinished()");
        }
        addToBackgroundOperationsRunning(-1);
    }

    public static void registerBackgroundOperationStarted() {
        if (TinyApplication.INFO) {
            Log.i(TAG, "ENTERING registerBackgroundOperationStarted()");
        }
        addToBackgroundOperationsRunning(+1);
    }

    /**
     * Reads the counter under its own lock; a value of zero or below counts as idle.
     */
    public static boolean anyOperationsRunning() {
        int operationsRunning = getBackgroundOperationsRunning();
        return operationsRunning > 0;
    }

    /**
     * Returns the in-memory feed, or, when it is null, the cached JSON copy, read while still
     * holding the read lock. It returns null only when both are missing.
     */
    public static SocialFeedContent getFacebookFeedContent() {
        Lock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        SocialFeedContent theFacebookFeedContent;
        try {
            theFacebookFeedContent = facebookFeedContent;

            if (theFacebookFeedContent == null) {
                if (TinyApplication.DEBUG) {
                    Log.d(TAG, "Facebook content is empty (should mean that there is no connection) " +
                            "serving it from cache.");
                }
                theFacebookFeedContent = getCachedFacebookFeedContent();
                if (theFacebookFeedContent == null) {
                    Log.e(TAG, "Both cache and memory are empty, cannot retreive facebook content.");
                }
            }
        } finally {
            readLock.unlock();
        }
        return theFacebookFeedContent;
    }

    /**
     * The in-memory value and its cache copy are written under one write lock, so a reader cannot
     * see one updated without the other.
     */
    public static void setFacebookFeedContent(SocialFeedContent newFacebookFeedContent) {
        Lock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        try {
            facebookFeedContent = newFacebookFeedContent;
            cacheFacebookFeedContent(newFacebookFeedContent);
        } finally {
            writeLock.unlock();
        }
    }

    public static void cacheFacebookFeedContent(SocialFeedContent newFacebookFeedContent) {
        ModelUtils.cacheObjectAsJson(CACHED_FACEBOOK_FEED_CONTENT, newFacebookFeedContent);
    }

    public static SocialFeedContent getCachedFacebookFeedContent() {
        return ModelUtils.getCachedJsonAsObject(CACHED_FACEBOOK_FEED_CONTENT, SocialFeedContent.class);
    }

    public static void cacheTwitterFeedContent(SocialFeedContent newTwitterFeedContent) {
        ModelUtils.cacheObjectAsJson(CACHED_TWITTER_FEED_CONTENT, newTwitterFeedContent);
    }

    public static SocialFeedContent getCachedTwitterFeedContent() {
        return ModelUtils.getCachedJsonAsObject(CACHED_TWITTER_FEED_CONTENT, SocialFeedContent.class);
    }

    /**
     * Unlike the Facebook getter, this returns only the in-memory value, with no cache fallback,
     * so it is null until setTwitterFeedContent has run in this process.
     */
    public static SocialFeedContent getTwitterFeedContent() {
        SocialFeedContent theTwitterFeedContent;
        Lock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        try {
            theTwitterFeedContent = twitterFeedContent;
        } finally {
            readLock.unlock();
        }
        return theTwitterFeedContent;
    }

    public static void setTwitterFeedContent(SocialFeedContent newTwitterFeedContent) {
        Lock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        try {
            twitterFeedContent = newTwitterFeedContent;
            cacheTwitterFeedContent(newTwitterFeedContent);
        } finally {
            writeLock.unlock();
        }
    }

    public static AppContent getAppContent() {
        AppContent theAppContent;
        Lock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        try {
            theAppContent = appContent;
        } finally {
            readLock.unlock();
        }
        return theAppContent;
    }

    /**
     * Initializes the Model.
     * <p/>
     * <p/>
     * If there is a cached AppContent in this Model, then it broadcasts the related event, which can be caught via a BroadcastReceiver.
     * <p/>
     * Otherwise if there is network connection, it starts downloading the AppContent from remote, broadcasting the related event on success.
     *
     * @return false if there is neither a cached appContent nor a network connection to download it, true otherwise
     */
    public static boolean init() {

        // Checked in order: content already in memory, then a cached copy from the provider, then
        // network availability. Only the last case returns false. When a download is started, true
        // is returned at once and MODEL_READY or MODEL_INIT_FAILED arrives later by broadcast.
        if (isModelReady()) {
            sendModelReadyBroadcast();
        } else if (getModelProvider().hasCachedAppContent()) {
            setAppContent(getModelProvider().getCachedAppContent());
            sendModelReadyBroadcast();
        } else if (!Utils.isNetworkAvailable(getContext())) {
            return false;
        } else {
            Utils.showDebugToast("Pulling content from server.");
            updateAsynchronously();
        }
        return true;
    }

    /**
     * The new AppContent is set for the Model.
     *
     * This implies that logically related data is written to cache too.
     *
     * @param newAppContent new AppContent of Assets
     */
    public static void setAppContent(AppContent newAppContent) {
        // The write lock is taken before the old value is read. getAppContent then takes the read
        // lock from the same thread, which ReentrantReadWriteLock permits for the writer.
        Lock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();

        final AppContent oldAppContent = getAppContent();
        if (TinyApplication.INFO) {
            if (oldAppContent != null && oldAppContent.getApp() != null) {
                Log.i(TAG, "Current AppContent with timestamp " + oldAppContent.getApp().getTimeLastUpdated());
            } else {
                Log.i(TAG, "Current AppContent without timestamp.");
            }
        }
        if (TinyApplication.INFO) {
            if (newAppContent != null && newAppContent.getApp() != null) {
                Log.i(TAG, "Setting AppContent with timestamp " + newAppContent.getApp().getTimeLastUpdated());
            } else {
                Log.i(TAG, "Setting AppContent without timestamp.");
            }
        }
        
        
        try {
            // Memory and provider cache are updated inside the same write lock, so readers see
            // either the old content or the new one, never a mix.
            appContent = newAppContent;
            getModelProvider().cacheAppContent(newAppContent);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Looks up the "twitterFeed" feature's content URL in the current app content. Any failure
     * along that chain, such as missing content or a missing feature, is caught and logged, and
     * null is returned.
     */
    public static SocialFeedContent downloadTwitterFeedContent() {
        SocialFeedContent newTwitterFeedContent = null;

        try {
            String contentUrl = getAppContent().getApp().appFeatureForName("twitterFeed").getFeatureData().getContentUrl();

            newTwitterFeedContent = downloadSocialFeedContent(contentUrl);
            // Runs even when the download returned null, so a failed fetch also stores null in
            // memory and passes null to the cache call.
            Model.setTwitterFeedContent(newTwitterFeedContent);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in downloadTwitterFeedContent()", t);
        }

        return newTwitterFeedContent;
    }

    /**
     * Same flow as the Twitter download, but for the "facebookFeed" feature and its setter.
     */
    public static SocialFeedContent downloadFacebookFeedContent() {
        SocialFeedContent newFacebookFeedContent = null;

        try {
            String contentUrl = getAppContent().getApp().appFeatureForName("facebookFeed").getFeatureData().getContentUrl();

            newFacebookFeedContent = downloadSocialFeedContent(contentUrl);
            Model.setFacebookFeedContent(newFacebookFeedContent);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in downloadFacebookFeedContent()", t);
        }

        return newFacebookFeedContent;
    }

    /**
     * Performs a GET request on the URL and parses the body as SocialFeedContent with Jackson. It
     * returns null for a null URL, a null response body or JSON that fails to parse; nothing is
     * thrown to the caller.
     */
    public static SocialFeedContent downloadSocialFeedContent(String url) {
        SocialFeedContent content = null;

        if (url == null) {
            Log.e(TAG, "SocialFeedContent's url is null.");
        } else {
            final ObjectMapper objectMapper = new ObjectMapper();
            final ObjectReader objectReaderFeed = objectMapper.reader(SocialFeedContent.class);

            String feedContent = HttpUtils.doHttpGetRequest(url);

            if (feedContent == null) {
                Log.e(TAG, "SocialFeedContent JSON is null after download.");
            } else {
                try {
                    content = objectReaderFeed.readValue(feedContent);
                } catch (JsonProcessingException e) {
                    Log.e(TAG, "Failed to parse feed content json: ", e);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to parse feed content json: ", e);
                }

            }
        }
        return content;
    }

    public static AppContent getCachedAppContent() {
        return getModelProvider().getCachedAppContent();
    }

    /**
     * Called from onPostExecute with non-null content. If the model had no content yet, the
     * content is stored. A shell app then caches all assets and sends no ready broadcast.
     * Otherwise, assets are cached when outdated, or an APK update is announced, and MODEL_READY
     * is broadcast either way. If the model already had content, nothing is broadcast when assets
     * are outdated. Each branch lowers the background counter exactly once.
     */
    private static void onBackEndAppContentDownloaded(final AppContent newAppContent) {

        if (!isModelReady()) {
            if (newAppContent == null) {
                sendModelInitFailedBroadcast();
            } else {

                setAppContent(newAppContent);

                // Shell apps cache assets with the second argument false; the other paths pass
                // true.
                if (TinyApplication.isShellApp()) {
                    modelProvider.cacheAssetsToSDCard(newAppContent, false);

                    registerBackgroundOperationFinished();
                } else {

                    // When an APK update is available, asset caching is skipped and the update
                    // event is broadcast instead.
                    if (!TinyApplication.getInstance().isUpdateAvailable(newAppContent)) {
                        if (getModelProvider().anyCachedAssetsOutdated(newAppContent)) {
                            getModelProvider().cacheAssetsToSDCard(newAppContent, true);
                        }
                    } else {
                        sendApkUpdateAvailableBroadcast(newAppContent);
                    }

                    sendModelReadyBroadcast();

                    registerBackgroundOperationFinished();
                }
            }
        } else {
            if (!TinyApplication.getInstance().isUpdateAvailable(newAppContent)) {
                // Here the new content is not stored; only the asset caching call is made. The
                // content is stored and APP_CONTENT_CHANGED is sent only when no cached asset is
                // outdated.
                if (getModelProvider().anyCachedAssetsOutdated(newAppContent)) {
                    getModelProvider().cacheAssetsToSDCard(newAppContent, true);
                } else {
                    // Computed before setAppContent, because that call replaces the content the
                    // comparison reads from.
                    final boolean modelTimestampChanged = modelTimestampChanged(newAppContent);

                    setAppContent(newAppContent);
                    sendModelChangedBroadcast(modelTimestampChanged, newAppContent);
                }
            } else {
                sendApkUpdateAvailableBroadcast(newAppContent);
            }
            registerBackgroundOperationFinished();
        }
    }

    /**
     * Reads the field without taking the lock.
     */
    public static boolean isModelReady() {
        return appContent != null;
    }

    /**
     * Returns true only when both contents, both apps and both timestamps are non-null and the new
     * time is strictly later. For example, an old time of 10:00 and a new time of 10:05 give true;
     * equal times or any null give false.
     */
    static boolean modelTimestampChanged(AppContent newAppContent) {
        boolean modelTimestampChanged = false;

        if (appContent != null && newAppContent != null) {
            App newApp = newAppContent.getApp();
            App app = appContent.getApp();

            if (newApp != null && app != null) {
                Timestamp timeLastUpdatedNew = newApp.getTimeLastUpdated();

                Timestamp timeLastUpdated = app.getTimeLastUpdated();

                if (timeLastUpdated != null && timeLastUpdatedNew != null) {
                    modelTimestampChanged = timeLastUpdatedNew.after(timeLastUpdated);

                    if (TinyApplication.DEBUG) {
                        Log.d(TAG, "modelTimestampChanged: " + modelTimestampChanged);
                    }
                }
            }
        }
        return modelTimestampChanged;
    }

    public static boolean baseDirPointsToAssetsFolder() {
        return getBaseDirUrl().contains("/android_asset/");
    }


    public static ModelProvider getModelProvider() {
        if (modelProvider == null) {
            modelProvider = new DefaultModelProvider();
        }
        return modelProvider;
    }

    /**
     * When the network is down the call only logs, so no task is started and the background
     * counter is left unchanged.
     */
    public static final void updateAsynchronously() {
        if (!Utils.isNetworkAvailable(getContext())) {
            if (TinyApplication.DEBUG) {
                Log.d(TAG, "Network connection is down, skipping the update.");
            }
        } else {
            if (TinyApplication.DEBUG) {
                Log.d(TAG, "Updating the data model asynchronously.");
            }
            updateAsynchronouslyInternal();
        }
    }

    /**
     * Starts the shared task unless it is already running. A FINISHED task is replaced, since an
     * AsyncTask cannot execute twice. A PENDING one is executed as it is. A RUNNING one is left
     * alone, so concurrent calls do not start duplicate downloads.
     */
    private static final AsyncTask<Void, Void, AppContent> updateAsynchronouslyInternal() {

        final Lock readLock = reentrantReadWriteLock.readLock();
        readLock.lock();
        try {
            if (asyncTaskModelUpdate == null) {
                asyncTaskModelUpdate = new AsyncTaskModelUpdate();
            }

            AsyncTask.Status asyncTaskStatus = asyncTaskModelUpdate.getStatus();
            boolean taskAlreadyRunning = asyncTaskStatus.equals(AsyncTask.Status.RUNNING);
            if (TinyApplication.DEBUG) {
                Log.d(TAG, "asyncTaskModelUpdate's Status: " + asyncTaskStatus);
            }
            if (asyncTaskStatus.equals(AsyncTask.Status.FINISHED)) {
                asyncTaskModelUpdate = new AsyncTaskModelUpdate();
                executeUpdateTask();
            } else if (!taskAlreadyRunning) {
                executeUpdateTask();
            } else {
                if (TinyApplication.DEBUG) {
                    Log.d(TAG, "AsnycTask execution skipped.");
                }
            }
        } finally {
            readLock.unlock();
        }

        return asyncTaskModelUpdate;

    }

    /**
     * The counter is raised before execute, so anyOperationsRunning already reports true by the
     * time the task's result can arrive.
     */
    private static void executeUpdateTask() {
        registerBackgroundOperationStarted();
        asyncTaskModelUpdate.execute();
    }

    public static void bootstrap() {

        if (TinyApplication.DEBUG) {
            Log.d(TAG, "ENTERING " + Model.class.getSimpleName() + "#bootstrap()");
        }

        updateAsynchronously();

        if (TinyApplication.DEBUG) {
            Log.d(TAG, "EXITING " + Model.class.getSimpleName() + "#bootstrap()");
        }
    }


    private static SharedPreferences getSharedPreferences() {
        final Context context = getContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences;
    }

    /**
     * The new content is sent with the event so receivers can act on it. Failures are caught and
     * only logged.
     */
    private static void sendApkUpdateAvailableBroadcast(AppContent newAppContent) {
        Context context;
        try {
            Intent intent = new Intent(Events.APK_UPDATE_AVAILABLE);

            intent.putExtra(EXTRA_APP_CONTENT, newAppContent);

            context = getContext();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.sendBroadcast(intent);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in sendApkUpdateAvailableBroadcast()", t);
        }
    }

    /**
     * Carries both whether the timestamp advanced and the new content, so receivers can tell a
     * real update from a re-fetch of the same version.
     */
    static void sendModelChangedBroadcast(boolean modelTimestampChanged, AppContent newAppContent) {
        Intent intent = new Intent(Events.APP_CONTENT_CHANGED);

        intent.putExtra(TIMESTAMP_CHANGED, modelTimestampChanged);

        intent.putExtra(EXTRA_APP_CONTENT, newAppContent);


        Context context = getContext();

        if (TinyApplication.DEBUG) {
            Log.d(TAG, "Sending Model broadcast: " + intent.getAction());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendModelInitFailedBroadcast() {
        sendModelBroadcast(Events.MODEL_INIT_FAILED);
    }

    public static void sendAssetsChangedBroadcast() {
        sendModelBroadcast(Events.ASSETS_CHANGED);
    }

    private static void sendModelReadyBroadcast() {
        sendModelBroadcast(Events.MODEL_READY);
    }

    /**
     * Local broadcasts stay inside this app's process; receivers register for the action strings
     * in Events.
     */
    private static void sendModelBroadcast(String broadcastName) {
        Intent intent = new Intent(broadcastName);
        Context context = getContext();
        if (TinyApplication.DEBUG) {
            Log.d(TAG, "Sending Model broadcast: " + intent.getAction());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A null context is only logged and still returned, so broadcast and preference calls made
     * with it would fail afterwards.
     */
    private static Context getContext() {
        Context context = TinyApplication.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "Application's context is null.");
        }
        return context;
    }

    /**
     * Builds the path as SD card root, then the web save directory, then "/" and the given
     * relative path, and stores it as the base directory.
     */
    public static void setBaseDirAppCacheRelative(String relativePath) {
        String saveDir = Storage.getSDCardRoot() + Storage.getSaveWebDir() + "/";
        String baseDirPath = saveDir + relativePath;

        setBaseDirPath(baseDirPath);
    }


    public static void setBaseDirPath(final String baseDirPath) {
        // Null or empty paths are rejected with a log message and the stored value is left
        // unchanged.
        if (baseDirPath != null && baseDirPath.length() >= 1) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();

            editor.putString(ASSETS_BASE_DIR, baseDirPath);

            if (TinyApplication.DEBUG) {
                Log.d(TAG, "Setting baseDirPath in SharedPreferences:" + baseDirPath);
            }


            // commit writes synchronously, so the new path can be read back as soon as this
            // returns.
            boolean commitSuccessful = editor.commit();
            if (!commitSuccessful) {
                Log.e(TAG, "Failed to commit the SharedPreferences.");
            }
        } else {
            Log.e(TAG, "baseDirPath parameter is blank, not setting it.");
        }


    }

    public static String getBaseDirPath() {
        // Falls back to the bundled asset directory when no path has been stored.
        String baseDir = getSharedPreferences().getString(ASSETS_BASE_DIR, DEFAULT_BASE_DIR_PATH);
        return baseDir;
    }

    public static String getBaseDirUrl() {
        String baseDirPath = getBaseDirPath();
        String baseDirUrl = "file://" + baseDirPath;
        return baseDirUrl;
    }

    public static File getBaseDir() {
        String baseDirPath = getBaseDirPath();
        File baseDir = new File(baseDirPath);
        return baseDir;
    }

    /**
     * An asset counts as outdated only if it is absent from the cached list (by equals), no APK
     * update is pending, and its time is later than the APK's. With the APK at 09:00, an uncached
     * asset updated at 10:00 is included, while one updated at 08:00 is not. When either time is
     * null, the time test passes.
     */
    public static List<DynamicAsset> getOutdatedDynamicAssetsAsList(AppContent newAppContent) {
        List<DynamicAsset> outDatedAssets = new ArrayList<DynamicAsset>();

        List<DynamicAsset> cachedDynamicAssets = getModelProvider().getCachedDynamicAssets();

        if (TinyApplication.DEBUG) {
            Log.d(TAG, "Found:" + cachedDynamicAssets.size() + " cached assets");
        }

        List<DynamicAsset> dynamicAssets = getAllDynamicAssetsAsList(newAppContent);

        if (TinyApplication.DEBUG) {
            Log.d(TAG, "Found:" + dynamicAssets.size() + " current assets");
        }

        // Evaluated once, outside the loop, so while an APK update is pending the result is an
        // empty list whatever the asset timestamps are.
        boolean apkUpdateAvailable = TinyApplication.getInstance().isUpdateAvailable(newAppContent);
        Timestamp timestampApk = TinyApplication.getInstance().getAppTimeLastUpdated();

        if (TinyApplication.INFO) {
            Log.i(TAG, "updateAvailable=" + apkUpdateAvailable + ", timestampApk=" + timestampApk);
        }

        for (DynamicAsset dynamicAsset : dynamicAssets) {
            Timestamp timestampAsset = dynamicAsset.getTimeLastUpdated();

            boolean notCachedYet = !cachedDynamicAssets.contains(dynamicAsset);

            boolean apkTimestampIsOlder = true;
            if(timestampApk != null && timestampAsset != null) {
                apkTimestampIsOlder = timestampAsset.after(timestampApk);
            }

            boolean isOutdated = notCachedYet && !apkUpdateAvailable && apkTimestampIsOlder;

            if (TinyApplication.VERBOSE) {
                Log.v(TAG, dynamicAsset.getFileName() + " isOutdated? => " + isOutdated + ", apkTimestampIsOlder= " + apkTimestampIsOlder + ", " +
                                "apkUpdateAvailable=" + apkUpdateAvailable + ", " +
                                "notCachedYet=" + notCachedYet);

            }

            if (isOutdated) {
                outDatedAssets.add(dynamicAsset);
            }
        }
        return outDatedAssets;
    }

    /**
     * Collects the app-level assets first, then those of each feature in the set's iteration
     * order. Null content, a null app or null parts are skipped, and in the worst case an empty
     * list is returned. Duplicates across features are kept.
     */
    public static List<DynamicAsset> getAllDynamicAssetsAsList(final AppContent appContent) {
        List<DynamicAsset> list = new ArrayList<DynamicAsset>();

        if (appContent != null) {
            App app = appContent.getApp();
            if (app != null) {
                DynamicAssets dynamicAssets = app.getDynamicAssets();
                if (dynamicAssets != null) {
                    list.addAll(dynamicAssets.asList());
                }

                Set<AppFeature> appFeatures = app.getAppFeatures();
                if (appFeatures != null) {
                    for (AppFeature appFeature : appFeatures) {
                        DynamicAssets dynamicAssetsOfFeature = appFeature.getDynamicAssets();

                        if (dynamicAssetsOfFeature != null) {
                            list.addAll(dynamicAssetsOfFeature.asList());
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Deletes the directory currently in use before pointing back to the bundled assets. It also
     * empties the list of cached dynamic assets, clears the temporary path and clears the cached
     * app content.
     */
    public static void resetBaseDirPathToAssetsFolder() {
        String baseDirPathOld = getBaseDirPath();
        clearOutdatedBaseDir(baseDirPathOld);

        getModelProvider().cacheDynamicAssets(new ArrayList<DynamicAsset>());

        setBaseDirPath(DEFAULT_BASE_DIR_PATH);
        // With SharedPreferences, putting a null string removes the key, so
        // getTemporaryBaseDirPath falls back to the base path again.
        setTemporaryBaseDirPath(null);
        getModelProvider().clearAppContentCache();
    }

    /**
     * Returns true when the stored base path changed and the web view must load from the new
     * location. When no temporary path is stored, the getter returns the base path itself, the two
     * are equal and nothing changes.
     */
    public static boolean applyTemporaryBaseDirPath() {
        boolean hasToReloadWebView = false;
        String temporaryBaseDirPath = getTemporaryBaseDirPath();
        String baseDirPathOld = getBaseDirPath();

        if (temporaryBaseDirPath.equals(baseDirPathOld)) {
            if (TinyApplication.DEBUG) {
                Log.d(TAG, "Current and temporary baseDirPaths are the same.");
            }
        } else {
            if (TinyApplication.INFO) {
                Log.i(TAG, "Applying new baseDirPath as: " + temporaryBaseDirPath);
            }

            // The new path is saved and the temporary key cleared before the old directory is
            // deleted, so a failed delete still leaves a consistent path in the preferences.
            setBaseDirPath(temporaryBaseDirPath);
            setTemporaryBaseDirPath(null);
            clearOutdatedBaseDir(baseDirPathOld);


            hasToReloadWebView = true;
        }

        return hasToReloadWebView;
    }


    /**
     * Any error from the recursive delete is caught and logged, so callers continue as if it had
     * succeeded.
     */
    public static void clearOutdatedBaseDir(String baseDirPath) {
        try {
            Log.d(TAG, "Clearing outdated baseDir at: " + baseDirPath);
            Storage.deleteDirRecursively(baseDirPath);
            Log.d(TAG, "Cleared outdated baseDir successfully.");
        } catch (Throwable t) {
            Log.e(TAG, "Failed to delete the outdate base directory.", t);
        }
    }


    /**
     * Defaults to the current base path, which makes "nothing pending" equal to the base path.
     */
    public static String getTemporaryBaseDirPath() {
        String temporaryBaseDirPath = getSharedPreferences().getString(ASSETS_TMP_BASE_DIR, getBaseDirPath());
        return temporaryBaseDirPath;
    }

    public static void setTemporaryBaseDirPath(String temporaryBaseDirPath) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putString(ASSETS_TMP_BASE_DIR, temporaryBaseDirPath);

        if (TinyApplication.DEBUG) {
            Log.d(TAG, "Setting temporaryBaseDirPath in SharedPreferences:" + temporaryBaseDirPath);
        }

        boolean commitSuccessful = editor.commit();
        if (!commitSuccessful) {
            Log.e(TAG, "Failed to commit the SharedPreferences.");
        }
    }


    private static int getBackgroundOperationsRunning() {
        int operationsRunning;
        Lock readLock = backgroundOperationsLock.readLock();
        readLock.lock();
        try {
            operationsRunning = backgroundOperationsRunning;
        } finally {
            readLock.unlock();
        }
        return operationsRunning;
    }

    /**
     * Takes a signed delta, +1 from start and -1 from finish; the value is not bounded below.
     */
    private static void addToBackgroundOperationsRunning(int numberToAdd) {
        Lock writeLock = backgroundOperationsLock.writeLock();

        writeLock.lock();
        try {
            backgroundOperationsRunning += numberToAdd;
        } finally {
            writeLock.unlock();
        }

    }

    /**
     * Action strings for the local broadcasts sent above, each prefixed with this class's name.
     */
    public static class Events {
        public static final String MODEL_READY = Model.class.getName() + "_MODEL_READY";
        public static final String APP_CONTENT_CHANGED = Model.class.getName() + "_APP_CONTENT_CHANGED";
        public static final String ASSETS_CHANGED = Model.class.getName() + "_ASSETS_CHANGED";
        public static final String MODEL_INIT_FAILED = Model.class.getName() + "_MODEL_INIT_FAILED";
        public static final String APK_UPDATE_AVAILABLE = Model.class.getName() + "APK_UPDATE_AVAILABLE";
    }

    /**
     * Reads the cached JSON and applies the same validity rule as pushConfigValid, so an
     * incomplete cached config counts as absent.
     */
    public static boolean hasCachedPushConfig() {
        PushConfig pushConfig = ModelUtils.getCachedJsonAsObject(CACHED_PUSH_CONFIG, PushConfig.class);
        return pushConfigValid(pushConfig);
    }

    /**
     * PushConfig should have a non-empty appId, clientKey fields
     *
     * @param pushConfig pushConfig object to be tested for validity
     * @return true if pushConfig is valid, false otherwise
     */
    public static boolean pushConfigValid(final PushConfig pushConfig) {

        // Both appId and clientKey must be non-null and non-empty; a null config is invalid.
        return pushConfig != null &&
                (! Strings.isNullOrEmpty(pushConfig.getAppId())
                && ! Strings.isNullOrEmpty(pushConfig.getClientKey()));


    }

    /**
     * Returns the cached config without the validity check; callers may use hasCachedPushConfig to
     * check it first.
     */
    public static PushConfig getCachedPushConfig() {
        return ModelUtils.getCachedJsonAsObject(CACHED_PUSH_CONFIG, PushConfig.class);
    }


    public static void cachePushConfig(PushConfig pushConfig) {
        ModelUtils.cacheObjectAsJson(CACHED_PUSH_CONFIG, pushConfig);
    }
}
