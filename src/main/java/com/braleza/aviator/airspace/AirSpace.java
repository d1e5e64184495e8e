/*
 * Models one airspace: its type, name, class, vertical limits and border polygon, with map styling
 * per type and checks of whether a position lies inside it. load() and save() persist whole sets
 * to one file. Because the border points are transient, writeObject and readObject write and read
 * them explicitly after the default fields. Each limit is an int paired with an AltitudeType that
 * says how to read it, and the altitude methods convert it through the FEET multiplier of
 * AltitudeUnits. Reference and ReferenceType carry a border description before it is turned into
 * points.
 */
package com.braleza.aviator.airspace;

import android.graphics.Color;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.maps.android.PolyUtil;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;
import com.braleza.aviator.settings.AltitudeUnits;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AirSpace implements Serializable {
	final static private long serialVersionUID = 360589099277880793L;

	public Type type = Type.UNSPECIFIED;
	public String name = "";
	public boolean active = true;
	/**
	 * Skipped by default serialization and handled by writeObject/readObject; after loading it is
	 * an ArrayList, not a LinkedList.
	 */
	public transient List<LatLng> points = new LinkedList<>();
	/**
	 * Read through lowType/hiType: the number itself for FL, otherwise a value divided by the FEET
	 * multiplier before use.
	 */
	public int low,high;
	/**
	 * Printed before the name by buildName only when type is UNSPECIFIED.
	 */
	public Character clazz;
	public String refName;
	public AltitudeType lowType,hiType;

	/**
	 * Transient and not restored by readObject, so it is null on every deserialized airspace.
	 */
	public transient List<Reference> ref;

	/**
	 * Each constant carries map styling (fill and stroke colour, stroke width, optional dash
	 * pattern), the label matched by parseAixmType and a vertical indicator colour. FIR, CTA,
	 * SECTOR and CLASS have transparent fill and stroke colours and zero width.
	 */
	public enum Type {
		FIR(0,0, 0f,null,"FIR",0),
		CTA(0,0, 0f,null,"CTA",0),
		SECTOR(0,0, 0f,null,"SECTOR",0),
		TMA(Color.argb(48, 0, 0, 128), Color.argb(255, 0, 0, 128), 3f,null,"TMA", Color.rgb(64,192,255)),
		CTR(Color.argb(48, 0, 0, 128), Color.argb(255, 0, 0, 128), 3f,null,"CTR", Color.rgb(64,192,255)),
		PGZ(Color.argb(48, 255, 255, 0), Color.argb(255, 255, 255, 0), 3f,null,"HPGLDR", Color.rgb(255,255,0)),
		RMZ(Color.argb(48, 255, 255, 128), Color.argb(255, 0, 0, 0), 3f,null,"RMZ", Color.rgb(255,255,128)),
		ATZ(Color.argb(48, 255, 255, 255), Color.argb(255, 0, 0, 0), 2f,null,"ATZ", Color.rgb(128,128,128)),
		MATZ(Color.argb(48, 255, 255, 255), Color.argb(255, 64, 16, 16), 2f,null,"MATZ", Color.rgb(128,128,128)),
		TSA(Color.argb(48, 255, 0, 0), Color.argb(255, 128, 0, 0), 3f,Arrays.asList(new Dash(20), new Gap(20)),"TSA", Color.rgb(255,128,128)),

		TRA(Color.argb(48, 255, 192, 0), Color.argb(255, 255, 192, 0), 3f,Arrays.asList(new Dash(20), new Gap(20)),"TRA", Color.rgb(255,192,64)),
		TRA_GA(Color.argb(48, 255, 192, 0), Color.argb(255, 255, 192, 0), 3f,Arrays.asList(new Dash(20), new Gap(20)),"TRA_GA", Color.rgb(255,192,64)),
		RA(Color.argb(48, 255, 192, 0), Color.argb(255, 255, 192, 0), 3f,null,"R", Color.rgb(255,192,64)),
		PA(Color.argb(48, 255, 0, 0), Color.argb(255, 128, 0, 0), 4f,null,"P", Color.rgb(255,128,128)),
		DA(Color.argb(48, 210, 105, 30), Color.argb(255, 210, 105, 30), 3f,null,"D", Color.rgb(255,128,64)),
		INACTIVE(Color.argb(32, 0, 0, 0), Color.argb(128, 0, 0, 0), 3f,Arrays.asList(new Dash(20), new Gap(20)),null, Color.rgb(255,255,255)),
		CLASS(0,0, 0f,null,"CLASS", Color.rgb(64,192,255)),
		UNSPECIFIED(Color.argb(48, 0, 0, 128), Color.argb(255, 0, 0, 128), 3f,null,"?", Color.rgb(0,0,0));

		public final int fillColor,strokeColor,vertIndicatorColor;
		public final float strokeWidth;
		public final List<PatternItem> strokePattern;
		public final String aixmType;

		/**
		 * Returns the first constant whose label equals the argument, e.g. 'HPGLDR' gives PGZ and
		 * 'R' gives RA. INACTIVE has no label, so it is never returned; a null or unmatched
		 * argument gives UNSPECIFIED.
		 */
		public static Type parseAixmType(String aixmType) {
			for (Type t: Type.values())
				if (t.aixmType != null && t.aixmType.equals(aixmType))
					return t;
			return UNSPECIFIED;
		}

		Type(int fillColor,int strokeColor,float strokeWidth,List<PatternItem> strokePattern,String aixmType,
				int vertIndicatorColor) {
			this.fillColor = fillColor;
			this.strokeColor = strokeColor;
			this.strokeWidth = strokeWidth;
			this.strokePattern  = strokePattern;
			this.aixmType = aixmType;
			this.vertIndicatorColor = vertIndicatorColor;
		}
	}

	public enum AltitudeType {
		UNKNOWN,AGL,AMSL,FL
	}



	/**
	 * Returns null, with the error discarded, if the file is readable but deserialization fails,
	 * and an immutable empty set if the file cannot be read.
	 */
	public static Set<AirSpace> load() {
		final String filename = Aviator.instance.cfg.getFilesDir()+Config.AIRSPACE_FILENAME;
		File file = new File(filename);
		Set<AirSpace> airSpaces = null;
		if (file.canRead())
			try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
				airSpaces = (Set<AirSpace>)in.readObject();
			} catch (Exception e) {
			}
		else
			airSpaces = Collections.emptySet();
		return airSpaces;
	}

	public static void save(Set<AirSpace> airSpaces) {
		final String filename = Aviator.instance.getFilesDir()+Config.AIRSPACE_FILENAME;
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(Paths.get(filename)))) {
			out.writeObject(airSpaces);
		} catch (Exception e) {
			Log.w(AirSpace.class.getSimpleName(), "save error", e);
		}
	}

	/**
	 * The field initializers give an UNSPECIFIED, active airspace with an empty name and no
	 * points; lowType, hiType, clazz and refName stay null.
	 */
	AirSpace() {
	}

	/**
	 * UNSPECIFIED shows the class letter if one is set, CLASS shows the bare name, and other types
	 * are bracketed, e.g. TMA named 'X' gives '[TMA] X'.
	 */
	public void buildName(StringBuilder sb) {
		if (type == Type.UNSPECIFIED) {
			if (clazz != null)
				sb.append(clazz).append(' ');
		} else if (type != Type.CLASS)
			sb.append('[').append(type).append("] ");
		sb.append(name);
	}

	/**
	 * Generates the marker text: airspace name and its vertical limits.
	 */
	public String getMarkerText(AltitudeUnits altitudeUnit) {
		// An active airspace gets a bold header only, while an inactive one is in italics
		// throughout, with <i> closed at the very end.
		StringBuilder sb = new StringBuilder();
		if (active)
			sb.append("<b>");
		else
			sb.append("<i>");
		buildName(sb);

		// The colon and limits appear only when at least one limit type is known; a single UNKNOWN
		// limit is then printed as its raw number followed by '?'.
		if (lowType != AltitudeType.UNKNOWN || hiType != AltitudeType.UNKNOWN)
			sb.append(": ");
		if (active)
			sb.append("</b>");

		//elevation
		if (lowType != AltitudeType.UNKNOWN || hiType != AltitudeType.UNKNOWN) {
			// The stored value divided by the FEET multiplier is scaled by the chosen unit's
			// multiplier and formatted with that unit's pattern; flight levels are printed raw
			// after 'FL'.
			double feet = low/AltitudeUnits.FEET.getMultiplier();
			switch (lowType) {
				case UNKNOWN:
					sb.append(low).append("?");
					break;
				case AGL:
					sb.append(String.format(Locale.getDefault(),altitudeUnit.getFormat(),feet*altitudeUnit.getMultiplier()))
						.append(" AGL");
					break;
				case AMSL:
					sb.append(String.format(Locale.getDefault(),altitudeUnit.getFormat(),feet*altitudeUnit.getMultiplier()));
					break;
				case FL:
					sb.append("FL").append(low);
					break;
			}
			sb.append(" - ");
			feet = high/AltitudeUnits.FEET.getMultiplier();
			switch (hiType) {
				case UNKNOWN:
					sb.append(high).append("?");
					break;
				case AGL:
					sb.append(String.format(Locale.getDefault(),altitudeUnit.getFormat(),feet*altitudeUnit.getMultiplier()))
						.append(" AGL");
					break;
				case AMSL:
					sb.append(String.format(Locale.getDefault(),altitudeUnit.getFormat(),feet*altitudeUnit.getMultiplier()));
					break;
				case FL:
					sb.append("FL").append(high);
					break;
			}
		}
		if (!active)
			sb.append("</i>");
		return sb.toString();
	}


	/**
	 * Must mirror writeObject: after the default fields comes an int count, then that many
	 * latitude/longitude double pairs in that order.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int len = in.readInt();
		points = new ArrayList<>(len);
		for (int a=0; a<len; a++)
			points.add(new LatLng(in.readDouble(), in.readDouble()));
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(points.size());
		for (LatLng l: points) {
			out.writeDouble(l.latitude);
			out.writeDouble(l.longitude);
		}
	}

	/**
	 * Tests the point against the polygon with straight, non-geodesic edges.
	 */
	public boolean isInsideHorizontal(double lat,double lon) {
		return PolyUtil.containsLocation(lat,lon,points,false);
	}

	/**
	 * A flight level is multiplied by 100, so FL65 compares alt with 6500 divided by the FEET
	 * multiplier. AGL compares the height above groundElevation instead. An UNKNOWN lower limit
	 * returns false, so a position is never below it.
	 */
	public boolean isBelow(double alt,double groundElevation) {
		switch (lowType) {
			case FL:
				return (alt < low/ AltitudeUnits.FEET.getMultiplier()*100);
			case AGL:
				return (alt-groundElevation < low/ AltitudeUnits.FEET.getMultiplier());
			case AMSL:
				return (alt < low/ AltitudeUnits.FEET.getMultiplier());
		}
		return false;
	}

	/**
	 * Mirrors isBelow for the upper limit; an UNKNOWN ceiling also returns false.
	 */
	public boolean isAbove(double alt,double groundElevation) {
		switch (hiType) {
			case FL:
				return (alt > high/AltitudeUnits.FEET.getMultiplier()*100);
			case AGL:
				return (alt-groundElevation > high/AltitudeUnits.FEET.getMultiplier());
			case AMSL:
				return (alt > high/AltitudeUnits.FEET.getMultiplier());
		}
		return false;

	}

	/**
	 * Returns airspace's absolute lower border.
	 */
	public double getAbsoluteLowAltitude(double groundElevation) {
		// Uses the same conversions as isBelow; an UNKNOWN lower limit yields 0.
		switch (lowType) {
			case FL:
				return low/AltitudeUnits.FEET.getMultiplier()*100;
			case AGL:
				return groundElevation+low/AltitudeUnits.FEET.getMultiplier();
			case AMSL:
				return low/AltitudeUnits.FEET.getMultiplier();
		}
		return 0;
	}

	/**
	 * Returns airspace's absolute upper border.
	 */
	public double getAbsoluteHighAltitude(double groundElevation) {
		// An UNKNOWN upper limit also yields 0, not a high value.
		switch (hiType) {
			case FL:
				return high/AltitudeUnits.FEET.getMultiplier()*100;
			case AGL:
				return groundElevation+high/AltitudeUnits.FEET.getMultiplier();
			case AMSL:
				return high/AltitudeUnits.FEET.getMultiplier();
		}
		return 0;
	}

	/**
	 * Orders by name, then by Type declaration order, then by refName; e.g. with equal names, TMA
	 * comes before CTR because its ordinal is smaller.
	 */
	public int compareTo(AirSpace a) {
		if (name.equals(a.name))
			return (type == a.type) ? refName.compareTo(a.refName) : type.ordinal() - a.type.ordinal();
		else
			return name.compareTo(a.name);
	}

	@NonNull
	@Override
	public String toString() {
		// The active flag is printed only for TRA, TRA_GA and TSA.
		return "AirSpace{" +
				"type=" + type +
				", name='" + name + '\'' +
				", refName='" + refName + '\'' +
				", low=" + low + " " + lowType +
				", high=" + high + " " + hiType +
				((type == Type.TRA || type == Type.TRA_GA || type == Type.TSA) ? (", active=" + active) : "") +
				'}';
	}

	static class Reference {
		String borderId;
		ReferenceType type;
		double lat,lon;			// all references have lat/lon point defined
		double latArc,lonArc;	// CWA and CCA are constructed using arc center (lat/lon) and circle line (latArc/lonArc)

		/**
		 * NaN marks a coordinate that has not been set, because 0 is a valid latitude or
		 * longitude.
		 */
		Reference() {
			lat = Double.NaN;
			lon = Double.NaN;
			latArc = Double.NaN;
			lonArc = Double.NaN;
		}
	}

	/**
	 * Used when translating border descriptions (AT/TO/FROM) to map points. We need a different set here since we also
	 * need circular arc to connect regions (latArc/lonArc) and special "END" token (not used in the result points).
	 */
	enum ReferenceType {
		GRC,	// latlong, defines the point, use lat/lon
		CWA,   	// clockwise arc, use lat/lon (center) and latArc/lonArc(start/end point)
		CCA, 	// counterclockwise arc, same usage as CWA
		FNT,	// follow north border, needs lat/lon
		END;	// special token, denotes the end of AirSpace border definition

	}
}
