/*
 * Drives the main screen's map and flight plan view under Robolectric to check how turn points are
 * added, shown, made current and reached. Each test may seed the shared
 * Aviator.instance.flightPlan with the two-point plan Alpha→Bravo, then starts the app at HERE. It
 * then acts through map long presses and taps, dialog clicks, clicks on the info views and
 * simulated GPS fixes. Results are read both from the shared plan state (turnPoints, leg,
 * cfg.showFpInfo) and from the screen's texts and markers. Dialog helpers idle the main looper
 * before taking the latest AlertDialog, so dialogs posted by a click exist when they are read.
 */
package com.braleza.aviator.flightplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.FPVerticalSeekBar;
import com.braleza.aviator.MainActivity;
import com.braleza.aviator.R;
import com.braleza.aviator.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The flight plan on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FlightPlanMapTest {
    /**
     * A and B lie 0.1° and 0.2° of latitude north of HERE on the same meridian, so the plan runs
     * straight north in two legs of about 11 km each.
     */
    private static final LatLng A = new LatLng(47.10, 16.0);
    private static final LatLng B = new LatLng(47.20, 16.0);
    private static final LatLng HERE = new LatLng(47.0, 16.0);

    /**
     * Set by start, or by the recreation test; marker and longPressAdd read map, so one of those
     * must run first.
     */
    private MainActivity main;
    private GoogleMap map;

    /** The app started at HERE with a GPS fix; the welcome dialog of the free version closed. */
    private void start(boolean fullVersion) throws Exception {
        main = TestApp.start();
        // Full version is set only after the app has started, and before any turn point is added,
        // because the add tests depend on it.
        TestApp.setFullVersion(fullVersion);
        map = TestApp.map(main);
        TestApp.fix(HERE.latitude, HERE.longitude, 400, 0, 0, 1);
        TestApp.closeWelcome();
        TestApp.awaitLocationOk();
        // A second fix at HERE is sent once location is reported ready, so the screen has a
        // handled position at HERE when each test's actions begin.
        TestApp.fix(HERE.latitude, HERE.longitude, 400, 0, 0, 1);
    }

    /** A fix in flight, heading north at 20 m/s. */
    private static Location fix(LatLng pos) {
        return TestApp.fix(pos.latitude, pos.longitude, 400, 20, 0, 1);
    }

    /**
     * Writes to the shared plan; tests call it before start, so the plan already holds both points
     * when the main screen first shows it.
     */
    private static void plan() {
        Aviator.instance.flightPlan.addPoint(new TurnPoint("Alpha", A));
        Aviator.instance.flightPlan.addPoint(new TurnPoint("Bravo", B));
    }

    /**
     * Matches markers whose tag is a TurnPoint of that name and returns the first match, or null
     * when none is on the map; assertNotNull relies on the null.
     */
    private Marker marker(String name) {
        for (Marker m : map.getMarkers()) {
            if (m.getTag() instanceof TurnPoint && ((TurnPoint) m.getTag()).getName().equals(name)) return m;
        }
        return null;
    }

    /**
     * Idling first lets a dialog posted by the previous click be created; if no new dialog opened,
     * this returns the same dialog as before.
     */
    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Long press on the map, "Add turn point"; types the name if the name dialog opens. */
    private void longPressAdd(LatLng pos, String name) {
        // The one-second idles around the long press run work due within that time, so the map
        // menu is showing when it is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        map.longPress(pos);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog menu = dialog();
        // Item 0 is "Add turn point".
        shadowOf(menu).clickOnItem(0);
        AlertDialog named = dialog();
        // When no name dialog opens, as on the second add in the free version, dialog() returns
        // the menu again and the naming step is skipped.
        if (named != menu && named.isShowing()) {
            ((EditText) shadowOf(named).getView()).setText(name);
            named.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void longPressAddsANamedTurnPointOnlyOneWithoutFullVersion() throws Exception {
        start(false);
        longPressAdd(new LatLng(47.01, 16.01), "Field");
        assertEquals(1, Aviator.instance.flightPlan.turnPoints.size());
        TurnPoint tp = Aviator.instance.flightPlan.turnPoints.get(0);
        assertEquals("Field", tp.getName());
        // The point keeps the long-pressed latitude 47.01 within 0.001.
        assertEquals(47.01, tp.getPos().latitude, 0.001);
        assertNotNull(marker("Field"));

        // Without the full version a second add is refused with the loc_max_one_tp toast, and the
        // plan still holds one point.
        longPressAdd(new LatLng(47.02, 16.02), "Second");
        assertEquals(main.getString(R.string.loc_max_one_tp), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Aviator.instance.flightPlan.turnPoints.size());
    }

    @Test
    public void menusShowingWhenTheScreenIsRecreatedLeaveItWorking() throws Exception {
        // Uses launch rather than start so the test holds the ActivityController that recreate
        // needs.
        ActivityController<? extends Activity> screen = TestApp.launch();
        TestApp.grantLocation((MainActivity) screen.get());
        TestApp.fix(HERE.latitude, HERE.longitude, 400, 0, 0, 1);
        TestApp.closeWelcome();
        for (int item = -1; item <= 0; item++) {    // the map menu showing, then the turn point's name dialog
            TestApp.map((MainActivity) screen.get()).longPress(new LatLng(47.01, 16.01));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            if (item == 0) shadowOf(dialog()).clickOnItem(item);
            screen.recreate();
        }
        // The map of the destroyed activity is replaced by the new activity's map before
        // longPressAdd uses it.
        map = TestApp.map((MainActivity) screen.get());
        longPressAdd(new LatLng(47.01, 16.01), "Field");
        // Field being at index 0 shows that neither interrupted dialog left a point in the plan
        // ahead of it.
        assertEquals("Field", Aviator.instance.flightPlan.turnPoints.get(0).getName());
    }

    @Test
    public void fullVersionAddsMoreTurnPoints() throws Exception {
        start(true);
        longPressAdd(new LatLng(47.01, 16.01), "One");
        longPressAdd(new LatLng(47.02, 16.02), "Two");
        assertEquals(2, Aviator.instance.flightPlan.turnPoints.size());
    }

    @Test
    public void turnPointMarkerShowsItsInfoAndSetsItCurrent() throws Exception {
        plan();
        start(false);
        map.tap(B);
        assertEquals(marker("Bravo"), map.getInfoWindowMarker());
        TextView info = map.getInfoWindowView().findViewById(R.id.marker_view);
        assertEquals("Bravo", info.getText().toString());

        // A long click on the info window opens the turn point menu; item 0 makes Bravo current,
        // so leg becomes 1, Bravo's index.
        map.getInfoWindowView().performLongClick();
        AlertDialog menu = dialog();
        shadowOf(menu).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Aviator.instance.flightPlan.leg);
        // With Bravo current, the destination distance is the straight HERE→B distance of about 22
        // km, not the path through Alpha.
        assertEquals(Aviator.instance.cfg.distUnit.print(TestApp.distance(HERE, B)),
                TestApp.text(main, R.id.destDistView));
    }

    @Test
    public void fpInfoViewCyclesNextTurnPointDestinationHome() throws Exception {
        plan();
        start(false);
        String[] labels = new String[4];
        String[] values = new String[4];
        int[] colors = new int[4];
        // Reads the label, value and colour before each click, so index 3 shows the view after
        // three clicks.
        for (int i = 0; i < 4; i++) {
            labels[i] = TestApp.text(main, R.id.destDistLabel);
            values[i] = TestApp.text(main, R.id.destDistView);
            colors[i] = ((TextView) main.findViewById(R.id.destDistLabel)).getCurrentTextColor();
            main.findViewById(R.id.destTimeView).performClick();
        }
        assertEquals(main.getString(R.string.fp_label_dist_next_tp), labels[0]);
        assertEquals(Aviator.instance.cfg.distUnit.print(TestApp.distance(HERE, A)), values[0]);
        assertEquals(FpInfo.NEXT_TP.color, colors[0]);
        assertEquals(main.getString(R.string.fp_label_dist_destination), labels[1]);
        // The destination value sums HERE→A and A→B, about 11 + 11 km.
        assertEquals(Aviator.instance.cfg.distUnit.print(TestApp.distance(HERE, A) + TestApp.distance(A, B)), values[1]);
        assertEquals(FpInfo.DESTINATION.color, colors[1]);
        assertEquals(main.getString(R.string.fp_label_dist_home), labels[2]);
        assertEquals(FpInfo.HOME.color, colors[2]);
        // Index 3 matching index 0 shows the cycle has three states: next turn point, destination,
        // home.
        assertEquals(labels[0], labels[3]);
        assertNotEquals(colors[0], colors[1]);
    }

    @Test
    public void reachingATurnPointAdvancesThePlan() throws Exception {
        plan();
        start(false);
        FPVerticalSeekBar bar = main.findViewById(R.id.fpProgressView);
        // Reads the progress bar's currentPoint field by reflection, to compare after Alpha is
        // reached.
        int before = (int) field(bar, "currentPoint");

        // 550 m short of Alpha, inside the default 1000 m radius
        Location reached = fix(new LatLng(47.095, 16.0));
        // Reaching Alpha moves leg to 1 and stamps Alpha with the time of the fix that reached it.
        assertEquals(1, Aviator.instance.flightPlan.leg);
        assertEquals(reached.getTime(), Aviator.instance.flightPlan.turnPoints.get(0).getTimestamp());
        map.tap(A);
        // The reached point's info window adds the reached-at line with the time in
        // markerTimeFormat.
        assertEquals("Alpha\n" + main.getString(R.string.fp_reached_at, Aviator.instance.markerTimeFormat.format(reached.getTime())),
                ((TextView) map.getInfoWindowView().findViewById(R.id.marker_view)).getText().toString().trim());
        // After Alpha the distance is measured from the reaching fix to Bravo, about 11.7 km.
        assertEquals(Aviator.instance.cfg.distUnit.print(TestApp.distance(new LatLng(47.095, 16.0), B)),
                TestApp.text(main, R.id.destDistView));
        assertTrue((int) field(bar, "currentPoint") > before);

        // 1.5 km off Bravo is not reached; inside the radius the plan ends and the view shows the destination
        fix(new LatLng(47.2, 16.02));
        assertEquals(1, Aviator.instance.flightPlan.leg);
        // 0.005° of longitude at 47.2° N is about 380 m, inside the radius, so the plan's last
        // point is reached.
        fix(new LatLng(47.2, 16.005));
        // Leg 2 is past the last index of the two-point plan, and the info view switches to the
        // destination.
        assertEquals(2, Aviator.instance.flightPlan.leg);
        assertEquals(FpInfo.DESTINATION, Aviator.instance.cfg.showFpInfo);
    }

    /**
     * getDeclaredField finds fields of any access on FPVerticalSeekBar itself, and setAccessible
     * lifts the access check; an unknown name throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = FPVerticalSeekBar.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
