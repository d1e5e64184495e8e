/*
 * Walks the tracking settings screen through its gating rules. The tracking switch stays disabled
 * without the full version or with an empty nick. Turning on autostart also switches tracking on
 * and locks the nick and team fields.
 */
package com.braleza.aviator.tracking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.MenuNav;
import com.braleza.aviator.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingActivityTest {

    @Test
    public void trackingNeedsFullVersionAndNickAutostartTurnsItOnAndLocksNick() throws Exception {
        TrackingActivity tracking = MenuNav.open("MENU_TRACKING", TrackingActivity.class).get();
        EditTextPreference nick = (EditTextPreference) MenuNav.pref(tracking, "STORE_TRACKING_NICK");
        nick.setText("eagle");
        // The full version is still off here, so setting a nick alone leaves the switch disabled.
        assertFalse("tracking needs the full version", MenuNav.pref(tracking, "STORE_TRACKING").isEnabled());

        TestApp.setFullVersion(true);
        nick.setText("");
        assertFalse("tracking needs a nick", MenuNav.pref(tracking, "STORE_TRACKING").isEnabled());
        nick.setText("eagle");
        assertTrue(MenuNav.pref(tracking, "STORE_TRACKING").isEnabled());

        // Clicking autostart alone enables tracking in Config and ticks the tracking checkbox.
        MenuNav.click(tracking, "STORE_TRACKING_AUTOSTART");
        assertTrue(Aviator.instance.cfg.rttEnabled);
        assertTrue(((CheckBoxPreference) MenuNav.pref(tracking, "STORE_TRACKING")).isChecked());
        assertFalse("nick locked while tracking", nick.isEnabled());
        assertFalse("team locked while tracking", MenuNav.pref(tracking, "STORE_TRACKING_TEAM").isEnabled());
    }
}
