/*
 * Stand-in for the Google Maps SDK's Polyline. The real map lives in Google Play services, which
 * these machines lack; the line is held, not drawn. getPoints, getColor and getPattern are for tests.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final int color;
    private final float width;
    private final List<PatternItem> pattern;
    private List<LatLng> points = new ArrayList<>();

    /**
     * Made by GoogleMap.addPolyline; owner is the map's list of polylines.
     */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        color = options.color;
        width = options.width;
        pattern = options.pattern;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void remove() {
        owner.remove(this);
    }
}
