/*
 * Shows the app's preferences through a nested fragment that replaces the activity's content view.
 * The fragment writes each preference summary from the stored values when it is created. It
 * rewrites a summary whenever that key changes, but only while it is registered between onResume
 * and onPause, and after every change it has the shared config reload. Flight import starts from
 * the IMPORT_FLIGHTS click, or later from onRequestPermissionsResult. The help menu item opens
 * HelpActivity with the settings help text, and Up behaves like Back.
 */
package com.braleza.aviator.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;
import com.braleza.aviator.HelpActivity;
import com.braleza.aviator.R;
import com.braleza.aviator.flights.FlightsActivity;

import java.util.Locale;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();

        // getActionBar can return null when the window has no action bar, so the Up arrow is
        // enabled only if one exists.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // Returning true lets the inflated help menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.menu_help) {
            Intent help = new Intent(this, HelpActivity.class);
            // Passes the resource id of the help string, so HelpActivity decides how to show it.
            help.putExtra(HelpActivity.EXTRA_HELP_ID, R.string.help_settings);
            startActivity(help);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigateUp() {
        // Up pops this screen the same way Back does instead of opening a parent activity;
        // returning true marks the navigation as handled.
        super.onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the app's brightness handling to this window each time it comes to the front.
        Aviator.instance.fullBrightness(this);
    }

    /**
     * A public static nested class, so the framework can recreate the fragment without an outer
     * SettingsActivity instance.
     */
    public static class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.pref_general);

            // Each summary is a resource format string with one argument, filled from the same
            // shared preferences the screen writes to. Numeric settings are read with getString
            // because they are stored as text, so the Config defaults are converted to strings to
            // match.
            SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
            // Shows the pressure known when the screen opens; onSharedPreferenceChanged has no
            // case for this key, so the text is not refreshed while the screen is open.
            findPreference("STORE_USE_PRESSURE_ALTITUDE").setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_use_sensors), Aviator.instance.lastPressure));
            findPreference("STORE_QNH")
                    .setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_qnh), sp.getString("STORE_QNH", Integer.toString(Config.DEFAULT_QNH))));
            Preference orientation = findPreference("STORE_ORIENTATION");
            // getEntry gives the human-readable label of the selected list item rather than the
            // stored value.
            orientation.setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_orientation), ((ListPreference) orientation).getEntry()));
            // The placeholder "?" appears when no altitude correction has been stored yet.
            findPreference("STORE_ALTITUDE_CORRECTION")
                    .setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_altitude_correction), sp.getString("STORE_ALTITUDE_CORRECTION", "?")));

            Preference pref = findPreference("STORE_BACKGROUND_TIMER");
            // A stored "0" means the timer is off, and a missing key also defaults to "0". So an
            // unset timer shows the off label, while "30" would be inserted into the summary as
            // is.
            if ("0".equals(sp.getString("STORE_BACKGROUND_TIMER", "0"))) {
                pref.setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_background_timer), getString(R.string.pref_sum_value_off)));
            } else {
                pref.setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_background_timer), sp.getString("STORE_BACKGROUND_TIMER", "?")));
            }

            pref = findPreference("STORE_MAP_LOCATION_TIMER");
            if ("0".equals(sp.getString("STORE_MAP_LOCATION_TIMER", "0"))) {
                pref.setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_map_location_timer), getString(R.string.pref_sum_value_off)));
            } else {
                pref.setSummary(String.format(getString(R.string.pref_sum_map_location_timer), sp.getString("STORE_MAP_LOCATION_TIMER", "?")));
            }

            // Follows the same rule as the timers: "0" or unset shows the off label, and any other
            // value is shown as stored.
            pref = findPreference("STORE_TOP_FL_FILTER");
            if ("0".equals(sp.getString("STORE_TOP_FL_FILTER", "0"))) {
                pref.setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_top_fl_filter), getString(R.string.pref_sum_value_off)));
            } else {
                pref.setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_top_fl_filter), sp.getString("STORE_TOP_FL_FILTER", "?")));
            }

            findPreference("STORE_DEFAULT_MAP_ZOOM")
                    .setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_default_map_zoom), sp.getString("STORE_DEFAULT_MAP_ZOOM", Integer.toString(Config.DEFAULT_DEFAULT_MAP_ZOOM))));
            // Turnpoint radius falls back to Config.DEFAULT_TURNPOINT_RADIUS when unset, exactly
            // as in onSharedPreferenceChanged, so both paths show the same text.
            findPreference("STORE_TURNPOINT_RADIUS")
                    .setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_tp_radius), sp.getString("STORE_TURNPOINT_RADIUS", Integer.toString(Config.DEFAULT_TURNPOINT_RADIUS))));
            // Imports at once when storage is granted, otherwise onRequestPermissionsResult does.
            findPreference("IMPORT_FLIGHTS").setOnPreferenceClickListener(p -> {
                // The cast relies on this fragment being hosted by SettingsActivity, as onCreate
                // sets up; the nested class may call the private importFlights. Request code 0 is
                // passed, and onRequestPermissionsResult does not check it.
                if (Aviator.instance.cfg.checkStorage(getActivity(), 0)) ((SettingsActivity) getActivity()).importFlights();
                // Returning true consumes the click so the preference does nothing further.
                return true;
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is active only while the fragment is resumed. onPause removes the same
            // instance, so the preferences object keeps no reference to a paused fragment.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            Preference pref;
            switch (key) {
                case "STORE_QNH":
                    findPreference("STORE_QNH")
                            .setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_qnh), sp.getString("STORE_QNH", Integer.toString(Config.DEFAULT_QNH))));
                    break;
                case "STORE_ALTITUDE_CORRECTION":
                    // Uses the key argument to find the preference, which is the same key this
                    // case matched.
                    findPreference(key).setSummary(String.format(getString(R.string.pref_sum_altitude_correction), sp.getString("STORE_ALTITUDE_CORRECTION", "?")));
                    break;
                case "STORE_ORIENTATION":
                    Preference orientation = findPreference("STORE_ORIENTATION");
                    orientation.setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_orientation), ((ListPreference) orientation).getEntry()));
                    break;
                case "STORE_BACKGROUND_TIMER":
                    pref = findPreference(key);
                    if ("0".equals(sp.getString("STORE_BACKGROUND_TIMER", "0"))) {
                        pref.setSummary(String.format(getString(R.string.pref_sum_background_timer), getString(R.string.pref_sum_value_off)));
                    } else {
                        pref.setSummary(String.format(getString(R.string.pref_sum_background_timer), sp.getString("STORE_BACKGROUND_TIMER", "?")));
                    }
                    break;
                case "STORE_MAP_LOCATION_TIMER":
                    pref = findPreference(key);
                    if ("0".equals(sp.getString("STORE_MAP_LOCATION_TIMER", "0"))) {
                        pref.setSummary(String.format(getString(R.string.pref_sum_map_location_timer), getString(R.string.pref_sum_value_off)));
                    } else {
                        pref.setSummary(String.format(getString(R.string.pref_sum_map_location_timer), sp.getString("STORE_MAP_LOCATION_TIMER", "?")));
                    }
                    break;
                case "STORE_TOP_FL_FILTER":
                    pref = findPreference("STORE_TOP_FL_FILTER");
                    if ("0".equals(sp.getString("STORE_TOP_FL_FILTER", "0"))) {
                        pref.setSummary(String.format(getString(R.string.pref_sum_top_fl_filter), getString(R.string.pref_sum_value_off)));
                    } else {
                        pref.setSummary(String.format(getString(R.string.pref_sum_top_fl_filter), sp.getString("STORE_TOP_FL_FILTER", "?")));
                    }
                    break;
                case "STORE_DEFAULT_MAP_ZOOM":
                    findPreference("STORE_DEFAULT_MAP_ZOOM").setSummary(String.format(getString(R.string.pref_sum_default_map_zoom), sp.getString("STORE_DEFAULT_MAP_ZOOM", Integer.toString(Config.DEFAULT_DEFAULT_MAP_ZOOM))));
                    break;
                case "STORE_TURNPOINT_RADIUS":
                    findPreference("STORE_TURNPOINT_RADIUS").setSummary(String.format(Locale.getDefault(), getString(R.string.pref_sum_tp_radius), sp.getString("STORE_TURNPOINT_RADIUS", Integer.toString(Config.DEFAULT_TURNPOINT_RADIUS))));
                    break;
                case "STORE_SHOW_POI":
                    // POIs are loaded only when the option is switched on; switching it off
                    // triggers nothing here.
                    if (sp.getBoolean("STORE_SHOW_POI", false)) {
                        Aviator.instance.loadPOIs();
                    }
                    break;
            }

            // Runs for every key, including those without a case above, so the config always picks
            // up the value just written.
            Aviator.instance.cfg.loadDynamic();

            // Placed after loadDynamic, so fullBrightness is called once the reloaded settings are
            // in place.
            switch (key) {
                case "STORE_FULL_BRIGHTNESS":
                    Aviator.instance.fullBrightness(getActivity());
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reports the count returned by FlightsActivity.importOldFlights: any non-zero count is shown
     * through the import_n format, and zero shows the "nothing imported" message.
     */
    private void importFlights() {
        int imported = FlightsActivity.importOldFlights();
        if (imported != 0) {
            Toast.makeText(this, String.format(Locale.getDefault(), getString(R.string.import_n), imported), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.import_empty, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; an empty array, which Android delivers when the
        // request is interrupted, is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            importFlights();
        } else {
            Toast.makeText(this, getText(R.string.file_access_permission_required), Toast.LENGTH_LONG).show();
        }
    }
}
