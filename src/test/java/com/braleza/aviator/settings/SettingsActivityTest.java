/*
 * Opens the settings screen through the menu before each test. It checks that preference edits
 * reach the shared config and the summaries. It also checks that importing flights moves old saved
 * flights from the Flights folder on external storage into the app's files directory. Import first
 * needs the storage permission; once it has it, the import counts what it moved and reports by
 * toast.
 */
package com.braleza.aviator.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.MenuNav;
import com.braleza.aviator.R;
import com.braleza.aviator.flights.Flight;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity settings;

    @Before
    public void open() throws Exception {
        settings = MenuNav.open("MENU_SETTINGS", SettingsActivity.class).get();
    }

    private void edit(String key, String value) {
        EditTextPreference pref = (EditTextPreference) MenuNav.pref(settings, key);
        // setText alone is enough for both the config value and the summary to follow, as
        // changedValuesShowInSummaryAndReachConfig shows.
        pref.setText(value);
    }

    @Test
    public void changedValuesShowInSummaryAndReachConfig() {
        edit("STORE_QNH", "1020");
        edit("STORE_ALTITUDE_CORRECTION", "-30");
        edit("STORE_TOP_FL_FILTER", "65");
        ListPreference orientation = (ListPreference) MenuNav.pref(settings, "STORE_ORIENTATION");
        // Orientation value 0 is the landscape entry, as the summary check below confirms.
        orientation.setValue("0");

        assertEquals(1020, Aviator.instance.cfg.qnh);
        assertEquals(-30, Aviator.instance.cfg.altitudeCorrection);
        assertEquals(65, Aviator.instance.cfg.topFLFilter);
        assertEquals(0, Aviator.instance.cfg.orientation);
        assertTrue(MenuNav.pref(settings, "STORE_QNH").getSummary().toString().contains("1020"));
        assertTrue(MenuNav.pref(settings, "STORE_ALTITUDE_CORRECTION").getSummary().toString().contains("-30"));
        assertTrue(MenuNav.pref(settings, "STORE_TOP_FL_FILTER").getSummary().toString().contains("65"));
        assertTrue(orientation.getSummary().toString().contains(settings.getString(R.string.pref_orientation_landscape)));
    }

    @Test
    public void oldFlightsAreMovedInAndCounted() throws Exception {
        // The permission and a mounted state are set before the Flights folder is made on external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "Flights");
        dir.mkdirs();
        // An old Flight with one fix at speed 10 and a set time, written in the serialized form
        // that import reads back.
        Flight old = new Flight();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(1_600_000_000_000L);
        fix.setSpeed(10);
        old.updateLocation(fix, new LatLng(50, 14), 0);
        File source = new File(dir, "old.flight");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(source))) {
            out.writeObject(old);
        }

        // Import moves the file: the toast reports 1, the source is gone, and the copy is named by
        // the flight's save name.
        MenuNav.click(settings, "IMPORT_FLIGHTS");

        assertEquals(String.format(settings.getString(R.string.import_n), 1), ShadowToast.getTextOfLatestToast());
        assertFalse(source.exists());
        assertTrue(new File(settings.getFilesDir(), old.getSaveFileName("flight")).exists());
    }

    @Test
    public void permissionIsAskedAndAnEmptyFolderSaysSo() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without the permission, import first asks for storage write access.
        MenuNav.click(settings, "IMPORT_FLIGHTS");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

        // Granting it by hand resumes the import, which finds no flights in the folder and says so
        // by toast.
        settings.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals(settings.getString(R.string.import_empty), ShadowToast.getTextOfLatestToast());
    }
}
