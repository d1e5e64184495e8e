/*
 * Checks how ground elevation under the aircraft is found when the vertical profile is on. A fix
 * inside a terrain cell gets the bilinear blend of the cell's four corner heights. When elev.php
 * fails, the cell and the ground stay unknown, and later fixes ask the server again.
 */
package com.braleza.aviator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Height above ground: with the vertical profile on, ground elevation comes from elev.php. */
@RunWith(RobolectricTestRunner.class)
public class GroundElevationTest {

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void fixInsideCellGetsInterpolatedGroundElevation() throws Exception {
        TestApp.server();
        TestApp.start();
        assertTrue(Aviator.instance.cfg.verticalProfile);
        // This first fix only has to start the request for the cell around it. The await then
        // waits until the cell's first corner has been filled in.
        TestApp.fix(48.125, 17.175, 900, 0, 0, 1);
        TestApp.await("the grid cell", () -> Aviator.instance.aglBaseLoc[0] != null);
        // The repeated fix is the one whose ground value is read. Worked: 0.25·(160 + 198.75) +
        // 0.75·(61 + 102) = 89.69 + 122.25 ≈ 211.94 m.
        TestApp.fix(48.125, 17.175, 900, 0, 0, 1);
        // terrain.csv: NW 640, NE 265, SW 244, SE 136; the fix is 3/4 of the cell east and 1/4 north
        assertEquals(0.25 * (0.25 * 640 + 0.75 * 265) + 0.75 * (0.25 * 244 + 0.75 * 136),
                Aviator.instance.lastGroundElevation, 0.01);
    }

    @Test
    public void failedAnswerLeavesGroundUnknownAndNextFixAsksAgain() throws Exception {
        StandInServer server = TestApp.server();
        server.fault("/elev.php", 500, "");
        TestApp.start();
        // Feeds up to 40 fixes 100 ms apart, about 4 s in all, and stops once two requests have
        // arrived. Two hits show that the first failed answer did not stop later fixes from
        // asking.
        for (int i = 0; i < 40 && server.hits("/elev.php") < 2; i++) {
            TestApp.fix(48.125, 17.175, 900, 0, 0, 1);
            Thread.sleep(100);
        }
        assertTrue(server.hits("/elev.php") >= 2);
        assertNull(Aviator.instance.aglBaseLoc[0]);
        assertTrue(Double.isNaN(Aviator.instance.lastGroundElevation));
    }
}
