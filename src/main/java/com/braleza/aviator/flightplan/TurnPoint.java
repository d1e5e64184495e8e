package com.braleza.aviator.flightplan;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Element of the flight plan. LatLng is not Serializable, so the position is written as two
 * doubles.
 */
public class TurnPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private LatLng pos;
    private long timestamp; // time of the fix that reached this point, 0 when not reached

    public TurnPoint(String name, LatLng pos) {
        this.name = name;
        this.pos = pos;
    }

    /**
     * The read order must match writeObject: name, latitude, longitude, timestamp.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.name = (String) in.readObject();
        this.pos = new LatLng(in.readDouble(), in.readDouble());
        this.timestamp = in.readLong();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(name);
        out.writeDouble(pos.latitude);
        out.writeDouble(pos.longitude);
        out.writeLong(timestamp);
    }

    public String getName() {
        return name;
    }

    public LatLng getPos() {
        return pos;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * HTML for the map info window. The name is user text, so it is escaped.
     */
    public String getMarkerText() {
        StringBuilder sb = new StringBuilder("<b>").append(TextUtils.htmlEncode(name)).append("</b>");
        if (timestamp != 0)
            sb.append("<br/>").append(Aviator.instance.getString(R.string.fp_reached_at,
                    Aviator.instance.markerTimeFormat.format(timestamp)));
        return sb.toString();
    }

    @Override
    public String toString() {
        return "TurnPoint{" +
                "name='" + name + '\'' +
                ", pos=" + pos +
                ", timestamp=" + timestamp +
                '}';
    }
}
