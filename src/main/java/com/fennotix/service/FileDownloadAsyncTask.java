package com.fennotix.service;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.URLUtil;

import com.fennotix.TinyApplication;
import com.fennotix.util.HttpUtils;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads URLs on a background thread into one directory and returns a map from URL to file.
 * Existing files are reused unless a fresh download is forced.
 */
public class FileDownloadAsyncTask extends AsyncTaskV2<String, Integer, Map<String, File>> {
    private static final String TAG = FileDownloadAsyncTask.class.getName();

    private File downloadedFile;
    private InputStream input;
    private int numberOfSubtasks;
    private OutputStream output;
    /**
     * This helps with not sending too many progress updates to the UI thread.
     */
    private int lastProgressPercentage = -1;

    private String dirPath;
    private Map<String, String> urlsToFileNames;
    /**
     * Only the four-argument constructor sets this. Otherwise it stays false, and files already on
     * disk are returned without downloading.
     */
    private boolean forceCacheRenew;

    /**
     * Downloads files from the given URLs into a directory, using the desired
     * file names when given and a hash of the URL otherwise.
     *
     * @param context used for the files dir when external storage isn't writeable
     * @param dirPath location to save the files to, can be null
     * @param urlsToFileNames the desired file names for the downloaded files
     */
    public FileDownloadAsyncTask(final Context context, final String dirPath, Map<String, String> urlsToFileNames) {
        if (dirPath == null) {
            if (Utils.isExternalStorageWriteable()) {
                if (TinyApplication.DEBUG) Log.d(TAG, "External storage is writeable, using it.");
                this.dirPath = Storage.getSDCardRoot() + Storage.getSaveDir();
            } else {
                if (TinyApplication.DEBUG)
                    Log.d(TAG, "External storage isn't writeable, using context.");
                this.dirPath = context.getFilesDir().getAbsolutePath();
            }
        } else {
            this.dirPath = dirPath;
        }

        final File downloadDir = new File(this.dirPath);
        // A plain file at the target path is deleted so that mkdirs can create the directory. A
        // failed mkdirs is only logged and the task proceeds.
        if (downloadDir.exists() && downloadDir.isFile()) {
            downloadDir.delete();
        }
        if (!downloadDir.exists()) {
            if (TinyApplication.DEBUG)
                Log.d(TAG, downloadDir.getPath() + " did not exist, creating it.");
            final boolean mkdirsSuccess = downloadDir.mkdirs();
            if (!mkdirsSuccess) {
                Log.e(TAG, "Mkdirs() failed for " + downloadDir);
            }
        }

        if (TinyApplication.DEBUG)
            Log.d(TAG, "Downloading files into :" + this.dirPath);

        // map the urls to file names
        this.urlsToFileNames = (urlsToFileNames == null) ? new HashMap<String, String>() : urlsToFileNames;
    }

    public FileDownloadAsyncTask(final Context context) {
        this(context, null, null);
    }

    public FileDownloadAsyncTask(final Context context, Map<String, String> urlsToFileNames) {
        this(context, null, urlsToFileNames);
    }

    public FileDownloadAsyncTask(final Context context, String dirPath) {
        this(context, dirPath, null);
    }

    public FileDownloadAsyncTask(final Context context, final String dirPath, Map<String, String> urlsToFileNames, boolean forceCacheRenew) {
        this(context, dirPath, urlsToFileNames);
        this.forceCacheRenew = forceCacheRenew;
    }

    /**
     * Downloads the files and provides the progress percentage so a progress
     * UI can be displayed.
     *
     * @param urls array of urls to download files from
     * @return a map of full URLs to the downloaded files
     */
    @Override
    protected Map<String, File> doInBackground(String... urls) {
        Map<String, File> result;
        // A null array yields an empty map and progress 100. Null entries in the array are
        // skipped, but they still count toward numberOfSubtasks.
        if (urls == null) {
            Log.e(TAG, "Array of URLs to download is null.");
            onProgressUpdate(100);

            result = new HashMap<>();
        } else {
            numberOfSubtasks = urls.length;
            result = new LinkedHashMap<>(numberOfSubtasks);
            if (TinyApplication.DEBUG)
                Log.d(TAG, "Downloading from " + numberOfSubtasks + " urls.");

            for (String url : urls) {
                // if url is not good, continue
                if (url == null) {
                    continue;
                }

                // A URL is tried up to three times, with a 10 second pause after each miss, until
                // downloadFile returns a file. downloadFile returns null for a blank url, a failed
                // request, an answer other than 200 and a download that breaks off; a URL that
                // still has no file is left out of the result.
                int maxRetries = 3;
                File downloadedFile = null;

                while (maxRetries > 0 && downloadedFile == null) {
                    downloadedFile = downloadFile(url);
                    if (downloadedFile == null) {
                        SystemClock.sleep(10 * 1000);
                        maxRetries--;
                    }
                }
                if (downloadedFile == null) {
                    continue;
                }

                float percent;
                // calculate the stats
                result.put(url, downloadedFile);
                float itemIndex = result.size();

                percent = itemIndex / numberOfSubtasks;
                int percentNumber = (int) (100 * percent);
                onProgressUpdate(percentNumber);
            }

            int downloadedNumber = result.size();

            if (TinyApplication.DEBUG)
                Log.d(TAG, "Downloaded " + downloadedNumber + " from " + numberOfSubtasks);

            onProgressUpdate(100);
        }

        return result;
    }

