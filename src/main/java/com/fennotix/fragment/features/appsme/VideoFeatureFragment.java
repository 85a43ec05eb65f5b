/*
 * Shows the video feature's web content only after its media files are local.
 * refreshFeatureContent passes every remote file URL of the feature to a download task aimed at
 * the image save directory. When the task ends, it renders the base content, or shows the error
 * page if fewer files came back than there are distinct URLs. The web view runs with JavaScript
 * and DOM storage on, and gets a bridge handler that tells page scripts whether the network is up.
 * A connectivity receiver, registered in onResume and removed in onPause, pushes network changes
 * into the web view. Links with the YouTube scheme open in an outside activity; other links go
 * first to the bridge, then to the base class.
 */
package com.fennotix.fragment.features.appsme;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Strings;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.AppFeature;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;
import com.fennotix.web.JavascriptBridge;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

public class VideoFeatureFragment extends DynamicFeatureFragment {

    private static final String TAG = "VideoFeature";
    private static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final String PRETTY_NAME = "Video";

    /** JavascriptBridge that is used if JavaScript is enabled. */
    private JavascriptBridge jsBridge = null;

    public static final String YT_URL_PREFIX = "vnd.youtube:";
    /**
     * Key under which HAS_CONNECTION_HANDLER is registered with the bridge in getJavascriptBridge.
     */
    private static final String HAS_CONNECTION = "/ConnectWhatEverStringYouMadeUpButMakeItLongAndRandom";
    /**
     * Answers page scripts with the text "true" or "false", read fresh from
     * Utils.isNetworkAvailable() on each call.
     */
    private Callable<String> HAS_CONNECTION_HANDLER = new Callable<String>() {
        @Override
        public String call() throws Exception {
            return String.valueOf(Utils.isNetworkAvailable());
        }
    };

    /**
     * Replaced by a new instance on every registerConnectivityChangeReceiver call; it stays null
     * until the first resume.
     */
    private BroadcastReceiver connectivityChangeReceiver;

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is only attached while the
        // fragment is resumed.
        unregisterConnectivityChangeReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerConnectivityChangeReceiver();
    }

    @Override
    protected boolean usesDynamicContent() {
        return true;
    }

    @Override
    protected String preProcessTemplateRaw(String templateRaw){
        // Runs after the base pre-processing, so every {{filename}} placeholder the base leaves in
        // the template becomes {{localFileUrlNoWidth}} before the values are filled in.
        return super.preProcessTemplateRaw(templateRaw).replace("{{filename}}", "{{localFileUrlNoWidth}}");
    }


    @Override
    protected void refreshFeatureContent() {

        AppFeature appFeatureVideo = getAppFeature();
        // May hold the same URL more than once; the full array, duplicates included, goes to the
        // download task.
        final String[] videoRemoteFileUrls = appFeatureVideo.getAllRemoteFileUrlsNoWidth();

        if(TinyApplication.VERBOSE) Log.v(TAG, "Getting " + videoRemoteFileUrls.length + " images.");

        Context context = getActivity();
        String imagesDir = Storage.getSaveImageDir();
        FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask(context, imagesDir){

            @Override
            protected void onPostExecute(Map<String, File> result) {
                super.onPostExecute(result);

                try {
                    // The success check counts distinct URLs. For example, [a, a, b] gives 2, so a
                    // result map with 2 or more entries renders the content.
                    HashSet<String> videoRemoteUrlSet = new HashSet<String>(Arrays.asList(videoRemoteFileUrls));
                    String[] uniqueVideoUrls = videoRemoteUrlSet.toArray(new String[0]);
                    if(result.size() < uniqueVideoUrls.length) {
                        VideoFeatureFragment.this.showErrorPage();
                    } else {
                        // Qualified super call from the anonymous task, so the base rendering only
                        // runs once the downloads have finished.
                        VideoFeatureFragment.super.refreshFeatureContent();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error in refreshFeatureContent()", t);
                }

            }

        };

        // Runs asynchronously, so this method returns before the content is refreshed.
        fileDownloadAsyncTask.execute(videoRemoteFileUrls);

    }


    protected void unregisterConnectivityChangeReceiver() {
        FragmentActivity activity = getActivity();
        try {
            // Null before the first onResume, so unregistering is skipped rather than attempted.
            if(connectivityChangeReceiver != null){
                activity.unregisterReceiver(connectivityChangeReceiver);
            }else {
                if(TinyApplication.INFO) Log.i(TAG, "connectivityChangeReceiver, skipping unregister.");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Fail in unregisterConnectivityChangeReceiver", t);
        }
    }

    protected void registerConnectivityChangeReceiver() {

        // Captures the web view as it is at registration; later broadcasts update that instance.
        final WebView webView = this.tinyWebView;
        connectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-reads the network state on each broadcast rather than trusting the intent's
                // extras.
                webView.setNetworkAvailable(Utils.isNetworkAvailable());
            }
        };

        try {
            FragmentActivity activity = getActivity();
            IntentFilter intentFilter = new IntentFilter(CONNECTIVITY_CHANGE);
            activity.registerReceiver(connectivityChangeReceiver, intentFilter);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in registerConnectivityChangeReceiver()", t);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void initTinyWebView() {
        super.initTinyWebView();

        tinyWebView.getSettings().setJavaScriptEnabled(true);
        tinyWebView.getSettings().setDomStorageEnabled(true);
    }

    @Override
    protected boolean onShouldOverrideUrlLoadingWebViewClient(
            WebView view, String url, WebViewClient client) {
        boolean done;

        // Checks in order: the YouTube scheme first, then bridged calls, then the base class; the
        // first match consumes the URL.
        if(urlLooksLikeYouTubeUrl(url)){
            if(TinyApplication.INFO) Log.i(TAG, "Opening YouTube link: " + url);
            Uri youTubeUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, youTubeUri);
            startActivity(intent);
            done = true;
        } else {
            // True when the bridge claims the URL as one of its calls, which stops the base
            // handling.
            done = jsBridge.urlIsBridgedCall(url);
            if(!done)
                done = super.onShouldOverrideUrlLoadingWebViewClient(view, url, client);

        }

        return done;
    }

    protected boolean urlLooksLikeYouTubeUrl(String url){
        boolean result = false;
        // Null or empty URLs count as not YouTube.
        if( !Strings.isNullOrEmpty(url) ){
            if(url.startsWith(YT_URL_PREFIX)){
                result = true;
            }
        }
        return result;
    }

    @Override
    protected JavascriptBridge getJavascriptBridge() {
        // Built lazily from the base bridge, so the connection handler is registered only once.
        if(jsBridge != null){
            return jsBridge;
        }else{
            this.jsBridge = super.getJavascriptBridge();
            this.jsBridge.registerHandler(HAS_CONNECTION, HAS_CONNECTION_HANDLER);
            return jsBridge;
        }
    }

    @Override
    protected String getAppFeatureName() {
        return "video";
    }

    @Override
    public int getTabsIcon() {
        return R.drawable.tab_video;
    }

    @Override
    public String getTabsTag() {
        return PRETTY_NAME;
    }




}
