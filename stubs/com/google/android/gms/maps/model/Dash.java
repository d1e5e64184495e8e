/*
 * Stand-in for the Google Maps SDK's Dash line pattern item. The real map lives in Google Play
 * services, which these machines lack; the length is only held.
 */
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = length;
    }
}
