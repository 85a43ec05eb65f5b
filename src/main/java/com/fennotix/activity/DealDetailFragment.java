/*
 * Shows one deal full screen in a web view. It reads the stored template of the whole deals table
 * and rewrites its markup with string replacements so that only this deal's modal shows, on a
 * black page. The result is saved as the deal id plus .html in the web directory, and the same
 * text is loaded into the view. setupWebView prepares the view first; its client sends tel: and
 * mailto: links to the dialer and mail apps after tracking them, and loads every other link in
 * place. getStringFromFile and convertStreamToString are public static helpers that read a file
 * into one string.
 */
package com.fennotix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennotix.TinyApplication;
import com.fennotix.model.Model;
import com.fennotix.util.Storage;
import com.fennotix.util.TrackingUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DealDetailFragment extends FragmentActivity {
	
       private static final String TAG = DealDetailFragment.class.getName();
       public static String EXTRA_DEAL_ID; // unique deal id of this deal
       
       /**
        * Id read from the launching intent; it names both the saved HTML file and the deal marked
        * active in the markup.
        */
       private String mDealID;
       private WebView mWebView;
       
       @Override
       protected void onCreate(Bundle savedInstanceState) {
              super.onCreate(savedInstanceState);
              requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title
              mWebView = new WebView(this);
              setContentView(mWebView);
              
              mDealID = getIntent().getStringExtra(EXTRA_DEAL_ID);

              Storage s = new Storage();
              
              // path to our template of all the active deals table (the deal is highlighted within this)
              String fpath_deals_rendered_template = Storage.getSDCardRoot() + Storage.getSaveWebDir() + "deals_rendered.tpl.html";

              // path to the rendered deal detail html (with just one deal showing in it)
                    String filename_ = mDealID + ".html";
              String rendered_deal_detail_fpath = "file://" + Storage.getSDCardRoot() + Storage.getSaveWebDir() + filename_;
              
              setupWebView(this.getApplicationContext(), mWebView, rendered_deal_detail_fpath);
              
              String contents_ = "";
              
              // If the template can't be read, contents_ stays empty, so the replacements below
              // change nothing and an empty page is both saved and shown.
              try {
                     contents_ = DealDetailFragment.getStringFromFile(fpath_deals_rendered_template); // .. read in from file system
              } catch (Throwable t) {
                     Log.e(TAG, "Failed to read file from the file system.", t);
              }
              
              // Here we render down the contents (the template for the deals_rendered file) to a rendered deal modal
              // (needs remove styes and add active modal deal highlighting)
              contents_ = this.renderActiveDeal( contents_, mDealID );
              
              // Save upaded version of file
              if (isInsideDir(Storage.getSDCardRoot() + Storage.getSaveWebDir(), filename_)) {
                     // Reached only when the name built from the id resolves inside the web
                     // directory, so an id such as ../x never leads to a write elsewhere.
                     s.storeHTMLFile(filename_, contents_);
              } else {
                     Log.w(TAG, "Deal file name resolves outside the web directory: " + filename_);
              }
              
              String mime = "text/html";
              String encoding = "UTF-8";

              // Relative links, images and styles in the page resolve against the model's base
              // directory URL, not against the location of the saved file.
              String baseUrl = Model.getBaseDirUrl();
              if(TinyApplication.VERBOSE) Log.v("com.fennotix","deal detail contents: " + contents_);
              mWebView.loadDataWithBaseURL(baseUrl, contents_, mime, encoding, null);
       }

       /**
        * Resolves both paths canonically, which collapses .. segments and symbolic links, then
        * requires the target to start with the base plus a separator. For dir /sd/web and name
        * ../a.html the target becomes /sd/a.html, which fails. The added separator also stops
        * /sd/web2/a.html from counting as inside /sd/web. Any IOException counts as outside.
        */
       private static boolean isInsideDir(String dir, String filename) {
              try {
                     File base = new File(dir).getCanonicalFile();
                     File target = new File(base, filename).getCanonicalFile();
                     return target.getPath().startsWith(base.getPath().endsWith(File.separator)
                                   ? base.getPath() : base.getPath() + File.separator);
              } catch (IOException e) {
                     return false;
              }
       }

       /**
        * Reads line by line and appends \n after each line, so \r\n endings come out as \n and
        * non-empty text always ends with a newline; an empty stream gives an empty string. Bytes
        * are decoded with the platform default charset, and the stream is left for the caller to
        * close.
        */
       public static String convertStreamToString(InputStream iS) throws Exception{
              BufferedReader r = new BufferedReader(new InputStreamReader(iS));
              StringBuilder toRet = new StringBuilder();
              String line = null;
              while((line = r.readLine()) != null) toRet.append(line).append("\n");
              return toRet.toString();
       }
       
       /**
        * Path and filename of html file to read
        * @param filepath
        * @return String from contents of file loaded
        * @throws Exception
        */
       public static String getStringFromFile(String filepath) throws Exception{
              File fl = new File(filepath);
              // The stream is closed here after a successful read. Exceptions from opening or
              // reading go to the caller, and onCreate logs them.
              FileInputStream fIn = new FileInputStream(fl);
              String ret = convertStreamToString(fIn);
              fIn.close();
              return ret;
       }
       
       /**
        * Render down the contents (the template for the deals_rendered file) to a rendered deal modal
        * @param dealPage
        * @param Id
        * @return dealPage with the deal id highlighted
        */
       private String renderActiveDeal(String dealPage, String Id)
       {
              // Change background of body to black
              dealPage = dealPage.replaceAll("<body", "<body style=\"background-color:black;\"");
              
              // Modify the deal view to not display (just the document)
              dealPage = dealPage.replaceAll("id=\"dealsView\"", "id=\"dealsView\" style=\"display:none;\"");
              
              // Modify the modal deal to be active
              dealPage = dealPage.replaceAll("id=\"dealsModal\"", "id=\"dealsModal\" class=\"active\"");

              // Make sure the deal with Id we are trying to view is active
              // simple regex to match the closing double quote of the class attribute followed by whitespace(s) followed by the unique Id
              String idPattern = "\"\\s*id=\"" + Id;

              // With Id 42, text such as class="deal" id="42" matches from the closing quote of
              // the class value and becomes class="deal active" id="42". This marks that deal
              // active and leaves the other deals in the table untouched.
              dealPage = dealPage.replaceAll(idPattern, " active\" id=\"" + Id);
              
              // Modify the modal deal header to NOT show the back button
              dealPage = dealPage.replaceAll("<nav class=\"back\">\\s*<a href=\"#\">Done</a>\\s*</nav>", "");

              return dealPage;
              
       }
       
       public void setupWebView(Context context, WebView webview, String urlToLoad)
       {
              // Starts from an empty cache and history before any page of this deal is loaded.
              webview.clearCache(true);
              webview.clearHistory();
              webview.invalidate();

              // Hide the scrollbars.
              webview.setHorizontalScrollBarEnabled(false);
              webview.setVerticalScrollBarEnabled(false);
              webview.setHorizontalScrollbarOverlay(false);

              // Transparent background
              webview.setBackgroundColor(Color.TRANSPARENT);

              // Make a more robust web view (the default does not permit phone links
              // for example)
              HelloWebViewClient webViewClient = new HelloWebViewClient();
              webViewClient.shouldOverrideUrlLoading(webview, urlToLoad);
              
              webview.setWebViewClient(webViewClient);

              WebSettings webvSet = webview.getSettings();
              // LOAD_CACHE_ONLY makes the view take resources from its cache and never from the
              // network.
              webvSet.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
              webvSet.setDefaultTextEncodingName("utf-8");
       }

       /**
        * Returns true for every URL, so the web view never handles navigation itself. tel: and
        * mailto: links are tracked and handed to other apps through dial and send-to intents; all
        * other links are loaded back into the same view.
        */
       private class HelloWebViewClient extends WebViewClient {
              @Override
              public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	  
            	  // The app id goes into the tracked event's path, which has the form /<app
            	  // id>/<smartphone label>.
            	  String AppId = TinyApplication.getAppId();
            	  
                  if (url.startsWith("tel:")) {
                	  	//Track calls as well as opening the dialer app
                	  	TrackingUtils.trackEvent(DealDetailFragment.this.getApplicationContext(),
                	  							 "/" + AppId + "/" + TrackingUtils.ANDROID_SMARTPHONE_LABEL,
                	  							 TrackingUtils.EVENT_ACTION_DEALS,
                	  							 TrackingUtils.EVENT_LABEL_ON_CALL);
                	  
                      Intent intent = new Intent(Intent.ACTION_DIAL,
                              Uri.parse(url));
                      startActivity(intent);
                  }
                  else if (url.startsWith("mailto:")) {
                	  	//Track emails as well as opening the mail app
                	  	TrackingUtils.trackEvent(DealDetailFragment.this.getApplicationContext(),
                	  							 "/" + AppId + "/" + TrackingUtils.ANDROID_SMARTPHONE_LABEL,
                	  							 TrackingUtils.EVENT_ACTION_DEALS,
                	  							 TrackingUtils.EVENT_LABEL_ON_EMAIL);
                	  
                      Intent intent = new Intent(Intent.ACTION_SENDTO,
                              Uri.parse(url));
                      startActivity(intent);
                  }
                  else
                  {
                     view.loadUrl(url);
                  }
                  return true;
              }

              // Loading errors are ignored
              @Override
              public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
              {
              }
       }


}
