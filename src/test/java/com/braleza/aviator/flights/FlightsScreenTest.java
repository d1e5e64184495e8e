/*
 * Drives the flights list, the detail screen and each popup menu action under Robolectric. Before
 * each test, FlightRulesTest.recorded saves two flights. Row summaries are filled in after the
 * list first shows, so openList polls until a row no longer shows a bare .flight file name.
 * FlightsCache keeps those summaries in flights_cache.json, which destroy writes out and which is
 * closed after every test. The row and menu helpers run the main looper and lay out the ListView
 * before reading children, because rows only exist after layout.
 */
package com.braleza.aviator.flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.MainActivity;
import com.braleza.aviator.R;
import com.braleza.aviator.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Date;

/** The flights screen. */
@RunWith(RobolectricTestRunner.class)
public class FlightsScreenTest {
    /**
     * The older flight started three hours before the newer one, at latitude 48 against 49; of
     * these two, newer shows in row 0 and older in row 1.
     */
    private Flight2 older, newer;
    private FlightsActivity activity;

    @Before
    public void twoSavedFlights() {
        long now = System.currentTimeMillis();
        older = FlightRulesTest.recorded(now - 5 * 3600000L, 48.0);
        newer = FlightRulesTest.recorded(now - 2 * 3600000L, 49.0);
    }

    @After
    public void closeCache() {
        // Closes the shared cache after each test. Destroy also writes flights_cache.json, which
        // cacheIsKeptAsJsonWithoutStaleEntries reads right after calling it.
        FlightsCache.destroy();
    }

    private ListView openList() throws InterruptedException {
        activity = Robolectric.buildActivity(FlightsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Waits at most 200 × 20 ms = 4 s while row 1 still ends in .flight, that is, while its
        // summary has not arrived. It returns after the timeout either way.
        for (int i = 0; i < 200 && rowText(list, 1).endsWith(".flight"); i++) Thread.sleep(20);
        return list;
    }

    private static View row(ListView list, int i) {
        // Runs posted work first so adapter updates reach the list; populateItems then creates the
        // child views that getChildAt reads.
        ShadowLooper.idleMainLooper();
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    private static String rowText(ListView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.flightItemText)).getText().toString();
    }

