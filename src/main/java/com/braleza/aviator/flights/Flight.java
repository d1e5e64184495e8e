package com.braleza.aviator.flights;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.LinkedList;

/**
 * One recorded flight: a list of segments, one per stretch flown, with the pauses on the ground
 * between them left out. A new flight waits on the ground until a fix moves at take-off speed.
 */
public class Flight implements Serializable {
	private static final String TAG = Flight.class.getSimpleName();
	private static final long serialVersionUID = 4385021197640023418L;

	static final float TAKE_OFF_SPEED = 5.5f;       // [m/s], about 20 km/h
	static final long STOP_TIME = 60000;            // [ms] below take-off speed before the flight pauses

	private final LinkedList<Segment> segments = new LinkedList<>();
	private boolean flying;
	private boolean ended;
	private double highestSpeed;
	private double highestAltitude = -Double.MAX_VALUE;

	// index in the current segment of the first fix below take-off speed, -1 while moving
	private int stopIdx = -1;
	private long stopTime;

	private transient FlightListener listener;

	/**
	 * The current flight, null when there is none or it does not read.
	 */
	public static Flight load() {
		return read(new File(Aviator.instance.cfg.getFilesDir(), Config.FLIGHT_FILENAME));
	}

	/**
	 * A saved flight to be viewed: it has ended and takes no more fixes. Null when the file does
	 * not read as a flight.
	 */
	public static Flight loadExported(File file) {
		Flight flight = read(file);
		if (flight != null) flight.setEnded();
		return flight;
	}

	private static Flight read(File file) {
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
			return (Flight) in.readObject();
		} catch (Exception e) {
			Log.w(TAG, "Cannot load flight " + file + ": " + e);
			return null;
		}
	}

	public String getSaveFileName(String extension) {
		return Aviator.instance.flightFileNameFormat.format(getStartTime()) + "." + extension;
	}

	public boolean isFlying() {
		return flying && !ended;
	}

	/**
	 * On the ground after at least one segment flown.
	 */
	public boolean isPaused() {
		return !flying && !segments.isEmpty();
	}

	/**
	 * Time of the first fix, 0 before the flight started.
	 */
	public long getStartTime() {
		Position start = getStart();
		return start == null ? 0 : start.time;
	}

	/**
	 * Time of the last fix, 0 before the flight started.
	 */
	public long getLastTime() {
		Position last = getLastPosition();
		return last == null ? 0 : last.time;
	}

	public long getFlightTime() {
		return getNetDuration();
	}

	/**
	 * The first recorded position (home), null before the flight started.
	 */
	public Position getStart() {
		return segments.isEmpty() ? null : segments.getFirst().getFirstPosition();
	}

	public Position getLastPosition() {
		return segments.isEmpty() ? null : segments.getLast().getLastPosition();
	}

	public LinkedList<Segment> getSegments() {
		return segments;
	}

	public double getDistance() {
		double distance = 0;
		for (Segment s : segments) distance += s.getDistance();
		return distance;
	}

	/**
	 * Time in the air: the segments' durations without the pauses.
	 */
	public long getNetDuration() {
		long duration = 0;
		for (Segment s : segments) duration += s.getDuration();
		return duration;
	}

	/**
	 * From the first to the last fix, pauses included.
	 */
	public long getGrossDuration() {
		return getLastTime() - getStartTime();
	}

	public double getHighestSpeed() {
		return highestSpeed;
	}

	public double getHighestAltitude() {
		return segments.isEmpty() ? 0 : highestAltitude;
	}

	public void setListener(FlightListener listener) {
		this.listener = listener;
	}

	void setEnded() {
		ended = true;
		flying = false;
	}

	/**
	 * Takes one fix. Returns false only for a moving fix that an ended flight cannot take.
	 */
	public boolean updateLocation(Location location, LatLng latLng, double pressureAltitude) {
		boolean moving = location.getSpeed() >= TAKE_OFF_SPEED;
		if (ended) return !moving;

		if (!flying) {
			if (!moving) return true;
			// take-off: a new segment joined to the end of the one before
			Position last = getLastPosition();
			segments.add(new Segment());
			flying = true;
			stopIdx = -1;
			addPosition(true, last, location, latLng, pressureAltitude);
			return true;
		}

		addPosition(false, null, location, latLng, pressureAltitude);
		Segment segment = segments.getLast();
		if (moving) {
			stopIdx = -1;
		} else if (stopIdx < 0) {
			stopIdx = segment.size() - 1;
			stopTime = location.getTime();
		} else if (location.getTime() - stopTime >= STOP_TIME) {
			// landed: the segment ends at the first fix of the stop
			int idx = stopIdx + 1;
			segment.deleteFrom(idx);
			flying = false;
			stopIdx = -1;
			if (listener != null) listener.paused(idx);
		}
		return true;
	}

	private void addPosition(boolean isNew, Position last, Location location, LatLng latLng, double pressureAltitude) {
		double alt = location.hasAltitude() ? location.getAltitude() : 0;
		segments.getLast().add(latLng, alt, location.getTime(), pressureAltitude);
		if (location.getSpeed() > highestSpeed) highestSpeed = location.getSpeed();
		if (alt > highestAltitude) highestAltitude = alt;
		if (listener != null)
			listener.addedPosition(isNew, last, latLng, alt, location.getTime(), getDistance(), pressureAltitude);
	}
}
