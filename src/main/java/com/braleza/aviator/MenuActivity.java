package com.braleza.aviator;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

/**
 * The menu opened by the settings button of the main screen. Each entry of pref_menu opens its
 * screen through the intent declared in the XML.
 */
public class MenuActivity extends PreferenceActivity {

    private static final String FRAGMENT_TAG = "FT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, new MyMenuFragment(), FRAGMENT_TAG
        ).commit();
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Up acts like Back and returns to the main screen.
        super.onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Aviator.instance.fullBrightness(this);
    }

    public static class MyMenuFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_menu);
        }
    }
}
