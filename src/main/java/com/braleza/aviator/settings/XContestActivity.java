/*
 * Hosts a preference fragment built from pref_xcontest. While the fragment is resumed it listens
 * for changes in the shared preferences. Each change reloads the XContest values into Config and
 * then rewrites the summaries from Config. Up acts like Back, and the screen goes to full
 * brightness on each resume.
 */
package com.braleza.aviator.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;
import com.braleza.aviator.R;

/**
 * The XContest account used by the IGC upload. Every change is reloaded into Config at once.
 */
public class XContestActivity extends PreferenceActivity {

    private static final String TAG = "XContestActivity";
    private static final String FRAGMENT_TAG = "FT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace, not add: after a recreation this swaps out the fragment the system restored
        // instead of stacking a second one.
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, new MyMenuFragment(), FRAGMENT_TAG
        ).commit();
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Up acts like Back and returns to the previous screen.
        super.onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Aviator.instance.fullBrightness(this);
    }

    public static class MyMenuFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_xcontest);
            setupViews();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered here and removed in onPause, so changes are heard only while the screen
            // is visible, and the two calls must stay paired.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            Log.i(TAG, "onSharedPreferenceChanged " + key);
            // The key is not checked, so any change reloads all the XContest values before the
            // summaries are rewritten.
            Aviator.instance.cfg.loadXContest();
            setupViews();
        }

        /**
         * The summaries show the values held by Config; the password is never shown.
         */
        private void setupViews() {
            Config cfg = Aviator.instance.cfg;
            // Each key must exist in pref_xcontest and each Config value must be non-null, since
            // setSummary calls findPreference and isEmpty on them.
            setSummary(Config.STORE_XCONTEST_USER, cfg.xcUser);
            setSummary(Config.STORE_PILOT_NAME, cfg.pilotName);
            setSummary(Config.STORE_GLIDER_TYPE, cfg.gliderType);
            setSummary(Config.STORE_FAI_CLASS, cfg.faiClass);
            setSummary(Config.STORE_FAI_CATEGORY, cfg.faiCategory);
        }

        private void setSummary(String key, String value) {
            // An empty value shows the R.string.empty text instead of a blank summary.
            findPreference(key).setSummary(value.isEmpty() ? getString(R.string.empty) : value);
        }
    }
}
