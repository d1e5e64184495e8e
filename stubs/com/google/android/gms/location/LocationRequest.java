/*
 * Stand-in for Google Play services' fused location API (LocationRequest). The fused provider runs in Google
 * Play services, which these machines lack; this one hands on to Android's LocationManager and its
 * GPS provider, so fixes fed to the LocationManager (Robolectric: ShadowLocationManager
 * .simulateLocation) reach the app.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    long fastestInterval;
    int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
