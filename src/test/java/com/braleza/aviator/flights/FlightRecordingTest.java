/*
 * Feeds simulated GPS locations through the platform LocationManager into the running app and
 * checks how Aviator's current flight starts, pauses, survives an application restart and is
 * saved. It also checks the rules Aviator.onCreate applies to a stored flight: kept within 24
 * hours, ended if interrupted over 4 hours ago, left as it is if not started. Flights are built
 * with FlightRulesTest's loc, recorded and feed helpers, with times set in the past relative to
 * the clock. A restart is simulated by destroying the activity and calling onCreate on the shared
 * Aviator.instance again.
 */
package com.braleza.aviator.flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;
import com.braleza.aviator.MainActivity;
import com.braleza.aviator.R;
import com.braleza.aviator.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Flight recording through the app's GPS path, and Aviator's rules for the stored flight. */
@RunWith(RobolectricTestRunner.class)
public class FlightRecordingTest {
    private static final long HOUR = 3600000L;

    private static void gps(double lat, float speed, long time) {
        // Every fix lies on 17° E; the start and stop markers checked later use that longitude.
        Location l = FlightRulesTest.loc(lat, 17.0, 500, speed, time);
        l.setAccuracy(5);
        // The elapsed-realtime stamp is set to the current clock, while the location's own time is
        // the given past time.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) Aviator.instance.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        // Idling one second lets the app handle the simulated location before the test checks the
        // flight.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void recordsFlightWithPauseAcrossRestart() throws Exception {
        ActivityController<? extends Activity> controller = TestApp.launch();
        MainActivity main = (MainActivity) controller.get();
        TestApp.grantLocation(main);
        TestApp.closeWelcome();     // shown on the ground; closed before the restart, which would find it pending
        long t0 = System.currentTimeMillis() - HOUR;
        // A fix at speed 0 does not start a flight.
        gps(48.0, 0, t0 - 60000);
        assertFalse(Aviator.instance.flight.isFlying());
        // Ten moving fixes a minute apart, each 0.01° further north, start the flight.
        for (int i = 0; i < 10; i++) gps(48.0 + i * 0.01, 15, t0 + i * 60000L);
        assertTrue(Aviator.instance.flight.isFlying());
        // Three stationary fixes 30 s apart pause it.
        gps(48.1, 0, t0 + 600000);
        gps(48.1, 0, t0 + 630000);
        gps(48.1, 0, t0 + 660000);
        assertTrue(Aviator.instance.flight.isPaused());
        // Four moving fixes from t0+700000 to t0+880000 resume it in a new segment.
        for (int i = 0; i < 4; i++) gps(48.2 + i * 0.01, 15, t0 + 700000 + i * 60000L);

        // the app restarted: the activity leaves (the flight is saved), the application starts again
        controller.pause().stop().destroy();
        // onCreate reloads the flight saved when the activity was destroyed.
        Aviator.instance.onCreate();
        Flight flight = Aviator.instance.flight;
        assertTrue(flight.isFlying());
        controller = TestApp.launch();
        main = (MainActivity) controller.get();
        TestApp.grantLocation(main);
        gps(48.24, 15, t0 + 940000);
        // The fix after the restart continues the reloaded flight object rather than starting a
        // new one.
        assertSame(flight, Aviator.instance.flight);
        assertEquals(2, flight.getSegments().size());
        // The 14 minutes match t0 to the stop at t0+600000 (10 min) plus t0+700000 to t0+940000 (4
        // min), leaving the pause out.
        assertEquals(14 * 60000L, flight.getNetDuration());

        List<Polyline> track = new ArrayList<>();
        for (Polyline p : TestApp.map(main).getPolylines()) if (p.getColor() == Color.YELLOW) track.add(p);
        // Yellow polylines are the flight track; the pause between the segments is drawn as a
        // third line.
        assertEquals("two segments and the pause between them", 3, track.size());
        List<LatLng> markers = new ArrayList<>();
        for (Marker m : TestApp.map(main).getMarkers()) markers.add(m.getPosition());
        assertTrue(markers.contains(new LatLng(48.0, 17.0)));     // start
        assertTrue(markers.contains(new LatLng(48.1, 17.0)));     // stop
        assertTrue(markers.contains(new LatLng(48.2, 17.0)));     // start again

        TestApp.awaitLocationOk();
        gps(48.25, 15, t0 + 1000000);
        // At t0+1000000 the net time is 10 min plus t0+700000 to t0+1000000 (5 min), giving 0:15.
        assertEquals("0:15 +", TestApp.text(main, R.id.flightTimeView));
        File dir = Aviator.instance.getFilesDir();
        // Both the current flight file and the flight's own export exist.
        assertTrue(new File(dir, Config.FLIGHT_FILENAME).exists());
        assertTrue(new File(dir, flight.getSaveFileName("flight")).exists());
        Aviator.instance.registerActivity(null);
    }

