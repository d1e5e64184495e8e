/*
 * Opens the account screen from the menu and types six values into its text preferences. It then
 * checks that each value lands in the app's shared Config, and that the summaries show the pilot
 * name and category but not the password.
 */
package com.braleza.aviator.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.EditTextPreference;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;
import com.braleza.aviator.MenuNav;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XContestActivityTest {

    @Test
    public void accountValuesReachConfigAndSummaries() throws Exception {
        XContestActivity xc = MenuNav.open("MENU_XCONTEST", XContestActivity.class).get();
        // Each pair is a preference key and the text set on it; the loop casts every key's
        // preference to EditTextPreference.
        String[][] values = {{Config.STORE_XCONTEST_USER, "pilot1"}, {Config.STORE_XCONTEST_PASSWORD, "secret"},
                {Config.STORE_PILOT_NAME, "Jan Novak"}, {Config.STORE_GLIDER_TYPE, "Ozone Rush"},
                {Config.STORE_FAI_CLASS, "3"}, {Config.STORE_FAI_CATEGORY, "B"}};
        for (String[] v : values) {
            EditTextPreference pref = (EditTextPreference) MenuNav.pref(xc, v[0]);
            pref.setText(v[1]);
        }

        Config cfg = Aviator.instance.cfg;
        assertEquals("pilot1", cfg.xcUser);
        assertEquals("secret", cfg.xcPassword);
        assertEquals("Jan Novak", cfg.pilotName);
        assertEquals("Ozone Rush", cfg.gliderType);
        assertEquals("3", cfg.faiClass);
        assertEquals("B", cfg.faiCategory);
        assertEquals("Jan Novak", MenuNav.pref(xc, Config.STORE_PILOT_NAME).getSummary());
        assertEquals("B", MenuNav.pref(xc, Config.STORE_FAI_CATEGORY).getSummary());
        // The password never appears as a summary, which stays null.
        assertNull(MenuNav.pref(xc, Config.STORE_XCONTEST_PASSWORD).getSummary());
    }
}
