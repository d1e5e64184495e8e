/*
 * Stand-in for the Google Maps SDK's CameraUpdateFactory. The real map lives in Google Play services,
 * which these machines lack. Only the update the app asks for is here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
