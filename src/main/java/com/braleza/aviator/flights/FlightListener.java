/*
 * Callbacks from a recording flight: one when it pauses and one for each added position.
 */
package com.braleza.aviator.flights;

import com.google.android.gms.maps.model.LatLng;

public interface FlightListener {
	void paused(int idx);
	void addedPosition(boolean isNew, Position last, LatLng ll, double alt, long time, double distance, double pressureAltitude);
}
