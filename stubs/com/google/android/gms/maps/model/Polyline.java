/*
 * Stand-in for the Google Maps SDK's Polyline. The real map lives in Google Play services, which
 * these machines lack; the line is held, not drawn. getPoints and getColor are for tests.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final int color;
    private List<LatLng> points = new ArrayList<>();

    /**
     * Made by GoogleMap.addPolyline; owner is the map's list of polylines.
     */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        color = options.color;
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

    public void remove() {
        owner.remove(this);
    }
}
