/*
 * Parses an OpenAir-style airspace text file, read as UTF-8, into a set of AirSpace objects and
 * hands that set to the loader. Each non-comment line is split on spaces, tabs and commas and
 * handled according to its first token. AC starts a new airspace and stores the previous one. AN,
 * AL and AH fill in the name, type and vertical limits, and DP, DA, DB and DC add boundary points.
 * The arc centre (from V X=) and direction (from V D=) carry over from line to line and are reset
 * by every AC, so a V line must come before the arcs that use it. Any exception reports failure to
 * the loader instead, and the stream is closed in every case.
 */
package com.braleza.aviator.airspace;

import static com.braleza.aviator.airspace.AirSpace.AltitudeType.AGL;
import static com.braleza.aviator.airspace.AirSpace.AltitudeType.AMSL;
import static com.braleza.aviator.airspace.AirSpace.AltitudeType.FL;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.braleza.aviator.settings.DistanceUnits;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OpenairParser extends DataParser {

    /**
     * The stream given here is closed by doInBackground when parsing ends, whether it succeeds or
     * fails.
     */
    OpenairParser(AirSpaceActivity loader, InputStream fis) {
        super(loader, fis);
    }

    /**
     * Parses the file in one pass. lineNo counts every physical line, including skipped ones, so a
     * logged line number matches the file.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        int lineNo = 0;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
            // This is a HashSet, so the order in which airspaces appear in the file isn't kept.
            Set<AirSpace> result = new HashSet<>();
            String line;
            // This is the airspace being built; it stays null until the first AC line.
            AirSpace as = null;
            boolean cw = true;  // ClockWise
            // The centre is set by V X= and read by DA, DB and DC; null means no centre has been
            // given yet for the current airspace.
            LatLng center = null;
            while ((line = br.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if(line.startsWith("*") || line.isEmpty()) {       // Skip comments, empty lines
                    continue;
                }

                // Commas also count as separators. Handlers that need the raw text (DP, DB, V X=,
                // AN) take it from line rather than from data.
                String[] data = line.split("[ \\t,]+");
                if (tokenEquals(data, 0, "AC")) {
                    // An airspace is added to result only when the next AC starts or the file
                    // ends, which is why it is added here rather than when it is created.
                    if (as != null) {
                        // This is not for first time, so what
                        // we have has to be added
                        result.add(as);
                    }
                    as = new AirSpace();

                    // Assign some name, where no name is specified
                    if (data.length > 1) {
                        // Classes A to F, GP and W keep the type UNSPECIFIED but get a name prefix
                        // that a later AN appends to. R, Q, P and CTR set a type and leave the
                        // name alone. Any other class code keeps the new AirSpace's defaults.
                        if (("A").equals(data[1])) {
                            as.type = AirSpace.Type.UNSPECIFIED;
                            as.name = "Class A: ";
                        } else if (("B").equals(data[1])) {
                            as.type = AirSpace.Type.UNSPECIFIED;
                            as.name = "Class B: ";
                        } else if (("C").equals(data[1])) {
                            as.type = AirSpace.Type.UNSPECIFIED;
                            as.name = "Class C: ";
                        } else if (("D").equals(data[1])) {
                            as.type = AirSpace.Type.UNSPECIFIED;
                            as.name = "Class D: ";
                        } else if (("E").equals(data[1])) {
                            as.type = AirSpace.Type.UNSPECIFIED;
                            as.name = "Class E: ";
                        } else if (("F").equals(data[1])) {
                            as.type = AirSpace.Type.UNSPECIFIED;
                            as.name = "Class F: ";
                        } else if (("R").equals(data[1])) {
                            as.type = AirSpace.Type.RA;
                        } else if (("Q").equals(data[1])) {
                            as.type = AirSpace.Type.DA;
                        } else if (("P").equals(data[1])) {
                            as.type = AirSpace.Type.PA;
                        } else if (("CTR").equals(data[1])) {
                            as.type = AirSpace.Type.CTR;
                        } else if (("GP").equals(data[1])) {
                            as.type = AirSpace.Type.UNSPECIFIED;
                            as.name = "GP: ";
                        } else if (("W").equals(data[1])) {
                            as.type = AirSpace.Type.UNSPECIFIED;
                            as.name = "Wave wnd.: ";
                        }
                    }
                    // Resetting here stops arc state from the previous airspace leaking into this
                    // one.
                    center = null;
                    cw = true;
                } else if (tokenEquals(data, 0,"AN")) {
                    // The name may be followed by a code token starting with '1'; it is cut off
                    int col = 0;
                    // A token counts as the code only if it starts with '1' and is 5 to 7
                    // characters long. data[0] is "AN" and can never match.
                    for (; col < data.length; col++) {
                        if (data[col].charAt(0) == '1' && data[col].length() > 4 && data[col].length() < 8) {
                            break;
                        }
                    }
                    // When no code token is found, col becomes 1, the same result as a match at
                    // index 1. tokenIndex is then 1, which serves as the marker for "take the name
                    // to the end of the line".
                    if (col == data.length) {
                        col = 1;
                    }
                    // Example: for "AN TMA PRAHA 12345", col is 3 and indexOf("12345") is 13, so
                    // tokenIndex is 12, the separator before the code. The TMA branch then takes
                    // substring(7, 12), which is "PRAHA".
                    int tokenIndex = (col != 1) ? line.indexOf(data[col]) - 1 : 1;
                    // For CTA, TMA, CTR, TSA, TRA and PGZ, the second token sets the type, and
                    // that keyword with its trailing space is dropped from the name.
                    if (tokenEquals(data, 1, "CTA")) {
                        as.type = AirSpace.Type.CTA;
                        if (tokenIndex != 1) {
                            as.name = line.substring(line.indexOf("CTA ") + 4, tokenIndex);
                        } else {
                            as.name = line.substring(line.indexOf("CTA ") + 4);
                        }
                    } else if (tokenEquals(data, 1, "TMA")) {
                        as.type = AirSpace.Type.TMA;
                        if (tokenIndex != 1) {
                            as.name = line.substring(line.indexOf("TMA ") + 4, tokenIndex);
                        } else {
                            as.name = line.substring(line.indexOf("TMA ") + 4);
                        }
                    } else if (tokenEquals(data, 1, "CTR")) {
                        as.type = AirSpace.Type.CTR;
                        if (tokenIndex != 1) {
                            as.name = line.substring(line.indexOf("CTR ") + 4, tokenIndex);
                        } else {
                            as.name = line.substring(line.indexOf("CTR ") + 4);
                        }
                    } else if (tokenEquals(data, 1, "TSA")) {
                        as.type = AirSpace.Type.TSA;
                        if (tokenIndex != 1) {
                            as.name = line.substring(line.indexOf("TSA ") + 4, tokenIndex);
                        } else {
                            as.name = line.substring(line.indexOf("TSA ") + 4);
                        }
                    } else if (tokenEquals(data, 1, "TRA")) {
                        as.type = AirSpace.Type.TRA;
                        if (tokenIndex != 1) {
                            as.name = line.substring(line.indexOf("TRA ") + 4, tokenIndex);
                        } else {
                            as.name = line.substring(line.indexOf("TRA ") + 4);
                        }
                    } else if (tokenEquals(data, 1, "PGZ")) {
                        as.type = AirSpace.Type.PGZ;
                        if (tokenIndex != 1) {
                            as.name = line.substring(line.indexOf("PGZ ") + 4, tokenIndex);
                        } else {
                            as.name = line.substring(line.indexOf("PGZ ") + 4);
                        }
                    } else if (tokenStartsWith(data, 1, "LKR")) {
                        // For second tokens that begin with LKR, LKP or LKD, the name is taken
                        // from just after "AN ", so the code stays part of the name.
                        as.type = AirSpace.Type.RA;
                        if (tokenIndex != 1) {
                            as.name = line.substring(line.indexOf("AN ") + 3, tokenIndex);
                        } else {
                            as.name = line.substring(line.indexOf("AN ") + 3);
                        }
                    } else if (tokenStartsWith(data, 1, "LKP")) {
                        as.type = AirSpace.Type.PA;
                        if (tokenIndex != 1) {
                            as.name = line.substring(line.indexOf("AN ") + 3, tokenIndex);
                        } else {
                            as.name = line.substring(line.indexOf("AN ") + 3);
                        }
                    } else if (tokenStartsWith(data, 1, "LKD")) {
                        as.type = AirSpace.Type.DA;
                        if (tokenIndex != 1) {
                            as.name = line.substring(line.indexOf("AN ") + 3, tokenIndex);
                        } else {
                            as.name = line.substring(line.indexOf("AN ") + 3);
                        }
                    } else {
                        // Any other name is appended to what AC put in name. For example, "AC C"
                        // followed by "AN PRAHA" gives "Class C: PRAHA".
                        if (tokenIndex != 1) {
                            as.name += line.substring(line.indexOf("AN ") + 3, tokenIndex);
                        } else {
                            as.name += line.substring(line.indexOf("AN ") + 3);
                        }
                    }
                } else if (tokenEquals(data, 0,"AL")) {
                    // Accepted lower-limit forms are "FL 95" or "FL95" as a flight level, "SFC" as
                    // 0 AGL, a number with a msl, alt or agl suffix, or a number followed by a
                    // separate MSL, ALT or AGL token. Any other form leaves lowType and low
                    // unchanged.
                    if (tokenEquals(data, 1, "FL")) {
                        as.lowType = FL;
                        as.low = getIntToken(data, 2);
                    } else if (tokenStartsWith(data, 1,"FL")) {
                        as.lowType = FL;
                        as.low = Integer.parseInt(data[1].substring(2));
                    } else if (tokenEquals(data, 1,"SFC")) {
                        as.lowType = AGL;
                        as.low = 0;
                    } else if (tokenEndsWith(data, 1,"msl") || tokenEndsWith(data,1,"alt")) {
                        as.lowType = AMSL;
                        // The last three characters are the suffix, so "1500msl" gives 1500.
                        as.low = Integer.parseInt(data[1].substring(0, data[1].length() - 3));
                    } else if (tokenEndsWith(data, 1,"agl")) {
                        as.lowType = AGL;
                        as.low = Integer.parseInt(data[1].substring(0, data[1].length() - 3));
                    }  else if (tokenEquals(data, 2, "MSL") || tokenEquals(data, 2, "ALT")) {
                        as.lowType = AMSL;
                        as.low = getIntToken(data, 1);
                    } else if (tokenEquals(data, 2, "AGL")) {
                        as.lowType = AGL;
                        as.low = getIntToken(data, 1);
                    }
                } else if (tokenEquals(data, 0,"AH")) {
                    // The upper limit accepts the same forms as AL, except that UNLTD replaces SFC
                    // and is stored as flight level 999.
                    if (tokenEquals(data, 1, "FL")) {
                        as.hiType = FL;
                        as.high = getIntToken(data, 2);
                    } else if (tokenStartsWith(data, 1,"FL")) {
                        as.hiType = FL;
                        as.high = Integer.parseInt(data[1].substring(2));
                    } else if (tokenEquals(data, 1,"UNLTD")) {
                        as.hiType = FL;
                        as.high = 999;
                    } else if (tokenEndsWith(data, 1, "msl") || tokenEndsWith(data,1,"alt")) {
                        as.hiType = AMSL;
                        as.high = Integer.parseInt(data[1].substring(0, data[1].length() - 3));
                    } else if (tokenEndsWith(data, 1,"agl")) {
                        as.hiType = AGL;
                        as.high = Integer.parseInt(data[1].substring(0, data[1].length() - 3));
                    } else if (tokenEquals(data, 2, "MSL") || tokenEquals(data, 2, "ALT")) {
                        as.hiType = AMSL;
                        as.high = getIntToken(data, 1);
                    } else if (tokenEquals(data, 2, "AGL")) {
                        as.hiType = AGL;
                        as.high = getIntToken(data, 1);
                    }
                } else if (tokenEquals(data, 0,"DP")) {
                    // Dot points
                    parseCoords(as.points, line.substring(3));
                } else if (tokenEquals(data, 0,"V")) {
                    // A V X= line sets the arc centre from the text after "X=". A V D= line sets
                    // the direction for the arcs that follow, and any sign other than '+' makes
                    // them counter-clockwise.
                    if (data[1].startsWith("X=")) {
                        // Center of arc
                        center = parseCoords(line.substring(line.indexOf("X=") + 2));
                    } else if (tokenStartsWith(data, 1,"D=") && data.length > 1) {
                        // Arc direction, '+' is clockwise
                        cw = data[1].charAt(2) == '+';
                    }
                } else if (tokenEquals(data, 0, "DA")) {
                    // A DA line needs the radius, start bearing and end bearing after its keyword;
                    // shorter DA lines are ignored.
                    if (data.length > 3) {
                        // Dot arc
                        double len = (float) (getFloatToken(data, 1) / DistanceUnits.NM.getMultiplier());
                        double fromDeg = getFloatToken(data, 2);
                        double toDeg = getFloatToken(data, 3);
                        // The radius was divided by the DistanceUnits.NM multiplier before
                        // reaching move. l1 and l2 are that distance from the centre along the
                        // start and end bearings, and makeArc receives the centre, both ends and
                        // the current direction.
                        LatLng l1 = move(center.latitude, center.longitude, len, fromDeg);
                        LatLng l2 = move(center.latitude, center.longitude, len, toDeg);
                        makeArc(as.points, toLocation(center), toLocation(l1), toLocation(l2), cw);
                    }
                } else if (tokenEquals(data, 0,"DB")) {
                    // Dot Big arc
                    LatLng c1 = parseCoords(line.substring(3, line.indexOf(",")));
                    // The two endpoints are split at the first comma after skipping "DB ". The arc
                    // is added only if the centre and both endpoints are non-null.
                    LatLng c2 = parseCoords(line.substring(line.indexOf(",") + 1));
                    if (center != null && c1 != null && c2 != null) {
                        makeArc(as.points, toLocation(center), toLocation(c1), toLocation(c2), cw);
                    }
                } else if (tokenEquals(data, 0,"DC")) {
                    // Dot circle
                    double len = getFloatToken(data, 1) / DistanceUnits.NM.getMultiplier();
                    // The start point is due north of the centre (bearing 0) at the given radius.
                    LatLng np = move(center.latitude, center.longitude, len, 0f);
                    // Full circle as an arc starting and ending at the same point
                    makeArc(as.points, toLocation(center), toLocation(np), toLocation(np), true);
                }
            }
            // Adds the last airspace, since no later AC line added it.
            if (as != null) {
                result.add(as);
            }
            // Reached only when the whole file was read without an exception.
            getLoader().loadingFinished(result, null, null);
        } catch (Exception e) {
            // Any exception, such as a number that won't parse, abandons the whole file. Nothing
            // parsed so far is delivered, and lineNo identifies the line being read when the
            // exception occurred.
            Log.w("OpenAIP air space file parsing error on line " + lineNo, e);
            getLoader().loadingFailed();
        } finally {
            // The stream is closed after success and failure alike, and an error while closing is
            // ignored.
            if (getInputStream() != null) {
                try {
                    getInputStream().close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * The point is added only when the text parses, so a coordinate in an unrecognised layout is
     * skipped without any message.
     */
    private void parseCoords(List<LatLng> points, String line) {
        LatLng result = parseCoords(line);
        if (result != null) {
            points.add(result);
        }
    }

    /**
     * Accepts two layouts. One has four tokens with separate hemisphere letters, such as "50:05:30
     * N 014:25:00 E". The other has two tokens with the letter attached, such as "50:05:30N
     * 014:25:00E". Any other token count returns null, and only S and W make a value negative.
     */
    private LatLng parseCoords(final String line) {
        String[] coor = line.trim().split("[ \\t]+");
        if (coor.length == 4) {
            String[] lats = coor[0].split(":");
            // Degrees + minutes/60 + seconds/3600: 50:05:30 gives 50 + 0.0833 + 0.0083 = 50.0917.
            // Dividing by 60f keeps minutes from integer division.
            float latitude = getIntToken(lats, 0) + (getIntToken(lats, 1) / 60f) +
                    (getFloatToken(lats, 2) / 3600f);

            if (tokenEquals(coor, 1, "S")) {
                latitude *= -1;
            }

            String[] lons = coor[2].split(":");
            float longitude = getIntToken(lons, 0) + (getIntToken(lons, 1) / 60f) +
                    (getFloatToken(lons, 2) / 3600f);

            if (tokenEquals(coor, 3, "W")) {
                longitude *= -1;
            }
            return new LatLng(latitude, longitude);
        } else if (coor.length == 2) {
            // In this layout the hemisphere letter ends the seconds field, so it is removed before
            // parsing: "30N" gives 30.
            String[] lats = coor[0].split(":");
            float latitude = getIntToken(lats, 0) + (getIntToken(lats, 1) / 60f) +
                    (Float.parseFloat(lats[2].substring(0, lats[2].length() - 1)) / 3600f);

            if (tokenEndsWith(coor, 0, "S")) {
                latitude *= -1;
            }

            String[] lons = coor[1].split(":");
            float longitude = getIntToken(lons, 0) + (getIntToken(lons, 1) / 60f) +
                    (Float.parseFloat(lons[2].substring(0, lons[2].length() - 1)) / 3600f);

            if (tokenEndsWith(coor, 1, "W")) {
                longitude *= -1;
            }
            return new LatLng(latitude, longitude);
        }
        return null;
    }
}
