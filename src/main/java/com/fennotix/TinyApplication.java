/*
 * Holds process-wide state and settings. A single instance, set in the constructor, backs static
 * helpers that read and write the default shared preferences: the app id and domain overrides, the
 * last shell app id and the first-launch flag. The app id and domain combine into the content and
 * update URLs, and the package manager supplies the installed version for update checks. EVENT_BUS
 * hands every posted event to the main thread, and onStartupFinished measures start-up from
 * onCreate.
 */
package com.fennotix;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Strings;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.fennotix.model.AppContent;
import com.fennotix.model.AppState;
import com.fennotix.model.Model;
import com.fennotix.util.Storage;

import java.sql.Timestamp;

/**
 * The application. It knows which app it shows: the app id built into its resources (the client
 * app), or, in the shell (preview) app, which is built without one, the app id the user logged in
 * with.
 */
public class TinyApplication extends Application {

    private static final String TAG = TinyApplication.class.getName();

    /**
     * These are compile-time constants used to guard logging calls, as in if
     * (TinyApplication.INFO) Log.i(...).
     */
    public static final boolean DEBUG = true;
    public static final boolean INFO = true;
    public static final boolean VERBOSE = false;

    /**
     * True in production builds, from the resources.
     */
    public static boolean productionBuild = false;

