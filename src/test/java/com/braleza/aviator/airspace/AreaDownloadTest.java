/*
 * Drives the area download screen against the local test server that TestApp.server starts once
 * and resets to its seeded data before each test. A background load fills the area list, and await
 * keeps running the main looper until the list or the toast appears. Downloading is disabled until
 * the full version is set. A download then replaces the air spaces, aerodromes and points and puts
 * the aerodrome on the map. Faults configured on the server for the list and the area file must
 * end in error toasts, and the existing air spaces must stay as they were.
 */
package com.braleza.aviator.airspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.MenuNav;
import com.braleza.aviator.R;
import com.braleza.aviator.TestApp;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import standin.StandInServer;

/** Air space download: sectors/list.json and the area file it lists (stubs/server/sectors/Bratislava.ofmx). */
@RunWith(RobolectricTestRunner.class)
public class AreaDownloadTest {

    /**
     * The server is shared by all tests in the class and stopped once, after the last one.
     */
    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void areasListedWithDatesAndDownloadReplacesAirSpaceData() throws Exception {
        // Resets the server's data before the screen asks for the list.
        TestApp.server();
        OFMDownloadActivity screen = MenuNav.open("MENU_AIRSPACE_DOWNLOAD", OFMDownloadActivity.class).get();
        ListView list = screen.findViewById(R.id.areasListView);
        // The list is filled from a background request. The wait ends once the adapter holds the
        // single seeded area.
        TestApp.await("area list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Passing a null convertView builds a fresh row from the adapter's current data.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bratislava", text(row, R.id.areaNameView));
        Date effective = new Date(1715817600000L); // the file's effective date, 2024-05-16T00:00:00Z
        // The updated column joins the app's date format and time format with a space.
        assertEquals(Aviator.instance.dateFormat.format(effective) + " " + Aviator.instance.timeFormat.format(effective),
                text(row, R.id.areaUpdatedView));
        assertFalse("download needs the full version", row.findViewById(R.id.areaDownloadButton).isEnabled());

        TestApp.setFullVersion(true);
        // A new row is built after the full version is set, so the button reflects the new state
        // instead of the old row's.
        list.getAdapter().getView(0, null, list).findViewById(R.id.areaDownloadButton).performClick();
        TestApp.await("loaded", () -> ShadowToast.showedToast(screen.getString(R.string.asload_finished)));
        Set<String> names = new TreeSet<>();
        for (AirSpace as : Aviator.instance.airSpace) names.add(as.type + " " + as.name);
        // Each air space is written as type and name, and the TreeSet sorts those strings.
        assertEquals("[CTR LZIB CTR, RA LZR1, TMA LZIB TMA, TRA LZTRA1]", names.toString());
        Aerodrome lzib = Aviator.instance.aerodromes.iterator().next();
        assertEquals("LZIB BRATISLAVA TOWER 04/22", lzib.icaoCode + " " + lzib.freqs.get("118.300") + " "
                + lzib.runways.get(0).designation);
        Set<String> points = new TreeSet<>();
        for (POI p : Aviator.instance.points) points.add(p.name);
        assertEquals("[PEZINOK, SENEC]", points.toString());
        GoogleMap map = MenuNav.map();
        // The aerodrome marker is added by work posted to the main looper, so it is awaited
        // instead of checked at once.
        TestApp.await("aerodrome on the map", () -> {
            for (Marker m : map.getMarkers()) if (m.getTag() == lzib) return true;
            return false;
        });
    }

    @Test
    public void listErrorAnswerShowsToast() throws Exception {
        // A 500 answer with an empty body is set up for the list request.
        TestApp.server().fault("/sectors/list.json", 500, "");
        OFMDownloadActivity screen = MenuNav.open("MENU_AIRSPACE_DOWNLOAD", OFMDownloadActivity.class).get();
        TestApp.await("toast", () -> ShadowToast.showedToast(screen.getString(R.string.areas_download_list_error)));
    }

    @Test
    public void listInvalidJsonShowsToast() throws Exception {
        // A 200 answer with truncated JSON ends in the same list error toast as a failed request.
        TestApp.server().fault("/sectors/list.json", 200, "{\"version\":1,\"data\":[{\"name\":\"x\"");
        OFMDownloadActivity screen = MenuNav.open("MENU_AIRSPACE_DOWNLOAD", OFMDownloadActivity.class).get();
        TestApp.await("toast", () -> ShadowToast.showedToast(screen.getString(R.string.areas_download_list_error)));
    }

    @Test
    public void areaFileErrorAnswerKeepsAirSpaces() throws Exception {
        TestApp.server().fault("/sectors/Bratislava.ofmx", 404, "");
        OFMDownloadActivity screen = MenuNav.open("MENU_AIRSPACE_DOWNLOAD", OFMDownloadActivity.class).get();
        // The reference is kept so that assertSame can prove the set object was never replaced.
        Set<AirSpace> before = Aviator.instance.airSpace;
        TestApp.setFullVersion(true);
        ListView list = screen.findViewById(R.id.areasListView);
        TestApp.await("area list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The area file answers 404, and the download button is pressed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.areaDownloadButton).performClick();
        // the download fails before the main looper shows the dialog
        while (Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.stream(s)
                .anyMatch(f -> f.getClassName().startsWith(OFMDownloadActivity.class.getName() + "$")))) Thread.sleep(10);
        // The failure toast is awaited only after no thread is running code of the screen's inner
        // classes any more.
        TestApp.await("toast", () -> ShadowToast.showedToast(screen.getString(R.string.asload_failed)));
        assertSame(before, Aviator.instance.airSpace);
        // No progress dialog is left showing, and the focus counter is back at 0.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, TestApp.focusDisabled());
    }

    /**
     * Reads the text of a row's view of the given id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
