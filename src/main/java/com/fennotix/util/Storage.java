package com.fennotix.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.google.common.io.Files;
import com.fennotix.TinyApplication;
import com.fennotix.model.Model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for paths under external storage, copying assets there, merging base directories
 * and deleting files.
 */
public class Storage {

    private final static String TAG = Storage.class.getName();

    public static final String WEB_DIR = "web/";

    public static final String IMAGES_DIR = "images/";

    private static final String ASSETS_WEB_PATH = "web";

    /**
     * Overrides the package name used in getSaveDir. While it is null or empty, getSaveDir fills
     * it from the application.
     */
    private static String packageName;

    public static void setPackageName(String packageName) {
        Storage.packageName = packageName;
    }

    /**
     * A null context is only logged and is still returned to the caller.
     */
    private static Context getContext() {
        Context context = TinyApplication.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "The application's context is null.");
        }

        return context;
    }

    /**
     * Get the external storage permissions If true then we can read from the
     * storage If the second is true we can write to the storage
     */
    public boolean[] getExternalStorageState() {

        String state = Environment.getExternalStorageState();
        boolean extStorageAvailable = false;
        boolean extStorageWritable = false;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // can read and write the media
            extStorageAvailable = extStorageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // can only read the media
            extStorageAvailable = true;
            extStorageWritable = false;
        } else {
            // Can't read or write
            extStorageAvailable = extStorageWritable = false;
        }

        return new boolean[]{extStorageAvailable, extStorageWritable};
    }

    /**
     * Store Html file in the SDCard
     *
     * @return true, if successful
     */
    public boolean storeHTMLFile(String filePath, String content) {
        boolean success = false;
        if (content != null) {
            boolean[] state = getExternalStorageState();
            if (state[0] && state[1]) {

                File saveDir = new File(Environment.getExternalStorageDirectory(), getSaveWebDir());
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                File f = new File(saveDir, filePath.substring(
                        filePath.lastIndexOf("/") + 1));
                if (f.exists()){
                    f.delete();
                }

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(f.getPath());
                    // getBytes uses the platform default charset.
                    fos.write(content.getBytes());
                    success = true;
                } catch (IOException e) {
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        return success;
    }

    /**
     * Filters are extensions that include the dot, such as ".js", and matching files are skipped.
     * They apply only to the web assets; the images directory is always copied in full.
     */
    public static void cacheAssetsToSDCard(String baseDirPath, String ... filters){
        Context context = getContext();

        copyFileOrDir(context, ASSETS_WEB_PATH, baseDirPath, filters);

        // Copy the images directory too.
        copyFileOrDir(context, "images", baseDirPath);
    }

    /**
     * AssetManager.list gives an empty array for a file, so a path with no children is copied as a
     * file.
     */
    private static void copyFileOrDir(Context context, String path, String baseDirPath, String ... filters) {
        AssetManager assetManager = context.getAssets();
        String assets[] = null;
        try {
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(context, path, baseDirPath, filters);
            } else {
                // The directory made here sits under the SD root plus the save dir. copyFile
                // writes under baseDirPath and creates its own parent folders.
                String fullPath = getSDCardRoot() + getSaveDir() + path;
                Log.v(TAG, "fullPath=" + fullPath + " path=" + path);
                File dir = new File(fullPath);
                if (!dir.exists()) {
                    // mkdir rather than mkdirs is enough because the recursion reaches parents
                    // before their children.
                    dir.mkdir();
                }
                for (int i = 0; i < assets.length; ++i) {
                    copyFileOrDir(context, path + "/" + assets[i], baseDirPath, filters);
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "I/O Exception while copying", ex);
        }
    }

    private static void copyFile(Context context, String assetPath, String baseDirPath, String ... filters) {
        if (filters.length > 0) {
            // If extension filters have been defined, apply them.
            if (TinyApplication.VERBOSE) {
                Log.v(TAG, "Extension filters detected: " + Arrays.deepToString(filters));
            }

            // We can apply the filter.
            if (assetPath != null) {
                // Extension is everything from the last dot: "web/app.min.js" gives ".js". A path
                // without a dot is never filtered.
                int dotIndex = assetPath.lastIndexOf(".");
                String extension = dotIndex >= 0 ? assetPath.substring(dotIndex) : null;
                if (extension != null) {
                    // Go through all of the filters and return if the extension of the file is
                    // among them.
                    for (int i = 0; i < filters.length; i++) {
                        String filter = filters[i];
                        if (extension.equals(filter)) {
                            // Yes, the filter matches so simply return without doing anything.
                            return;
                        }
                    }
                }
            }
        }

        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {

            in = assetManager.open(assetPath);

            // There is no separator between the two parts, so baseDirPath must end with "/": "/x/"
            // + "web/a.js" gives "/x/web/a.js".
            String newFileName = baseDirPath + assetPath;
            File newFile = new File(newFileName);

            // The skip test compares sizes only. A changed asset with the same byte count is not
            // copied again, and a missing file has length 0, which is why exists() is also
            // checked.
            boolean sameSize = in.available() == newFile.length();
            if (newFile.exists() && sameSize) {
                if (TinyApplication.VERBOSE) {
                    Log.v(TAG, newFile.getPath() + " exists, skipping copy.");
                }
            }else{
                if (!newFile.getParentFile().exists()) {
                    if (TinyApplication.DEBUG) {
                        Log.d(TAG, newFile.getParentFile().getPath() + " does not exist, creating it.");
                    }

                    newFile.getParentFile().mkdirs();
                }

                String dstFilePath = newFile.getPath();
                if (TinyApplication.VERBOSE) {
                    Log.v(TAG, "src=" + assetPath + " dst=" + dstFilePath);
                }

                out = new FileOutputStream(dstFilePath);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }


        } catch (Throwable t) {
            Log.e(TAG, "Could not copy to: " + assetPath, t);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to close the streams.", e);
            }
        }
    }

    /**
     * Get Environment.getExternalStorageDirectory().toString()
     */
    public static String getSDCardRoot() {
        String ret = Environment.getExternalStorageDirectory().getAbsolutePath();
        return ret;
    }

    public static String getDownloadsDirPath() {
        File downloadsDir = null;
        try {
            downloadsDir = Storage.getDownloadsDir();
        } catch (Throwable t) {
            Log.e(TAG, "Error in getDownloadsDirPath()", t);
        }

        return downloadsDir.getPath();
    }

    /**
     * The public Downloads directory of the external storage.
     *
     * @return a File representing the Downloads folder on Android.
     */
    public static File getDownloadsDir() {
        File downloadsDir = null;
        try {
            downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } catch (Throwable t) {
            Log.e(TAG, "Error in getDownloadsDir()", t);
        }

        return downloadsDir;
    }

    /**
     * Get the directory where images are saved.
     */
    public static String getSaveImageDir() {
        String ret = getSDCardRoot() + getSaveDir() + "web/images/";
        return ret;
    }

    /**
     * Get the Save Web Directory
     */
    public static String getSaveWebDir() {
        String ret = getSaveDir() + "web/";
        return ret;
    }

    /**
     * Get the Save Directory for the given base directory name, ending with a /.
     */
    public static String getSaveDir(String filename) {
        String ret = getSaveDir() + filename + "/";
        return ret;
    }

    /**
     * Gets the path to the web folder as a string, ending with a /.
     *
     * @param baseDir Name of the base directory inside the save directory.
     * @return Path to the web folder as a string, ending with a /.
     */
    public static String getSaveWebDir(String baseDir) {
        String ret = getSDCardRoot() + getSaveDir(baseDir) + "web/";
        return ret;
    }

    /**
     * Copies files from the temporary base directory to the new one.
     */
    public static void mergeTmpAndNewBaseDirs() {
        // Check if assets are used.
        boolean assets = Model.baseDirPointsToAssetsFolder();
        if (assets) {
            mergeTmpAndNewBaseDirsAssets();
        } else {
            // The base dir is a folder.
            mergeTmpAndNewBaseDirsFile();
        }
    }

    private static void mergeTmpAndNewBaseDirsAssets(){
        Context context = TinyApplication.getInstance().getApplicationContext();

        try {
            AssetManager assMan = context.getAssets();
            String[] files = assMan.list("web");
            // The listing here is only logged; copyAssets does its own listing.
            Log.i(TAG, "assets length: " + files.length);

            String tmpPath = Model.getTemporaryBaseDirPath();
            // Copy files that came from the assets folder.
            copyAssets(tmpPath);

        } catch (Throwable e) {
            // Only the message is logged, not the exception.
            Log.e(TAG, "Error in mergeTmpAndNewBaseDirsAssets()");
        }
    }

    /**
     * Copies only the top-level entries of the assets "web" folder into path. Files that already
     * exist are kept, so the copies already in path win.
     */
    private static void copyAssets(String path) {
        Context context = TinyApplication.getInstance().getApplicationContext();

        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("web");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        for (String filename : files) {
            try {
                InputStream in = assetManager.open("web/" + filename);
                File outFile = new File(path, filename);
                if (!outFile.exists()){
                    OutputStream out = new FileOutputStream(outFile);
                    copyFile(in, out);
                    out.flush();
                    out.close();
                }
                in.close();
            } catch(IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            }
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies top-level files that exist in the base dir but not in the tmp dir into the tmp dir.
     * Files are matched by name only, subdirectories are skipped, and existing tmp files are never
     * overwritten. If either folder is missing, the code ends in the catch with nothing copied.
     */
    public static void mergeTmpAndNewBaseDirsFile(){
        try{
            // Get the paths.
            String baseDirPath = Model.getBaseDirPath();
            String tmpBaseDirPath = Model.getTemporaryBaseDirPath();

            // Ensure that the paths are valid.
            if (baseDirPath!= null && tmpBaseDirPath != null) {
                // This is a plain string comparison, so two spellings of the same folder count as
                // different.
                if (baseDirPath.equals(tmpBaseDirPath)) {
                    // Both are the same so they refer to the same folder so there's nothing to do here.
                    Log.w(TAG, "Base dir paths were the same.");
                } else {
                    // They differ. So now we have to check whether there are files in the
                    // baseDirPath that do not exist in the tmp folder.
                    if (TinyApplication.INFO) {
                        Log.i(TAG, "baseDirPath: " + baseDirPath + ", tmpBaseDirPath:" + tmpBaseDirPath);
                    }

                    // Get the directories.
                    File baseDir = new File(baseDirPath);
                    File tmpBaseDir = new File(tmpBaseDirPath);

                    File[] fromBaseDir = baseDir.listFiles();
                    File[] fromTmpBaseDir = tmpBaseDir.listFiles();
                    List<File> fromTmpBaseDirList = Arrays.asList(fromTmpBaseDir);

                    if (TinyApplication.DEBUG) {
                        // Show information for debugging purposes.
                        Log.d(TAG, "Base dir files: " + fromBaseDir.length + ", Tmp files count: " + fromTmpBaseDirList.size());
                    }

                    // Loop through all of the assets that came from the base dir path.
                    for (File asset : fromBaseDir) {

                        // Only files are merged; sub-directories are skipped.
                        if (!asset.isDirectory()) {
                            if (TinyApplication.VERBOSE) {
                                Log.v(TAG, "Checking tmp for " + asset);
                            }

                            // If you could not find a file that has the same name in the
                            // tmp folder.
                            boolean assetInTmp = false;
                            // The scan has no early exit, so each base file is checked against
                            // every tmp file.
                            for (File tmpAsset : fromTmpBaseDirList) {
                                // Check the file name.
                                if (tmpAsset.getName().equals(asset.getName())) {
                                    // This file exists in the tmp folder.
                                    assetInTmp = true;
                                }
                            }

                            // If the asset was not in the tmp folder, copy it there.
                            if (!assetInTmp) {
                                // Copy the file from the base directory to the tmp folder.
                                File destFile = new File(tmpBaseDir, asset.getName());
                                if (TinyApplication.VERBOSE) {
                                    Log.v(TAG, "Copying asset " + asset + " to " + destFile);
                                }

                                // Copy the file.
                                Files.copy(asset, destFile);
                            }
                        }
                    }
                }
            } else {
                Log.w(TAG, "One of the necessary base dir paths were null.");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error in mergeTmpAndNewBaseDirsFile()", t);
        }
    }

    /**
     * Get the Save Directory of the app's package, relative to the SD card root.
     */
    public static String getSaveDir() {
        // An empty name also triggers the fallback, and the result is stored back into
        // packageName.
        if(packageName == null || packageName.length() <1)
            packageName = TinyApplication.getInstance().getPackageName();

        // Starts with "/" and is relative to the SD root: "/Android/data/<package>/files/".
        String saveDir = "/Android/data/" + packageName + "/files/";

        return saveDir;
    }

    /**
     * Remove the file or folder at the given path recursively.
     *
     * @return true if the deletion succeeded.
     */
    public static boolean deleteDirRecursively(String path) {

        File f = new File(path);

        return deleteDirRecursively(f);
    }

    /**
     * Delete the dir recursively using the 'rm -rf' shell command.
     *
     * @return true if the command exited with 0.
     */
    public static boolean deleteDirRecursively(File f) {
        String filePath = f.getPath();
        String[] cmd = {"rm", "-rf", filePath};
        Runtime rt = Runtime.getRuntime();
        int exitValue = -1;
        try {
            Process p = rt.exec(cmd);
            exitValue = p.waitFor();
            if (exitValue != 0) {
                Log.d(TAG, "Failed to delete " + f);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to delete " + f, e);
        } catch (InterruptedException e) {
            Log.e(TAG, "Failed to delete " + f, e);
        }

        return (exitValue == 0);
    }

    /**
     * Deletes a file
     *
     * @param filePath Path of the file to delete.
     */
    public static void deleteFileAtPath(String filePath) {
        // A null or empty path is only warned about and nothing is deleted.
        if (filePath != null && filePath.length() >= 1) {
            try {
                File file = new File(filePath);
                deleteFile(file);
            } catch (Throwable t) {
                Log.e(TAG, "Error while deleting file at path " + filePath, t);
            }
        } else {
            Log.w(TAG, "filePath is blank, cannot delete the file.");
        }
    }

    /**
     * Delete a file IF it exists.
     */
    public static void deleteFileIfExists(File f) {
        if (f.exists()) {
            deleteFile(f);
        }
    }

    /**
     * Failures are logged, never thrown, and a non-empty directory is not removed.
     */
    public static void deleteFile(File f) {
        try {
            boolean deleted = f.delete();
            if (!deleted) {
                Log.w(TAG, "Can't delete file at: " + f.getPath());
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error while deleting  " + f.getPath(), t);
        }
    }

    /**
     * Removes the whole app save directory under the SD root, including the web and images copies.
     */
    public static void purgeFileCache() {
        String saveDirPath = getSDCardRoot() + getSaveDir();
        Log.d(TAG, "Purging file cache at " + saveDirPath);

        deleteDirRecursively(saveDirPath);
    }
}
