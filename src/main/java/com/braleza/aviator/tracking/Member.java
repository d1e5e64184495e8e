/*
 * Holds a position snapshot built from an Android Location or from a JSON object, and writes it
 * back to JSON with json(). Altitude, speed and bearing are optional. Each has a has* flag that is
 * set only when the source supplied the value. json() writes a key only when its flag is set, so
 * its output parsed by the JSONObject constructor gives back the same flags.
 */
package com.braleza.aviator.tracking;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds member position info. 
 * WARNING do not change KEY_* constants. They determine the fields of the JSON produced by {@link #json()} and read by {@link #Member(JSONObject)}
 */
public class Member {
	private static final String KEY_LAT = "lat";
	private static final String KEY_LON = "lon";
	private static final String KEY_ALT = "alt";
	private static final String KEY_SPEED = "speed";
	private static final String KEY_BEARING = "bearing";
	
	public boolean hasAlt;
	public boolean hasSpeed;
	public boolean hasBearing;
	
	public double lat;
	public double lon;
	public double  alt;
	public float speed;
	public float bearing;
	
	public Member(Location loc) {
		lat = loc.getLatitude();
		lon = loc.getLongitude();
		// The assignment inside each condition stores the flag and reads the value only when the
		// Location reports it; otherwise the field stays 0.
		if (hasAlt = loc.hasAltitude()) { alt = loc.getAltitude(); }
		if (hasSpeed = loc.hasSpeed()) { speed = loc.getSpeed(); }
		if (hasBearing = loc.hasBearing()) { bearing = loc.getBearing(); }
	}

	public Member(JSONObject jo) throws JSONException {
		lat = jo.getDouble(KEY_LAT);
		lon = jo.getDouble(KEY_LON);
		if (jo.has(KEY_ALT)) {
			alt = jo.getDouble(KEY_ALT);
			hasAlt = true;
		}
		if (jo.has(KEY_SPEED)) {
			// Speed and bearing are kept as float, so JSON doubles are narrowed here.
			speed = (float) jo.getDouble(KEY_SPEED);
			hasSpeed = true;
		}
		if (jo.has(KEY_BEARING)) {
			bearing = (float) jo.getDouble(KEY_BEARING);
			hasBearing = true;
		}
	}
	
	/** used to generate JSON */
	public String json() { 
		StringBuilder sb = new StringBuilder();
		// JSON is built by hand with Java's default number text, so lat 48.1 and lon 17.2 give
		// {"lat":48.1,"lon":17.2}.
		sb.append("{\"").append(KEY_LAT).append("\":").append(lat)
		  .append(",\"").append(KEY_LON).append("\":").append(lon);
		if (hasAlt) { sb.append(",\"").append(KEY_ALT).append("\":").append(alt); }
		if (hasSpeed) { sb.append(",\"").append(KEY_SPEED).append("\":").append(speed); }
		if (hasBearing) { sb.append(",\"").append(KEY_BEARING).append("\":").append(bearing); }
		return sb.append("}").toString();
	}

	@Override
	public String toString() {
		return new StringBuilder().append("Member{")
			  .append("lat=").append(lat)
			  .append("lon=").append(lon)
			  .append(hasAlt ? "alt=" + alt : "")
			  .append(hasSpeed ? "speed=" + speed : "")
			  .append(hasBearing ? "bearing=" + bearing : "")
			  .append("}").toString();
	}
	
}
