/*
 * Stand-in for the Google Maps SDK's OnMapReadyCallback. The real map lives in Google Play
 * services, which these machines lack; SupportMapFragment here hands its GoogleMap stand-in to it.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