    private PopupMenu menu(ListView list, int i) {
        // The popup opened by the row's menu button is reachable only through the shadow, as the
        // latest one shown.
        row(list, i).findViewById(R.id.flightItemMenu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void listShowsSummariesAndOpensDetails() throws Exception {
        ListView list = openList();
        assertEquals(2, list.getAdapter().getCount());
        String first = rowText(list, 0);
        // Row 0 is the newer flight: its text holds the start time and the distance in the app's
        // configured format and unit.
        assertTrue(first, first.contains(Aviator.instance.timeFormat.format(new Date(newer.getStartTime()))));
        assertTrue(first, first.contains(Aviator.instance.cfg.distUnit.print(newer.getDistance())));

        // Clicking row 1 starts the detail activity, and that started intent is then used to build
        // it.
        row(list, 1).findViewById(R.id.flightItemText).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FlightDetailActivity detail = Robolectric.buildActivity(FlightDetailActivity.class, intent).setup().get();
        assertEquals(older.getSaveFileName("flight"), TestApp.text(detail, R.id.flightDetailName));
        // A recorded flight flies 300000 ms before it stops, which the detail screen shows as
        // 0:05.
        assertEquals("0:05", TestApp.text(detail, R.id.flightDetailNetDuration));
        assertEquals(Aviator.instance.cfg.distUnit.print(older.getDistance()), TestApp.text(detail, R.id.flightDetailDistance));
        // The top speed is the 15 of the moving fixes, printed in the configured speed unit.
        assertEquals(Aviator.instance.cfg.speedUnit.print(15), TestApp.text(detail, R.id.flightDetailSpeed));
    }

    @Test
    public void detailsOfAFileThatDoesNotLoad() throws Exception {
        File bad = new File(Aviator.instance.getFilesDir(), "bad.flight");
        // These three bytes are not a saved flight, so the detail screen puts the not-loaded text
        // where the name would be.
        Files.write(bad.toPath(), new byte[] {1, 2, 3});
        Intent intent = new Intent(Aviator.instance, FlightDetailActivity.class).putExtra(FlightsActivity.EXTRA_FLIGHT, bad);
        FlightDetailActivity detail = Robolectric.buildActivity(FlightDetailActivity.class, intent).setup().get();
        assertEquals(detail.getString(R.string.flights_not_loaded), TestApp.text(detail, R.id.flightDetailName));
    }

    @Test
    public void cacheIsKeptAsJsonWithoutStaleEntries() throws Exception {
        File json = new File(Aviator.instance.getFilesDir(), "flights_cache.json");
        // Writes a cache entry for a file that does not exist, last used 40 days ago (40 × 24 ×
        // 3600000 ms), before the list opens.
        FlightInfo stale = new FlightInfo(1, 2, 3, 4, 5);
        stale.lastUsed = System.currentTimeMillis() - 40L * 24 * 3600000;
        Files.write(json.toPath(), ("{\"gone.flight:1\":" + stale.json() + "}").getBytes());
        openList();
        // Destroying writes the cache back. The stale entry has been dropped and the newer
        // flight's entry is present.
        FlightsCache.destroy();
        String kept = new String(Files.readAllBytes(json.toPath()));
        assertFalse(kept, kept.contains("gone.flight"));
        assertTrue(kept, kept.contains(newer.getSaveFileName("flight")));

        // A second list, opened after the cache was written, shows row 0's summary at once without
        // polling.
        activity = Robolectric.buildActivity(FlightsActivity.class).setup().get();
        assertFalse("shown at once from the cache", rowText(activity.findViewById(R.id.listView), 0).endsWith(".flight"));
    }

    @Test
    public void viewOnMapReplacesTheShownFlight() throws Exception {
        MainActivity main = (MainActivity) TestApp.launch().get();
        // Row 1 is the older flight. In this setup its IGC export item is hidden and its upload
        // item is disabled.
        PopupMenu menu = menu(openList(), 1);
        assertFalse(menu.getMenu().findItem(R.id.menu_export_igc).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.menu_upload_igc).isEnabled());
        // Viewing makes the older flight the app's current flight, starts MainActivity again and
        // moves the map camera to its first fix at 48.0, 17.0.
        menu.getMenu().performIdentifierAction(R.id.menu_view, 0);
        ShadowLooper.idleMainLooper();

        assertEquals(older.getStartTime(), Aviator.instance.flight.getStartTime());
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(new LatLng(48.0, 17.0), TestApp.map(main).getCameraPosition().target);
        // Registers no activity, dropping the main screen from the app once the checks are done.
        Aviator.instance.registerActivity(null);
    }

    @Test
    public void viewOnMapOfAFlightWithoutFixesKeepsTheCamera() throws Exception {
        MainActivity main = (MainActivity) TestApp.launch().get();
        // Saves an old-style Flight with no fixes as old.flight, beside the two recorded flights;
        // it shows in row 0.
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(new File(Aviator.instance.getFilesDir(), "old.flight").toPath()))) {
            out.writeObject(new Flight());
        }
        LatLng camera = TestApp.map(main).getCameraPosition().target;
        menu(openList(), 0).getMenu().performIdentifierAction(R.id.menu_view, 0);
        ShadowLooper.idleMainLooper();

        assertEquals(0, Aviator.instance.flight.getStartTime());
        // With no fix to move to, the camera stays where it was, and the current flight has start
        // time 0.
        assertEquals(camera, TestApp.map(main).getCameraPosition().target);
        Aviator.instance.registerActivity(null);
    }

    @Test
    public void exportKmlToShareAndViewInGoogleEarth() throws Exception {
        // Export writes to external storage, so write permission and a mounted state are set
        // before the list opens.
        shadowOf(Aviator.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ListView list = openList();
        menu(list, 0).getMenu().performIdentifierAction(R.id.menu_export_kml, 0);
        // Export hands the KML over as an ACTION_SEND stream whose content URI comes from the
        // app's FileProvider authority.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.braleza.aviator.fileprovider", uri.getAuthority());
        // The shared copy lies in the Flights folder of the app's external files directory, under
        // the flight's save name with a kml ending.
        File kml = new File(activity.getExternalFilesDir(null), "Flights/" + newer.getSaveFileName("kml"));
        assertTrue(new String(Files.readAllBytes(kml.toPath())).contains("<kml"));
        // Returning the share result, even a canceled one, deletes that copy.
        shadowOf(activity).receiveResult(share, Activity.RESULT_CANCELED, null);
        assertFalse("the shared copy is removed afterwards", kml.exists());

        // View opens the same content URI with the KML MIME type and grants read access to the app
        // that receives it.
        menu(list, 0).getMenu().performIdentifierAction(R.id.menu_view_in_ge, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.google-earth.kml+xml", view.getType());
        assertEquals(uri, view.getData());
        assertNotEquals(0, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        ListView list = openList();
        File file = new File(Aviator.instance.getFilesDir(), older.getSaveFileName("flight"));
        // Delete only asks at first. The file stays until the positive button is clicked; then it
        // is removed and the adapter drops to one row.
        menu(list, 1).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(file.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        assertEquals(1, list.getAdapter().getCount());
    }
}
