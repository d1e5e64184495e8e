/*
 * Stand-in for Google Play services' fused location API (LocationAvailability). The fused provider runs in Google
 * Play services, which these machines lack; this one hands on to Android's LocationManager and its
 * GPS provider, so fixes fed to the LocationManager (Robolectric: ShadowLocationManager
 * .simulateLocation) reach the app.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }

    @Override
    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + available + "]";
    }
}