    @Test
    public void newFlightFollowsAnEndedOne() throws Exception {
        TestApp.start();
        long t0 = System.currentTimeMillis() - 2 * HOUR;
        // An ended flight recorded two hours ago is loaded from its export and shown as the
        // current flight.
        Flight2 old = FlightRulesTest.recorded(t0, 47.0);
        Aviator.instance.showFlight(Flight.loadExported(new File(Aviator.instance.getFilesDir(), old.getSaveFileName("flight"))));
        Flight viewed = Aviator.instance.flight;
        gps(48.0, 15, t0 + HOUR);
        gps(48.01, 15, t0 + HOUR + 1000);
        // Two moving fixes are not yet enough to replace the flight being viewed.
        assertSame(viewed, Aviator.instance.flight);
        gps(48.02, 15, t0 + HOUR + 2000);
        assertNotSame(viewed, Aviator.instance.flight);
        assertTrue(Aviator.instance.flight.isFlying());
        // The new flight starts at the time of the third moving fix.
        assertEquals(t0 + HOUR + 2000, Aviator.instance.flight.getStartTime());
        Aviator.instance.registerActivity(null);
    }

    @Test
    public void storedFlightIsKeptWithin24Hours() {
        long now = System.currentTimeMillis();
        FlightRulesTest.recorded(now - 23 * HOUR, 48).save();
        Aviator.instance.onCreate();
        // A flight started 23 hours ago is reloaded with its start time.
        assertEquals(now - 23 * HOUR, Aviator.instance.flight.getStartTime());

        FlightRulesTest.recorded(now - 25 * HOUR, 48).save();
        Aviator.instance.onCreate();
        // One started 25 hours ago is not, and the current flight has no start.
        assertNull(Aviator.instance.flight.getStart());
    }

    @Test
    public void flightNotStartedYetIsKept() {
        int index = ((Flight2) Aviator.instance.flight).index;
        Aviator.instance.onCreate();
        assertEquals(index, ((Flight2) Aviator.instance.flight).index);
        // Recreating the app keeps an unstarted flight and its index, so no flight number is used
        // up.
        assertEquals("no flight number used up", index, Aviator.instance.cfg.lastFlightIndex);
    }

    @Test
    public void flightInterruptedOver4HoursAgoIsEnded() {
        long t0 = System.currentTimeMillis() - 5 * HOUR;
        Flight2 f = new Flight2(1);
        // Three moving fixes a minute apart, five hours ago, leave the flight interrupted since
        // t0+120000.
        for (int i = 0; i < 3; i++) FlightRulesTest.feed(f, 48 + i * 0.01, 17, 15, t0 + i * 60000L);
        f.save();
        Aviator.instance.onCreate();
        // onCreate ends the old flight, so the current one has no start.
        assertNull(Aviator.instance.flight.getStart());
        Flight saved = Flight.loadExported(new File(Aviator.instance.getFilesDir(), f.getSaveFileName("flight")));
        // The export keeps the old flight's last fix at t0+120000 and marks it as no longer
        // flying.
        assertEquals(t0 + 120000, saved.getLastTime());
        assertFalse(saved.isFlying());
    }
}
