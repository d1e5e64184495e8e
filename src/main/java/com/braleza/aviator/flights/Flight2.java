package com.braleza.aviator.flights;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

/**
 * The current flight format. index is the pilot's flight number of the day.
 */
public class Flight2 extends Flight {
	private static final String TAG = Flight2.class.getSimpleName();
	private static final long serialVersionUID = -2841197314722953305L;

	final int index;

	public Flight2(int index) {
		this.index = index;
	}

	/**
	 * Writes the current flight file and, once the flight has fixes, the copy the flights screen
	 * lists.
	 */
	public void save() {
		File dir = Aviator.instance.cfg.getFilesDir();
		write(new File(dir, Config.FLIGHT_FILENAME));
		if (getStart() != null) write(new File(dir, getSaveFileName("flight")));
	}

	private void write(File file) {
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file.toPath()))) {
			out.writeObject(this);
		} catch (Exception e) {
			Log.w(TAG, "Error saving flight " + file, e);
		}
	}

	/**
	 * Closes the flight for good and saves it.
	 */
	public void end() {
		setEnded();
		save();
	}

	@Override
	public boolean updateLocation(Location location, LatLng latLng, double pressureAltitude) {
		boolean wasFlying = isFlying();
		boolean ret = super.updateLocation(location, latLng, pressureAltitude);
		// a landing is saved at once
		if (wasFlying && !isFlying()) save();
		return ret;
	}
}
