/*
 * Checks how a Flight2 turns a stream of GPS fixes into a recorded flight, and how IGCExporter
 * writes that flight out. Fixes are built by loc and fed through updateLocation. A speed of 15
 * counts as moving and 0 to 2 as standing. A full minute of standing ends the current segment,
 * pauses the flight and saves it to the app's files directory. The Events listener writes each
 * callback as text, so a whole sequence of segment starts and pauses can be compared at once. The
 * IGC tests put pilot data on the shared config, and for pressure altitude they plant a pressure
 * sensor on the app by reflection.
 */
package com.braleza.aviator.flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.braleza.aviator.Aviator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** Recording rules of Flight/Flight2 and the IGC records. */
@RunWith(RobolectricTestRunner.class)
public class FlightRulesTest {

    /**
     * Sets only position, GPS altitude, speed and timestamp; accuracy and elapsed realtime stay at
     * their defaults.
     */
    static Location loc(double lat, double lon, double alt, float speed, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(speed);
        l.setTime(time);
        return l;
    }

    /**
     * Every fix fed this way has GPS altitude 400 and pressure altitude 380, so getHighestAltitude
     * is 400 for these flights.
     */
    static void feed(Flight f, double lat, double lon, float speed, long time) {
        f.updateLocation(loc(lat, lon, 400, speed, time), new LatLng(lat, lon), 380);
    }

    /** A Flight2 that took off at t0, flew north 5 fixes a minute apart, and landed (saved). */
    static Flight2 recorded(long t0, double lat) {
        Flight2 f = new Flight2(Aviator.instance.cfg.getNextFlightIndex());
        // Five moving fixes at speed 15, 0.01 degree of latitude and one minute apart, from t0 to
        // t0+240000 ms.
        for (int i = 0; i < 5; i++) feed(f, lat + i * 0.01, 17.0, 15, t0 + i * 60000L);
        // The standing fix at t0+300000 marks the stop, so the flying segment lasts 300000 ms. The
        // fix a full minute later is the one that pauses the flight and saves it.
        feed(f, lat + 0.05, 17.0, 0, t0 + 300000L);
        feed(f, lat + 0.05, 17.0, 0, t0 + 360000L);
        assertTrue(f.isPaused());
        return f;
    }

    /**
     * Writes each callback into log as text: a new segment at time 2000 ms becomes "new 2",
     * because the time is divided by 1000. It also keeps the last argument of each new segment in
     * lasts, so tests can check what a segment links back to.
     */
    static class Events implements FlightListener {
        final List<String> log = new ArrayList<>();
        final List<Position> lasts = new ArrayList<>();

        @Override
        public void paused(int idx) {
            log.add("paused " + idx);
        }

        @Override
        public void addedPosition(boolean isNew, Position last, LatLng ll, double alt, long time, double distance, double pressureAltitude) {
            if (isNew) lasts.add(last);
            log.add((isNew ? "new " : "add ") + time / 1000);
        }
    }

    @Test
    public void flightWaitsOnTheGroundUntilTakeOffSpeed() {
        Flight2 f = new Flight2(1);
        Events ev = new Events();
        f.setListener(ev);
        // A fix at speed 2 is accepted (true) but does not start the flight, so there is no start
        // and the start time stays 0.
        assertTrue(f.updateLocation(loc(48, 17, 400, 2, 1000), new LatLng(48, 17), 380));
        assertFalse(f.isFlying());
        assertFalse(f.isPaused());
        assertNull(f.getStart());
        assertEquals(0, f.getStartTime());

        // Speed 15 starts the flight at this fix's time. The listener sees one new segment at 2000
        // / 1000 = 2, and its last is null because no earlier segment exists.
        feed(f, 48.001, 17, 15, 2000);
        assertTrue(f.isFlying());
        assertEquals(2000, f.getStartTime());
        assertEquals("[new 2]", ev.log.toString());
        assertNull(ev.lasts.get(0));
    }

    @Test
    public void stopCutsTheSegmentAndMovingOnOpensANewOne() {
        Flight2 f = new Flight2(1);
        Events ev = new Events();
        f.setListener(ev);
        feed(f, 48.00, 17, 15, 0);
        feed(f, 48.01, 17, 15, 60000);
        feed(f, 48.02, 17, 1, 120000);      // stops here
        feed(f, 48.02, 17, 0, 150000);
        assertTrue("under a minute of stop still flies", f.isFlying());
        // Exactly 60000 ms after the stop fix at 120000 the flight pauses, and the pause is the
        // latest callback.
        feed(f, 48.02, 17, 0, 180000);
        assertFalse(f.isFlying());
        assertTrue(f.isPaused());
        assertEquals("paused 3", ev.log.get(ev.log.size() - 1));
        Segment s = f.getSegments().getFirst();
        // The segment holds only the three fixes up to the stop (0, 60000 and 120000), so the
        // standing fixes after it were not added. Its duration runs from the first fix to the stop
        // fix.
        assertEquals(3, s.size());
        assertEquals(120000, s.getDuration());
        // Pausing alone has already written the save file.
        assertTrue(new File(Aviator.instance.getFilesDir(), f.getSaveFileName("flight")).exists());

        // Moving again opens a second segment, and its listener last is the very Position that
        // ended the first segment.
        feed(f, 48.03, 17, 15, 600000);
        assertTrue(f.isFlying());
        assertEquals(2, f.getSegments().size());
        assertSame(s.getLastPosition(), ev.lasts.get(1));
        feed(f, 48.04, 17, 15, 660000);
        // Net duration counts only segment time: 120000 + (660000 − 600000) = 180000. Gross
        // duration runs from the start at 0 to the last fix at 660000.
        assertEquals(180000, f.getNetDuration());
        assertEquals(660000, f.getGrossDuration());
        assertEquals(s.getDistance() + f.getSegments().getLast().getDistance(), f.getDistance(), 1e-6);
        assertEquals(15, f.getHighestSpeed(), 1e-6);
        assertEquals(400, f.getHighestAltitude(), 1e-6);
    }

