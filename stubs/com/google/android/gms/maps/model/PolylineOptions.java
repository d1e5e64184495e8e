/*
 * Stand-in for the Google Maps SDK's PolylineOptions. The real map lives in Google Play services,
 * which these machines lack. The options keep the colour only, as nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class PolylineOptions {
    int color;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        return this;
    }
}
