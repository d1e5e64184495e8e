/*
 * Stand-in for Google Play services' fused location API (LocationCallback). The fused provider runs in Google
 * Play services, which these machines lack; this one hands on to Android's LocationManager and its
 * GPS provider, so fixes fed to the LocationManager (Robolectric: ShadowLocationManager
 * .simulateLocation) reach the app.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