    @Test
    public void endedFlightRefusesMovingFixes() {
        Flight2 f = recorded(0, 48);
        // After end(), a moving fix is refused with false, while a fix at rest is still accepted.
        f.end();
        assertFalse(f.updateLocation(loc(48, 17, 400, 15, 900000), new LatLng(48, 17), 380));
        assertTrue("a fix at rest is no reason for a new flight",
                f.updateLocation(loc(48, 17, 400, 0, 960000), new LatLng(48, 17), 380));
        // A flight read back from its save file with loadExported refuses a moving fix in the same
        // way.
        assertFalse(Flight.loadExported(new File(Aviator.instance.getFilesDir(), f.getSaveFileName("flight")))
                .updateLocation(loc(48, 17, 400, 15, 900000), new LatLng(48, 17), 380));
    }

    /** Gives the app a barometer, as a device with a pressure sensor has. */
    static void barometer() throws ReflectiveOperationException {
        // The field is private, so setAccessible lifts the access check before the shadow pressure
        // sensor is stored on the app instance.
        Field sensor = Aviator.class.getDeclaredField("pressureSensor");
        sensor.setAccessible(true);
        sensor.set(Aviator.instance, ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
    }

    @Test
    public void igcRecords() throws Exception {
        // With the barometer in place, B records carry the pressure altitude that was passed to
        // updateLocation.
        barometer();
        Aviator.instance.cfg.pilotName = "Jan Novak";
        Aviator.instance.cfg.gliderType = "Alpha 6";
        Aviator.instance.cfg.faiClass = "3";
        // A flight without fixes exports to null rather than to text.
        assertNull(IGCExporter.export(new Flight2(1)));

        long t = Instant.parse("2024-06-01T12:34:56Z").toEpochMilli();
        Flight2 f = new Flight2(2);
        // Worked example: 48.5 N is 48°30.000' → 4830000N, and 17.25 W is 17°15.000' → 01715000W.
        // Pressure altitude 1234 becomes 01234, and GPS altitude 1250.4 rounds to 01250.
        f.updateLocation(loc(48.5, -17.25, 1250.4, 15, t), new LatLng(48.5, -17.25), 1234);
        // Southern and eastern hemispheres with negative altitudes: −0.5 → 0030000S, and 120.0125
        // is 120°00.750' → 12000750E. The altitudes −12 and −3 keep their sign within five
        // characters, as -0012 and -0003.
        f.updateLocation(loc(-0.5, 120.0125, -3, 15, t + 1000), new LatLng(-0.5, 120.0125), -12);
        File file = new File(Aviator.instance.getFilesDir(), "f.igc");
        assertTrue(IGCExporter.export(file, f));
        // Records end with CRLF, so splitting on it gives one A record, four H records and two B
        // records.
        String[] lines = new String(Files.readAllBytes(file.toPath())).split("\r\n");
        assertEquals(7, lines.length);
        assertTrue(lines[0].startsWith("A"));
        // The date header takes the first fix's UTC day in DDMMYY form, the same clock that gives
        // 123456 as the B record time.
        assertEquals("HFDTEDATE:010624,02", lines[1]);
        assertEquals("HFPLTPILOTINCHARGE:Jan Novak", lines[2]);
        assertEquals("HFGTYGLIDERTYPE:Alpha 6", lines[3]);
        assertEquals("HFCCLCOMPETITIONCLASS:3", lines[4]);
        assertEquals("B1234564830000N01715000WA0123401250", lines[5]);
        assertEquals("B1234570030000S12000750EA-0012-0003", lines[6]);
        // Writing below a path whose parent is a regular file fails, and export reports this as
        // false instead of throwing.
        assertFalse(IGCExporter.export(new File(file, "no/such/dir.igc"), f));
    }

    @Test
    public void igcWithoutBarometerWritesNoPressureAltitude() {
        // No barometer is planted here, so the pressure altitude field is written as 00000
        // whatever value updateLocation receives. The GPS altitude 1250.4 still appears as 01250.
        Flight2 f = new Flight2(2);
        f.updateLocation(loc(48.5, -17.25, 1250.4, 15, 0), new LatLng(48.5, -17.25), Aviator.pressureAltitude(1013, 0));
        assertTrue(IGCExporter.export(f).endsWith("WA0000001250\r\n"));
    }
}
