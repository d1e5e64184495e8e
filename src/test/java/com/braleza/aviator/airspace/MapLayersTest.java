/*
 * Each screen test launches the main screen, grants location and fetches the map. It then hands
 * air spaces, aerodromes or points to the Aviator setters and idles the main looper, so drawing
 * runs before the polygons and markers are read. Map taps open an info window whose text view is
 * compared with the expected text. A click on the altitude view switches the shown altitude unit.
 * The last three tests call AirSpace methods directly and need no screen. Limits in AMSL and AGL
 * are given in feet and flight levels in hundreds of feet.
 */
package com.braleza.aviator.airspace;

import static com.braleza.aviator.airspace.AirSpace.AltitudeType.AGL;
import static com.braleza.aviator.airspace.AirSpace.AltitudeType.AMSL;
import static com.braleza.aviator.airspace.AirSpace.AltitudeType.FL;
import static com.braleza.aviator.airspace.AirSpace.AltitudeType.UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.MainActivity;
import com.braleza.aviator.R;
import com.braleza.aviator.TestApp;
import com.braleza.aviator.settings.AltitudeUnits;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The main screen's map (the GoogleMap stand-in): a map tap lists the air
 * spaces there, markers show their info, loaded air spaces, aerodromes and points are drawn; then
 * the AirSpace rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {
    private MainActivity main;
    private GoogleMap map;

    /** A square air space of half-side d degrees around lat/lon. */
    public static AirSpace space(String name, AirSpace.Type type, int low, AirSpace.AltitudeType lowType,
                                 int high, AirSpace.AltitudeType hiType, double lat, double lon, double d) {
        AirSpace as = new AirSpace();
        as.name = name;
        as.type = type;
        as.low = low;
        as.lowType = lowType;
        as.high = high;
        as.hiType = hiType;
        // The corners run SW, SE, NE, NW, giving a square of side 2d.
        as.points = new ArrayList<>(Arrays.asList(new LatLng(lat - d, lon - d), new LatLng(lat - d, lon + d),
                new LatLng(lat + d, lon + d), new LatLng(lat + d, lon - d)));
        return as;
    }

    /**
     * The steps must come in this order. Location is granted before the map is used, and the map
     * is fetched from the launched activity's fragment.
     */
    private ActivityController<?> start() throws Exception {
        ActivityController<?> controller = TestApp.launch();
        main = (MainActivity) controller.get();
        TestApp.grantLocation(main);
        map = TestApp.map(main);
        return controller;
    }

    private String info() {
        return ((TextView) map.getInfoWindowView().findViewById(R.id.marker_view)).getText().toString();
    }

    /**
     * A mutable HashSet, in the form that the Aviator setters are given.
     */
    private static HashSet<AirSpace> spaces(AirSpace... as) {
        return new HashSet<>(Arrays.asList(as));
    }

    @Test
    public void mapTapListsSpacesThereWithLimitsInTheChosenUnit() throws Exception {
        start();
        // All three squares are centred on 49.2, 16.6. Brno reaches ±0.1° and the other two ±0.2°,
        // so the taps at 49.21 and 49.22 fall inside all of them.
        Aviator.instance.setNewAirSpace(spaces(
                space("Brno", AirSpace.Type.CTR, 0, AMSL, 4500, AMSL, 49.2, 16.6, 0.1),
                space("Alpha", AirSpace.Type.TMA, 2500, AMSL, 95, FL, 49.2, 16.6, 0.2),
                space("Upper", AirSpace.Type.TMA, 100, FL, 195, FL, 49.2, 16.6, 0.2)));
        ShadowLooper.idleMainLooper();

        // sorted by name; Upper starts at FL100, above the default top filter FL95
        map.tap(new LatLng(49.21, 16.61));
        // In metres, 2500 ft × 0.3048 = 762 and 4500 ft × 0.3048 = 1371.6, shown as 1372. A
        // non-breaking space joins each number and its unit.
        assertEquals("[TMA] Alpha: 762\u00a0m - FL95\n[CTR] Brno: 0\u00a0m - 1372\u00a0m", info());
        main.findViewById(R.id.altitudeView).performClick();
        map.tap(new LatLng(49.22, 16.62));
        assertEquals("[TMA] Alpha: 2500\u00a0ft - FL95\n[CTR] Brno: 0\u00a0ft - 4500\u00a0ft", info());

        // 49.5 lies outside every square. The message names the top filter level, 95.
        map.tap(new LatLng(49.5, 17.0));
        assertEquals(main.getString(R.string.no_airspace_below, 95), info());

        // the note goes away 20 s after it was shown (its show time moved back instead of waiting)
        Field shown = MainActivity.class.getDeclaredField("markerShowTime");
        shown.setAccessible(true);
        shown.setLong(main, System.currentTimeMillis() - 21000);
        // The note is itself a marker, so the count must drop by one once it goes.
        int markers = map.getMarkers().size();
        // await keeps running the main looper until the UI timer has removed the note.
        TestApp.await("the note to go", () -> map.getInfoWindowMarker() == null);
        assertEquals(markers - 1, map.getMarkers().size());
    }

    @Test
    public void topLevelFilterOffDrawsAndListsEverySpace() throws Exception {
        // 0, shown as "off" on the settings screen
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("STORE_TOP_FL_FILTER", "0").commit();
        // The filter preference is written before launch, so the app reads 0 when it starts.
        start();
        Aviator.instance.setNewAirSpace(spaces(
                space("Brno", AirSpace.Type.CTR, 0, AMSL, 4500, AMSL, 49.2, 16.6, 0.1),
                space("Upper", AirSpace.Type.TMA, 100, FL, 195, FL, 49.2, 16.6, 0.2)));
        ShadowLooper.idleMainLooper();
        // With the filter off, Upper at FL100 is drawn too.
        assertEquals(2, map.getPolygons().size());
        map.tap(new LatLng(49.21, 16.61));
        assertEquals("[CTR] Brno: 0\u00a0m - 1372\u00a0m\n[TMA] Upper: FL100 - FL195", info());
        map.tap(new LatLng(49.5, 17.0));
        // With no filter, the empty-spot message carries no level.
        assertEquals(main.getString(R.string.no_airspace), info());
    }

    @Test
    public void aerodromeMarkerShowsInfoThenRunwaysAndLongPressOpensItsMenu() throws Exception {
        start();
        Aerodrome ad = new Aerodrome();
        ad.name = "Brno Turany";
        ad.icaoCode = "LKTB";
        ad.elev = 235;
        ad.lat = 49.15;
        ad.lon = 16.69;
        ad.freqs.put("119.605", "TWR");
        Aerodrome.Runway rwy = new Aerodrome.Runway();
        rwy.designation = "10/28";
        rwy.length = 2650;
        rwy.surface = Aerodrome.RunwaySurface.ASPHALT;
        rwy.magBearing = "096°/276°";
        ad.runways.add(rwy);
        // The aerodrome has one frequency and one runway, which give the two info texts checked
        // below.
        Aviator.instance.setNewAerodromes(new HashSet<>(Collections.singleton(ad)));
        ShadowLooper.idleMainLooper();

        LatLng pos = new LatLng(49.15, 16.69);
        map.tap(pos);
        // The first tap shows the name, the ICAO code, the elevation in metres and one "name:
        // frequency MHz" line for each radio.
        assertEquals("Brno Turany: LKTB\nElevation 235\u00a0m\nTWR: 119.605 MHz", info());
        // A long press opens the POI_MENU dialog fragment and closes the info window.
        map.getInfoWindowView().performLongClick();
        ShadowLooper.idleMainLooper();
        DialogFragment menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("POI_MENU");
        assertNotNull(menu);
        assertTrue(menu.getDialog().isShowing());
        assertNull(map.getInfoWindowMarker());

        menu.dismiss();
        map.tap(pos);
        // A click on the open info window switches its text to the runways: designation, length,
        // surface and the magnetic bearing after an M.
        map.getInfoWindowView().performClick();
        assertEquals("Brno Turany: LKTB\n10/28: 2650\u00a0m asphalt M096°/276°", info());
    }

    @Test
    public void startMarkerShowsItsAltitudeInTheCurrentUnit() throws Exception {
        start();
        // GPS altitude 1050 with the default correction of -50 m puts the start marker at 1000 m.
        TestApp.fix(49.2, 16.6, 1050, 10, 0, 1);
        Marker startMarker = null;
        for (Marker m : map.getMarkers()) {
            if (m.getTitle() != null && m.getTitle().startsWith("Start")) startMarker = m;
        }
        assertNotNull(startMarker);
        map.tap(startMarker.getPosition());
        assertEquals(startMarker.getTitle() + " 1000\u00a0m", info());
        main.findViewById(R.id.altitudeView).performClick();
        map.tap(new LatLng(49.5, 17.0));
        map.tap(startMarker.getPosition());
        // 1000 m / 0.3048 = 3280.8, shown as 3281 ft.
        assertEquals(startMarker.getTitle() + " 3281\u00a0ft", info());
    }

    @Test
    public void layersDrawSpacesByTypeAndAreReplacedByNewData() throws Exception {
        ActivityController<?> controller = start();
        // Tra is inactive at first, so it must be drawn with the INACTIVE fill.
        AirSpace tra = space("Tra", AirSpace.Type.TRA, 1000, AGL, 5000, AMSL, 49.5, 16.6, 0.05);
        tra.active = false;
        AirSpace ctr = space("Brno", AirSpace.Type.CTR, 0, AMSL, 4500, AMSL, 49.2, 16.6, 0.1);
        Aviator.instance.setNewAirSpace(spaces(tra, ctr,
                space("Upper", AirSpace.Type.TMA, 9500, AMSL, 195, FL, 49.2, 16.6, 0.2)));
        POI point = new POI(49.3, 16.5, "Hill");
        Aviator.instance.setNewPoints(new HashSet<>(Collections.singleton(point)));
        ShadowLooper.idleMainLooper();

        assertEquals(2, map.getPolygons().size());  // Upper (9500 ft) is at the top filter FL95
        assertEquals(AirSpace.Type.INACTIVE.fillColor, polygon(tra).getFillColor());
        assertEquals(AirSpace.Type.CTR.fillColor, polygon(ctr).getFillColor());
        // The polygon gets exactly the air space's corner points.
        assertEquals(ctr.points, polygon(ctr).getPoints());
        assertEquals("Hill", marker(point).getTitle());

        // activated on the TRA/TSA screen: restyled when the main screen comes back
        tra.active = true;
        // The same object was changed, with no new data. Only pausing and resuming brings the new
        // fill.
        controller.pause().resume();
        assertEquals(AirSpace.Type.TRA.fillColor, polygon(tra).getFillColor());

        AirSpace pgz = space("Gliders", AirSpace.Type.PGZ, 0, AGL, 3000, AMSL, 49.0, 16.0, 0.1);
        // New sets replace the old ones, so only Gliders remains drawn and the Hill marker goes.
        Aviator.instance.setNewAirSpace(spaces(pgz));
        POI other = new POI(49.1, 16.1, "Mast");
        Aviator.instance.setNewPoints(new HashSet<>(Collections.singleton(other)));
        ShadowLooper.idleMainLooper();
        assertEquals(1, map.getPolygons().size());
        assertEquals(AirSpace.Type.PGZ.fillColor, polygon(pgz).getFillColor());
        assertNull(marker(point));
        assertNotNull(marker(other));
    }

    private Polygon polygon(AirSpace as) {
        // Lookup is by tag identity. It returns null when nothing drawn carries that object.
        for (Polygon p : map.getPolygons()) if (p.getTag() == as) return p;
        return null;
    }

    private Marker marker(Object tag) {
        for (Marker m : map.getMarkers()) if (m.getTag() == tag) return m;
        return null;
    }

    // ---- rules: limits and names of an air space

    @Test
    public void limitsPrintInTheUnitAndAbsoluteLimitsAreInMetres() {
        // 1000 ft AGL over ground at 200 m gives 200 + 304.8 m. FL65 is 6500 ft whatever the
        // ground.
        AirSpace agl = space("Glide", AirSpace.Type.PGZ, 1000, AGL, 65, FL, 0, 0, 1);
        assertEquals("<b>[PGZ] Glide: </b>1000\u00a0ft AGL - FL65", agl.getMarkerText(AltitudeUnits.FEET));
        assertEquals(200 + 304.8, agl.getAbsoluteLowAltitude(200), 0.01);
        assertEquals(6500 / AltitudeUnits.FEET.getMultiplier(), agl.getAbsoluteHighAltitude(200), 0.01);

        // An UNKNOWN limit is printed as its raw number with a '?', and its absolute altitude is
        // 0. An inactive space is wrapped in <i> instead of <b>. 3000 ft is 914.4 m, shown as 914.
        AirSpace odd = space("Odd", AirSpace.Type.TSA, 5, UNKNOWN, 3000, AMSL, 0, 0, 1);
        odd.active = false;
        assertEquals("<i>[TSA] Odd: 5? - 914\u00a0m</i>", odd.getMarkerText(AltitudeUnits.METERS));
        assertEquals(0, odd.getAbsoluteLowAltitude(200), 0);

        AirSpace none = space("None", AirSpace.Type.ATZ, 0, UNKNOWN, 0, UNKNOWN, 0, 0, 1);
        // When both limits are UNKNOWN and 0, only the type and name are printed, with no colon.
        assertEquals("<b>[ATZ] None</b>", none.getMarkerText(AltitudeUnits.METERS));
    }

    @Test
    public void belowAndAboveCompareAltitudeInMetresWithTheLimits() {
        AirSpace as = space("Box", AirSpace.Type.RA, 500, AGL, 45, FL, 0, 0, 1);
        // 500 ft AGL over 300 m ground is 452.4 m; FL45 is 1371.6 m
        assertTrue(as.isBelow(450, 300));
        assertFalse(as.isBelow(455, 300));
        assertTrue(as.isAbove(1372, 300));
        assertFalse(as.isAbove(1371, 300));
        AirSpace unknown = space("Unknown", AirSpace.Type.RA, 0, UNKNOWN, 0, UNKNOWN, 0, 0, 1);
        // With UNKNOWN limits a space is neither below nor above, even at extreme altitudes.
        assertFalse(unknown.isBelow(-100, 0));
        assertFalse(unknown.isAbove(100000, 0));
    }

    @Test
    public void namesSortByNameThenTypeThenReference() {
        AirSpace b = space("B", AirSpace.Type.CTR, 0, AMSL, 0, AMSL, 0, 0, 1);
        AirSpace aTma = space("A", AirSpace.Type.TMA, 0, AMSL, 0, AMSL, 0, 0, 1);
        AirSpace aCtr2 = space("A", AirSpace.Type.CTR, 0, AMSL, 0, AMSL, 0, 0, 1);
        AirSpace aCtr1 = space("A", AirSpace.Type.CTR, 0, AMSL, 0, AMSL, 0, 0, 1);
        // The two A/CTR spaces differ only in refName, which decides their order.
        aCtr1.refName = "1";
        aCtr2.refName = "2";
        List<AirSpace> list = new ArrayList<>(Arrays.asList(b, aTma, aCtr2, aCtr1));
        list.sort(AirSpace::compareTo);
        assertEquals(Arrays.asList(aTma, aCtr1, aCtr2, b), list);  // TMA is declared before CTR

        StringBuilder sb = new StringBuilder();
        AirSpace classC = space("Wien", AirSpace.Type.UNSPECIFIED, 0, AMSL, 0, AMSL, 0, 0, 1);
        // A class letter on an UNSPECIFIED space is put before the name with a space. A CLASS
        // space gives only its name. buildName appends to the builder it is given.
        classC.clazz = 'C';
        classC.buildName(sb);
        space("Only name", AirSpace.Type.CLASS, 0, AMSL, 0, AMSL, 0, 0, 1).buildName(sb.append('|'));
        assertEquals("C Wien|Only name", sb.toString());
    }
}
