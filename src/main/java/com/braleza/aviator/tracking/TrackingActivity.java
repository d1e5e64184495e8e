/*
 * Shows the tracking settings. The activity hosts a preference fragment built from the tracking
 * XML, adds a help menu entry and treats Up as Back. While resumed, the fragment listens for
 * shared preference changes. On each change it reloads the tracking config, handles the tracking
 * and autostart switches, and then reruns setupViews(). setupViews() enables, disables and
 * describes the preferences from the reloaded config and the billing state.
 */
package com.braleza.aviator.tracking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.HelpActivity;
import com.braleza.aviator.R;

import java.util.Locale;

public class TrackingActivity extends PreferenceActivity { 

	private static final String TAG = "TrackingActivity";
    private static final String FRAGMENT_TAG = "FT";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Display the fragment as the main content. 
    	getFragmentManager().beginTransaction().replace(
    		android.R.id.content, new MyMenuFragment(), FRAGMENT_TAG
    	).commit(); 
    	// The action bar can be absent, so Up navigation is enabled only when there is one.
    	if ( getActionBar() != null ) {
    		getActionBar().setDisplayHomeAsUpEnabled(true);
    	}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_help) {
        	Intent hi = new Intent(this, HelpActivity.class);
        	// The help screen gets the string resource id of the tracking help text.
        	hi.putExtra(HelpActivity.EXTRA_HELP_ID, R.string.help_tracking);
        	startActivity(hi);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onNavigateUp() {
    	// Up acts like Back and returns to the screen that started this one.
    	super.onBackPressed();
    	return true;
    }    

    @Override
    protected void onResume() { super.onResume();
    	Aviator.instance.fullBrightness(this);
    }     

    
    
	public static class MyMenuFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_tracking);
            setupViews();
        }
        
        @Override
        public void onResume() { super.onResume();
			// The listener is registered here and unregistered in onPause, so it reacts only while
			// the fragment is resumed.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        
        @Override
        public void onPause() { super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			Log.i(TAG, "onSharedPreferenceChanged " + key);
			// The config is reloaded before any check, so the rtt* fields read below hold the
			// newly stored values.
			Aviator.instance.cfg.loadTracking(); //reload prefs
			if ("STORE_TRACKING".equals(key)) {
				// Turning tracking on clears any tracking error state.
				if (Aviator.instance.cfg.rttEnabled) { Aviator.instance.resetRTTError(); } //reset error state if any.
			} else if ("STORE_TRACKING_AUTOSTART".equals(key)) {
				// Turning on autostart while tracking is off also enables tracking and ticks the
				// checkbox, so the screen matches the stored state. The checkbox change may fire
				// this listener again for STORE_TRACKING.
				if (Aviator.instance.cfg.rttAutostart && !Aviator.instance.cfg.rttEnabled) {
					//autostart turned on; enable tracking 
					Aviator.instance.cfg.enableTracking(true);
					CheckBoxPreference pref = (CheckBoxPreference) findPreference("STORE_TRACKING");
					pref.setChecked(true);
				}
			}
			// The views are refreshed after every change, because enabled states depend on several
			// keys at once.
			setupViews();
		}

		private void setupViews() {
			Preference pref = findPreference("STORE_TRACKING");
            // The tracking switch can be used only in the full version, with a nick set, and while
            // autostart is off, since autostart itself turns tracking on.
            pref.setEnabled(Aviator.instance.billing.isFullVersion() && !Aviator.instance.cfg.rttNick.isEmpty() && !Aviator.instance.cfg.rttAutostart);
            // The prompt to set nick and team appears only for the full version when no nick is
            // set. Otherwise the summary is cleared.
            if (Aviator.instance.billing.isFullVersion() && Aviator.instance.cfg.rttNick.isEmpty()) {
            	pref.setSummary(getString(R.string.pref_sum_tracking_set_nick_and_team)); 
            } else {
            	pref.setSummary("");
            }
            
            pref = findPreference("STORE_TRACKING_AUTOSTART");
            // Autostart needs the full version and a nick, but does not depend on the tracking
            // switch.
            pref.setEnabled(Aviator.instance.billing.isFullVersion() && !Aviator.instance.cfg.rttNick.isEmpty());
			
            /* ------------------------------------- PARAMS -------------------------------------------------------------- */
            pref = findPreference("STORE_TRACKING_NICK");
            // Nick and team are locked while tracking is enabled. Their summaries show the current
            // value, or the empty placeholder string when none is set.
            pref.setEnabled(!Aviator.instance.cfg.rttEnabled);
            pref.setSummary(String.format(Locale.getDefault(), 
            				getString(R.string.pref_sum_tracking_nick), 
            				Aviator.instance.cfg.rttNick.isEmpty() ? getString(R.string.empty) : Aviator.instance.cfg.rttNick)
            );

            pref = findPreference("STORE_TRACKING_TEAM");
            pref.setEnabled(!Aviator.instance.cfg.rttEnabled);
            pref.setSummary(String.format(Locale.getDefault(), 
            				getString(R.string.pref_sum_tracking_team), 
            				Aviator.instance.cfg.rttTeam.isEmpty() ? getString(R.string.empty) : Aviator.instance.cfg.rttTeam)
            );
		}
	}

    
}