    /**
     * Downloads a single file, reporting the progress when there is only one
     * file to download.
     *
     * @param url the url to download the file from
     * @return the file or null
     */
    private File downloadFile(String url) {
        File resultFile = null;

        if (url != null && url.length() >= 1) {
            // An invalid URL is only logged. The request is still attempted, and a failing URI
            // constructor ends up in the catch below.
            boolean isValidUrl = URLUtil.isValidUrl(url);
            if (!isValidUrl) {
                Log.w(TAG, "Invalid url: " + url);
            }
            // see if we have a good file name for this one
            String fileName = urlsToFileNames.get(url);

            if (fileName == null) {
                // Without a desired name, the file is named by a hash of the URL, so the same URL
                // maps to the same cached file.
                fileName = Utils.hashUrlString(url);
            }

            // this is the new storage for this file
            downloadedFile = new File(dirPath, fileName);

            if (TinyApplication.VERBOSE)
                Log.v(TAG, url + " => " + downloadedFile.getAbsolutePath());

            // if there is already an existing file don't download it again
            boolean targetExists = downloadedFile.exists();
            if (targetExists && !forceCacheRenew) {
                if (TinyApplication.VERBOSE)
                    Log.v(TAG, url + " => Cache hit.");
                return downloadedFile;
            }

            // a fresh download was requested
            if (targetExists) {
                downloadedFile.delete();
            }

            HttpClient client = null;
            try {

                client = new DefaultHttpClient();
                HttpUtils.setTrackingFriendlyUserAgent(client);
                URI uri = new URI(url);
                HttpGet httpUriRequest = new HttpGet(uri);
                HttpResponse httpResponse = HttpUtils.getHttpResponse(client, httpUriRequest);

                if (httpResponse == null || httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Log.w(TAG, "Failed to download " + url);
                    return null;
                }

                HttpEntity entity = httpResponse.getEntity();
                InputStream in = entity.getContent();
                input = new BufferedInputStream(in);

                String path = downloadedFile.getAbsolutePath();
                output = new FileOutputStream(path);

                // unknown length will be returned by some Web servers, in that
                // case we default to 5MB for the progress calculation
                int fileSize = (int) entity.getContentLength();
                if (fileSize == -1) {
                    fileSize = 5000000;
                }

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;

                    output.write(data, 0, count);

                    // send progress update only when we're not in a multi task
                    // configuration
                    if (numberOfSubtasks <= 1) {
                        float percent = ((float) total / fileSize) * 100;
                        int pInt = (int) percent;

                        // send the progress update to the UI thread
                        if (pInt > lastProgressPercentage) {
                            onProgressUpdate(pInt);
                            lastProgressPercentage = pInt;
                        }
                    }
                }

                if (!downloadedFile.exists()) {
                    Log.e(TAG, downloadedFile.getAbsolutePath() + " does not exist after a seemingly successful donwload process.");
                }

                if (downloadedFile.length() < 1) {
                    Log.e(TAG, "File size is zero for " + url);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Failed to download the file " + url, t);
                // What was written is not the file: it goes, and the download counts as failed.
                downloadedFile.delete();
                return null;
            } finally {
                // The output is flushed and closed before the input, then the client's
                // connections. A close failure is only logged.
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Can't to close the streams used during download.");
                }
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }

            if (downloadedFile == null) {
                Log.e(TAG, "File object is null.");
            }

            if (!downloadedFile.canRead()) {
                Log.w(TAG, "File not readable: " + downloadedFile.getAbsolutePath());
            }

            resultFile = downloadedFile;

        } else {
            Log.e(TAG, "The download url is blank.");
        }

        return resultFile;
    }

    /**
     * This is set in the constructor.
     *
     * @return the dirPath
     */
    public String getDirPath() {
        return dirPath;
    }

}
