/*
 * Checks the settings menu reached from the main screen. Each menu entry must start its own
 * screen, About must show the build's version name, and each screen with a help option must open
 * HelpActivity with that screen's help string. Robolectric only records started intents, so each
 * next activity is built by hand from the intent the previous one started, and is then driven
 * through MenuNav's preference-row taps.
 */
package com.braleza.aviator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.MenuItem;

import com.braleza.aviator.airspace.AirSpaceActivity;
import com.braleza.aviator.airspace.AirSpaceSetupActivity;
import com.braleza.aviator.airspace.OFMDownloadActivity;
import com.braleza.aviator.flightplan.FlightPlanActivity;
import com.braleza.aviator.flights.FlightsActivity;
import com.braleza.aviator.fullversion.FullVersionActivity;
import com.braleza.aviator.settings.SettingsActivity;
import com.braleza.aviator.settings.XContestActivity;
import com.braleza.aviator.tracking.TrackingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        // Pairs of a menu preference key and the activity its row must start.
        Object[][] entries = {
                {"MENU_SETTINGS", SettingsActivity.class}, {"MENU_AIRSPACE", AirSpaceActivity.class},
                {"MENU_AIRSPACE_DOWNLOAD", OFMDownloadActivity.class}, {"MENU_AIRSPACE_SETUP", AirSpaceSetupActivity.class},
                {"MENU_FLIGHT_PLAN", FlightPlanActivity.class}, {"MENU_FLIGHTS", FlightsActivity.class},
                {"MENU_TRACKING", TrackingActivity.class}, {"MENU_XCONTEST", XContestActivity.class},
                {"MENU_FULL_VERSION", FullVersionActivity.class}, {"MENU_ABOUT", AboutActivity.class}};
        MainActivity main = TestApp.start();
        main.findViewById(R.id.settingsButton).performClick();
        // The intent the settings button started is turned into a real MenuActivity, because
        // Robolectric does not launch it on its own.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        for (Object[] e : entries) {
            // Each tap queues exactly one intent, which is read straight after. That way the next
            // entry never sees the previous one's intent.
            MenuNav.click(menu, (String) e[0]);
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(((Class<?>) e[1]).getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        // MenuNav.open goes the whole way from a fresh start through the menu to the About screen.
        AboutActivity about = MenuNav.open("MENU_ABOUT", AboutActivity.class).get();
        assertTrue(TestApp.text(about, R.id.aboutView).contains("Version " + BuildConfig.VERSION_NAME));
    }

    @Test
    public void helpMenuOpensTheScreensHelpText() throws Exception {
        // Triples of a menu key, the screen it opens and the help string resource that screen must
        // show.
        Object[][] screens = {
                {"MENU_SETTINGS", SettingsActivity.class, R.string.help_settings},
                {"MENU_AIRSPACE", AirSpaceActivity.class, R.string.help_airspace},
                {"MENU_AIRSPACE_DOWNLOAD", OFMDownloadActivity.class, R.string.help_ofm},
                {"MENU_FLIGHT_PLAN", FlightPlanActivity.class, R.string.help_flightplan},
                {"MENU_FLIGHTS", FlightsActivity.class, R.string.help_flights},
                {"MENU_TRACKING", TrackingActivity.class, R.string.help_tracking}};
        MainActivity main = TestApp.start();
        main.findViewById(R.id.settingsButton).performClick();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        for (Object[] s : screens) {
            MenuNav.click(menu, (String) s[0]);
            // asSubclass turns the stored Class into an Activity class, so that buildActivity
            // accepts it.
            Activity screen = Robolectric.buildActivity(((Class<?>) s[1]).asSubclass(Activity.class),
                    shadowOf(menu).getNextStartedActivity()).setup().get();
            // The options menu is filled by calling onCreateOptionsMenu on a RoboMenu directly, so
            // the help item can be found without an action bar being drawn.
            RoboMenu options = new RoboMenu(screen);
            screen.onCreateOptionsMenu(options);
            MenuItem help = options.findItem(R.id.menu_help);
            // A screen without the help item fails here with its class in the message.
            assertNotNull(s[1] + " has no help", help);
            screen.onOptionsItemSelected(help);
            HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            // The help string is HTML. Comparing with its fromHtml text checks that the view shows
            // the rendered text, not the raw markup.
            assertEquals(Html.fromHtml(main.getString((Integer) s[2]), Html.FROM_HTML_MODE_LEGACY).toString(),
                    TestApp.text(helpScreen, R.id.helpView));
        }
    }
}
