/*
 * Launches the app from its launcher entry and checks that the main screen holds the map fragment
 * and asks for location permission. The status line then reports the missing permission. After the
 * permission is granted, two GPS fixes are fed in, and the altitude, speed, track and status views
 * are read. awaitLocationOk must come between the two fixes: the UI timer has to mark the location
 * OK before the second fix's values can be read back from the views.
 */
package com.braleza.aviator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheMapAndShowsAFix() throws Exception {
        MainActivity main = (MainActivity) TestApp.launch().get();
        assertNotNull(main.findViewById(R.id.mapFragment));
        // the location permission is asked for, and the status line tells that it is missing
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        // Two seconds on the main looper let the app's UI timer post a tick, which is what writes
        // the no-permission status text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(main.getString(R.string.status_no_permissions), TestApp.text(main, R.id.statusView));

        TestApp.grantLocation(main);
        TestApp.fix(49.2, 16.6, 1000, 20, 90, 2);
        TestApp.awaitLocationOk();
        // The views below show this second fix, which lies a little east of the first. Altitude
        // 1000, speed 20 and bearing 90 stay the same.
        TestApp.fix(49.2, 16.6003, 1000, 20, 90, 2);
        // GPS altitude plus the default altitude correction of -50 m
        assertEquals(Aviator.instance.cfg.altitudeUnit.print(950), TestApp.text(main, R.id.altitudeView));
        assertEquals(Aviator.instance.cfg.speedUnit.print(20), TestApp.text(main, R.id.speedView));
        // Bearing 90 is printed with a leading zero as "090", so only the start of the text is
        // checked.
        assertTrue(TestApp.text(main, R.id.trackView).startsWith("090"));
        // The 5 m comes from fix(), which gives every simulated Location an accuracy of 5.
        assertEquals("GPS accuracy 5 m", TestApp.text(main, R.id.statusView));
    }
}
