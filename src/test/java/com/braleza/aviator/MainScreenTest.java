/*
 * Drives MainActivity under Robolectric, using GPS fixes and the map that TestApp supplies, and
 * checks the instruments' text, tap cycling, the back key, the two vertical bars and the
 * full-version dialogs. It then checks the sun-time, time-to-destination and pressure-altitude
 * rules against formulas worked out independently in the test. Most tests start the app, feed
 * fixes through TestApp.fix, wait with TestApp.await for the UI timer to refresh the views, and
 * then read view text. Flight-plan points and Aviator.instance.cfg values are set before the start
 * so that the started activity already sees them.
 */
package com.braleza.aviator;

import static com.braleza.aviator.airspace.AirSpace.AltitudeType.AMSL;
import static com.braleza.aviator.airspace.AirSpace.AltitudeType.FL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.braleza.aviator.airspace.AirSpace;
import com.braleza.aviator.airspace.MapLayersTest;
import com.braleza.aviator.flightplan.TurnPoint;
import com.braleza.aviator.fullversion.FullVersionActivity;
import com.braleza.aviator.settings.AltitudeUnits;
import com.braleza.aviator.settings.DistanceUnits;
import com.braleza.aviator.settings.SpeedUnits;
import com.braleza.aviator.settings.VarioUnits;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * The main screen's instruments, taps, back key, bars and full-version dialogs, driven through
 * MainActivity with the GPS and map stand-ins; then the rules they rest on: sun times, the
 * time-to-destination estimate and pressure altitude. (The start and a first fix are StartTest's; the flight plan's views FlightPlanMapTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Both fields are set by start(), so each test calls one of the start overloads before
     * anything else.
     */
    private MainActivity main;
    private GoogleMap map;

    private void start() throws Exception {
        main = TestApp.start();
        map = TestApp.map(main);
    }

    /** Starts with a first fix there, on the ground; the instruments follow once the UI timer marks it OK. */
    private void start(double lat, double lon) throws Exception {
        start();
        // A fix at 300 m with speed 0 counts as standing on the ground; the last argument is the
        // seconds since the previous fix.
        TestApp.fix(lat, lon, 300, 0, 0, 1);
        TestApp.awaitLocationOk();
    }

    /** The next activity started, past the permission request. */
    private String started() {
        // Runs the queued main-thread work first, so any startActivity calls made by a click are
        // recorded before the queue is read.
        ShadowLooper.idleMainLooper();
        Intent next;
        // Drains started intents until one names a component, or until none are left; in that case
        // the method returns null.
        do next = shadowOf(main).getNextStartedActivity(); while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }

    private String text(int id) {
        return TestApp.text(main, id);
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Puts a CTR from 0 to 4500 ft AMSL and a TMA from 2500 ft AMSL up to FL 95 around the start
     * position. The TMA gets twice the CTR's size argument.
     */
    private static void brnoSpaces() {
        Aviator.instance.setNewAirSpace(new HashSet<>(Arrays.asList(
                MapLayersTest.space("Brno", AirSpace.Type.CTR, 0, AMSL, 4500, AMSL, 49.2, 16.6, 0.1),
                MapLayersTest.space("Alpha", AirSpace.Type.TMA, 2500, AMSL, 95, FL, 49.2, 16.6, 0.2))));
    }

    // ---- instruments from GPS fixes

    @Test
    public void fixesDriveVarioFlightTimeStatusAndTrackVectors() throws Exception {
        start(49.2, 16.6);
        brnoSpaces();
        // The 60 s gap before this fix and the 30 m climb in the next one give the vario its
        // value.
        TestApp.fix(49.2, 16.6, 300, 10, 90, 60);
        TestApp.fix(49.2, 16.601, 330, 10, 90, 1);
        // The status line is only rewritten by the UI timer, so the test waits for its airspace
        // prefix before checking any text.
        TestApp.await("the UI timer", () -> text(R.id.statusView).startsWith("[CTR]"));
        assertEquals("+0.5\u00a0m/s", text(R.id.varioView));      // 30 m in 60 s
        assertEquals("0:01 +", text(R.id.flightTimeView));
        // at 280 m inside Brno (up to 4500 ft), below Alpha (from 2500 ft)
        assertEquals("[CTR] Brno | GPS accuracy 5 m", text(R.id.statusView));

        // track vectors: 0 to 1 and 2 to 3 minutes ahead, 600 m a minute at 10 m/s
        LatLng pos = new LatLng(49.2, 16.601);
        List<Polyline> vectors = new ArrayList<>();
        // The track vectors are told apart from the map's other polylines by their white colour.
        for (Polyline p : map.getPolylines()) if (p.getColor() == Color.WHITE) vectors.add(p);
        assertEquals(2, vectors.size());
        // The map's polyline order is not relied on: the list is reversed if needed so that the
        // vector starting at the position comes first.
        if (!vectors.get(0).getPoints().get(0).equals(pos)) Collections.reverse(vectors);
        List<LatLng> v01 = vectors.get(0).getPoints(), v23 = vectors.get(1).getPoints();
        // Tolerances are 1% of each expected distance. With 10 m/s the marks are 600, 1200 and
        // 1800 m ahead.
        assertEquals(600, TestApp.distance(pos, v01.get(1)), 6);
        assertEquals(1200, TestApp.distance(pos, v23.get(0)), 12);
        assertEquals(1800, TestApp.distance(pos, v23.get(1)), 18);
        // Bearing 90 means due east, so the far end of the vector keeps the position's latitude.
        assertEquals(pos.latitude, v23.get(1).latitude, 0.0001);   // due east
    }

    @Test
    public void oldFixGetsAnAgeNote() throws Exception {
        start();
        // The fix is built by hand and sent straight through the LocationManager shadow, so that
        // its time can be set 30 s in the past.
        Location stale = new Location(LocationManager.GPS_PROVIDER);
        stale.setLatitude(49.2);
        stale.setLongitude(16.6);
        stale.setAccuracy(5);
        stale.setTime(System.currentTimeMillis() - 30000);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(stale);
        TestApp.await("the UI timer", () -> text(R.id.statusView).contains("old"));
        // The pattern allows 30 to 39 s, because the UI timer may write the age a few seconds
        // after the fix was sent.
        assertTrue(text(R.id.statusView), text(R.id.statusView).matches("GPS accuracy 5 m, fix 3\\d s old"));
    }

    @Test
    public void pressureAltitudeWithoutBarometerShowsDashes() throws Exception {
        // The preferences are committed before start() so that the configuration is loaded from
        // them. The test expects no altitude from a missing barometer, only the QNH label.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Config.STORE_USE_PRESSURE_ALTITUDE, true).putString(Config.STORE_QNH, "1020").commit();
        start();
        TestApp.fix(49.2, 16.6, 1000, 0, 0, 1);
        assertEquals("ALT QNH 1020", text(R.id.altitudeLabel));
        assertEquals("---", text(R.id.altitudeView));
    }

    // ---- taps on the instruments

    @Test
    public void timeViewCyclesLocalUtcAndCountdown() throws Exception {
        start(49.2, 16.6);
        assertEquals(main.getString(R.string.label_time), text(R.id.timeLabel));
        // A tap cycles local time, then UTC with a Z suffix, then a countdown. Each step is
        // checked only after the UI timer has redrawn the view.
        TestApp.await("the UI timer", () -> text(R.id.timeView).matches("\\d\\d:\\d\\d:\\d\\d"));
        tap(R.id.timeView);
        TestApp.await("the UI timer", () -> text(R.id.timeView).endsWith("Z"));
        assertTrue(text(R.id.timeView).matches("\\d\\d:\\d\\d:\\d\\d Z"));
        tap(R.id.timeView);
        TestApp.await("the UI timer", () -> !text(R.id.timeLabel).equals(main.getString(R.string.label_time)));

        // counts down to the next of dawn, sunrise, sunset, dusk; after dusk it counts up
        Aviator a = Aviator.instance;
        long now = System.currentTimeMillis();
        // Local milliseconds since midnight: UTC time plus the zone's offset, modulo one day. For
        // example, 10:00 UTC at +1 h gives 39 600 000.
        long day = (now + TimeZone.getDefault().getOffset(now)) % 86400000L;
        // The sun times are read as milliseconds since local midnight, the same scale as day.
        long[] bounds = {a.timeTB, a.timeSR, a.timeSS, a.timeTE};
        int[] labels = {R.string.label_time_to_tb, R.string.label_time_to_sr, R.string.label_time_to_ss, R.string.label_time_to_te};
        int label = R.string.label_time_after_te;
        long minutes = -(day - a.timeTE) / 60000;
        // Scanning from dusk back to dawn lets the earliest bound still ahead win. Example: at
        // 10:00 with dawn 05:00, sunrise 05:30, sunset 20:00 and dusk 20:30, both dusk and then
        // sunset match, so the label is time-to-sunset and the count is 600 minutes. If no bound
        // is ahead, the label stays after-dusk and minutes is a negative count since dusk.
        for (int i = 3; i >= 0; i--) {
            if (day < bounds[i]) {
                label = labels[i];
                minutes = (bounds[i] - day) / 60000;
            }
        }
        assertEquals(main.getString(label), text(R.id.timeLabel));
        // The minus sign is dropped and h:mm is turned into minutes. The 1-minute tolerance covers
        // a timer tick between the two readings.
        String[] hm = text(R.id.timeView).replace("-", "").split(":");
        assertEquals(Math.abs(minutes), Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]), 1);

        tap(R.id.timeView);
        TestApp.await("the UI timer", () -> text(R.id.timeLabel).equals(main.getString(R.string.label_time)));
        assertEquals(main.getString(R.string.label_time), text(R.id.timeLabel));
        assertFalse(text(R.id.timeView).endsWith("Z"));
    }

    @Test
    public void unitTapsCycleTheUnitsAndTheChoiceIsKept() throws Exception {
        // The turn point is added before the start so that the destination distance has a target.
        // 0.045° of latitude north is about 5.0 km.
        Aviator.instance.flightPlan.addPoint(new TurnPoint("North", new LatLng(49.245, 16.6)));
        start(49.2, 16.6);
        // The 10 m climb over the 10 s gap gives 1 m/s, which the foot unit shows as about 197 ft
        // per minute.
        TestApp.fix(49.2, 16.6, 1040, 10, 0, 10);
        TestApp.fix(49.2, 16.6, 1050, 10, 0, 1);
        assertEquals("1000\u00a0m", text(R.id.altitudeView));
        assertEquals("5.0 km", text(R.id.destDistView));
        tap(R.id.altitudeView);
        tap(R.id.varioView);
        tap(R.id.speedView);
        tap(R.id.destDistView);
        // 1000 m ÷ 0.3048 ≈ 3281 ft; 10 m/s ≈ 19.4 kts; 5000 m ÷ 1852 ≈ 2.7 nm.
        assertEquals("3281\u00a0ft", text(R.id.altitudeView));
        assertEquals("+197\u00a0ft/m", text(R.id.varioView));   // 10 m in 10 s
        assertEquals("19\u00a0kts", text(R.id.speedView));
        assertEquals("2.7 nm", text(R.id.destDistView));

        // A fresh Config reading the stored preferences shows that each tap also saved the chosen
        // unit.
        Config stored = new Config();
        stored.loadPrefs();
        assertEquals(AltitudeUnits.FEET, stored.altitudeUnit);
        assertEquals(VarioUnits.FEET, stored.varioUnit);
        assertEquals(SpeedUnits.KNOTS, stored.speedUnit);
        assertEquals(DistanceUnits.NM, stored.distUnit);
    }

    @Test
    public void trackViewAndCompassTurnTheMapBetweenNorthAndTrackUp() throws Exception {
        start(49.2, 16.6);
        TestApp.fix(49.2, 16.6, 300, 10, 90, 1);
        // North-up is the starting mode, so the map bearing is 0 even with a 90° track.
        assertEquals(0, map.getCameraPosition().bearing, 0);
        tap(R.id.trackView);
        // After the tap the map turns to the current track, and it keeps following the track on
        // later fixes.
        assertEquals(90, map.getCameraPosition().bearing, 0);
        TestApp.fix(49.2, 16.61, 300, 10, 120, 1);
        assertEquals(120, map.getCameraPosition().bearing, 0);
        // Clicking the map's compass view returns to north-up; the next fix with a new track must
        // leave the bearing at 0.
        main.findViewById(R.id.mapFragment).findViewWithTag("GoogleMapCompass").performClick();
        assertEquals(0, map.getCameraPosition().bearing, 0);
        TestApp.fix(49.2, 16.62, 300, 10, 150, 1);
        assertEquals(0, map.getCameraPosition().bearing, 0);
    }

    @Test
    public void settingsButtonOpensTheMenu() throws Exception {
        start();
        tap(R.id.settingsButton);
        assertEquals(MenuActivity.class.getName(), started());
    }

    // ---- back

    private void pressBack() {
        // Sends both the down and the up event of one key press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backOnTheGroundExitsOnTheSecondPress() throws Exception {
        start();
        pressBack();
        // On the ground the first press only shows a hint toast; the second press finishes the
        // activity.
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.app_back_button), ShadowToast.getTextOfLatestToast());
        pressBack();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backInFlightIsRefused() throws Exception {
        start(49.2, 16.6);
        // A fix at 500 m and 10 m/s puts the app in flight, where even two presses leave the
        // activity running.
        TestApp.fix(49.2, 16.6, 500, 10, 0, 1);
        pressBack();
        pressBack();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.app_back_button_inflight), ShadowToast.getTextOfLatestToast());
    }

    // ---- the bars

    @Test
    public void situationBarScalesToAltitudeOrGroundClearanceAndListsSpacesHere() throws Exception {
        start(49.2, 16.6);
        brnoSpaces();
        // a 200 m ground cell around the position, as the elevation server gives it
        double[][] corners = {{49.3, 16.5}, {49.3, 16.7}, {49.1, 16.5}, {49.1, 16.7}};
        // All four corners are at 200 m, so the ground is 200 m anywhere inside the cell.
        for (int i = 0; i < 4; i++) {
            Aviator.instance.aglBaseLoc[i] = new LatLng(corners[i][0], corners[i][1]);
            Aviator.instance.aglBaseElev[i] = 200;
        }
        VerticalSituationBar bar = main.findViewById(R.id.vertSituationView);
        // topAltitude is private, so it is read through reflection.
        Field top = VerticalSituationBar.class.getDeclaredField("topAltitude");
        top.setAccessible(true);

        TestApp.fix(49.2, 16.6, 1050, 0, 0, 1);
        // The 1050 m fix shows 1000 m, as in the unit test, which gives the 2000 m top.
        assertTrue(bar.data);
        assertEquals(2000, top.getFloat(bar), 0.01);          // twice the altitude of 1000 m
        assertEquals(2, bar.inside.size());                   // horizontally inside Brno and Alpha
        TestApp.fix(49.2, 16.6, 300, 0, 0, 1);
        assertEquals(1000, top.getFloat(bar), 0.01);          // twice ground plus the 300 m urban clearance

        // Set after the fixes and before the draw, so that only the drawing sees the changed
        // value.
        Aviator.instance.cfg.freeAreaMinAgl = 0;              // no free area: the urban band stands on the ground
        Canvas canvas = new Canvas();
        bar.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // The first rectangle drawn is taken as the ground; its top edge is the ground line.
        float ground = drawn.getDrawnRect(0).top;
        assertEquals(Color.YELLOW, drawn.getDrawnRect(2).paint.getColor());
        // The third rectangle is the yellow urban band, and its bottom must sit on that line.
        assertEquals(ground, drawn.getDrawnRect(2).bottom, 0.01);
    }

    @Test
    public void progressBarPlacesTurnPointsAndThePositionAlongThePlan() throws Exception {
        // Home, One and Two lie 0.045° apart due north, so the two legs are equal and One sits at
        // half of the plan.
        Aviator.instance.flightPlan.addPoint(new TurnPoint("One", new LatLng(49.245, 16.6)));
        Aviator.instance.flightPlan.addPoint(new TurnPoint("Two", new LatLng(49.29, 16.6)));
        start(49.2, 16.6);
        FPVerticalSeekBar bar = main.findViewById(R.id.fpProgressView);
        // Positions are compared in pixels along this length. A quarter and three quarters of the
        // whole plan map to length/4 and 3·length/4, with 1–2 px allowed for rounding.
        int length = bar.getMeasuredHeight() - bar.getMeasuredWidth();
        TestApp.fix(49.2, 16.6, 500, 10, 0, 1);           // take-off: home
        TestApp.fix(49.2225, 16.6, 500, 10, 0, 1);        // half way to One
        assertEquals(length / 2, bar.tpPoints[0], 1);
        assertEquals(length, bar.tpPoints[1], 1);
        assertEquals(length / 4, bar.currentPoint, 1);
        TestApp.fix(49.245, 16.6, 500, 10, 0, 1);         // One reached
        TestApp.fix(49.2675, 16.6, 500, 10, 0, 1);        // half way to Two
        // Reaching One moves the plan to its second leg, index 1.
        assertEquals(1, Aviator.instance.flightPlan.leg);
        assertEquals(length * 3 / 4, bar.currentPoint, 2);
    }

    // ---- full-version dialogs

    @Test
    public void welcomeDialogShowsOnceAndItsButtonOpensTheFullVersionScreen() throws Exception {
        start();
        // Waits for the first dialog, then gives the timer 500 ms and a looper run so that any
        // second dialog would also show. Exactly one must have been shown.
        TestApp.await("the UI timer", () -> !ShadowDialog.getShownDialogs().isEmpty());
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(1, shown.size());
        AlertDialog welcome = (AlertDialog) shown.get(0);
        assertEquals(main.getString(R.string.dlg_title_welcome), shadowOf(welcome).getTitle().toString());
        // The positive button of the welcome dialog must start the full-version screen.
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(FullVersionActivity.class.getName(), started());
    }

    @Test
    public void lostFullVersionShowsTheNoLongerDialog() throws Exception {
        // Set before the start, so the status check at start sees a change. The test expects the
        // app to find no full version here, to show the no-longer dialog and to store the new
        // status.
        Aviator.instance.cfg.lastFullVersionStatus = true;   // full version at the last check
        start();
        TestApp.await("the UI timer", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dlg_title_nolonger), shadowOf(dialog).getTitle().toString());
        assertFalse(Aviator.instance.cfg.lastFullVersionStatus);
    }

    // ---- rules

    @Test
    public void sunTimesFollowThePlaceAndTheDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed for each place, so it is restored in finally to keep it from
        // leaking into other tests.
        try {
            start();
            assertSunTimes(49.2, 16.6, "Europe/Prague");
            assertSunTimes(-1.3, 36.8, "Africa/Nairobi");
            // far from UTC the times still fall within the local day
            assertSunTimes(-17.8, 178.0, "Pacific/Fiji");
            assertSunTimes(34.05, -118.25, "America/Los_Angeles");
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Sunrise/sunset (sun centre on the horizon) and civil twilight against the NOAA solar model. */
    private static void assertSunTimes(double lat, double lon, String zone) {
        // The zone is set before the fix so that the app computes the sun times in that local day.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        TestApp.fix(lat, lon, 300, 0, 0, 1);
        // Fractional year in radians, from the UTC day of the year, as the NOAA model uses it.
        double g = 2 * Math.PI / 365 * (Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_YEAR) - 1);
        // Solar declination in radians.
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        // Equation of time in minutes.
        double eotMin = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double phi = Math.toRadians(lat);
        // Local solar noon in milliseconds since midnight: 12 h minus 4 minutes per degree east,
        // minus the equation of time, plus the zone offset. For Prague, 16.6° E gives 12 h − 1.107
        // h ≈ 10.89 h UTC before the equation of time and the offset.
        double noon = (12 - lon / 15) * 3600000 - eotMin * 60000 + TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // Milliseconds per radian of hour angle, since 2π is 24 h.
        double perRad = 12 * 3600000 / Math.PI;
        // Hour angle with the sun's centre on the horizon: cos h = −tan φ·tan δ.
        double hSun = Math.acos(-Math.tan(phi) * Math.tan(decl));
        // Hour angle of civil twilight, with the sun 6° below the horizon, that is a 96° zenith.
        // At all four places the acos arguments stay within −1 and 1.
        double hDawn = Math.acos((Math.cos(Math.toRadians(96)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl)));
        // The app's times may differ from this model by up to 3 minutes.
        double tolerance = 3 * 60000;
        assertEquals(zone, noon - hDawn * perRad, Aviator.instance.timeTB, tolerance);
        assertEquals(zone, noon - hSun * perRad, Aviator.instance.timeSR, tolerance);
        assertEquals(zone, noon + hSun * perRad, Aviator.instance.timeSS, tolerance);
        assertEquals(zone, noon + hDawn * perRad, Aviator.instance.timeTE, tolerance);
    }

    @Test
    public void timeToDestinationUsesTheSpeedTowardsItPlusHalfAMinute() throws Exception {
        // 35.4 km due north: 3540 s at 10 m/s, + 30 s
        Aviator.instance.flightPlan.addPoint(new TurnPoint("Goal", new LatLng(49.3183, 16.6)));
        // Test distance: 3540 s plus 30 s is 3570 s, which shows as 0:59.
        start(49.0, 16.6);
        TestApp.fix(49.0, 16.6, 500, 10, 0, 1);
        assertEquals(" 0:59", text(R.id.destTimeView));
        // With a 300° track the speed towards the goal is 10·cos 60° = 5 m/s, so 7080 + 30 = 7110
        // s, which shows as 1:58.
        TestApp.fix(49.0, 16.6, 500, 10, 300, 1);          // 60° off: half the speed towards it
        assertEquals(" 1:58", text(R.id.destTimeView));
        // A track away from the goal gives a negative speed towards it and an ellipsis; zero speed
        // gives the over-range text instead.
        TestApp.fix(49.0, 16.6, 500, 10, 180, 1);          // flying away
        assertEquals("...", text(R.id.destTimeView));
        TestApp.fix(49.0, 16.6, 500, 0, 0, 1);             // standing
        assertEquals("> 99:59", text(R.id.destTimeView));
    }

    @Test
    public void pressureAltitudeFollowsTheStandardAtmosphere() {
        // The first argument is QNH and the second is the pressure, both in hPa. The values match
        // h = 44330·(1 − (p/QNH)^0.1903). 900 against 1013 gives about 986 m, and 1013 against
        // 1023 gives about 83 m.
        assertEquals(0, Aviator.pressureAltitude(1013, 1013f), 0.01);
        assertEquals(986.5, Aviator.pressureAltitude(1013, 900f), 0.5);
        assertEquals(82.8, Aviator.pressureAltitude(1023, 1013f), 0.5);
    }
}
