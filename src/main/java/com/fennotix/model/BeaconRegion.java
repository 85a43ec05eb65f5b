package com.fennotix.model;

/**
 * A region around a beacon. Only circular regions are monitored, so this carries nothing beyond
 * Region.
 */
public class BeaconRegion extends Region {
}
