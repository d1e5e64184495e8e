/*
 * Base for the background file parsers. It holds the input stream to read and the BackgroundLoader
 * to report to, which subclasses get through getInputStream and getLoader. Static helpers read
 * tokens from a split line, returning 0 or false when the index is past the end. move finds a
 * point a given distance and bearing from a start. makeArc and makeBorder append the points in
 * between two given points to a polygon.
 */
package com.braleza.aviator.airspace;

import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.util.List;

public abstract class DataParser extends AsyncTask<Void, Void, Void> {
	private final InputStream inputStream;
	private final BackgroundLoader loader;
	/**
	 * This is the spacing in degrees between the generated arc points.
	 */
	private final static float ARC_ANGLE_STEP = 5f;

	static Location toLocation(LatLng ll) {
		// The String cast picks the provider-name constructor, because a bare null would match
		// both the String and the Location constructors.
		Location l = new Location( (String) null );
		l.setLatitude( ll.latitude );
		l.setLongitude( ll.longitude );

		return l;
	}

	public static int getIntToken( String[] tokens, int n ) {
		// A missing token yields 0. A token that is present but not numeric throws
		// NumberFormatException.
		if ( n < tokens.length )
			return Integer.parseInt( tokens[n] );

		return 0;
	}

	public static float getFloatToken( String[] tokens, int n ) {
		if ( n < tokens.length )
			return Float.parseFloat( tokens[n] );

		return 0;
	}

	public static boolean tokenEquals( String[] tokens, int n, String value ) {
		// The comparison ignores case, and an index past the end gives false.
		if ( n < tokens.length && value.equalsIgnoreCase(tokens[n]) )
			return true;

		return false;
	}

	public static boolean tokenStartsWith( String[] tokens, int n, String value ) {
		if ( n < tokens.length && tokens[n].toLowerCase().startsWith(value.toLowerCase()) )
			return true;

		return false;
	}

	public static boolean tokenEndsWith( String[] tokens, int n, String value ) {
		if ( n < tokens.length && tokens[n].toLowerCase().endsWith(value.toLowerCase()) )
			return true;

		return false;
	}

	public static LatLng move( double lat, double lng, double distanceMetres, double bearingDegrees ) {
		final double R = 6372795.477598;	// mean Earth radius
		double brng = bearingDegrees * Math.PI / 180.0;
		double lat1 = lat * Math.PI / 180.0;
		double lon1 = lng * Math.PI / 180.0;
		double dOverR = distanceMetres / R;

		// This applies the spherical destination formula: the angular distance d/R is applied
		// along the bearing from the start latitude.
		double lat2 = Math.asin( Math.sin( lat1 ) * Math.cos( dOverR ) + Math.cos( lat1 ) * Math.sin( dOverR ) * Math.cos( brng ) );
		double lon2 = lon1 + Math.atan2( Math.sin( brng ) * Math.sin( dOverR ) * Math.cos( lat1 ), Math.cos( dOverR ) - Math.sin( lat1 ) * Math.sin( lat2 ) );

		// normalize lon2 to be between +-180 degrees
		lon2 = (lon2 + 3.0 * Math.PI) % (2.0 * Math.PI) - Math.PI;

		return new LatLng( 180.0 * lat2 / Math.PI, 180.0 * lon2 / Math.PI );
	}

	static void makeArc( List<LatLng> polygonPoints, Location centre, Location p1, Location p2, boolean clockwise ) {
		// Every arc point uses the distance from centre to p1 as its radius, so p2 only supplies
		// the end bearing.
		double radius = centre.distanceTo( p1 );
		double p1Bearing = centre.bearingTo( p1 );

		// bearingTo returns −180..180, so bearings are shifted into 0..360 before stepping.
		if ( p1Bearing < 0.0 )
			p1Bearing += 360.0;

		double p2Bearing = centre.bearingTo( p2 );

		if ( p2Bearing < 0.0 )
			p2Bearing += 360.0;

		if ( clockwise ) {
			while ( true ) {
				double nextBearing = p1Bearing + ARC_ANGLE_STEP;

				if ( nextBearing >= 360.0 )
					nextBearing -= 360.0;

				// Only points strictly between p1 and p2 are added. For example, clockwise from
				// 350° to 10° adds 355°, 0° and 5°, then stops at 10°. The second condition
				// handles the wrap past 0°.
				if    (    (p1Bearing < p2Bearing && nextBearing >= p2Bearing)
				|| (nextBearing < p1Bearing && (p2Bearing > p1Bearing || nextBearing >= p2Bearing))
				)
					break;

				polygonPoints.add( DataParser.move(centre.getLatitude(), centre.getLongitude(), radius, nextBearing) );

				p1Bearing = nextBearing;
			}
		} else {
			while ( true ) {
				double nextBearing = p1Bearing - ARC_ANGLE_STEP;

				if ( nextBearing < 0.0 )
					nextBearing += 360.0;

				// This mirrors the clockwise test. Stepping down by 5°, it stops once the next
				// bearing would reach or pass p2, including after wrapping below 0°.
				if    (    (p1Bearing > p2Bearing && nextBearing <= p2Bearing)
				|| (nextBearing > p1Bearing && (p2Bearing < p1Bearing || nextBearing <= p2Bearing))
				)
					break;

				polygonPoints.add( DataParser.move(centre.getLatitude(), centre.getLongitude(), radius, nextBearing) );

				p1Bearing = nextBearing;
			}
		}
	}

	static void makeBorder( List<LatLng> polygonPoints, List<LatLng> borderPoints, Location p1, Location p2 ) {
		if ( borderPoints == null )
			return;

		// Scanning from the end with a strict less-than means a tie for nearest to p1 goes to the
		// highest index. The p2 scan runs forward, so its ties go to the lowest index.
		int p1Index = borderPoints.size() - 1;
		Location location = new Location( (String) null );
		double minDistance = Double.MAX_VALUE;

		for ( int i = borderPoints.size() - 1; i >= 0; i-- ) {
			location.setLatitude( borderPoints.get(i).latitude );
			location.setLongitude( borderPoints.get(i).longitude );

			double d = p1.distanceTo( location );
			if ( d < minDistance ) {
				minDistance = d;
				p1Index = i;
			}
		}

		int p2Index = 0;
		minDistance = Double.MAX_VALUE;

		for ( int i = 0; i < borderPoints.size(); i++ ) {
			location.setLatitude( borderPoints.get(i).latitude );
			location.setLongitude( borderPoints.get(i).longitude );

			double d = p2.distanceTo( location );
			if ( d < minDistance ) {
				minDistance = d;
				p2Index = i;
			}
		}

		// Only the border points strictly between the two nearest indices are added, in the
		// direction from p1 to p2. For example, indices 2 to 5 add points 3 and 4, and indices 5
		// to 2 add 4 and 3. An empty border list adds nothing.
		if ( p2Index >= p1Index ) {
			for ( int i = p1Index+1; i < p2Index; i++ ) {
				polygonPoints.add(borderPoints.get(i));
			}
		} else {
			for ( int i = p1Index-1; i > p2Index; i-- ) {
				polygonPoints.add(borderPoints.get(i));
			}
		}
	}

	public DataParser(BackgroundLoader loader, InputStream inputStream) {
		this.loader = loader;
		this.inputStream = inputStream;
	}

	InputStream getInputStream() {
		return inputStream;
	}

	BackgroundLoader getLoader() {
		return loader;
	}

}
