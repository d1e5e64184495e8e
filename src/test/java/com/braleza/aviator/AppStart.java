package com.braleza.aviator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The app's start on these machines, where Robolectric is its host: the manifest's launcher
 * activity in the Aviator application, the location permission granted as a user grants it, the
 * fixes of a GPS track file (CSV: seconds, latitude, longitude, altitude, speed, bearing) fed one
 * by one, and after each fix, once the app's UI timer has taken it, the main screen's instruments
 * and status line printed. The stand-in server from stubs/ answers for the app's servers.
 * Run: mvn test -Dtest=AppStart [-Dtrack=path/to/track.csv]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        TestApp.server();
        MainActivity main = TestApp.start();
        String track = System.getProperty("track");
        try (BufferedReader in = track != null ? new BufferedReader(new FileReader(track))
                : new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/track.csv")))) {
            String line;
            long last = 0;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split(",");
                long t = Long.parseLong(f[0].trim());
                TestApp.fix(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                        Float.parseFloat(f[4]), Float.parseFloat(f[5]), Math.max(1, t - last));
                last = t;
                TestApp.awaitTicks();
                System.out.printf("%4ds  alt %s | vario %s | speed %s | track %s | time %s | flight %s | %s%n", t,
                        TestApp.text(main, R.id.altitudeView), TestApp.text(main, R.id.varioView),
                        TestApp.text(main, R.id.speedView), TestApp.text(main, R.id.trackView),
                        TestApp.text(main, R.id.timeView), TestApp.text(main, R.id.flightTimeView),
                        TestApp.text(main, R.id.statusView));
            }
        }
    }
}
