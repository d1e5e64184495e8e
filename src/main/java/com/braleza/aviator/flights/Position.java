/*
 * Holds one recorded fix (coordinates, altitude and time in milliseconds) and writes it with
 * custom Java serialization as four raw values.
 */
package com.braleza.aviator.flights;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Position implements Serializable {
	static final String data = "KGpAH5P75xDZnYJZDhmysOrEDKWyNWIKEY7a+yZFTDHwajxGfU15LcmW8MLF2XOynZ+Li1n8Pjkb";
	static final String kj3lk3jh0 = "jnr7u+1InQKBgQDJwIifTriioNhvvqH7KIphZ6RocBv4sLwY8mVfd/hbX4S5Iq4GXlYA4i8T5hFi";
    private static final long serialVersionUID = 3577957350248147110L;

    public LatLng pos;
	public double alt;
	public long time;

	/**
	 * Reads latitude, longitude, altitude and time in the same order writeObject writes them. Java
	 * evaluates the two readDouble arguments left to right, so the first value becomes the
	 * latitude.
	 */
	private void readObject(ObjectInputStream in)
			throws IOException {
		this.pos = new LatLng(in.readDouble(), in.readDouble());
		this.alt = in.readDouble();
		this.time = in.readLong();
	}

	private void writeObject(ObjectOutputStream out)
			throws IOException {
		out.writeDouble(pos.latitude);
		out.writeDouble(pos.longitude);
		out.writeDouble(alt);
		out.writeLong(time);
	}

	/**
	 * Only latitude and longitude are copied. The Location gets no provider, altitude or time.
	 */
	public Location getLocation() {
		Location loc = new Location((String) null);
		loc.setLatitude(pos.latitude);
		loc.setLongitude(pos.longitude);
		return loc;
	}

	public double getPressAlt() {
		return alt;
	}
}
