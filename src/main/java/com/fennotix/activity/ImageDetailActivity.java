/*
 * Shows one gallery image at full size. The intent carries the image's local file URL, the gallery
 * size and the gallery items. The image is looked up among the items by local URL, both to build
 * the "n / total" title and to find its remote URL. A file already on the device is shown at once;
 * otherwise a download task fetches the remote file, and the same local path is decoded when it
 * finishes.
 */
package com.fennotix.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.fennotix.model.FeatureItem;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Shows one gallery image full size, downloading it first when it is not on the device yet.
 */
public class ImageDetailActivity extends Activity {

	private static final String TAG = ImageDetailActivity.class.getName();

	public static final String NUMBER_OF_IMAGES = "NUMBER_OF_IMAGES";
	public static final String GALLERY_FEATURE_ITEMS = "GALLERY_FEATURE_ITEMS";
	public static final String EXTRA_IMAGE = "extra_image";

	private ImageView imageView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = new ImageView(this);
		setContentView(imageView);

		String localImageUrl = getIntent().getStringExtra(EXTRA_IMAGE);
		int numberOfImages = getIntent().getIntExtra(NUMBER_OF_IMAGES, 0);
		List<FeatureItem> featureItems = (List<FeatureItem>) getIntent().getSerializableExtra(GALLERY_FEATURE_ITEMS);

		int index = -1;
		// Scans the whole list, so when the URL appears more than once the last match wins; a null
		// list leaves index at -1.
		for (int i = 0; featureItems != null && i < featureItems.size(); i++) {
			if (featureItems.get(i).getLocalFileUrl().equals(localImageUrl)) {
				index = i;
			}
		}
		if (index < 0) {
			Log.e(TAG, "The image is not in the gallery: " + localImageUrl);
			finish();
			return;
		}
		// Example: the third of 10 images has index 2 and gets the title "3 / 10"; a missing count
		// extra shows as 0.
		setTitle((index + 1) + " / " + numberOfImages);

		// Only the path part of the local file URL is kept, to check for and decode the file.
		final File imageFile = new File(Uri.parse(localImageUrl).getPath());
		if (imageFile.exists()) {
			showImage(imageFile);
		} else {
			new FileDownloadAsyncTask(this, Storage.getSaveImageDir()) {
				@Override
				protected void onPostExecute(Map<String, File> result) {
					super.onPostExecute(result);
					// onPostExecute runs on the main thread, so the image view can be set here; it
					// decodes the same local path that was checked above.
					showImage(imageFile);
				}
			}.execute(featureItems.get(index).getRemoteFileUrl());
		}
	}

	private void showImage(File imageFile) {
		imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));
	}
}
