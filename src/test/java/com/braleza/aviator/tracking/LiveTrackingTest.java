/*
 * Runs live tracking end to end against a local server. Each test launches the main screen with
 * location granted, the full version on, and a nick and team set. It then feeds GPS fixes and
 * waits for the server, the map or a toast to react. The server is shared across tests and stopped
 * once after all of them.
 */
package com.braleza.aviator.tracking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.MainActivity;
import com.braleza.aviator.R;
import com.braleza.aviator.TestApp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Live tracking (full version, nick and team set): reg.php and rtt2.php of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingTest {
    /**
     * Used both for the app's config and for the server lookups, so both sides see the same member
     * list.
     */
    private static final String TEAM = "alps";

    private StandInServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestApp.server();
        controller = (ActivityController<MainActivity>) TestApp.launch();
        TestApp.grantLocation(controller.get());
        TestApp.setFullVersion(true);
        Aviator.instance.cfg.rttNick = "eagle";
        Aviator.instance.cfg.rttTeam = TEAM;
        Aviator.instance.cfg.enableTracking(true);
    }

    @After
    public void leave() {
        // leaving the app ends tracking (the app sends data=null)
        controller.pause().stop().destroy();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void ownFixesReachServerAndOtherMemberShowsUntilItLeaves() throws Exception {
        server.putMember(TEAM, "hawk", "{\"lat\":48.2,\"lon\":17.2,\"alt\":900.0,\"speed\":8.0,\"bearing\":90.0}");
        GoogleMap map = TestApp.map(controller.get());
        TestApp.fix(48.15, 17.15, 800, 0, 0, 1);

        TestApp.await("own position on the server", () -> server.members(TEAM).get("eagle") != null);
        // Only the start of the stored JSON is checked, so the altitude's format and any later
        // fields may vary.
        assertTrue(server.members(TEAM).get("eagle").startsWith("{\"lat\":48.15,\"lon\":17.15,\"alt\":"));
        TestApp.await("member on the map", () -> memberMarker(map) != null);
        // Tapping the marker opens its info window; idling the main looper runs the pending
        // main-thread work before the view is read.
        map.tap(memberMarker(map).getPosition());
        ShadowLooper.idleMainLooper();
        String info = ((TextView) map.getInfoWindowView().findViewById(R.id.marker_view)).getText().toString();
        assertTrue(info, info.startsWith("hawk"));

        // A null value removes hawk from the team, and the test then waits for the app to drop its
        // marker.
        server.putMember(TEAM, "hawk", null);
        TestApp.await("member gone from the map", () -> memberMarker(map) == null);
    }

    @Test
    public void nickHeldByAnotherPilotShowsToastAndStopsTracking() throws Exception {
        server.putMember(TEAM, "eagle", "{\"lat\":48.3,\"lon\":17.3}");
        TestApp.fix(48.15, 17.15, 800, 0, 0, 1);
        String text = controller.get().getString(R.string.rtt_duplicate_nick);
        TestApp.await("duplicate nick toast", () -> ShadowToast.showedToast(text));
        // rttShouldRun turning false shows that the app has switched tracking off, not merely that
        // one request failed.
        assertFalse(Aviator.instance.rttShouldRun());
    }

    @Test
    public void sessionUnknownToServerMakesAppRegisterAgain() throws Exception {
        TestApp.fix(48.15, 17.15, 800, 0, 0, 1);
        TestApp.await("own position on the server", () -> server.members(TEAM).get("eagle") != null);
        server.reset(); // the server forgets the team, so the next position gets 403
        // Fixes are fed every 250 ms for up to 40 rounds, about ten seconds. This gives the app
        // time to meet the rejected position and register again.
        for (int i = 0; i < 40 && server.members(TEAM).get("eagle") == null; i++) {
            TestApp.fix(48.15, 17.15, 800, 0, 0, 1);
            Thread.sleep(250);
        }
        assertNotNull("registered and sending again", server.members(TEAM).get("eagle"));
    }

    @Test
    public void screenRecreatedWhileTrackingKeepsItsTrackingThread() throws Exception {
        Aviator.instance.cfg.rttAutostart = true;   // so tracking goes on when the screen comes back
        TestApp.fix(48.15, 17.15, 800, 0, 0, 1);
        TestApp.await("own position on the server", () -> server.members(TEAM).get("eagle") != null);
        Thread tracking = Aviator.instance.rttTimer;
        // The tracking thread is still alive while the screen is rebuilt, so assertSame shows that
        // the new screen reused that thread rather than starting another.
        synchronized (server) {                     // the tracking thread's requests wait meanwhile
            controller.recreate();
            TestApp.fix(48.15, 17.15, 800, 0, 0, 1);
        }
        assertSame(tracking, Aviator.instance.rttTimer);
    }

    /**
     * Returns the first marker tagged as a team member, or null, so other markers on the map are
     * ignored.
     */
    private static Marker memberMarker(GoogleMap map) {
        for (Marker m : map.getMarkers()) {
            if (m.getTag() instanceof MemberView.MemberBuilder) return m;
        }
        return null;
    }
}
