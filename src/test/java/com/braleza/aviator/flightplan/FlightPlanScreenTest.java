/*
 * Tests the flight plan screen opened through MenuNav: listing, reordering and deleting turn
 * points, adding searched places, loading plan files in several formats, and sharing the current
 * position. A test seeds the shared Aviator.instance.flightPlan first, then opens the screen,
 * whose controller the helpers keep in screen. Rows are built from the ListView's adapter and
 * re-read after every change. Picker results are delivered by pick, which starts the picker from a
 * menu entry, then pauses, hands back the result and resumes the screen. Plan files come from test
 * resources under /flightplan, and each load reports its outcome by toast.
 */
package com.braleza.aviator.flightplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.Autocomplete;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.MenuNav;
import com.braleza.aviator.R;
import com.braleza.aviator.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The flight plan screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class FlightPlanScreenTest {
    /**
     * Set by open; rows, pick and the assertions read it, so open must run first.
     */
    private ActivityController<FlightPlanActivity> screen;

    private FlightPlanActivity open(boolean fullVersion) throws Exception {
        screen = MenuNav.open("MENU_FLIGHT_PLAN", FlightPlanActivity.class, fullVersion);
        return screen.get();
    }

    private static void plan(String... names) {
        for (int i = 0; i < names.length; i++) {
            // Point i sits at latitude 47 + i/10 on 16° E, so Alpha, Bravo and Charlie are at
            // 47.0, 47.1 and 47.2; the coordinate and saved-latitude checks rely on this.
            Aviator.instance.flightPlan.addPoint(new TurnPoint(names[i], new LatLng(47 + i / 10.0, 16)));
        }
    }

    private List<View> rows() {
        ListView list = screen.get().findViewById(R.id.listView);
        // Idling lets pending list updates run; populateItems then builds the rows from the
        // adapter, so earlier row views must not be reused after a click.
        ShadowLooper.idleMainLooper();
        shadowOf(list).populateItems();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) names.add(((TextView) row.findViewById(R.id.fpNameView)).getText().toString());
        return names;
    }

    private static List<String> planNames(FlightPlan fp) {
        List<String> names = new ArrayList<>();
        for (TurnPoint tp : fp.turnPoints) names.add(tp.getName());
        return names;
    }

    /** Taps a menu entry; the screen pauses for the picker, gets its result and resumes. */
    private void pick(int menuId, Intent result) {
        FlightPlanActivity a = screen.get();
        shadowOf(a).clickMenuItem(menuId);
        // The started picker intent is taken before receiveResult, which hands the result back
        // against that intent.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // Pausing before the result and resuming after it follow the lifecycle the screen goes
        // through when a picker returns.
        screen.pause();
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, result);
        screen.resume();
    }

    private void addPlace(String name, double lat, double lon) {
        pick(R.id.menu_add_tp, new Intent().putExtra(Autocomplete.EXTRA_PLACE_NAME, name)
                .putExtra(Autocomplete.EXTRA_PLACE_LATITUDE, lat).putExtra(Autocomplete.EXTRA_PLACE_LONGITUDE, lon));
    }

    /** Picks a test data file; returns the toast that reports the outcome. */
    private String load(String file) throws Exception {
        // A file missing from test resources makes getResource return null, so the test fails
        // here, before any load starts.
        File f = new File(getClass().getResource("/flightplan/" + file).toURI());
        pick(R.id.menu_load_fp, new Intent().setData(Uri.fromFile(f)));
        // Waits until any toast appears, since the outcome of the load is reported that way.
        TestApp.await("the load toast", () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void turnPointsAreListedMovedAndDeleted() throws Exception {
        plan("Alpha", "Bravo", "Charlie");
        // Bravo is made current, so only its row shows fpCurrentView.
        Aviator.instance.flightPlan.setCurrent(1);
        open(false);
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), names());
        View bravo = rows().get(1);
        assertEquals(View.VISIBLE, bravo.findViewById(R.id.fpCurrentView).getVisibility());
        assertEquals(View.INVISIBLE, rows().get(0).findViewById(R.id.fpCurrentView).getVisibility());
        // Bravo's position 47.1, 16 is shown with five decimals.
        assertEquals("47.10000, 16.00000", ((TextView) bravo.findViewById(R.id.fpCoordsView)).getText().toString());

        // Down on Alpha swaps it with Bravo; up on Charlie then moves it above Alpha; deleting row
        // 0 removes Bravo.
        rows().get(0).findViewById(R.id.fpDownButton).performClick();
        assertEquals(List.of("Bravo", "Alpha", "Charlie"), names());
        rows().get(2).findViewById(R.id.fpUpButton).performClick();
        assertEquals(List.of("Bravo", "Charlie", "Alpha"), names());
        rows().get(0).findViewById(R.id.fpDeleteButton).performClick();
        assertEquals(List.of("Charlie", "Alpha"), names());
        // kept in flightplan.bin for the next start
        FlightPlan saved = FlightPlan.load();
        // Reading the plan back from storage shows each change is saved, with the order and
        // positions kept.
        assertEquals(List.of("Charlie", "Alpha"), planNames(saved));
        assertEquals(47.2, saved.turnPoints.get(0).getPos().latitude, 1e-9);
    }

    @Test
    public void placeSearchAddsOnlyOneTurnPointWithoutFullVersion() throws Exception {
        FlightPlanActivity a = open(false);
        // Without the full version, searching is allowed but loading a file is not, and after one
        // added point searching is turned off.
        assertTrue(a.actions.findItem(R.id.menu_add_tp).isEnabled());
        assertFalse(a.actions.findItem(R.id.menu_load_fp).isEnabled());

        addPlace("Vienna", 48.2, 16.37);
        assertEquals(List.of("Vienna"), names());
        assertEquals(48.2, Aviator.instance.flightPlan.turnPoints.get(0).getPos().latitude, 1e-9);
        assertFalse(a.actions.findItem(R.id.menu_add_tp).isEnabled());
    }

    @Test
    public void placeSearchAddsMoreWithFullVersion() throws Exception {
        FlightPlanActivity a = open(true);
        addPlace("Vienna", 48.2, 16.37);
        addPlace("Graz", 47.07, 15.44);
        assertEquals(List.of("Vienna", "Graz"), names());
        assertTrue(a.actions.findItem(R.id.menu_add_tp).isEnabled());
    }

    @Test
    public void placeWithoutPositionIsDropped() throws Exception {
        open(false);
        // The result has a name but no latitude or longitude, so no point is added.
        pick(R.id.menu_add_tp, new Intent().putExtra(Autocomplete.EXTRA_PLACE_NAME, "Nowhere"));
        assertTrue(names().isEmpty());
    }

    @Test
    public void coordinatesTextPlanLoads() throws Exception {
        // The Old point shows that a successful load replaces the whole plan.
        plan("Old");
        open(true);
        assertEquals(screen.get().getString(R.string.fpl_load_successfull), load("plan.txt"));
        // Each line of plan.txt uses a different coordinate notation; points are named by their
        // number and the text as given.
        assertEquals(List.of("1: 47 35 1.8 N 16 30 0 E", "2: N47°40.000 E016°35.000", "3: 47°45,00'N/016°40,00'E"), names());
        LatLng third = Aviator.instance.flightPlan.turnPoints.get(2).getPos();
        // The third point "47°45,00'N/016°40,00'E" gives 47 + 45/60 = 47.75 and 16 + 40/60 ≈
        // 16.6667, with a comma as the decimal mark.
        assertEquals(47.75, third.latitude, 1e-4);
        assertEquals(16 + 40 / 60.0, third.longitude, 1e-4);
        // the loaded plan replaces the stored one
        assertEquals(3, FlightPlan.load().turnPoints.size());
    }

    @Test
    public void coordinatesWithMinuteMarksLoad() throws Exception {
        open(true);
        assertEquals(screen.get().getString(R.string.fpl_load_successfull), load("minutes.txt"));
        LatLng first = Aviator.instance.flightPlan.turnPoints.get(0).getPos();
        assertEquals(46.025, first.latitude, 1e-4);
        assertEquals(8.96, first.longitude, 1e-4);
        LatLng second = Aviator.instance.flightPlan.turnPoints.get(1).getPos();
        // The second point is south and west, so both values are negative: -(33 + 52/60) ≈
        // -33.8667 and -(70 + 40.5/60) ≈ -70.675.
        assertEquals(-(33 + 52 / 60.0), second.latitude, 1e-4);
        assertEquals(-(70 + 40.5 / 60.0), second.longitude, 1e-4);
    }

    @Test
    public void skyDemonPlanLoads() throws Exception {
        open(true);
        assertEquals(screen.get().getString(R.string.fpl_load_successfull), load("skydemon.xml"));
        // SkyDemon points without a name get their number and coordinates, and a named point keeps
        // its name.
        assertEquals(List.of("1: 47.583332, 16.583334", "2: 47.666668, 16.666666", "Alternate"), names());
    }

    @Test
    public void kmlPlanLoads() throws Exception {
        open(true);
        // Only the names are checked here, not the outcome toast.
        load("route.kml");
        assertEquals(List.of("1: 47.5, 16.5", "2: 47.6, 16.6", "3: 47.7, 16.7"), names());
    }

    @Test
    public void kmlPlanWithNameTessellateAndAltitudesLoads() throws Exception {
        open(true);
        assertEquals(screen.get().getString(R.string.fpl_load_successfull), load("path.kml"));
        assertEquals(List.of("1: 47.5, 16.5", "2: 47.6, 16.6", "3: 47.7, 16.7"), names());
    }

    @Test
    public void gpxPlanLoads() throws Exception {
        open(true);
        load("route.gpx");
        // A named GPX point keeps its name; an unnamed one gets its number and coordinates.
        assertEquals(List.of("Start", "2: 47.6, 16.6"), names());
    }

    @Test
    public void fileOfNoPlanFormatFailsAndKeepsThePlan() throws Exception {
        plan("Old");
        open(true);
        // A failed load reports fpl_load_failed and leaves both the list and the stored plan
        // unchanged.
        assertEquals(screen.get().getString(R.string.fpl_load_failed), load("bad.txt"));
        assertEquals(List.of("Old"), names());
        assertEquals(List.of("Old"), planNames(Aviator.instance.flightPlan));
    }

    @Test
    public void currentPositionIsShared() throws Exception {
        FlightPlanActivity a = open(false);
        // Sharing stays disabled until a fix exists; pause and resume make the screen read the new
        // position.
        assertFalse(a.findViewById(R.id.cpShareButton).isEnabled());
        TestApp.fix(47.5, 16.25, 400, 0, 0, 1);
        screen.pause().resume();
        assertEquals("47.5", TestApp.text(a, R.id.currentLatView));
        a.findViewById(R.id.cpShareButton).performClick();
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertNotNull(text);
        // The longitude is formatted like the app's output, in the default locale with five
        // decimals, such as 16.25000.
        assertTrue(text, text.contains(String.format(java.util.Locale.getDefault(), "%.5f", 16.25)));
    }
}
