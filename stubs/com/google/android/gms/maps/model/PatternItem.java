/*
 * Stand-in for the Google Maps SDK's PatternItem, the base of Dash, Dot and Gap. The real map lives
 * in Google Play services, which these machines lack; line patterns are only held, not drawn.
 */
package com.google.android.gms.maps.model;

public class PatternItem {

    PatternItem() {
    }
}
