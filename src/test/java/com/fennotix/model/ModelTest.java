/*
 * Unit tests of the content model, run on the sample app's content.json read with Jackson.
 * Writing, reading and writing again gives the same JSON, with 18 features, two push channels and
 * regions read into their subclasses. appFeatureForName matches case-sensitively and falls back to
 * the shared EMPTY feature. Remote file URLs carry a width only when one is asked for.
 * updateStampedField recounts the stamped flags.
 */
package com.fennotix.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ModelTest {

    /**
     * Prefix of every remote file URL in the sample; the tests append the file name and, where
     * asked, the width.
     */
    private static final String FILES = "http://primary.example/File?app=sample&name=";

    private static AppContent sampleApp() throws Exception {
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds stubs/.
        return new ObjectMapper().readValue(new File("stubs/data/apps/sample/content.json"), AppContent.class);
    }

    @Test
    public void theSampleAppReadsIntoTheModelAndIsCachedAndReadBackUnchanged() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        String cached = mapper.writerWithType(AppContent.class).writeValueAsString(sampleApp());
        AppContent readBack = mapper.reader(AppContent.class).readValue(cached);
        // Comparing the two serialized strings, not the objects, checks the round trip field for
        // field without needing equals on the model classes.
        assertEquals(cached, mapper.writerWithType(AppContent.class).writeValueAsString(readBack));

        App app = readBack.getApp();
        assertEquals(18, app.getAppFeatures().size());
        assertEquals("[news, offers]", new java.util.TreeSet<>(app.getPushConfig().getChannels()).toString());
        TreeMap<String, String> regions = new TreeMap<>();
        for (Region region : app.getRegions()) {
            regions.put(region.getIdentifier(), region.getClass().getSimpleName());
        }
        // The TreeMap sorts by identifier, so the printed order is fixed whatever order the
        // regions come in.
        assertEquals("{counter=BeaconRegion, market=CircularRegion, shop=CircularRegion}", regions.toString());
        for (Region region : app.getRegions()) {
            if (region.getIdentifier().equals("market")) {
                CircularRegion market = (CircularRegion) region;
                assertEquals("2020-05-01 08:00:00 14:00:00 100", market.getStartDate() + " " + market.getStartTime() + " "
                        + market.getEndTime() + " " + market.getRadius());
            }
        }
    }

    @Test
    public void appFeatureForNameMatchesTheExactNameAndElseGivesEmptyItself() throws Exception {
        App app = sampleApp().getApp();
        assertEquals("Prices", app.appFeatureForName("priceList").getDisplayName());
        // A lower-case p is enough to miss, and a miss gives the very EMPTY instance, not null and
        // not a copy.
        assertSame(AppFeature.EMPTY, app.appFeatureForName("pricelist"));
        assertSame(AppFeature.EMPTY, app.appFeatureForName(null));
    }

    @Test
    public void theRemoteFileUrlsAreTheItemsFilesAtTheWidthOrAsTheyAre() throws Exception {
        App app = sampleApp().getApp();
        assertArrayEquals(new String[] {FILES + "gallery1.png&w=160", FILES + "gallery2.png&w=160", FILES + "gallery3.png&w=160"},
                app.appFeatureForName("gallery").getAllRemoteFileUrls(160));
        assertArrayEquals(new String[] {FILES + "intro.mp4"}, app.appFeatureForName("video").getAllRemoteFileUrlsNoWidth());
        assertArrayEquals(new String[0], app.appFeatureForName("info").getAllRemoteFileUrls(160));
        assertArrayEquals(new String[0], AppFeature.EMPTY.getAllRemoteFileUrlsNoWidth());
    }

    @Test
    public void updateStampedFieldCountsTheStampsThatAreStamped() {
        AppFeature loyalty = new AppFeature("loyalty");
        loyalty.setFeatureData(new FeatureData());
        List<Stamp> stamps = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Stamp stamp = new Stamp();
            stamp.setStamped(i == 1 || i == 3);
            stamps.add(stamp);
        }
        loyalty.getFeatureData().setStamps(stamps);
        // Starts from a wrong count of 4, so the result 2 can only come from recounting the flags
        // of stamps 1 and 3.
        loyalty.getFeatureData().setStamped(4);

        loyalty.updateStampedField();

        assertEquals(2, loyalty.getFeatureData().getStamped());
    }
}
