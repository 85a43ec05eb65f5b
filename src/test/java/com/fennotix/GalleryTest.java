/*
 * Starts the app and checks that the gallery page shows exactly three thumbnails, each a non-empty
 * local file. It taps the second link and launches the intent this starts as an
 * ImageDetailActivity. Once that screen's image view holds a bitmap, it checks the "2 / 3" title
 * and a bitmap 200 pixels wide.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.fennotix.activity.ImageDetailActivity;
import com.fennotix.fragment.features.appsme.GalleryFeatureFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GalleryTest extends AppTestBase {

    @Test
    public void thumbnailsAreDownloadedAndTappingOneOpensTheImage() {
        host.start();
        WebView gallery = host.page(GalleryFeatureFragment.class);
        Matcher thumbnails = Pattern.compile("<img src=\"file://([^\"]*)\"").matcher(AppHost.html(gallery));
        int count = 0;
        while (thumbnails.find()) {
            assertTrue(thumbnails.group(1), new File(thumbnails.group(1)).length() > 0);
            count++;
        }
        assertEquals(3, count);

        List<String> links = AppHost.links(gallery);
        // Index 1 is the second link, which is why the detail title reads "2 / 3".
        assertTrue(AppHost.tap(gallery, links.get(1)));
        // Robolectric only records the started intent, so the test launches it itself through the
        // host.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ImageDetailActivity detail = host.launch(started);
        // The image arrives asynchronously; reading the bitmap before the drawable is a
        // BitmapDrawable would fail the cast.
        host.runUntil(() -> imageOf(detail).getDrawable() instanceof BitmapDrawable, 10000);

        assertEquals("2 / 3", detail.getTitle().toString());
        assertEquals(200, ((BitmapDrawable) imageOf(detail).getDrawable()).getBitmap().getWidth());
    }

    /**
     * Expects the ImageView as the first child of the activity's content view; any other layout
     * makes the cast throw.
     */
    private static ImageView imageOf(ImageDetailActivity detail) {
        return (ImageView) ((android.view.ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
    }
}
