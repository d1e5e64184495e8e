package com.braleza.aviator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.braleza.aviator.fullversion.Client;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Test helpers: the app started from its manifest's launcher, GPS fixes fed as a user's device would. */
public final class TestApp {

    private TestApp() {}

    private static Aviator previous;

    /** Starts the manifest's launcher activity (MainActivity in the Aviator application). */
    public static ActivityController<? extends Activity> launch() throws ReflectiveOperationException {
        // The application of an earlier test would go on posting its UI timer's ticks to the main looper.
        if (previous != null && previous != Aviator.instance) {
            Field stop = Aviator.class.getDeclaredField("stop");
            stop.setAccessible(true);
            stop.setBoolean(previous, true);
        }
        previous = Aviator.instance;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    /** Starts the main screen and answers its location permission request with "allow". */
    public static MainActivity start() throws ReflectiveOperationException {
        MainActivity activity = (MainActivity) launch().get();
        grantLocation(activity);
        return activity;
    }

    public static void grantLocation(MainActivity activity) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
    }

    private static long clock;

    /**
     * Feeds one GPS fix to the LocationManager, then lets the given seconds pass on the main looper.
     * Fix times follow their own clock, as the looper's time does not move the wall clock.
     */
    public static Location fix(double lat, double lon, double alt, float speed, float bearing, long seconds) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setAccuracy(5);
        clock = Math.max(clock, System.currentTimeMillis());
        l.setTime(clock);
        clock += seconds * 1000;
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return l;
    }

    /** Runs the main looper (what background threads and the app's UI timer posted) until done holds, at most 20 s. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits for the app's UI timer, which ticks on wall time, to set the location status OK and show its text. */
    public static void awaitLocationOk() throws InterruptedException {
        await("the location status", () -> Aviator.instance.locationStatus == Status.OK);
        awaitTicks();
    }

    /**
     * Waits for two ticks of the app's UI timer, then runs what they posted: each tick builds a new
     * location status string, and what the first one posted is on the main looper once the second
     * has built its own.
     */
    public static void awaitTicks() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            String status = Aviator.instance.locationStatusString;
            await("the UI timer", () -> Aviator.instance.locationStatusString != status);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the welcome dialog that the UI timer shows on the ground, and closes it. */
    public static void closeWelcome() throws InterruptedException {
        await("the welcome dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** The stand-in server, started once and back to its seeded data. */
    public static StandInServer server() {
        StandInServer s = StandInServer.start();
        s.reset();
        return s;
    }

    /** The map that the main screen's map fragment hands out. */
    public static GoogleMap map(MainActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment))
                .getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** Metres between two points on the map. */
    public static float distance(LatLng from, LatLng to) {
        float[] d = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, d);
        return d[0];
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** How many screens keep the main screen from coming back to the front (its disableFocusCounter). */
    public static int focusDisabled() throws ReflectiveOperationException {
        Field f = MainActivity.class.getDeclaredField("disableFocusCounter");
        f.setAccessible(true);
        return f.getInt(Aviator.instance.mainActivity);
    }

    /** The full version, as a purchase would set it; only tests do this (the billing stand-in declines). */
    public static void setFullVersion(boolean full) throws ReflectiveOperationException {
        Field f = Client.class.getDeclaredField("fullVersion");
        f.setAccessible(true);
        f.setBoolean(Aviator.instance.billing, full);
    }
}
