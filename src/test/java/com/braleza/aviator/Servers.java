package com.braleza.aviator;

import static org.junit.Assert.fail;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Test helpers for the jobs that call the servers: the stand-in server, bounded waits, the main screen's map. */
public final class Servers {

    private Servers() {}

    /** The stand-in server, started once and back to its seeded data. */
    public static StandInServer server() {
        StandInServer s = StandInServer.start();
        s.reset();
        return s;
    }

    /** Runs the main looper (what background threads posted) until done holds, at most 20 s. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public static GoogleMap map(MainActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment))
                .getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }
}
