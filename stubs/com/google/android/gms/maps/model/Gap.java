/*
 * Stand-in for the Google Maps SDK's Gap line pattern item. The real map lives in Google Play
 * services, which these machines lack; the length is only held.
 */
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
