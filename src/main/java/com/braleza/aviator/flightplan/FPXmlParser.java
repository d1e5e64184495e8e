/*
 * Builds a FlightPlan from an XML file, choosing a reader by the root element:
 * DivelementsFlightPlanner, kml or gpx. Each reader walks the tree with nested next() loops, one
 * loop per element it cares about, and hands every other element to iterateOverOtherXmlElements,
 * which consumes that whole subtree. The parser must sit on the start tag of an element before
 * that helper is called. Each reader checks the matching end tag with require before returning, so
 * a file whose structure doesn't match throws an XmlPullParserException instead of giving a
 * partial plan.
 */
package com.braleza.aviator.flightplan;

import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FPXmlParser {
    public static FlightPlan parse(InputStream is) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, getName returns the tag as written, prefix included, so the root is
        // matched literally against these names.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(is, StandardCharsets.UTF_8.name());
        // Skips the prolog and whitespace and lands on the root start tag; any other first event
        // makes nextTag throw.
        parser.nextTag();
        if ("DivelementsFlightPlanner".equals(parser.getName())) return parseSkyDemon(parser);
        else if ("kml".equals(parser.getName())) return parseKml(parser);
        else if ("gpx".equals(parser.getName())) return parseGpx(parser);
        else throw new RuntimeException("Unsupported flight plan XML format");
    }

    private static FlightPlan parseSkyDemon(XmlPullParser parser) throws IOException, XmlPullParserException {
        FlightPlan fp = FlightPlan.newEmpty();
        int tpCounter = 0;

        // Because each child element is consumed up to its own end tag, the first END_TAG this
        // loop sees is the end of the root.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();

            if (name.equals("PrimaryRoute")) {
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                    name = parser.getName();

                    if (name.equals("RhumbLineRoute")) {
                        // Both point elements take their position from the To attribute; a missing
                        // attribute gives null and the split in parseSDLocation throws.
                        LatLng pos = parseSDLocation(parser);
                        ++tpCounter;
                        fp.addPoint(new TurnPoint(tpCounter + ": " + (float)pos.latitude + ", " + (float)pos.longitude, pos));
                        // Moves on to the element's end tag so the enclosing loop's next()
                        // continues with the following sibling.
                        parser.nextTag();
                    } else if (name.equals("Alternate")) {
                        LatLng pos = parseSDLocation(parser);
                        // The alternate takes a counter value too, so numbered names after it skip
                        // one number.
                        ++tpCounter;
                        fp.addPoint(new TurnPoint("Alternate", pos));
                        parser.nextTag();
                    }
                    else iterateOverOtherXmlElements(parser);
                }

                // Confirms the inner loop stopped on the end of PrimaryRoute and not on some other
                // end tag.
                parser.require(XmlPullParser.END_TAG, null, "PrimaryRoute");
            }
            else iterateOverOtherXmlElements(parser);
        }

        parser.require(XmlPullParser.END_TAG, null, "DivelementsFlightPlanner");
        return fp;
    }

    private static LatLng parseSDLocation(XmlPullParser parser) throws IOException, XmlPullParserException {
        final String s = parser.getAttributeValue(null, "To");
        String[] tokens = s.split(" ");

        // Latitude is a letter, two degree digits, two minute digits and decimal seconds, and
        // longitude uses three degree digits. Example "N473502.5 E0224244.0" gives 47 + 35/60 +
        // 2.5/3600 ≈ 47.58403 and 22 + 42/60 + 44/3600 ≈ 22.71222.
        double latitude = Integer.parseInt(tokens[0].substring(1, 3)) + Integer.parseInt(tokens[0].substring(3, 5)) / 60.0 + Double.parseDouble(tokens[0].substring(5)) / 3600.0;
        if (tokens[0].charAt(0) == 'S') latitude *= -1;
        double longitude = Integer.parseInt(tokens[1].substring(1, 4)) + Integer.parseInt(tokens[1].substring(4, 6)) / 60.0 + Double.parseDouble(tokens[1].substring(6)) / 3600.0;
        if (tokens[1].charAt(0) == 'W') longitude *= -1;

        return new LatLng(latitude, longitude);
    }

    private static FlightPlan parseKml(XmlPullParser parser) throws IOException, XmlPullParserException {
        FlightPlan fp = FlightPlan.newEmpty();
        int tpCounter = 0;
        // Only the end tag of kml (or a cut-off file's end) ends this loop, so Placemarks inside
        // Document and Folder are found, and the end tags of other elements around them are passed.
        while (parser.next() != XmlPullParser.END_DOCUMENT
                && (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("kml"))) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals("Placemark")) {
                // Loops over the Placemark's children until its own end tag; only LineString
                // elements are read, and any other child subtree is skipped.
                while (parser.next() != XmlPullParser.END_TAG) {  // Placemark
                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                    if (parser.getName().equals("LineString")) {
                        while (parser.next() != XmlPullParser.END_TAG) {  // LineString
                            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                            if (parser.getName().equals("coordinates")) {
                                // nextText returns the element's text and leaves the parser on the
                                // coordinates end tag, which the require below checks.
                                final String s = parser.nextText().trim();
                                // Tuples are separated by whitespace and hold lon,lat and an
                                // optional altitude, which is ignored. Example: "16.3,48.2,500
                                // 16.4,48.3" gives (48.2, 16.3) and (48.3, 16.4).
                                final String[] tuples = s.split("\\s+");
                                for (int i = 0; i < tuples.length; ) {
                                    // A tuple without a comma has no v[1] and throws
                                    // ArrayIndexOutOfBoundsException; an empty coordinates element
                                    // gives one empty tuple, which makes parseDouble throw.
                                    final String[] v = tuples[i++].split(",");
                                    double lon = Double.parseDouble(v[0]);
                                    double lat = Double.parseDouble(v[1]);
                                    ++tpCounter;
                                    // The float casts make the generated name print fewer digits
                                    // than the double position it labels.
                                    fp.addPoint(new TurnPoint(tpCounter + ": " + (float)lat + ", " + (float)lon, new LatLng(lat, lon)));
                                }
                                parser.require(XmlPullParser.END_TAG, null, "coordinates");
                            }
                            else iterateOverOtherXmlElements(parser);
                        }
                        parser.require(XmlPullParser.END_TAG, null, "LineString");
                    }
                    else iterateOverOtherXmlElements(parser);
                }
                parser.require(XmlPullParser.END_TAG, null, "Placemark");
            }
        }
        // If the loop stopped at END_DOCUMENT, the current event is not the kml end tag and
        // require throws, so a cut-off file fails.
        parser.require(XmlPullParser.END_TAG, null, "kml");
        return fp;
    }

    private static FlightPlan parseGpx(XmlPullParser parser) throws IOException, XmlPullParserException {
        FlightPlan fp = FlightPlan.newEmpty();
        String name;
        double lat, lon;
        int tpCounter = 0;

        // nextTag skips whitespace text and throws on any other text, so only tags reach the body.
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            if (parser.getName().equals("rte")) {
                while (parser.nextTag() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                    // Only route points are read; waypoints and tracks outside rte are skipped as
                    // unknown elements.
                    if (parser.getName().equals("rtept")) {
                        // A missing lat or lon attribute passes null to parseDouble, which throws.
                        lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                        lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                        name = null;
                        // Plain next() here lets the loop step over text inside rtept until its
                        // end tag arrives.
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                            // nextText leaves the parser on the name end tag, so the loop carries
                            // on with the next child.
                            if (parser.getName().equals("name")) name = parser.nextText();
                            else iterateOverOtherXmlElements(parser);
                        }
                        ++tpCounter;
                        // A GPX name is kept as written; without one the name is built from
                        // doubles, e.g. "2: 48.2, 16.3". The counter grows for every point either
                        // way.
                        if (name == null) name = tpCounter + ": " + lat + ", " + lon;
                        fp.addPoint(new TurnPoint(name, new LatLng(lat, lon)));
                    }
                    else iterateOverOtherXmlElements(parser);
                }
                parser.require(XmlPullParser.END_TAG, null, "rte");
            }
            else iterateOverOtherXmlElements(parser);
        }

        parser.require(XmlPullParser.END_TAG, null, "gpx");
        return fp;
    }

    private static void iterateOverOtherXmlElements(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starts at depth 1 because the caller is on the element's start tag. For <a><b/></a>
        // depth runs 2, 1, 0, and the loop ends on a's end tag, which the caller's next() then
        // passes.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case (XmlPullParser.START_TAG):
                    ++depth;
                    break;
                case (XmlPullParser.END_TAG):
                    --depth;
                    break;
            }
        }
    }
}