    /**
     * Accepts posts from any thread and delivers them to the subscribers on the main thread.
     */
    public static final Bus EVENT_BUS = new Bus(ThreadEnforcer.ANY) {
        @Override
        public void post(final Object event) {
            // Worked case: a post from a background thread is queued on the main looper. When the
            // runnable runs, post(event) re-enters this override, now finds the main looper and
            // calls super.post, so subscribers always run on the main thread. Posts made on the
            // main thread are delivered at once, not queued.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        post(event);
                    }
                });
            }
        }
    };

    private static final String DEFAULT_DOMAIN = "http://primary.example";
    /**
     * The keys begin with the class's full name, so renaming or moving this class leaves values
     * stored under the old keys unread.
     */
    private static final String DOMAIN_OVERRIDE = TAG + "_DOMAIN_OVERRIDE";
    private static final String APP_ID_OVERRIDE = TAG + "_APP_ID_OVERRIDE";
    private static final String LAST_SHELL_APP_ID = TAG + "_LAST_SHELL_APP_ID";
    private static final String IS_FIRST_LAUNCH = TAG + "_IS_FIRST_LAUNCH";

    /**
     * Set in the constructor, so getInstance() returns null until the platform constructs the
     * application; every static helper below depends on it.
     */
    private static TinyApplication instance;

    private long createdAt;

    private boolean startupFinished = false;

    public TinyApplication() {
        instance = this;
    }

    public static TinyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // elapsedRealtime counts from boot and ignores wall-clock changes, so the start-up time
        // logged in onStartupFinished is not skewed by a clock change.
        createdAt = SystemClock.elapsedRealtime();
        // productionBuild stays false until this line runs, so code that runs earlier sees a
        // non-production build.
        productionBuild = getResources().getBoolean(R.bool.production_build);
    }

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public static SharedPreferences getPrefs() {
        return getInstance().getSharedPreferences();
    }

    public static SharedPreferences.Editor getPrefsEditor() {
        return getPrefs().edit();
    }

    private static String getBuiltInAppId() {
        return getInstance().getString(R.string.app_id);
    }

    /**
     * True in the shell (preview) app, which is built without an app id.
     */
    public static boolean isShellApp() {
        // Example: a built-in app id of "" or null makes this true; "abc" makes it false.
        return Strings.isNullOrEmpty(getBuiltInAppId());
    }

    /**
     * The app id logged in with, if any, else the built-in one. Never null.
     */
    public static String getAppId() {
        // Example: an override of null or "" with a built-in id of "abc" gives "abc"; an override
        // of "xyz" gives "xyz"; with both empty the result is "", never null.
        String appIdOverride = getAppIdOverride();
        return Strings.isNullOrEmpty(appIdOverride) ? Strings.nullToEmpty(getBuiltInAppId()) : appIdOverride;
    }

    public static String getAppIdOverride() {
        return getPrefs().getString(APP_ID_OVERRIDE, null);
    }

    public static void setAppIdOverride(String appId) {
        // commit() writes synchronously before returning, so a read right after this call sees the
        // new value.
        getPrefsEditor().putString(APP_ID_OVERRIDE, appId).commit();
    }

    /**
     * "http://" and the host of the backend.
     */
    public static String getDomain() {
        // Without an override the default domain is used; an override replaces the whole value,
        // scheme included.
        return getPrefs().getString(DOMAIN_OVERRIDE, DEFAULT_DOMAIN);
    }

    public static void setDomainOverride(String domain) {
        getPrefsEditor().putString(DOMAIN_OVERRIDE, domain).commit();
    }

    public static String getLastShellAppId() {
        return getPrefs().getString(LAST_SHELL_APP_ID, null);
    }

    public static void setLastShellAppId(String appId) {
        getPrefsEditor().putString(LAST_SHELL_APP_ID, appId).commit();
    }

    /**
     * Already holds a query string, so that parameters can be appended with '&'.
     */
    public static String getContentUrl() {
        // Example: an app id of "my app" is encoded, and the URL ends in "/AppContent?id=my%20app"
        // after the domain.
        return getDomain() + "/AppContent?id=" + Uri.encode(getAppId());
    }

    public static String getUpdateUrl() {
        return getDomain() + "/AppState?id=" + Uri.encode(getAppId());
    }

    /**
     * Drops the previous app's downloaded assets and cached content; the overrides stay.
     */
    public static void resetApp() {
        Model.resetBaseDirPathToAssetsFolder();
        Storage.purgeFileCache();
    }

    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh install with no stored key counts as a first launch until
        // setIsFirstLaunch(false) is called.
        return getSharedPreferences().getBoolean(IS_FIRST_LAUNCH, true);
    }

    public void setIsFirstLaunch(boolean isFirstLaunch) {
        getSharedPreferences().edit().putBoolean(IS_FIRST_LAUNCH, isFirstLaunch).commit();
    }

    /**
     * True when the backend holds a newer version of this package than the one installed.
     */
    public boolean isUpdateAvailable(AppContent appContent) {
        // Example: a backend versionCode of 12 against an installed 11 gives true, and 11 against
        // 11 gives false. Missing content, a missing state or a failed package lookup all give
        // false.
        AppState appState = appContent == null ? null : appContent.getAppState();
        PackageInfo packageInfo = getPackageInfo();
        return appState != null && packageInfo != null && appState.getVersionCode() > packageInfo.versionCode;
    }

    /**
     * When this package was installed or last updated.
     */
    public Timestamp getAppTimeLastUpdated() {
        PackageInfo packageInfo = getPackageInfo();
        // Returns null when the package lookup fails.
        return packageInfo == null ? null : new Timestamp(packageInfo.lastUpdateTime);
    }

    private PackageInfo getPackageInfo() {
        try {
            // Flags of 0 are enough, since only basic fields such as versionCode and
            // lastUpdateTime are read.
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can't find this package.", e);
            return null;
        }
    }

    /**
     * Called each time a tab has loaded its content; the first call logs how long the start-up
     * took.
     */
    public void onStartupFinished() {
        if (!startupFinished) {
            startupFinished = true;
            Log.i(TAG, "Start-up took " + (SystemClock.elapsedRealtime() - createdAt) + " ms.");
        }
    }

    public void enableComponent(String className) {
        setComponentEnabledSetting(className, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public void disableComponent(String className) {
        setComponentEnabledSetting(className, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private void setComponentEnabledSetting(String className, int state) {
        // The ComponentName is built with this package, so className must name a component of this
        // package.
        ComponentName componentName = new ComponentName(this, className);
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        getPackageManager().setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
    }
}
