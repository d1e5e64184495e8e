/*
 * Holds a summary of one flight: start and stop times as epoch milliseconds, distance, highest
 * speed and highest altitude, plus a mutable last-used timestamp. The summary converts to and from
 * a JSON object with the same six keys, so json() output can be read back by the JSON constructor.
 * toString formats the summary through the shared app instance's date, time and distance formats,
 * and also refreshes lastUsed.
 */
package com.braleza.aviator.flights;

import com.braleza.aviator.Aviator;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightInfo {
	private static final String JK_START = "start";
	private static final String JK_STOP = "stop";
	private static final String JK_DISTANCE = "distance";
	private static final String JK_HIGHEST_SPEED = "highestSpeed";
	private static final String JK_HIGHEST_ALTITUDE = "highestAltitude";
	private static final String JK_LAST_USED = "lastUsed";

	public final long start;
	public final long stop;
	public final double distance;
	public final double highestSpeed;
	public final double highestAltitude;
	/**
	 * The only non-final field: set to the current time on construction and on each toString, and
	 * read back unchanged when loaded from JSON.
	 */
	public long lastUsed;

	public FlightInfo(long start, long stop, double distance,
			double highestSpeed, double highestAltitude) {
		super();
		this.start = start;
		this.stop = stop;
		this.distance = distance;
		this.highestSpeed = highestSpeed;
		this.highestAltitude = highestAltitude;
		lastUsed = System.currentTimeMillis();
	}

	/**
	 * Every key is required: getLong and getDouble throw JSONException when a key is missing or
	 * not numeric, so a partial object fails as a whole.
	 */
	public FlightInfo(JSONObject json) throws JSONException {
		super();
		start = json.getLong(JK_START);
		stop = json.getLong(JK_STOP);
		distance = json.getDouble(JK_DISTANCE);
		highestSpeed = json.getDouble(JK_HIGHEST_SPEED);
		highestAltitude = json.getDouble(JK_HIGHEST_ALTITUDE);
		lastUsed = json.getLong(JK_LAST_USED);
	}

	public JSONObject json() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JK_START, start);
		json.put(JK_STOP, stop);
		json.put(JK_DISTANCE, distance);
		json.put(JK_HIGHEST_SPEED, highestSpeed);
		json.put(JK_HIGHEST_ALTITUDE, highestAltitude);
		json.put(JK_LAST_USED, lastUsed);
		return json;
	}

	@Override
	public String toString() {
		//touch file
		lastUsed = System.currentTimeMillis();
		// start is formatted twice, once as a date and once as a time, so the text shows one date
		// followed by a start-to-stop time range and the distance.
		return String.format("%s (%s - %s), %s",
				Aviator.instance.dateFormat.format(new Date(start)),
				Aviator.instance.timeFormat.format(new Date(start)),
				Aviator.instance.timeFormat.format(new Date(stop)),
				Aviator.instance.cfg.distUnit.print(distance));
	}

}
