/*
 * Keeps a flight track's points and its polyline and marker options, so the drawn track can be
 * taken off a map and rebuilt on it later. The constructor and show create map objects when a map
 * is available. addPosition grows the line, and the finish methods set the stop marker, one of
 * them also trimming points. remove drops the map objects while the points and options stay for a
 * later show.
 */
package com.braleza.aviator.flights;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.MarkerStringBuilder;

import java.util.LinkedList;

class PolylineViewWrapper {
    static final String data = "lMpaUzho8bbhCxH23Zxy1qCOFsJljO/+iYzeMCErU6HXdMhurm58StDx7xdHRBtQzYhJkYfkTVmk";
    private final PolylineOptions po;
    /**
     * This list is passed to setPoints after every change. It still holds the track while the
     * polyline is off the map.
     */
    private final LinkedList<LatLng> points;
    private final MarkerOptions startMO;
    private final double startAltitude;
    private MarkerOptions stopMO;
    private Polyline polyline;
    private Marker start;
    private Marker stop;

    PolylineViewWrapper(PolylineOptions po, MarkerOptions startMO, GoogleMap map, double startAltitude) {
        this.po = po;
        this.points = new LinkedList<>();
        this.startMO = startMO;
        this.startAltitude = startAltitude;

        if (map != null) {
            polyline = map.addPolyline(po);

            if (startMO != null) {
                start = map.addMarker(startMO);
                // The tag carries a builder, so the marker text is produced on demand in the
                // current altitude unit.
                start.setTag(new StartMarkerBuilder(startMO.getTitle(), startAltitude));
            }
        }
    }

    void addPosition(Position pos) {
        points.add(pos.pos);
        if (polyline != null) {
            polyline.setPoints(points);
        }
    }

    void finish(int idx, MarkerOptions stopMO, GoogleMap map) {
        // Drops every point from idx onward, so an idx equal to the size removes nothing. The
        // polyline is then redrawn from the shortened list.
        points.subList(idx, points.size()).clear();

        if (polyline != null) {
            polyline.setPoints(points);
        }

        this.stopMO = stopMO;

        if (map != null && stopMO != null) {
            stop = map.addMarker(stopMO);
        }
    }

    void finish(MarkerOptions stopMO, GoogleMap map) {
        this.stopMO = stopMO;

        if (map != null && stopMO != null) {
            stop = map.addMarker(stopMO);
        }
    }

    /**
     * Needs a non-null map, unlike the constructor and finish. Objects already on a map are kept,
     * so a second call adds nothing.
     */
    void show(GoogleMap map) {
        // Re-adds whatever map objects are currently missing
        if (polyline == null) {
            polyline = map.addPolyline(po);
            polyline.setPoints(points);
        }

        if (start == null && startMO != null) {
            start = map.addMarker(startMO);
            start.setTag(new StartMarkerBuilder(startMO.getTitle(), startAltitude));
        }

        if (stop == null && stopMO != null) {
            stop = map.addMarker(stopMO);
        }
    }

    /**
     * Clears each reference after removing the object, so a later show knows to recreate it from
     * the stored options and points.
     */
    void remove() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }

        if (start != null) {
            start.remove();
            start = null;
        }

        if (stop != null) {
            stop.remove();
            stop = null;
        }
    }

    static class StartMarkerBuilder implements MarkerStringBuilder {
        private final double alt;
        private final String prefix;

        StartMarkerBuilder(final String prefix, final double alt) {
            this.prefix = prefix;
            this.alt = alt;
        }

        @Override
        public String buildMarkerString() {
            return prefix + " " +
                    Aviator.instance.cfg.altitudeUnit.print(alt);
        }
    }
}
