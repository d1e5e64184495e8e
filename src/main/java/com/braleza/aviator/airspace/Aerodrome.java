/*
 * Holds one aerodrome's identity, position, radio frequencies and runways, and builds HTML-like
 * marker text for the map. load() and save() read and write a whole set of aerodromes at once with
 * Java serialization, to one file in the app's files directory. The nested Runway and
 * RunwaySurface types are serialized inside their aerodrome. getMarkerText1 and getMarkerText2
 * start with the same bold name header; the second takes each detail line from
 * Runway.getMarkerText.
 */
package com.braleza.aviator.airspace;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;
import com.braleza.aviator.R;
import com.braleza.aviator.settings.AltitudeUnits;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Aerodrome implements Serializable {
	private static final long serialVersionUID = 659283769587923874L;
	private static final String TAG = Aerodrome.class.getSimpleName();

	public String icaoCode;
	public String name;
	public int elev;
	public double lat;
	public double lon;
	public Map<String,String> freqs = new HashMap<>(); //<frequency,purpose>
	public List<Runway> runways = new ArrayList<>();

	/**
	 * Returns null when the file is readable but cannot be deserialized, and an immutable empty
	 * set when the file is missing or unreadable, so callers must handle both results.
	 */
	@SuppressWarnings("unchecked")	// unsafe cast in readObject() but it's still safe
	public static Set<Aerodrome> load() {
		Log.i(TAG,"load");
		final String filename = Aviator.instance.cfg.getFilesDir()+Config.AERODROMES_FILENAME;
		File file = new File(filename);
		Set<Aerodrome> aerodromes = null;
		if (file.canRead())
			try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
				aerodromes = (Set<Aerodrome>)in.readObject();
				Log.i(TAG,"load successful");
			} catch (Exception e) {
				Log.w(TAG,"load error",e);
			}
		else {
			Log.i(TAG,"load: no readable file");
			aerodromes = Collections.emptySet();
		}
		return aerodromes;
	}

	/**
	 * Overwrites the whole file with the given set; failures are only logged, so the caller is not
	 * told whether the write succeeded.
	 */
	public static void save(Set<Aerodrome> aerodromes) {
		Log.i(TAG,"save");
		final String filename = Aviator.instance.getFilesDir()+Config.AERODROMES_FILENAME;
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(Paths.get(filename)))) {
			out.writeObject(aerodromes);
			Log.i(TAG,"save successful");
		} catch (Exception e) {
			Log.w(TAG,"save error",e);
		}
	}

	/**
	 * Generates marker content: airport name, elevation and frequencies.
	 */
	public String getMarkerText1(String elevLabel,AltitudeUnits altUnits) {
		// The name is shown in bold, followed by ': ' and the ICAO code when one is set.
		StringBuilder sb = new StringBuilder("<b>").append(name);
		if (icaoCode != null)
			sb.append(": ").append(icaoCode);
		sb.append("</b>");

		// An elevation of exactly 0 is treated as absent and left out.
		if (elev != 0)
			sb.append("<br/>").append(elevLabel).append(' ').append(altUnits.print(elev));

		// Each entry becomes a line 'purpose: frequency MHz'; since freqs is a HashMap, the order
		// of the lines is not defined.
		for (Map.Entry<String,String> e: freqs.entrySet())
			sb.append("<br/>").append(e.getValue()).append(": ").append(e.getKey()).append(" MHz");

		return sb.toString();
	}

	/**
	 * Generates marker content: runway information.
	 */
	public String getMarkerText2(Context context) {
		StringBuilder sb = new StringBuilder("<b>").append(name);
		if (icaoCode != null)
			sb.append(": ").append(icaoCode);
		sb.append("</b>");

		for (Runway runway: runways)
			sb.append("<br/>").append(runway.getMarkerText(context));
		return sb.toString();
	}

	@NonNull
	@Override
	public String toString() {
		return "Aerodrome{" +
				"icaoCode='" + icaoCode + '\'' +
				", name='" + name + '\'' +
				", elev='" + elev + '\'' +
				", lat=" + lat +
				", lon=" + lon +
				", freqs=" + freqs +
				", runways=" + runways +
				'}';
	}

	public static class Runway implements Serializable {
		String designation, magBearing, trueBearing;
		double length;
		boolean closed;
		RunwaySurface surface;

		public String getMarkerText(Context context) {
			String bearingTxt;
			// Prefers the magnetic bearing and falls back to the true one, skipping either when it
			// is null or '000°/000°'. The chosen bearing is prefixed with M or T, e.g. magnetic
			// null and true '090°/270°' gives 'T090°/270°'.
			if (magBearing != null && !"000°/000°".equals(magBearing))
				bearingTxt = "M"+magBearing;
			else if (trueBearing != null && !"000°/000°".equals(trueBearing))
				bearingTxt = "T"+trueBearing;
			else
				bearingTxt = "";
			// The surface text comes from its string resource, so it follows the device language.
			return String.format(Locale.getDefault(),"%s: %s %s %s",designation,
					Aviator.instance.cfg.altitudeUnit.print(length),
					context.getText(surface.res),
					bearingTxt);
		}

		@NonNull
		@Override
		public String toString() {
			String bearingTxt;
			if (magBearing != null && !"000°/000°".equals(magBearing))
				bearingTxt = "M"+magBearing;
			else if (trueBearing != null && !"000°/000°".equals(trueBearing))
				bearingTxt = "T"+trueBearing;
			else
				bearingTxt = "";
			// Same layout as getMarkerText, but uses the enum constant name for the surface, so no
			// Context is needed.
			return String.format(Locale.getDefault(),"%s: %s %s %s",designation,
					Aviator.instance.cfg.altitudeUnit.print(length),
					surface,
					bearingTxt);
		}
	}

	public enum RunwaySurface {
		UNKNOWN(R.string.rwy_sfc_unknown),
		GRASS(R.string.rwy_sfc_grass),
		ASPHALT(R.string.rwy_sfc_asphalt),
		CONCRETE(R.string.rwy_sfc_concrete);
		/**
		 * String resource ID of the localized surface name, read by Runway.getMarkerText.
		 */
		private final int res;
		RunwaySurface(int res) {
			this.res = res;
		}
	}
}
