/*
 * Reads a plain-text flight plan line by line and turns each line that holds a coordinate pair
 * into a TurnPoint added to a new FlightPlan. parseCoords chooses a format by how many
 * space-separated tokens the line has: eight for degrees, minutes, seconds and hemisphere letters,
 * two for N/E-prefixed degrees and decimal minutes, and one for a slash-joined degrees and minutes
 * pair. Lines that match no format are logged and skipped, so a file with no readable lines gives
 * an empty plan.
 */
package com.braleza.aviator.flightplan;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.braleza.aviator.airspace.DataParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FPTxtParser extends DataParser {
    private static final String TAG = FPTxtParser.class.getSimpleName();

    public static FlightPlan parse(final InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        FlightPlan fp = FlightPlan.newEmpty();
        String s;
        // Counts every line read, including blank and rejected ones, so each point's name carries
        // its line number in the file.
        int line = 0;

        while ((s = r.readLine()) != null) {
            ++line;
            // A blank line trims to "", which split gives back as one empty token; the one-token
            // branch then finds a single piece, not six, and returns null.
            s = s.trim();

            LatLng coords = parseCoords(s);
            if (coords != null) {
                Log.d(TAG, "New TP: " + coords.latitude + ", " + coords.longitude);
                // The name is the line number plus the trimmed text, e.g. "3:
                // 47°41.53'N/022°34.55'E". The plan is new and not yet the app's current plan, so
                // addPoint's save writes nothing here.
                fp.addPoint(new TurnPoint(line + ": " + s, coords));
            }
            else Log.w(TAG, "Invalid TP on line " + line + ": " + s);
        }

        return fp;
    }

    private static LatLng parseCoords(final String line) {
        // try 8 tokens: degrees minutes seconds [N|S] degrees minutes seconds [E|W]
        String[] p = line.trim().split(" ");
        if (p.length == 8) {
            // Example "47 35 2 N 22 42 44 E" gives 47 + 35/60 + 2/3600 for latitude and 22 + 42/60
            // + 44/3600 for longitude; S and W flip the sign.
            float lat = getIntToken(p, 0) + getIntToken(p, 1) / 60.0f + getFloatToken(p, 2) / 3600.0f;
            if ("S".equalsIgnoreCase(p[3])) lat *= -1;
            float lon = getIntToken(p, 4) + getIntToken(p, 5) / 60.0f + getFloatToken(p, 6) / 3600.0f;
            if ("W".equalsIgnoreCase(p[7])) lon *= -1;
            return new LatLng(lat, lon);
        }

        // try 2 tokens: N47°35.031'  E022°42.728'
        // TODO: code duplication! maybe split string by 'E' or 'W'
        else if (p.length == 2) {
            float lat, lon;
            // "N47°35.031'" splits at ° and ' into "N47" and "35.031" (the trailing empty piece is
            // dropped), so latitude is 47 + 35.031/60 ≈ 47.5839.
            String[] c = p[0].split("[°']");
            if (c.length != 2) return null;
            // substring(1) strips the hemisphere letter; a token that isn't a number makes
            // parseInt throw, and that exception leaves parse.
            lat = Integer.parseInt(c[0].substring(1)) + getFloatToken(c, 1) / 60.0f;
            if (c[0].startsWith("S")) lat *= -1;

            c = p[1].split("[°']");
            if (c.length != 2) return null;
            lon = Integer.parseInt(c[0].substring(1)) + getFloatToken(c, 1) / 60.0f;
            if (c[0].startsWith("W")) lon *= -1;

            return new LatLng(lat, lon);
        }

        // try 1 token: 47°41.53'N/022°34.55'E
        else if (p.length == 1) {
            // replace commas before fractional part (if any) with dots
            p[0] = p[0].replaceAll(",", ".");
            // "47°41.53'N/022°34.55'E" splits into 47, 41.53, N, 022, 34.55, E, so latitude is 47
            // + 41.53/60 ≈ 47.692 and longitude 22 + 34.55/60 ≈ 22.576.
            String[] c = p[0].split("[°/']");
            if (c.length != 6) return null;

            float lat = getIntToken(c, 0) + getFloatToken(c, 1) / 60.0f;
            if ("S".equalsIgnoreCase(c[2])) lat *= -1;

            float lon = getIntToken(c, 3) + getFloatToken(c, 4) / 60.0f;
            if ("W".equalsIgnoreCase(c[5])) lon *= -1;
            return new LatLng(lat, lon);
        }

        // unsupported token count. abort
        else return null;
    }

    public FPTxtParser() {
        // Passes null for both DataParser constructor arguments; the static parse method takes its
        // input directly, so an instance holds none.
        super(null, null);
    }

    /** Not used for TXT; use the static parse method instead. */
    protected Void doInBackground(Void... args) {
        throw new UnsupportedOperationException();
    }
}
