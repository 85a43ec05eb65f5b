/*
 * Keeps Android proximity alerts in step with the circular regions in the app model, through one
 * process-wide instance bound to the application context. The set of regions being watched is
 * cached as JSON under MONITORED_REGIONS, and each start or stop adds the region to that cache or
 * removes it. That cache is what the next sync compares against. After a reboot,
 * synchronizeMonitoring re-arms every cached region. While the app runs, it compares the model's
 * circular regions with the cache; on any difference it stops all cached regions and starts all
 * model ones. Alerts fire as broadcasts to ProximityReceiver, which is registered on the context
 * at the first start.
 */
package com.fennotix.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.fennotix.TinyApplication;
import com.fennotix.model.App;
import com.fennotix.model.BeaconRegion;
import com.fennotix.model.CircularRegion;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;
import com.fennotix.model.Region;
import com.fennotix.util.Utils;

import java.util.Set;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.find;
import static com.google.common.collect.Sets.newHashSet;
import static com.google.common.collect.Sets.symmetricDifference;

public class LocationService {

    /**
     * Cache key for the JSON set of regions that currently have a proximity alert.
     */
    private static final String MONITORED_REGIONS = "com.fennotix.location.LocationService.MONITORED_REGIONS";

    private static final String TAG = LocationService.class.getName();
    /**
     * Created when the class initializes, through the no-argument constructor, which reads the
     * context from TinyApplication.
     */
    private static final LocationService INSTANCE = new LocationService();

    /** A reference to the application context. */
    private Context ctx = null;
    /** Lazily obtained LocationManager. */
    private LocationManager locationManager;
    /** The receiver registered for region broadcasts, once for all regions. */
    private ProximityReceiver receiver;

    private LocationService(Context context){
        this.ctx = context;
    }

    public static LocationService getInstance(){
        return INSTANCE;
    }


    /**
     * Regions that should be monitored might change during
     * the application's lifetime. In order for that to take effect
     * this method can be called.
     */
    public synchronized void synchronizeMonitoring(){
        // Public entry for the app-running case; the reboot case goes through the package-level
        // overload.
        synchronizeMonitoring(false);
    }

