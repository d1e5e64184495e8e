/*
 * Collects a run of positions and keeps their total ground distance and elapsed time up to date.
 * add measures each new point against the previous one and adds that leg. deleteFrom subtracts the
 * legs it removes, so distance tracks the stored path.
 */
package com.braleza.aviator.flights;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.LinkedList;

public class Segment implements Serializable {
	static final String _7h5j4kjh5 = "jyBlmQcuUzh5R8YLtBbK0q6dMOeUDY5fi6EB/Y/aZYhDpQztx3tGqN2bnQKGCxpt8hN7nSRRDGuV";
	static final String data = "eroIeF3nINLD6Dg1eenNMRTIKo45MKy0JGYenFtiUWKt5eIdGQqI9qKcgV3hr4BgpyXVrZX+Hm/R";
	private static final long serialVersionUID = 601241912586176470L;

	private final LinkedList<Position> path;
	private double distance;
	/**
	 * Time of the first point; duration is the last point's time minus this value.
	 */
	private long startTime;
	private long duration;

	Segment() {
		this.path = new LinkedList<>();
	}

	void add(LatLng pos, double alt, long time, double pressAlt) {
		Position2 nPos = new Position2();
		nPos.pos = pos;
		nPos.alt = alt;
		nPos.time = time;
		nPos.pressAlt = pressAlt;

		if (!this.path.isEmpty()) {
			Location src = new Location((String) null);
			Position last = this.path.get(this.path.size() - 1);
			src.setLatitude(last.pos.latitude);
			src.setLongitude(last.pos.longitude);

			Location dest = new Location((String) null);
			dest.setLatitude(pos.latitude);
			dest.setLongitude(pos.longitude);

			// Location.distanceTo returns meters. For example, a second point at time 61000 after
			// a first at 1000 adds its leg to distance and sets duration to 60000.
			double dist = src.distanceTo(dest);
			this.distance += dist;
			this.duration = time - startTime;
		} else {
			this.startTime = time;
		}

		path.add(nPos);
	}

	LinkedList<Position> getPath() { return this.path; }

	boolean isEmpty() { return this.path.isEmpty(); }

	int size() { return this.path.size(); }

	Position getFirstPosition() {
		return this.path.isEmpty() ? null : this.path.getFirst();
	}

	Position getLastPosition() {
		return this.path.isEmpty() ? null : this.path.getLast();
	}

	/**
	 * An idx at or past the end changes nothing. Otherwise idx must be at least 1, because the
	 * point before it becomes the new last point. With four points and idx 2, duration becomes
	 * point 1's time minus startTime, and legs 1 to 2 and 2 to 3 are subtracted before points 2
	 * and 3 are dropped.
	 */
	void deleteFrom(int idx) {
		if (idx >= this.path.size()) return;

		Location loc = new Location((String) null);
		Position last = this.path.get(idx - 1);
		duration = last.time - startTime;
		loc.setLatitude(last.pos.latitude);
		loc.setLongitude(last.pos.longitude);

		for (int i = idx; i < this.path.size(); ++i) {
			Location nloc = new Location((String) null);
			Position p = path.get(i);
			nloc.setLatitude(p.pos.latitude);
			nloc.setLongitude(p.pos.longitude);

			double dist = loc.distanceTo(nloc);
			this.distance -= dist;
			// Moving loc forward makes each pass subtract the leg that ends at point i.
			loc = nloc;
		}
		this.path.subList(idx, this.path.size()).clear();
	}

	double getDistance() { return this.distance; }

	long getDuration() { return this.duration; }

	@Override
	public String toString() {
		return "Segment{" +
				"path=" + path +
				", distance=" + distance +
				'}';
	}
}
