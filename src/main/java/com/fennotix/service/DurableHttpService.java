package com.fennotix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Throwables;
import com.fennotix.TinyApplication;
import com.fennotix.collections.PersistentStack;
import com.fennotix.util.HttpUtils;
import com.fennotix.util.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Makes sure that HTTP GET requests which can't be sent while the device is
 * offline (or which keep failing) are stored in a persistent stack and sent
 * again once the network state changes and the network is available.
 */
public final class DurableHttpService extends BroadcastReceiver {
    /**
     * This is the single shared instance. All synchronized methods lock on it, so draining,
     * scheduling and sending never overlap.
     */
    private final static DurableHttpService INSTANCE = new DurableHttpService();

    /**
     * How many times a request is tried before it is scheduled for later.
     */
    private final static int RETRY_COUNT = 3;

    private static final String TAG = DurableHttpService.class
            .getName();

    /**
     * The storage key is prefixed with the app id, so each app keeps its own pending requests.
     */
    private static final String PERSISTENT_STACK_STORAGE_KEY = TinyApplication.getAppId()
            .concat("_DURABLE_HTTP_SERVICE_BACKING_STORE");

    /**
     * One worker thread sends the queued requests one after another.
     */
    private static final ExecutorService EXECUTOR = Executors
            .newSingleThreadExecutor();

    private static final PersistentStack<String> PERSISTENT_STACK = PersistentStack
            .of(PERSISTENT_STACK_STORAGE_KEY, String.class);

    private final HttpClient client = new DefaultHttpClient();

    public static DurableHttpService get() {
        return INSTANCE;
    }

    /**
     * Gets an http resource, retrying a few times; if it still doesn't succeed
     * (or the network is unavailable) the request is stored to be executed later.
     * <p/>
     * This call blocks while the requests are made, use durableGetAsync() to
     * run it on the executor.
     *
     * @param uri URI to call.
     */
    public final synchronized void durableGet(final Uri uri) {
        if (Utils.isNetworkAvailable()) {
            int i = 0;
            int responseCode = -1;
            // There are up to RETRY_COUNT (3) attempts. Any status other than 200 counts as a
            // failure, including -1 for an exception. Example: 503, 503, 200 sends three times and
            // nothing is scheduled.
            while (i < DurableHttpService.RETRY_COUNT && responseCode != HttpStatus.SC_OK) {
                responseCode = sendHttpRequest(uri);
                Utils.persistentAnalyticsLog("#" + String.valueOf(++i) + " => HTTP " + String.valueOf(responseCode));
            }
            // send this request when the network becomes available
            if (responseCode != HttpStatus.SC_OK) {
                scheduleHttpRequest(uri);
                Utils.persistentAnalyticsLog("Re-sheduled for drain: " + uri);
            }
        } else {
            // send this request when the network becomes available
            scheduleHttpRequest(uri);
            Utils.persistentAnalyticsLog("Sheduled for drain: " + uri);
        }
    }

    /**
     * Runs durableGet() on the single thread executor.
     */
    public final synchronized void durableGetAsync(final Uri uri) {
        // The task calls the synchronized durableGet, so it waits until whoever holds this
        // instance's lock releases it.
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                durableGet(uri);
            }
        });

    }

    /**
     * Sends the HTTP request.
     *
     * @param uri the HTTP resource http url to retrieve.
     * @return status code of the result. Exceptions and client
     * errors are -1
     */
    protected final int sendHttpRequest(Uri uri) {
        int statusCode = -1;
        try {
            Utils.persistentAnalyticsLog("sendHttpRequest() " + uri.toString());
            HttpGet request = new HttpGet(uri.toString());
            HttpResponse response = HttpUtils.getHttpResponse(client, request);
            StatusLine status = response.getStatusLine();
            statusCode = status.getStatusCode();
            // Reading the body to its end frees the client's one connection for the next request.
            EntityUtils.consume(response.getEntity());

        } catch (Throwable t) {
            // the status code remains -1
            Log.e(TAG, "Fail in sendHttpRequest()", t);
            Utils.persistentAnalyticsLog("Fail in sendHttpRequest()" + Throwables.getStackTraceAsString(t));
        }
        return statusCode;

    }

    /**
     * Adds a URL string to the persistent stack.
     *
     * @param uri the resource url
     */
    protected final synchronized void scheduleHttpRequest(Uri uri) {
        try {
            // If pushing fails, the error is only logged and that request is not kept.
            PERSISTENT_STACK.push(uri.toString());
        } catch (Throwable t) {
            Log.e(TAG, "Fail in scheduleHttpRequest()", t);
        }
    }

    /**
     * Sends out all the queued HTTP requests.
     */
    protected final synchronized void drainRequestQueue() {
        // The submitted tasks block on this instance's lock until this loop ends. Failures they
        // push back therefore are not popped again in the same drain.
        while (!PERSISTENT_STACK.isEmpty()) {
            String uriStr = PERSISTENT_STACK.pop();
            if (uriStr == null) {
                Utils.persistentAnalyticsLog("Invalid (null) URI String was flushed from the persistent stack.");
                // A null entry stops the drain. Later entries stay stored until the next network
                // change.
                break;
            } else {
                Uri uri = Uri.parse(uriStr);
                durableGetAsync(uri);
            }
        }
        // at this point the executor based durableGet() will add the failed ones back
    }

    /**
     * Called when the network state changes. If the network is available all the
     * queued requests are sent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isAvailable = Utils.isNetworkAvailable(context);
        Utils.persistentAnalyticsLog("Network state has changed. NetworkAvailable: " + String.valueOf(isAvailable));
        if (isAvailable) {
            drainRequestQueue();
        }
    }

}
