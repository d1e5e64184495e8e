/*
 * Draws a flight on a map as one solid polyline per segment, each with a start marker and, once
 * closed, a stop marker, plus a dotted polyline bridging each pause between consecutive segments.
 * setFlight builds these wrappers from a stored flight's segments, and addedPosition and paused
 * extend them live when this object is the flight's listener. show attaches everything to a map
 * once; wrappers built before that are held and shown then, and later ones receive the map
 * directly. newFlight removes the old lines, rebuilds them and registers this object as the new
 * flight's listener.
 */
package com.braleza.aviator.flights;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

@SuppressWarnings("all")
public class FlightViewWrapper implements FlightListener{
    static final String data = "0iksZTZVaNiF6z+TCqxA4uuvwnndYBcHeiFPbVwwagb+SRQWUJ5DKcRpkelYDRoaJ7nHiCfJW+ii";
	static final String data2 = "f45c9";

    /**
     * Option templates shared by every wrapper; the pause template differs only by its dot-and-gap
     * pattern.
     */
    private static final PolylineOptions segmentPO = new PolylineOptions().color(Color.YELLOW).width(3);
    private static final PolylineOptions pausePO = new PolylineOptions().color(Color.YELLOW).width(3).pattern(Arrays.asList(new Dot(), new Gap(10)));
    private static final float MARKER_START_HUE = BitmapDescriptorFactory.HUE_RED;
    private static final float MARKER_STOP_HUE = BitmapDescriptorFactory.HUE_BLUE;

    private Flight flight;

    /**
     * Kept in flight order; the last entry is the open segment that live positions are appended
     * to.
     */
    private final LinkedList<PolylineViewWrapper> segmentPolylines = new LinkedList<>();
    private final LinkedList<PolylineViewWrapper> pausePolylines = new LinkedList<>();
	private final Context context;

    /**
     * Null until show is called; once set, later show calls return early.
     */
    private GoogleMap map;

    public FlightViewWrapper(Flight flight, final Context context) {
    	this.context = context;
        setFlight(flight);
    }

    /**
     * Each segment path must hold at least one position, because getFirst and getLast throw
     * NoSuchElementException on an empty LinkedList. Three segments give three segment lines and
     * two pause lines.
     */
    private void setFlight(Flight flight) {
        this.flight = flight;

        Position lastPosition = null;
        for (Segment segment : flight.getSegments()) {
            LinkedList<Position> path = segment.getPath();

            //add pause polyline
            if (segment != flight.getSegments().getFirst()) {
                // No map is passed here; the line is shown just below only if a map is already
                // attached.
                PolylineViewWrapper pvw = new PolylineViewWrapper(pausePO, null, null, 0);
                pvw.addPosition(lastPosition);
                pvw.addPosition(path.getFirst());
                pausePolylines.add(pvw);
                if (map != null)
                    pvw.show(map);
            }

            //add segment polyline
            PolylineViewWrapper pvw = new PolylineViewWrapper(segmentPO, createStartMarker(path.getFirst()), null, path.getFirst().alt);
            segmentPolylines.add(pvw);
            for (Position position : path) {
                pvw.addPosition(position);
            }
            lastPosition = path.getLast();
            // Every segment but the last is closed with a stop marker; the last one stays open for
            // further positions unless the flight is paused.
            if (segment != flight.getSegments().getLast() || flight.isPaused())
                pvw.finish(createStopMarker(lastPosition), null);
            if (map != null)
                pvw.show(map);

        }
    }

    public void newFlight(Flight flight) {
        // Old lines are taken off the map before both lists are cleared, so the rebuild starts
        // empty.
        for (PolylineViewWrapper pvw : pausePolylines) {
            pvw.remove();
        }
        for (PolylineViewWrapper pvw : segmentPolylines) {
            pvw.remove();
        }
        segmentPolylines.clear();
        pausePolylines.clear();

        setFlight(flight);

        flight.setListener(this);
    }

    /**
     * A second call is ignored whatever map it passes, so no line is added to a map twice.
     */
    public void show(GoogleMap map) {
        if (this.map != null)
            return;
        this.map = map;

        for (PolylineViewWrapper pvw : segmentPolylines) {
            pvw.show(map);
        }

        for (PolylineViewWrapper pvw : pausePolylines) {
            pvw.show(map);
        }

    }

    @Override
    public void addedPosition(boolean isNew, Position last, LatLng ll, double alt, long time, double distance, double pressureAltitude) {
        // Copies the reported values into a Position2 so a live point can be added to polylines in
        // the same way as a stored position.
        Position2 p = new Position2();
        p.pos = ll;
        p.alt = alt;
        p.time = time;
        p.pressAlt = pressureAltitude;

        // A new segment first gets a dotted bridge from the previous last position to this point,
        // but only if an earlier segment line exists and last is not null. It then gets a fresh
        // segment line with a start marker, drawn at once if a map is attached.
        if (isNew) {
            if (!segmentPolylines.isEmpty() && last != null) {
                PolylineViewWrapper pvw = new PolylineViewWrapper(pausePO, null, map, 0);
                pvw.addPosition(last);
                pvw.addPosition(p);
                pausePolylines.add(pvw);
            }
            PolylineViewWrapper pvw = new PolylineViewWrapper(segmentPO, createStartMarker(p), map, p.alt);
            segmentPolylines.add(pvw);
        }
        // Needs at least one segment line, from setFlight or an earlier isNew call; with an empty
        // list getLast throws NoSuchElementException.
        segmentPolylines.getLast().addPosition(p);
    }

    @Override
    public void paused(final int idx) {
        // Closes the open segment line with a stop marker at the flight's last position; idx is
        // passed through to finish unchanged.
        segmentPolylines.getLast().finish(idx, createStopMarker(flight.getLastPosition()), map);
    }

    /**
     * The start and stop markers differ only in title resource and hue; each title embeds the
     * position's time in the marker time format.
     */
    private MarkerOptions createStartMarker(Position pos) {
        return new MarkerOptions().position(pos.pos)
                .title(String.format(Locale.getDefault(), context.getString(R.string.point_start), Aviator.instance.markerTimeFormat.format(pos.time)))
                .icon(BitmapDescriptorFactory.defaultMarker(MARKER_START_HUE));
    }

    private MarkerOptions createStopMarker(Position pos) {
        return new MarkerOptions().position(pos.pos)
                .title(String.format(Locale.getDefault(), context.getString(R.string.point_stop), Aviator.instance.markerTimeFormat.format(pos.time)))
                .icon(BitmapDescriptorFactory.defaultMarker(MARKER_STOP_HUE));
    }

}
