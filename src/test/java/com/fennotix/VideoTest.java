/*
 * Checks that the video page plays a downloaded local file that is not empty. Tapping the page's
 * connection bridge URL must make it load a JavaScript call to onConnection(true) while the
 * network is up.
 */
package com.fennotix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fennotix.fragment.features.appsme.VideoFeatureFragment;

import org.junit.Test;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoTest extends AppTestBase {

    @Test
    public void theVideoIsDownloadedAndTheBridgeAnswersTheConnectivityQuestion() {
        host.start();
        WebView video = host.page(VideoFeatureFragment.class);
        Matcher source = Pattern.compile("<video src=\"file://([^\"]*)\"").matcher(AppHost.html(video));
        assertTrue(source.find());
        assertTrue(new File(source.group(1)).length() > 0);

        assertTrue(AppHost.tap(video, "file:///ConnectWhatEverStringYouMadeUpButMakeItLongAndRandom$onConnection"));
        // The bridge answers by loading a javascript: URL into the same WebView, so the last
        // loaded URL is its reply.
        String answer = shadowOf(video).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:try {onConnection(true);"));
    }
}
