/*
 * Each GET builds a fresh DefaultHttpClient, labels it with the app's user agent and runs it
 * through getHttpResponse, which turns any failure into null. doHttpGetRequest then reads the body
 * and keeps it only for status 200.
 */
package com.fennotix.util;

import android.os.Build;
import android.util.Log;

import com.fennotix.TinyApplication;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP GET helpers on Apache's HttpClient.
 */
public final class HttpUtils {

    private static final String TAG = HttpUtils.class.getName();

    private HttpUtils() {
    }

    /**
     * The body of a 200 response as text; null for any other status or a failure.
     */
    public static String doHttpGetRequest(String url) {
        String body = null;
        try {
            HttpClient client = new DefaultHttpClient();
            setTrackingFriendlyUserAgent(client);
            HttpResponse response = getHttpResponse(client, new HttpGet(url));
            if (response != null) {
                // The body is read before the status check, so the entity is consumed on every
                // path, error statuses included; a read failure is caught below and yields null.
                String text = EntityUtils.toString(response.getEntity(), "UTF-8");
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    body = text;
                } else {
                    Log.w(TAG, "HTTP " + statusCode + " for " + url);
                }
            }
        } catch (Throwable t) {
            // Catching Throwable means even runtime errors, such as a malformed url rejected by
            // HttpGet, end here with a log entry and a null result.
            Log.e(TAG, "Fail in doHttpGetRequest() url: " + url, t);
        }
        return body;
    }

    /**
     * Names the app and the device, so that the backend can tell the requests apart.
     */
    public static void setTrackingFriendlyUserAgent(HttpClient client) {
        // Builds a string of the form package (Linux; Android release; device name). It relies on
        // TinyApplication.getInstance() returning the running application.
        String userAgent = TinyApplication.getInstance().getPackageName() + " (Linux; Android " + Build.VERSION.RELEASE
                + "; " + Utils.getDeviceName() + ")";
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
    }

    /**
     * The response whatever its status, its entity left unread; null when the request fails.
     */
    public static HttpResponse getHttpResponse(HttpClient client, HttpUriRequest request) {
        HttpResponse response = null;
        try {
            response = client.execute(request);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in getHttpResponse() " + request.getURI(), t);
        }
        return response;
    }
}
