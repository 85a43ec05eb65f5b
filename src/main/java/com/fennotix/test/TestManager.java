/*
 * Debug helpers that dump the app's default shared preferences and recent logcat output, either to
 * the Downloads folder or into a dialog, and that add a placeholder loyalty feature to app content
 * in non-production builds. The dummy loyalty is built once and cached as JSON under a fixed key.
 * getDummyLoyalty, bumpDummyLoyaltyTimestamp and injectDummyLoyaltyIfTheresNoRealOne all read that
 * cached copy. The dialog helpers do their reading in AsyncTaskV2.doInBackground and build an
 * AlertDialog in onPostExecute, using the activity captured at call time. Most failures are caught
 * as Throwable and logged, leaving empty strings or null.
 */
package com.fennotix.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fennotix.TinyApplication;
import com.fennotix.activity.ContentActivity;
import com.fennotix.model.App;
import com.fennotix.model.AppContent;
import com.fennotix.model.AppFeature;
import com.fennotix.model.FeatureData;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;
import com.fennotix.service.AsyncTaskV2;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Stack;

public class TestManager {

    private static final String TAG = TestManager.class.getName();

    /**
     * Cache key under which the dummy loyalty is stored as JSON through ModelUtils; every read and
     * write of the dummy uses this one key.
     */
    private static final String DUMMY_LOYALTY = "com.fennotix.test.TestManager.DUMMY_LOYALTY";

    /**
     * Returns null both when nothing is cached yet and when reading or parsing throws, so
     * getDummyLoyalty treats a broken cache entry like an empty one and rebuilds the dummy.
     */
    private static AppFeature getCachedDummyLoyalty() {
        AppFeature dummyLoyalty = null;
        try {
            dummyLoyalty = ModelUtils.getCachedJsonAsObject(DUMMY_LOYALTY, AppFeature.class);
        } catch (Throwable t) {
            Log.e(TAG, "Error in setCachedDummyLoyalty()", t);
        }

        return dummyLoyalty;
    }

    /**
     * Write failures are logged and swallowed; the caller keeps its in-memory object, but the next
     * getDummyLoyalty call may build a fresh one.
     */
    private static void setCachedDummyLoyalty(AppFeature dummyLoyalty) {
        try {
            ModelUtils.cacheObjectAsJson(DUMMY_LOYALTY, dummyLoyalty);
        } catch (Throwable t) {
            Log.e(TAG, "Error in setCachedDummyLoyalty()", t);
        }
    }

    /**
     * Saves the shared preferences as text to the Downloads folder.
     */
    public static void sharedPreferencesToDownloadsFolder() {
        try {
            // The text comes from sharedPreferencesAsString, so an empty or partial dump is
            // written if reading failed there.
            String prefsAsString = sharedPreferencesAsString();
            File prefsFile = new File(Storage.getDownloadsDir(), ".shardpreferences.txt");
            Log.d(TAG, "Saving shared preferences file to " + prefsFile.getPath());
            Utils.writeToFile(prefsFile, prefsAsString);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in sharedPreferencesToDownloadsFolder()", t);
        }
    }

    /**
     * Returns all of the application's shared preferences in string form.
     */
    public static String sharedPreferencesAsString() {
        // Starts empty so that, on failure, the caller gets the entries appended before the
        // exception, or "" if there were none.
        String s = "";
        try {
            SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(TinyApplication.getInstance().getApplicationContext());
            Map<String, ?> allEntries = data.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                // Each entry becomes a banner, the key, " => " and the value's toString, followed
                // by three newlines; key "a" with Integer 5 gives "=============SharedPreferences
                // Entry: a => 5" plus the newlines. The map's iteration order decides the entry
                // order.
                s = s + "=============SharedPreferences Entry: " + entry.getKey() + " => " + entry.getValue().toString() + "\n\n\n";
            }
        } catch (Throwable t) {
            Log.e(TAG, "Fail in sharedPreferencesAsString()", t);
        }

