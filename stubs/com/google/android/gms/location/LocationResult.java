/*
 * Stand-in for Google Play services' fused location API (LocationResult). The fused provider runs in Google
 * Play services, which these machines lack; this one hands on to Android's LocationManager and its
 * GPS provider, so fixes fed to the LocationManager (Robolectric: ShadowLocationManager
 * .simulateLocation) reach the app.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    @Override
    public String toString() {
        return "LocationResult" + locations;
    }
}
