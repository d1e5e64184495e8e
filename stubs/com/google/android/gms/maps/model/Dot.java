/*
 * Stand-in for the Google Maps SDK's Dot line pattern item. The real map lives in Google Play
 * services, which these machines lack.
 */
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
}
