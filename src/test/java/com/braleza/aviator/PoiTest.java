/*
 * Tests points of interest against the StandInServer. Turning the POI setting on shows the
 * server's POIs as map markers, whose tags hold POI objects. A long press on the map leads to a
 * register dialog that posts a name to register.php. A name under four characters is refused
 * without any request. A server error is reported as a failure and leaves the server's list of
 * three POIs unchanged. Each test gets its server from TestApp.server().
 */
package com.braleza.aviator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.braleza.aviator.airspace.POI;
import com.braleza.aviator.settings.SettingsActivity;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import standin.StandInServer;

/** POIs: pois/pois.csv shown on the map, pois/register.php from the map's long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class PoiTest {

    /**
     * Runs once, after every test in the class.
     */
    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void poisFromServerShownOnMapWhenEnabledInSettings() throws Exception {
        TestApp.server();
        SettingsActivity settings = MenuNav.open("MENU_SETTINGS", SettingsActivity.class).get();
        // Taps the POI row in the settings list as a user would, which switches the option on.
        MenuNav.click(settings, "STORE_SHOW_POI");
        GoogleMap map = MenuNav.map();
        // Markers arrive after the server answers, so the test waits for all three names.
        TestApp.await("POI markers", () -> poiNames(map).size() == 3);
        // The TreeSet keeps the names sorted, so the string form does not depend on marker order.
        assertEquals("[Kamzik Launch, Pezinska Baba Launch, Senec Lake Landing]", poiNames(map).toString());
    }

    @Test
    public void poiRegisteredFromLongPressReachesServer() throws Exception {
        StandInServer server = TestApp.server();
        MainActivity main = registerPoi("Castle Hill");
        TestApp.await("toast", () -> ShadowToast.showedToast(main.getString(R.string.loc_reg_poi_ok)));
        // The server starts with three POIs, so a successful registration appends a fourth one at
        // index 3, ending with the typed name.
        assertEquals(4, server.pois().size());
        assertTrue(server.pois().get(3), server.pois().get(3).endsWith(",Castle Hill"));
    }

    @Test
    public void nameUnderFourCharactersRefused() throws Exception {
        StandInServer server = TestApp.server();
        MainActivity main = registerPoi("Hut");
        // Lets the toast be posted before it is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.loc_poi_too_short)));
        // No hit on register.php shows that the short name was refused before any request was
        // made.
        assertEquals(0, server.hits("/pois/register.php"));
    }

    @Test
    public void serverErrorReportedAsFailure() throws Exception {
        StandInServer server = TestApp.server();
        server.fault("/pois/register.php", 500, "");
        MainActivity main = registerPoi("Castle Hill");
        TestApp.await("toast", () -> ShadowToast.showedToast(main.getString(R.string.loc_reg_poi_error)));
        // A failed registration adds nothing to the server's list.
        assertEquals(3, server.pois().size());
    }

    /** On the ground, POIs on: a long press on the map, "register POI", the name typed, OK. */
    private static MainActivity registerPoi(String name) throws Exception {
        // Set before the start, so the app starts with POIs on.
        Aviator.instance.cfg.showPoi = true;
        MainActivity main = TestApp.start();
        TestApp.fix(48.16, 17.11, 300, 0, 0, 1);
        // Closing the welcome dialog keeps it from being the latest dialog when the long-press
        // menu is read.
        TestApp.closeWelcome();
        GoogleMap map = TestApp.map(main);
        map.longPress(new LatLng(48.17, 17.12));
        // Advances the main looper by one second, so the long-press handling runs and its menu
        // dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The item at index 1 of the long-press menu is taken as "register POI".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        // After the item click, the latest dialog is the name prompt, whose view is the text
        // field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static Set<String> poiNames(GoogleMap map) {
        Set<String> names = new TreeSet<>();
        for (Marker m : map.getMarkers()) {
            // Only markers tagged with a POI are counted; other markers on the map are skipped.
            if (m.getTag() instanceof POI) names.add(((POI) m.getTag()).name);
        }
        return names;
    }
}
