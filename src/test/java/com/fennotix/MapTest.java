package com.fennotix;

import static org.junit.Assert.assertTrue;

import com.fennotix.fragment.features.appsme.MapFeatureFragment;

import org.junit.Test;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapTest extends AppTestBase {

    @Test
    public void theMapImageIsDownloadedAndShown() {
        host.start();
        String map = AppHost.html(host.page(MapFeatureFragment.class));
        Matcher image = Pattern.compile("<img src=\"file://([^\"]*)\" alt=\"Map\">").matcher(map);
        assertTrue(map, image.find());
        assertTrue(new File(image.group(1)).length() > 0);
        assertTrue(map.contains("<img src=\"viewmap.png\" alt=\"Open in maps\">"));
    }
}
