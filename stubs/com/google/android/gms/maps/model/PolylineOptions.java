/*
 * Stand-in for the Google Maps SDK's PolylineOptions. The real map lives in Google Play services,
 * which these machines lack; the options only hold what they are given.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class PolylineOptions {
    int color;
    float width;
    List<PatternItem> pattern;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        return this;
    }
}
