/*
 * Stand-in for the Google Maps SDK's Marker. The real map lives in Google Play services, which these
 * machines lack. The marker holds its options; its info window is shown over the map's view by the
 * GoogleMap stand-in.
 */
package com.google.android.gms.maps.model;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Marker {
    private final GoogleMap map;
    private final List<Marker> owner;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private float rotation;
    private Object tag;

    /**
     * Made by GoogleMap.addMarker; owner is the map's list of markers.
     */
    public Marker(GoogleMap map, List<Marker> owner, MarkerOptions options) {
        this.map = map;
        this.owner = owner;
        position = options.position;
        title = options.title;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        map.hideInfoWindow(this);
        owner.remove(this);
    }

    /**
     * For GoogleMap's taps: whether the touch at (x, y) falls on the icon anchored at (atX, atY).
     * An icon without size cannot be hit.
     */
    public boolean isHit(Context context, float atX, float atY, float x, float y) {
        int[] size = (icon != null ? icon : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).size(context);
        if (size[0] <= 0 || size[1] <= 0) {
            return false;
        }
        float left = atX - anchorU * size[0];
        float top = atY - anchorV * size[1];
        return x >= left && x <= left + size[0] && y >= top && y <= top + size[1];
    }

    @Override
    public String toString() {
        return "Marker{" + title + " at " + position + "}";
    }
}