        return s;
    }

    /**
     * Adds a dummy loyalty only when the build isn't production, appContent and its App are
     * non-null, and the app's "loyalty" lookup equals AppFeature.EMPTY; otherwise the content is
     * left untouched.
     */
    public static void injectDummyLoyaltyIfTheresNoRealOne(AppContent appContent) {
        // Do nothing for production.
        if (!TinyApplication.productionBuild && appContent != null) {
            App app = appContent.getApp();
            if (app != null) {
                // Check for a real loyalty.
                AppFeature loyalty = app.appFeatureForName("loyalty");
                if (loyalty.equals(AppFeature.EMPTY)) {
                    // Create a dummy loyalty.
                    AppFeature dummyLoyalty = getDummyLoyalty();
                    // Inject it into the app content.
                    app.getAppFeatures().add(dummyLoyalty);
                    Log.i(TAG, "Injected dummy loyalty: " + dummyLoyalty);
                }
            }
        }
    }

    /**
     * Returns the cached dummy if one can be read; otherwise it builds a feature named "loyalty"
     * with a fixed offer, security code and stamp amount of 10, and caches it before returning.
     */
    public static AppFeature getDummyLoyalty() {
        AppFeature dummyLoyalty = getCachedDummyLoyalty();
        if (dummyLoyalty == null) {
            // Create the dummy loyalty.
            dummyLoyalty = new AppFeature("loyalty");
            dummyLoyalty.setDisplayName("Loyalty");
            // The feature data below copies this same timestamp, so the feature and its data
            // report one update time.
            dummyLoyalty.setTimeLastUpdated(new Timestamp(System.currentTimeMillis()));

            // Create the dummy feature data.
            FeatureData dummyLoyaltyData = new FeatureData();
            dummyLoyaltyData.setLoyaltyEndDate("END_DATE");
            dummyLoyaltyData.setLoyaltyOffer("This is the offer of the loyalty.");
            dummyLoyaltyData.setLoyaltySecurityCode("1ARVn2Auq2/WAqx2gNrL+q3RNjAzXpUfCXrzkA6d4Xa22yhRLy4AC50E+6UTPoscbo31nbOoq51gvkuXzJ6B2w==");
            dummyLoyaltyData.setLoyaltyStampAmount(10);
            dummyLoyaltyData.setTimeLastUpdated(dummyLoyalty.getTimeLastUpdated());

            dummyLoyalty.setFeatureData(dummyLoyaltyData);

            // Caching here means later calls, including bumpDummyLoyaltyTimestamp, see this same
            // dummy instead of a new one with a newer timestamp.
            setCachedDummyLoyalty(dummyLoyalty);
        }

        return dummyLoyalty;
    }

    /**
     * Reads the dummy, building and caching it if needed, sets its update time to now and writes
     * it back, so the next injection carries the new timestamp.
     */
    public static void bumpDummyLoyaltyTimestamp() {
        AppFeature dummyLoyalty = getDummyLoyalty();
        dummyLoyalty.setTimeLastUpdated(new Timestamp(System.currentTimeMillis()));
        setCachedDummyLoyalty(dummyLoyalty);
    }

    /**
     * Changes the live model's loyalty in place and does not cache it: its update time becomes now
     * and its offer text gains a prefix.
     */
    public static void bumpLoyaltyTimestamp() {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        AppFeature loyalty = Model.getAppContent().getApp().appFeatureForName("loyalty");
        loyalty.setTimeLastUpdated(now);

        FeatureData featureData = loyalty.getFeatureData();
        String loyaltyOffer = featureData.getLoyaltyOffer();
        // Prefixes stack up: two calls put two timestamps, each followed by " => ", in front of
        // the original offer.
        loyaltyOffer = now.toString() + " => " + loyaltyOffer;
        featureData.setLoyaltyOffer(loyaltyOffer);
    }

    /**
     * Asynchronously show the user the shared preferences of his application.
     */
    public static void showShardPreferences(final ContentActivity contentActivity) {
        // A null activity makes the call do nothing, since the dialog needs the activity as its
        // context.
        if (contentActivity != null) {
            try {
                AsyncTaskV2<Void, Void, String> backgroundTask = new AsyncTaskV2<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        // Starts empty so that a failure still shows an empty dialog instead of
                        // skipping it.
                        String s = "";
                        try {
                            s = sharedPreferencesAsString();
                        } catch (Throwable t) {
                            Log.e(TAG, "Fail while showing the logs. ", t);
                        }

                        return s;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        if (contentActivity != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(contentActivity);
                            builder.setTitle("SharedPreferences");
                            // The message is the whole preferences dump, however long.
                            builder.setMessage(s);
                            // The button only dismisses the dialog and has no other action.
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                            builder.show();
                        }
                    }
                };

                backgroundTask.execute();
            } catch (Throwable t) {
                Log.e(TAG, "Fail while showing the SharedPreferences. ", t);
            }
        }
    }

    /**
     * Writes the preferences file from a background task and reports nothing back; errors inside
     * the write are logged by sharedPreferencesToDownloadsFolder.
     */
    public static void saveSharedPreferences() {
        try {
            AsyncTaskV2<Void, Void, Void> backgroundTask = new AsyncTaskV2<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    sharedPreferencesToDownloadsFolder();
                    return null;
                }
            };

            backgroundTask.execute();
        } catch (Throwable t) {
            Log.e(TAG, "Fail in saveSharedPreferences()", t);
        }
    }

    /**
     * Writes the last 200 logcat lines to tiny-android.log in Downloads, then reads the last 150
     * lines again and shows, newest first, only those containing "com.fennotix".
     */
    public static void showLogs(final ContentActivity contentActivity) {
        if (contentActivity != null) {
            try {
                AsyncTaskV2<Void, Void, String> backgroundTask = new AsyncTaskV2<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        StringBuilder sb = new StringBuilder();
                        try {
                            // Create the file where the log will be saved.
                            Storage.getDownloadsDir().mkdirs();
                            String dir = Storage.getDownloadsDirPath();
                            String filename = dir + "/tiny-android.log";

                            // Dump the log to the file.
                            Log.d(TAG, "Saving log to " + filename);
                            int limit = 200;
                            // The file is written in full before the second logcat runs.
                            Runtime.getRuntime().exec("logcat -f " + filename + " -d -t " + String.valueOf(limit)).waitFor();

                            // Get the application specific logs to show on the screen.
                            limit = 150;
                            // -d dumps the buffer and exits instead of following the log, so the
                            // readLine loop below reaches the end of the stream.
                            Process p = Runtime.getRuntime().exec("logcat -d -t " + String.valueOf(limit));

                            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                            // The stack reverses the order: lines arrive oldest first and are
                            // popped newest first, so lines A, B, C are shown as C, B, A.
                            Stack<String> stack = new Stack<String>();
                            String line = br.readLine();
                            while (line != null) {
                                if (line.contains("com.fennotix")) {
                                    stack.push(line);
                                }

                                line = br.readLine();
                            }
                            br.close();
                            p.destroy();

                            // Popping empties the stack, and each line is followed by blank lines
                            // so entries stand apart in the dialog.
                            while (!stack.empty()) {
                                sb.append(stack.pop() + "\n\n\n");
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "Fail while showing the logs. ", t);
                        }

                        return sb.toString();
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // The dialog is shown even when result is empty, as when no line matched
                        // or the dump failed.
                        AlertDialog.Builder builder = new AlertDialog.Builder(contentActivity);
                        builder.setTitle("Logs");
                        builder.setMessage(result);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        builder.show();
                    }
                };

                backgroundTask.execute();
            } catch (Throwable t) {
                Log.e(TAG, "Fail while showing the logs. ", t);
            }
        }
    }

}
