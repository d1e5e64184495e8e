/*
 * Stand-in for the Google Maps SDK's CameraUpdate. The real map lives in Google Play services, which
 * these machines lack. It holds the camera position that GoogleMap.moveCamera/animateCamera apply.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
