/*
 * Drives the air space screen, opened from the main menu, through its file-picker imports of
 * OpenAir text, OpenAIP XML and OFMX files. Each import checks the toast, the application's air
 * space and aerodrome sets, the polygons on the main map and what AirSpace.load reads back from
 * storage. Every import follows the same path: tap a preference key, receive the chooser the
 * screen starts for a result, and answer with a content URI that is backed by a test resource.
 * Full-version gating, a screen closed while parsing, a cancelled pick, an unreadable file and the
 * confirmed delete-all are covered as well.
 */
package com.braleza.aviator.airspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.MenuNav;
import com.braleza.aviator.R;
import com.braleza.aviator.TestApp;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AirSpaceActivityTest {

    private AirSpaceActivity screen;

    /**
     * Runs before every test. With the AsyncTask executor replaced by a direct call, a parser
     * finishes inside pick(), so the assertions that follow already see its result.
     * screenClosedWhileLoadingGivesTheFocusBack replaces this executor again.
     */
    @Before
    public void runParsersAtOnce() {
        // the parsers' background work runs at once, on the test's thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Stores the opened activity in screen, which pick() and the assertions then use. fullVersion
     * decides whether the XML imports are enabled.
     */
    private void open(boolean fullVersion) throws Exception {
        screen = MenuNav.open("MENU_AIRSPACE", AirSpaceActivity.class, fullVersion).get();
    }

    /** Taps the entry and answers the file picker it starts with the given result. */
    private void pick(String key, int resultCode, String resource) {
        // Tapping the entry starts a chooser for a result. getNextStartedActivityForResult
        // consumes that record, so each pick reads only the chooser its own tap started.
        MenuNav.click(screen, key);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Intent data = null;
        // A null resource sends no data intent, which is how a cancelled pick is answered.
        if (resource != null) {
            Uri uri = Uri.parse("content://picked/" + resource);
            // The content resolver only opens URIs that have a registered supplier. This one
            // streams the named file from the /airspace/ test resources.
            shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> getClass().getResourceAsStream("/airspace/" + resource));
            data = new Intent().setData(uri);
        }
        shadowOf(screen).receiveResult(picker, resultCode, data);
        // Idling runs what the result handler posted to the main looper, such as the toast and the
        // map update, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static Set<String> names(Iterable<?> spaces) {
        // A TreeSet of names, so comparing it with Set.of ignores order. Any element that is not
        // an AirSpace fails the cast.
        Set<String> names = new TreeSet<>();
        for (Object o : spaces) names.add(((AirSpace) o).name);
        return names;
    }

    private Set<String> namesOnMap() {
        Set<Object> tags = new HashSet<>();
        // Only polygons tagged with an AirSpace count, and polygons carrying other tags are
        // skipped. Collecting the tags in a set lists each air space once.
        for (Polygon p : MenuNav.map().getPolygons()) if (p.getTag() instanceof AirSpace) tags.add(p.getTag());
        return names(tags);
    }

    @Test
    public void openAirFileIsImportedAndShownOnTheMap() throws Exception {
        open(false);
        pick("READ_OPENAIR_FILE_KEY", Activity.RESULT_OK, "openair.txt");

        assertEquals(screen.getString(R.string.asload_finished), ShadowToast.getTextOfLatestToast());
        // The same three names must appear in memory, on the map and in what AirSpace.load reads
        // back.
        assertEquals(Set.of("SAMPLE", "ALPHA", "BRAVO"), names(Aviator.instance.airSpace));
        assertEquals(Set.of("SAMPLE", "ALPHA", "BRAVO"), namesOnMap());
        assertEquals(Set.of("SAMPLE", "ALPHA", "BRAVO"), names(AirSpace.load()));
    }

    @Test
    public void xmlImportsAreDisabledWithoutFullVersion() throws Exception {
        open(false);
        assertFalse(MenuNav.pref(screen, "READ_OPENAIP_FILE_KEY").isEnabled());
        assertFalse(MenuNav.pref(screen, "READ_AIXM_FILE_KEY").isEnabled());
        while (shadowOf(screen).getNextStartedActivityForResult() != null) ;
        MenuNav.click(screen, "READ_AIXM_FILE_KEY");
        // Clicking the disabled AIXM entry starts no picker.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void fullVersionImportsOpenAipAndOfmxFiles() throws Exception {
        open(true);

        pick("READ_OPENAIP_FILE_KEY", Activity.RESULT_OK, "openaip.xml");
        // Each import replaces the earlier data instead of adding to it: after the OFMX import
        // only "TRA OFMX" is left.
        assertEquals(Set.of("CTR OPENAIP"), names(Aviator.instance.airSpace));
        assertEquals(Set.of("CTR OPENAIP"), namesOnMap());

        pick("READ_AIXM_FILE_KEY", Activity.RESULT_OK, "ofmx.xml");
        assertEquals(screen.getString(R.string.asload_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(Set.of("TRA OFMX"), names(Aviator.instance.airSpace));
        assertEquals(Set.of("TRA OFMX"), namesOnMap());
    }

    @Test
    public void openAirCircleRadiusIsInNauticalMiles() throws Exception {
        open(false);
        pick("READ_OPENAIR_FILE_KEY", Activity.RESULT_OK, "circle.txt");
        AirSpace circle = Aviator.instance.airSpace.iterator().next();
        // 1.5 NM is 1.5 × 1852 = 2778 m. Every point of the circle must lie within 20 m of that
        // distance from the centre at 50 N, 14 E.
        for (LatLng p : circle.points) assertEquals(1.5 * 1852, TestApp.distance(new LatLng(50, 14), p), 20);
    }

    @Test
    public void openAipAerodromeElevationInFeetIsKeptInMetres() throws Exception {
        open(true);
        pick("READ_OPENAIP_FILE_KEY", Activity.RESULT_OK, "openaip-airports.xml");
        assertEquals(1, Aviator.instance.aerodromes.size());
        // 2000 × 0.3048 = 609.6 m, kept as the integer 609.
        assertEquals(609, Aviator.instance.aerodromes.iterator().next().elev);    // 2000 ft, truncated
    }

    @Test
    public void openAipLineBreaksEmptyElementsAndRadiosWithoutFrequency() throws Exception {
        open(true);
        pick("READ_OPENAIP_FILE_KEY", Activity.RESULT_OK, "openaip-lines.xml");
        // The polygon still has four points although the file's coordinate lines are broken.
        assertEquals(4, Aviator.instance.airSpace.iterator().next().points.size());

        pick("READ_OPENAIP_FILE_KEY", Activity.RESULT_OK, "openaip-radios.xml");
        Map<String, Aerodrome> byIcao = new TreeMap<>();
        for (Aerodrome ad : Aviator.instance.aerodromes) byIcao.put(ad.icaoCode, ad);
        // Both aerodromes load. A radio without a frequency adds nothing, so LKBB's frequency map
        // stays empty.
        assertEquals(Set.of("LKAA", "LKBB"), byIcao.keySet());
        assertEquals("09/27", byIcao.get("LKAA").runways.get(0).designation);
        // freqs maps each frequency string to its call sign.
        assertEquals(Map.of("123.500", "ALPHA RADIO"), byIcao.get("LKAA").freqs);
        assertTrue(byIcao.get("LKBB").freqs.isEmpty());
    }

    @Test
    public void ofmxClassWithoutTextNameAndFrequencyWithoutCallSign() throws Exception {
        open(true);
        pick("READ_AIXM_FILE_KEY", Activity.RESULT_OK, "ofmx-class.xml");
        assertEquals(Set.of("CLASS D"), names(Aviator.instance.airSpace));
        Map<String, String> freqs = Aviator.instance.aerodromes.iterator().next().freqs;
        assertEquals("SAMPLE TOWER", freqs.get("118.300"));
        assertTrue(freqs.containsKey("121.000"));
        // A frequency without a call sign is still a key, but its value is null.
        assertNull(freqs.get("121.000"));
    }

    @Test
    public void screenClosedWhileLoadingGivesTheFocusBack() throws Exception {
        // The parser tasks are collected here instead of being run. They are run only after the
        // screen has been destroyed.
        List<Runnable> parsers = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(parsers::add);
        ActivityController<AirSpaceActivity> controller = MenuNav.open("MENU_AIRSPACE", AirSpaceActivity.class, false);
        screen = controller.get();
        pick("READ_OPENAIR_FILE_KEY", Activity.RESULT_OK, "openair.txt");
        // The screen goes through pause, stop and destroy while its import is still waiting in the
        // parsers list.
        controller.pause().stop().destroy();
        parsers.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // Once the late parsers and what they posted have run, the main screen's focus counter is
        // back at 0.
        assertEquals(0, TestApp.focusDisabled());
    }

    @Test
    public void cancelledPickAndUnreadableFileAreReported() throws Exception {
        open(false);
        pick("READ_OPENAIR_FILE_KEY", Activity.RESULT_CANCELED, null);
        // A cancelled pick with no data reports that no file was chosen.
        assertEquals(screen.getString(R.string.asimport_error_nofile), ShadowToast.getTextOfLatestToast());

        MenuNav.click(screen, "READ_OPENAIR_FILE_KEY");
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // No supplier is registered for this file URI, so it cannot be read, and the load-failed
        // toast follows.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///no/such/file.txt")));
        assertEquals(screen.getString(R.string.asload_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAllAfterConfirmation() throws Exception {
        open(false);
        pick("READ_OPENAIR_FILE_KEY", Activity.RESULT_OK, "openair.txt");

        MenuNav.click(screen, "DELETE_AIR_SPACE_KEY");
        // The delete entry first shows a confirmation dialog. Nothing is removed until its
        // positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.as_delete_text), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion work that the button posted, before the checks below.
        ShadowLooper.idleMainLooper();

        assertEquals(screen.getString(R.string.as_deleted), ShadowToast.getTextOfLatestToast());
        // Deletion empties the in-memory set, the map and the stored data alike.
        assertTrue(Aviator.instance.airSpace.isEmpty());
        assertTrue(namesOnMap().isEmpty());
        assertTrue(AirSpace.load().isEmpty());
    }
}