    /**
     * To be able to distinguish in which context this method is called.
     * <ul>
     * <li> 1. The application is starting or it is already running: If the
     * regions differ from the ones already being monitored, stop monitoring
     * the monitored regions and start monitoring the current ones.</li>
     * <li> 2. The device has been restarted: Start monitoring all stored
     * regions again.</li>
     * </ul>
     *
     * @param justRestarted <code>true</code> if the method is called just after
     *                      device startup.
     */
    synchronized void synchronizeMonitoring(boolean justRestarted){
        if(TinyApplication.INFO) Log.i(TAG, "synchronizeMonitoring(" + justRestarted + ")");

        try {
            // After a reboot the cache is the source; otherwise the model is compared against the
            // cache.
            if(justRestarted){
                synchronizeMonitoringAfterReboot();
            } else {
                synchronizeMonitoringAppIsRunning();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Fail in startMonitoring()", t);
        }
    }

    public Set<CircularRegion> getMonitoredRegions() {
        // Always read back from the cache; add and remove below change the returned set and write
        // it back in full.
        return ModelUtils.getCachedJsonAsSet(MONITORED_REGIONS, CircularRegion.class);
    }

    public boolean isMonitored(Region r){
        checkArgument(r != null, "Region is null.");
        // Relies on Region equality, since a plain Region is looked up in a set of CircularRegion.
        return getMonitoredRegions().contains(r);
    }

    protected Iterable<BeaconRegion> getBeaconRegions(){
        Iterable<BeaconRegion> result = filter(getRegions(), BeaconRegion.class);
        return result;
    }

    protected Iterable<CircularRegion> getCircularRegions(){
        Iterable<CircularRegion> result = filter(getRegions(), CircularRegion.class);
        return result;
    }

    /**
     * On any failure reading the model this returns an empty set. For example, with three cached
     * regions, a running sync then sees a difference and stops all three while starting none.
     */
    protected Iterable<Region> getRegions(){
        Set<Region> regions;
        try {
            App app = Model.getAppContent().getApp();
            regions = app.getRegions();
        } catch (Throwable t) {
            Log.e(TAG, "Fail in getRegions()", t);
            regions = newHashSet();
        }
        return regions;
    }

    protected Optional<Region> getRegionById(String identifier){
        Optional<Region> result;
        try {
            Iterable<Region> regions = getRegions();
            // find with a null default yields null when no id matches, which fromNullable turns
            // into absent.
            Region regionWithId = find(regions, new Region.FindById(identifier), null);
            result = fromNullable(regionWithId);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in getRegionById()" + identifier, t);
            Utils.persistentGeoLog("Fail in getRegionById()" + identifier + " => " + Throwables.getStackTraceAsString(t));
            result = absent();
        }
        return result;
    }

    protected Optional<CircularRegion> getCircularRegionById(String identifier){
        Optional<CircularRegion> result;
        try {
            Optional<Region> region = getRegionById(identifier);

            if(!region.isPresent()){
                result = absent();
            } else {
                Region regionOrig = region.get();

                // An id that matches a non-circular region is logged and treated as not found.
                if(!(regionOrig instanceof CircularRegion)){
                    Log.w(TAG, "Found a region that should be CircularRegion but it is not... => " + ModelUtils.asPrettyJson(regionOrig));
                    Utils.persistentGeoLog("Found a region that should be CircularRegion but it is not... => " + ModelUtils.asPrettyJson(regionOrig));
                    result = absent();
                } else {
                    CircularRegion circleRegion = (CircularRegion) regionOrig;
                    result = Optional.fromNullable(circleRegion);
                }

            }

        } catch (Throwable t) {
            Log.e(TAG, "Fail in getRegionById()" + identifier, t);
            Utils.persistentGeoLog("Fail in getRegionById()" + identifier + " => " + Throwables.getStackTraceAsString(t));
            result = absent();
        }
        return result;
    }


    private LocationService(){
        this(TinyApplication.getInstance().getApplicationContext());
    }


    private void synchronizeMonitoringAppIsRunning() {

        Iterable<CircularRegion> newRegionsIter = getCircularRegions();
        Set<CircularRegion> newRegions = newHashSet(newRegionsIter);
        Set<CircularRegion> monitoredRegions = getMonitoredRegions();

        // Example: model {A, B} and cache {B, C} give the difference {A, C}, which is not empty. B
        // and C are then stopped, and A and B are started, so B is re-armed too.
        boolean nothingChangedSinceLastSync = symmetricDifference(newRegions, monitoredRegions).isEmpty();

        if(nothingChangedSinceLastSync){

            if(TinyApplication.INFO) Log.i(TAG, "Skipping sync, nothing changed.");

        } else {

            // Every cached region is stopped, not only the changed ones, and each stop also drops
            // it from the cache.
            for (Region monitoredRegion : monitoredRegions) {
                stopMonitoring(monitoredRegion);
            }

            for (CircularRegion newRegion : newRegions) {
                startMonitoring(newRegion);
            }

        }

    }


    private void synchronizeMonitoringAfterReboot() {
        Set<CircularRegion> monitoredRegions = getMonitoredRegions();
        // Proximity alerts do not survive a reboot, so the cached regions are re-armed. Each start
        // writes its region back into the cache, where it is already present.
        for (CircularRegion circularRegion : monitoredRegions) {
            startMonitoring(circularRegion);
        }
    }

    private LocationManager getLocationManager() {
        // instanceof also serves as a null check, so the system service is looked up once and then
        // reused.
        if (locationManager instanceof LocationManager) {
            return locationManager;
        } else {
            Object object = ctx.getSystemService(Context.LOCATION_SERVICE);
            if (object instanceof LocationManager) {
                locationManager = (LocationManager) object;
                return locationManager;
            } else {
                throw new IllegalStateException("Failed to get LocationManager.");
            }
        }
    }

    private void stopMonitoring(Region r) {
        checkArgument(r != null, "Region is null.");

        // Built from the same request code, component and identifier as at start, so it matches
        // the earlier PendingIntent and removes that alert.
        PendingIntent pendingIntent = createPendingIntent(r);
        this.getLocationManager().removeProximityAlert(pendingIntent);

        removeMonitoredRegion(r);
    }

    private void startMonitoring(CircularRegion circleRegion) {
        checkArgument(circleRegion != null, "Region is null.");

        Double latitude = circleRegion.getLatitude();
        Double longitude = circleRegion.getLongitude();
        Integer radius = circleRegion.getRadius();
        // Radius and expiry must be non-null. Unboxing or getTime() throws otherwise. The alert
        // takes the time left until the expiry.
        long expiration = circleRegion.getExpiresAt().getTime() - System.currentTimeMillis();

        PendingIntent pendingIntent = createPendingIntent(circleRegion);
        // Latitude and longitude are unboxed here as well. Example of the expiration: an expiry
        // one hour ahead gives 3,600,000 ms.
        this.getLocationManager().addProximityAlert(latitude, longitude, radius.intValue(), expiration, pendingIntent);
        // Recorded in the cache only after the alert was added, so a failing addProximityAlert
        // leaves the region unrecorded.
        this.addMonitoredRegion(circleRegion);

        // One receiver serves all regions; it is created and registered at the first start only.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter(ProximityReceiver.ACTION);
            receiver = new ProximityReceiver();
            ctx.registerReceiver(receiver, filter);
        }

    }

    private PendingIntent createPendingIntent(Region r){
        checkArgument(r != null, "Region is null.");

        // The region's own request code keeps its PendingIntent apart from those of the other
        // regions.
        int requestCode = r.getPendingIntentRequestCode();
        Intent intent = new Intent(ctx, ProximityReceiver.class);
        intent.putExtra(Region.IDENTIFIER, r.getIdentifier());

        // With no flags, getBroadcast returns an existing matching PendingIntent as it is, keeping
        // the extras it had.
        int intentFlags = 0;
        PendingIntent result =  PendingIntent.getBroadcast(ctx, requestCode, intent, intentFlags);
        return result;
    }

    /**
     * Adds a circular region to the set of regions that
     * are monitored.
     *
     * @param circularRegion
     *         can be anything but null
     */
    private void addMonitoredRegion(CircularRegion circularRegion) {
        checkArgument(circularRegion != null, "Region is null.");

        Set<CircularRegion> regions = getMonitoredRegions();
        // Set semantics make adding an already-monitored region a no-op apart from the rewrite.
        regions.add(circularRegion);
        setMonitoredRegions(regions);
    }

    /**
     * Removes a region from the set of regions that
     * are monitored.
     *
     * @param r
     *         can be anything but null
     */
    private void removeMonitoredRegion(Region r) {
        checkArgument(r != null, "Region is null.");
        Set<CircularRegion> regions = getMonitoredRegions();
        // Removes by equality, so a Region that equals a cached CircularRegion is dropped.
        regions.remove(r);
        setMonitoredRegions(regions);
    }

    private void setMonitoredRegions(Set<CircularRegion> regions){
        checkArgument(regions != null, "regions are null.");
        // Overwrites the whole cached set with the given one.
        ModelUtils.cacheObjectAsJson(MONITORED_REGIONS, regions);
    }



}
