/*
 * Every helper here that needs a Context takes the application context from TinyApplication's
 * instance, so callers pass none. Toasts are posted to the main looper. File reads and writes
 * share one UTF-8 charset and one quiet close. The two persistent logs go through one locked
 * append. Both hashes share one digest step and differ only in how they encode the bytes.
 */
package com.fennotix.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Toast;

import com.google.common.io.ByteStreams;
import com.fennotix.R;
import com.fennotix.TinyApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Date;

/**
 * Static helpers: toasts from any thread, network state, files, logs that outlive the process and
 * hashes.
 */
public final class Utils {

    /**
     * Tag for the error and info lines written here; it is the class's full name, package
     * included.
     */
    private static final String TAG = Utils.class.getName();

    /**
     * Used for every conversion between bytes and text here, so reads, writes and hashes do not
     * depend on the platform's default charset.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Paths starting with this are read from the APK's assets with the prefix cut off, so
     * "/android_asset/a/b.html" opens the asset "a/b.html".
     */
    private static final String ASSET_PREFIX = "/android_asset/";

    /**
     * Names of the two persistent log files, both kept in the app's files folder.
     */
    private static final String GEO_LOG = "geo.log";

    private static final String ANALYTICS_LOG = "analytics.log";

    private Utils() {
    }

    /**
     * Every helper without a Context parameter goes through this, so it always works with the
     * application-wide context, never an activity's.
     */
    private static Context getContext() {
        return TinyApplication.getInstance().getApplicationContext();
    }

    /**
     * Defaults to the bottom of the screen here, then to the short duration in the next overload.
     */
    public static void showToast(String message) {
        showToast(message, Gravity.BOTTOM);
    }

    public static void showToast(String message, int gravity) {
        showToast(message, gravity, Toast.LENGTH_SHORT);
    }

    /**
     * Shows the toast on the main thread, whichever thread calls.
     */
    public static void showToast(final String message, final int gravity, final int duration) {
        // A new Handler on the main looper each call; the toast is built inside run, so
        // Toast.makeText never runs on the caller's thread, and this method returns before the
        // toast shows.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getContext(), message, duration);
                // Zero offsets place the toast exactly at the edge or centre that gravity names.
                toast.setGravity(gravity, 0, 0);
                toast.show();
            }
        });
    }

    public static void showDebugToast(String message) {
        // When TinyApplication.DEBUG is false the message is dropped without a toast.
        if (TinyApplication.DEBUG) {
            showToast(message);
        }
    }

    public static void showToastNoNetwork() {
        showToast(getContext().getString(R.string.toast_no_network));
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(getContext());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is none at all; a network that exists but is not
        // connected yet, such as one still connecting, also gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isValidEmail(String email) {
        // Null gives false instead of throwing; otherwise the whole string must match Android's
        // email pattern, not merely contain an address.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void startActivity(Context context, Class<?> activityClass, int flags) {
        Intent intent = new Intent(context, activityClass);
        // Flags are added to the intent, not set over others, so 0 starts the activity plainly; a
        // context that is not an activity needs FLAG_ACTIVITY_NEW_TASK here.
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    public static String getDeviceName() {
        // Manufacturer and model as the build reports them, joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Reads a whole text file. Paths under /android_asset/ are read from the app's assets.
     *
     * @throws RuntimeException when the file can't be read
     */
    public static String readFile(String path) {
        InputStream in = null;
        try {
            // Only the exact prefix counts: "android_asset/x" without the leading slash is opened
            // as an ordinary relative file.
            if (path.startsWith(ASSET_PREFIX)) {
                in = getContext().getAssets().open(path.substring(ASSET_PREFIX.length()));
            } else {
                in = new FileInputStream(path);
            }
            // The whole stream is read into memory first, then decoded as UTF-8 whatever the
            // platform default is.
            return new String(ByteStreams.toByteArray(in), UTF_8);
        } catch (IOException e) {
            // The checked IOException becomes unchecked, so callers need no try; a missing asset
            // or file surfaces here with its path in the message.
            throw new RuntimeException("Can't read " + path, e);
        } finally {
            // Runs after success and failure alike; in is still null when the open itself threw,
            // and closeQuietly allows that.
            closeQuietly(in);
        }
    }

    public static void writeToFile(String path, String content) {
        writeToFile(new File(path), content);
    }

    /**
     * Failures are only logged.
     */
    public static void writeToFile(File file, String content) {
        // Overwrites: append is false, so any earlier content of the file is replaced.
        writeToFile(file, content, false);
    }

    private static void writeToFile(File file, String content, boolean append) {
        OutputStream out = null;
        try {
            // Missing parent folders are made first; the result of mkdirs is not checked, and a
            // failure shows up as the FileOutputStream error below, which is logged.
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file, append);
            out.write(content.getBytes(UTF_8));
        } catch (Throwable t) {
            Log.e(TAG, "Failed to write " + file, t);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Close failures are logged and never rethrown, so they cannot replace the result or exception
     * of the try block that called this.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to close a stream.", e);
        }
    }

    public static void persistentGeoLog(String message) {
        persistentLog(GEO_LOG, message);
    }

    public static void persistentAnalyticsLog(String message) {
        persistentLog(ANALYTICS_LOG, message);
    }

    /**
     * Logs the message and appends it to a file in the app's files folder.
     */
    private static void persistentLog(String fileName, String message) {
        // The line reaches logcat at info level even when the file write below fails.
        Log.i(TAG, fileName + ": " + message);
        File file = new File(getContext().getFilesDir(), fileName);
        // One class-wide lock covers both log files, so appends from different threads never
        // interleave within an entry.
        synchronized (Utils.class) {
            // Each entry is Date.toString(), a space, the message and a newline; a message with
            // newlines of its own spans several lines.
            writeToFile(file, new Date() + " " + message + "\n", true);
        }
    }

    public static boolean isExternalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A stable, file-name-safe name for a URL: the hex SHA-1 of it. Null gives null.
     */
    public static String hashUrlString(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        // Each of SHA-1's 20 bytes becomes two lowercase hex digits, so the result is always 40
        // characters; %02x keeps the leading zero, so byte 0x0a gives "0a", and a negative byte
        // such as -1 gives "ff".
        for (byte b : digest("SHA-1", url)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Base64 of the SHA-512 of the text.
     */
    public static String sha512(String text) {
        // 64 digest bytes encode to 88 characters ending in "==" padding, and NO_WRAP keeps them
        // on one line with no trailing newline.
        return Base64.encodeToString(digest("SHA-512", text), Base64.NO_WRAP);
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            // The text is hashed as its UTF-8 bytes, so the same string gives the same hash on any
            // device.
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(UTF_8));
        } catch (Exception e) {
            // Turns the checked lookup failure into an unchecked exception, so neither hash method
            // declares one.
            throw new IllegalStateException(algorithm + " is not available.", e);
        }
    }
}
