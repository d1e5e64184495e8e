/*
 * Reads an OpenAIP XML stream whose root OPENAIP holds an AIRSPACES or a WAYPOINTS section, and
 * turns it into a set of AirSpace objects or a set of Aerodrome objects. doInBackground walks the
 * document once with an XmlPullParser. The first child of the root picks the mode. Each ASP or
 * AIRPORT child is then read by nested loops that each end on their element's own end tag, and any
 * other element is skipped by counting depth. The result goes to the loader through
 * loadingFinished, or loadingFailed is called on any exception, and the stream is closed in both
 * cases.
 */
package com.braleza.aviator.airspace;

import android.util.Log;
import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;
import com.braleza.aviator.settings.AltitudeUnits;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * getLoader and getInputStream, used below, come from DataParser, which receives the loader and
 * stream through the constructor.
 */
public class OpenAIPParser extends DataParser {
    /**
     * Log tag shared by the runway-unit warning and the parse-failure warning.
     */
    private static final String TAG = "OpenAIPParser";
    /**
     * The FREQUENCY and DESCRIPTION of the current RADIO. Each RADIO clears them first, so one
     * lacking either is left out.
     */
    private String name;
    private String freq;

    OpenAIPParser(AirSpaceActivity loader, InputStream inputStream) {
        super(loader, inputStream);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Both sets live for the whole parse; whichever stays empty is reported to the loader as
        // null.
        Set<AirSpace> airSpaces = new HashSet<>();
        Set<Aerodrome> waypoints = new HashSet<>();
        // Set to false only when the first section is WAYPOINTS. It decides whether ASP or AIRPORT
        // children are read; the other kind is skipped.
        boolean airSpaceMode = true;

        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName returns tag names as written, and every require call
            // can pass a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(getInputStream(), null);
            // Moves to the root start tag. If the root is not OPENAIP, require throws, and the
            // catch below turns that into loadingFailed.
            parser.nextTag();

            parser.require(XmlPullParser.START_TAG, null, "OPENAIP");
            // Steps past whitespace, comments and other non-tag events to the first child element
            // of the root, whose name selects the mode.
            do {
                parser.next();
            } while (parser.getEventType() != XmlPullParser.START_TAG);

            if ("WAYPOINTS".equals(parser.getName())) {
                airSpaceMode = false;
            } else if (!"AIRSPACES".equals(parser.getName())) {
                throw new RuntimeException("Invalid content");
            }
            // Each pass handles one child of the section. Every handler stops on that child's end
            // tag, so the next END_TAG seen here is the section's own. Only this first section is
            // read; anything after it is ignored.
            do {
                // Depth counter shared by the three skip blocks below; each sets it to 1 because
                // the parser already stands on the start tag being skipped.
                int level;
                int event = parser.next();
                if (event == XmlPullParser.END_TAG) {
                    break;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String nodeName = parser.getName();

                if (airSpaceMode && nodeName.equals("ASP")) {
                    AirSpace airSpace = new AirSpace();
                    String type = parser.getAttributeValue(null, "CATEGORY");
                    // Known categories map straight to a type. A one-letter category such as "C"
                    // gives type UNSPECIFIED with clazz 'C'. Any longer unknown value leaves type
                    // null, so that NAME can decide it.
                    switch (type) {
                        case "RESTRICTED":
                            airSpace.type = AirSpace.Type.RA;
                            break;
                        case "PROHIBITED":
                            airSpace.type = AirSpace.Type.PA;
                            break;
                        case "CTR":
                            airSpace.type = AirSpace.Type.CTR;
                            break;
                        case "TMA":
                            airSpace.type = AirSpace.Type.TMA;
                            break;
                        case "RMZ":
                            airSpace.type = AirSpace.Type.RMZ;
                            break;
                        case "GLIDING":
                            airSpace.type = AirSpace.Type.PGZ;
                            break;
                        case "DANGER":
                            airSpace.type = AirSpace.Type.DA;
                            break;
                        case "FIR":
                            airSpace.type = AirSpace.Type.CTA;
                            break;
                        default:
                            if (type.length() == 1) {
                                airSpace.type = AirSpace.Type.UNSPECIFIED;
                                airSpace.clazz = type.charAt(0);
                            }
                            break;
                    }

                    // Reads the ASP children until ASP's own end tag. This holds because every
                    // case below leaves the parser on the end tag of the child it handled.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        nodeName = parser.getName();
                        switch (nodeName) {
                            case "NAME":
                                if (parser.next() == XmlPullParser.TEXT) {
                                    airSpace.name = parser.getText();
                                    // The name is checked only when the category gave no type or
                                    // only a class letter. The first matching pattern wins: "FIR"
                                    // is tested before "TMA", so a name with both words becomes
                                    // CTA. The M? prefix lets "MCTR" and "MTMA" match too. The
                                    // TRA, TSA and RESTRICTED patterns have no word boundaries, so
                                    // they also match inside longer words. The final else means
                                    // any ASP with a NAME leaves this block with a non-null type,
                                    // and if a class letter was set it is kept.
                                    if (airSpace.type == null || airSpace.type == AirSpace.Type.UNSPECIFIED) {
                                        // Guess the type from the name when the category gives none
                                        if (airSpace.name.matches(".*\\bFIR\\b.*")) {
                                            airSpace.type = AirSpace.Type.CTA;
                                        } else if (airSpace.name.matches(".*\\bM?TMA\\b.*")) {
                                            airSpace.type = AirSpace.Type.TMA;
                                        } else if (airSpace.name.matches(".*\\bM?CTR\\b.*")) {
                                            airSpace.type = AirSpace.Type.CTR;
                                        } else if (airSpace.name.matches(".*\\bATZ\\b.*")) {
                                            airSpace.type = AirSpace.Type.ATZ;
                                        } else if (airSpace.name.matches(".*\\bDANGER\\b.*") || airSpace.name.matches(".*\\bDZ\\b.*")) {
                                            airSpace.type = AirSpace.Type.DA;
                                        } else if (airSpace.name.matches(".*\\bPROHIBITED\\b.*")) {
                                            airSpace.type = AirSpace.Type.PA;
                                        } else if (airSpace.name.matches(".*TRA.*")) {
                                            airSpace.type = AirSpace.Type.TRA;
                                        } else if (airSpace.name.matches(".*TSA.*")) {
                                            airSpace.type = AirSpace.Type.TSA;
                                        } else if (airSpace.name.matches(".*RESTRICTED.*")) {
                                            airSpace.type = AirSpace.Type.RA;
                                        } else {
                                            airSpace.type = AirSpace.Type.UNSPECIFIED;
                                        }
                                    }
                                    // Moves from the text to NAME's end tag. For an empty NAME,
                                    // next() has already returned that end tag, so the require
                                    // below holds in both cases.
                                    parser.nextTag();
                                }
                                parser.require(XmlPullParser.END_TAG, null, "NAME");
                                break;
                            case "ALTLIMIT_BOTTOM":
                                // GND, MSL and STD map to AGL, AMSL and FL, ignoring case. A
                                // missing or other REFERENCE leaves lowType as it was.
                                String reference = parser.getAttributeValue(null, "REFERENCE");
                                if ("GND".equalsIgnoreCase(reference)) {
                                    airSpace.lowType = AirSpace.AltitudeType.AGL;
                                }
                                else if("MSL".equalsIgnoreCase(reference)) {
                                    airSpace.lowType = AirSpace.AltitudeType.AMSL;
                                } else if("STD".equalsIgnoreCase(reference)) {
                                    airSpace.lowType = AirSpace.AltitudeType.FL;
                                }
                                // Skips to the first child element, which require insists is ALT.
                                while (parser.next() != XmlPullParser.START_TAG) {
                                }
                                parser.require(XmlPullParser.START_TAG, null, "ALT");
                                if (parser.next() == XmlPullParser.TEXT) {
                                    // The altitude must be a plain integer. Text such as "1500.5"
                                    // makes parseInt throw, and that aborts the whole file into
                                    // loadingFailed.
                                    airSpace.low = Integer.parseInt(parser.getText());
                                    parser.nextTag();
                                }
                                parser.require(XmlPullParser.END_TAG, null, "ALT");
                                // Stops at the next end tag and requires it to be ALTLIMIT_BOTTOM,
                                // so ALT must be the only child element.
                                while (parser.next() != XmlPullParser.END_TAG){
                                }
                                parser.require(XmlPullParser.END_TAG, null, "ALTLIMIT_BOTTOM");
                                break;
                            case "ALTLIMIT_TOP":
                                // Same steps as ALTLIMIT_BOTTOM, filling hiType and high instead.
                                reference = parser.getAttributeValue(null, "REFERENCE");
                                if ("GND".equalsIgnoreCase(reference)) {
                                    airSpace.hiType = AirSpace.AltitudeType.AGL;
                                }
                                else if("MSL".equalsIgnoreCase(reference)) {
                                    airSpace.hiType = AirSpace.AltitudeType.AMSL;
                                } else if("STD".equalsIgnoreCase(reference)) {
                                    airSpace.hiType = AirSpace.AltitudeType.FL;
                                }
                                while (parser.next() != XmlPullParser.START_TAG) {
                                }
                                parser.require(XmlPullParser.START_TAG, null, "ALT");
                                if (parser.next() == XmlPullParser.TEXT) {
                                    airSpace.high = Integer.parseInt(parser.getText());
                                    parser.nextTag();
                                }
                                parser.require(XmlPullParser.END_TAG, null, "ALT");
                                while (parser.next() != XmlPullParser.END_TAG){
                                }
                                parser.require(XmlPullParser.END_TAG, null, "ALTLIMIT_TOP");
                                break;
                            // GEOMETRY must have POLYGON as its first child element, and POLYGON
                            // must be its last child, as checked by the require after the loop.
                            case "GEOMETRY":
                                while (parser.next() != XmlPullParser.START_TAG) {
                                }
                                parser.require(XmlPullParser.START_TAG, null, "POLYGON");
                                if (parser.next() == XmlPullParser.TEXT) {
                                    // Points are "lon lat" pairs separated by commas
                                    String[] cords = parser.getText().trim().split("\\s*,\\s*");
                                    for (String c : cords) {
                                        String[] ll = c.split("\\s+");
                                        // Example: the text "8.5 47.2, 8.6 47.3" gives
                                        // LatLng(47.2, 8.5) and LatLng(47.3, 8.6), with the second
                                        // number as latitude. Each value is parsed as a float, so
                                        // only about seven significant digits remain before it
                                        // widens to double.
                                        airSpace.points.add(new LatLng(Float.parseFloat(ll[1]),
                                                Float.parseFloat(ll[0])));
                                    }
                                    parser.nextTag();
                                }
                                parser.require(XmlPullParser.END_TAG, null, "POLYGON");
                                while (parser.next() != XmlPullParser.END_TAG){
                                }
                                parser.require(XmlPullParser.END_TAG, null, "GEOMETRY");
                                break;
                            // Skips an unrecognised child together with its subtree. Trace for
                            // <A><B/></A>: level starts at 1, the start of B makes 2, the end of B
                            // makes 1, and the end of A makes 0, so the loop stops on A's end tag.
                            default:
                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    throw new IllegalStateException();
                                }
                                level = 1;
                                while (level != 0) {
                                    switch (parser.next()) {
                                        case XmlPullParser.START_TAG:
                                            level++;
                                            break;
                                        case XmlPullParser.END_TAG:
                                            level--;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                    // Since reading NAME always sets a type, the only airspaces dropped are those
                    // with no NAME and a category that is neither known nor one letter.
                    if (airSpace.type != null) {
                        airSpaces.add(airSpace);
                    }
                } else if (!airSpaceMode && nodeName.equals("AIRPORT")) {
                    // Attributes can only be read while the parser stands on the start tag, so
                    // TYPE is taken before the children are walked; it is used only after AIRPORT
                    // ends.
                    String type = parser.getAttributeValue(null, "TYPE");
                    Aerodrome aerodrome = new Aerodrome();

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        nodeName = parser.getName();
                        switch (nodeName) {
                            case "ICAO":
                                if (parser.next() == XmlPullParser.TEXT) {
                                    aerodrome.icaoCode = parser.getText();
                                    parser.nextTag();
                                }
                                parser.require(XmlPullParser.END_TAG, null, "ICAO");
                                break;
                            case "NAME":
                                if (parser.next() == XmlPullParser.TEXT) {
                                    aerodrome.name = parser.getText();
                                    parser.nextTag();
                                }
                                parser.require(XmlPullParser.END_TAG, null, "NAME");
                                break;
                            case "GEOLOCATION":
                                // Elevation is stored as read unless UNIT is FT, then divided by
                                // the feet multiplier; f stays set for any later ELEV in the same
                                // GEOLOCATION.
                                double f = 1.0;
                                // Reads LAT, LON and ELEV children until GEOLOCATION's end tag.
                                // LAT and LON are parsed as doubles, and a malformed value fails
                                // the whole file.
                                while (true) {
                                    parser.next();
                                    if (parser.getEventType() == XmlPullParser.END_TAG) {
                                        break;
                                    } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        continue;
                                    }
                                    nodeName = parser.getName();
                                    switch (nodeName) {
                                        case "LAT":
                                            if (parser.next() == XmlPullParser.TEXT) {
                                                aerodrome.lat = Double.parseDouble(parser.getText());
                                            }
                                            break;
                                        case "LON":
                                            if (parser.next() == XmlPullParser.TEXT) {
                                                aerodrome.lon = Double.parseDouble(parser.getText());
                                            }
                                            break;
                                        case "ELEV":
                                            if ("FT".equals(parser.getAttributeValue(null, "UNIT"))) {
                                                f = AltitudeUnits.FEET.getMultiplier();
                                            }

                                            if (parser.next() == XmlPullParser.TEXT) {
                                                // The cast truncates toward zero after the division,
                                                // so a fractional result loses its fraction.
                                                aerodrome.elev = (int) (Double.parseDouble(parser.getText()) / f);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    // Moves to the child's end tag. For LAT, LON and ELEV the
                                    // parser stands on their text (or already on the end tag when
                                    // empty), and for other children on their start tag. The step
                                    // lands on the child's own end tag only when the child has no
                                    // nested elements.
                                    while (parser.getEventType() != XmlPullParser.END_TAG) {
                                        parser.next();
                                    }
                                }
                                break;
                            case "RADIO":
                                // CATEGORY must be read now, while on RADIO's start tag, because
                                // it is tested only after the children are consumed.
                                String category = parser.getAttributeValue(null, "CATEGORY");
                                name = freq = null;
                                while (true) {
                                    parser.next();
                                    if (parser.getEventType() == XmlPullParser.END_TAG) {
                                        break;
                                    } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        continue;
                                    }
                                    nodeName = parser.getName();
                                    switch (nodeName) {
                                        case "FREQUENCY":
                                            // readText leaves the parser on the text, or on the
                                            // end tag if the element is empty; the loop at the
                                            // bottom then finishes the element.
                                            freq = readText(parser);
                                            break;
                                        case "DESCRIPTION":
                                            name = readText(parser);
                                            break;
                                        default:
                                            break;
                                    }

                                    while (parser.getEventType() != XmlPullParser.END_TAG) {
                                        parser.next();
                                    }
                                }
                                // Only COMMUNICATION entries that have both values are stored,
                                // with the frequency as key and the description as value.
                                if ("COMMUNICATION".equals(category) && name != null && freq != null) {
                                    aerodrome.freqs.put(freq, name);
                                }
                                break;
                            case "RWY":
                                Aerodrome.Runway runway = new Aerodrome.Runway();
                                String operations = parser.getAttributeValue(null, "OPERATIONS");
                                // A runway counts as closed only when OPERATIONS is present and is
                                // not "ACTIVE". For example, "CLOSED" gives closed, while a
                                // missing attribute gives open.
                                runway.closed = operations != null && !"ACTIVE".equals(operations);
                                while (true) {
                                    boolean use = false;
                                    parser.next();
                                    if (parser.getEventType() == XmlPullParser.END_TAG) {
                                        break;
                                    } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        continue;
                                    }
                                    nodeName = parser.getName();
                                    switch (nodeName) {
                                        case "NAME":
                                            runway.designation = readText(parser);
                                            break;
                                        case "DIRECTION":
                                            // Two DIRECTION elements with TC "090" and "270" give
                                            // magBearing "090/270". A missing TC appends the text
                                            // "null".
                                            String tc = parser.getAttributeValue(null, "TC");
                                            if (runway.magBearing == null) {
                                                runway.magBearing = tc;
                                            } else {
                                                runway.magBearing = runway.magBearing + "/" + tc;
                                            }
                                            // Marks that the parser is still on DIRECTION's start
                                            // tag, because only its attribute was read; the block
                                            // after the switch then consumes the element.
                                            use = true;
                                            break;
                                        case "LENGTH":
                                            String unit = parser.getAttributeValue(null, "UNIT");
                                            // readText leaves the parser on the text event, so
                                            // getText below returns the same string. A length of
                                            // -1 marks a value that is empty or not numeric. A
                                            // unit other than M is logged, but the number is kept
                                            // unconverted.
                                            if (readText(parser) != null) {
                                                try {
                                                    runway.length = Double.parseDouble(parser.getText());
                                                    if (!"M".equals(unit)) {
                                                        Log.w(TAG, "Unknown runway length unit " + unit);
                                                    }
                                                } catch (NumberFormatException e) {
                                                    runway.length = -1;
                                                }
                                            } else {
                                                runway.length = -1;
                                            }
                                            break;
                                        case "SFC":
                                            // GRAS, ASPH and CONC map to GRASS, ASPHALT and
                                            // CONCRETE; any other code or an empty SFC gives
                                            // UNKNOWN.
                                            String surface = readText(parser);
                                            if (surface != null) {
                                                switch (surface) {
                                                    case "GRAS":
                                                        runway.surface = Aerodrome.RunwaySurface.GRASS;
                                                        break;
                                                    case "ASPH":
                                                        runway.surface = Aerodrome.RunwaySurface.ASPHALT;
                                                        break;
                                                    case "CONC":
                                                        runway.surface = Aerodrome.RunwaySurface.CONCRETE;
                                                        break;
                                                    default:
                                                        runway.surface = Aerodrome.RunwaySurface.UNKNOWN;
                                                        break;
                                                }
                                            } else {
                                                runway.surface = Aerodrome.RunwaySurface.UNKNOWN;
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    if (use) {
                                        // A DIRECTION element may have children; skip it as a whole
                                        int childEvent;
                                        do {
                                            childEvent = parser.next();
                                        } while (childEvent != XmlPullParser.START_TAG
                                                && childEvent != XmlPullParser.END_TAG);
                                        // An END_TAG here is DIRECTION's own, meaning it had no
                                        // child elements, and nothing more is needed.
                                        if (childEvent == XmlPullParser.START_TAG) {
                                            // Depth 2 counts DIRECTION plus the child just opened.
                                            // For <DIRECTION TC="090"><X/></DIRECTION>: the end of
                                            // X makes 1, and the end of DIRECTION makes 0, where
                                            // the loop stops.
                                            int depth = 2;
                                            while (depth > 0) {
                                                switch (parser.next()) {
                                                    case XmlPullParser.START_TAG:
                                                        depth++;
                                                        break;
                                                    case XmlPullParser.END_TAG:
                                                        depth--;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    } else {
                                        // The other children are expected to hold text only; after
                                        // reading it, the next end tag is the child's own. An empty
                                        // child already stands on it.
                                        while (parser.getEventType() != XmlPullParser.END_TAG) {
                                            parser.next();
                                        }
                                    }
                                }

                                // A runway is listed only if it has a designation and is not
                                // closed; without NAME it is dropped.
                                if (runway.designation != null && !runway.closed) {
                                    aerodrome.runways.add(runway);
                                }
                                break;
                            default:
                                // Skips any other AIRPORT child with the same depth counting as
                                // the ASP case.
                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    throw new IllegalStateException();
                                }
                                level = 1;
                                while (level != 0) {
                                    switch (parser.next()) {
                                        case XmlPullParser.START_TAG:
                                            level++;
                                            break;
                                        case XmlPullParser.END_TAG:
                                            level--;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                        }
                    }

                    // The aerodrome is kept unless TYPE starts with HELI or equals GLIDING or
                    // AD_CLOSED. A missing TYPE keeps it, whether or not a name or position was
                    // read.
                    if (type == null || (!type.startsWith("HELI") && !type.equals("GLIDING") && !type.equals("AD_CLOSED"))) {
                        waypoints.add(aerodrome);
                    }
                } else {
                    // Skips any section child that the current mode does not read, including ASP
                    // inside WAYPOINTS and AIRPORT inside AIRSPACES.
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        throw new IllegalStateException();
                    }
                    level = 1;
                    while (level != 0) {
                        switch (parser.next()) {
                            case XmlPullParser.START_TAG:
                                level++;
                                break;
                            case XmlPullParser.END_TAG:
                                level--;
                                break;
                            default:
                                break;
                        }
                    }
                }
            } while (true);

            // Empty sets become null, so the loader gets null for whichever section was not
            // present or held nothing usable.
            getLoader().loadingFinished(airSpaces.size() > 0 ? airSpaces : null, waypoints.size() > 0 ? waypoints : null, null);
        } catch (Exception e) {
            Log.w(TAG, "OpenAIP air space file parsing error", e);
            getLoader().loadingFailed();
        } finally {
            // The stream is closed whether parsing succeeded or failed. A failure while closing is
            // ignored, after the loader has already been told the outcome.
            if (getInputStream() != null) {
                try {
                    getInputStream().close();
                } catch (IOException e) {
                }
            }

        }

        // Void result; the outcome reaches the loader only through loadingFinished or
        // loadingFailed.
        return null;
    }
    /**
     * Advances exactly one event. It returns the text when the element's content starts with text,
     * and otherwise null, for example for an empty element, where the parser then already stands
     * on its end tag. Callers depend on this position to finish the element.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.next() == XmlPullParser.TEXT) {
            return parser.getText();
        } else {
            return null;
        }
    }

    private interface ParseInner {
        void newTag(XmlPullParser parser) throws IOException, XmlPullParserException;
    }
}
