package com.braleza.aviator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the way from the main screen through the menu to a screen, and taps on preference rows. */
public final class MenuNav {

    public static ActivityController<MainActivity> main;

    private MenuNav() {}

    public static <T extends Activity> ActivityController<T> open(String menuKey, Class<T> screen) throws Exception {
        return open(menuKey, screen, false);
    }

    /** Starts the app, closes the welcome dialog, taps the settings button, then the menu entry; returns the screen the entry opens. */
    public static <T extends Activity> ActivityController<T> open(String menuKey, Class<T> screen, boolean fullVersion) throws Exception {
        main = (ActivityController<MainActivity>) TestApp.launch();
        TestApp.grantLocation(main.get());
        TestApp.closeWelcome();     // else the UI timer may show it over the dialogs that tests read
        TestApp.setFullVersion(fullVersion);
        main.get().findViewById(R.id.settingsButton).performClick();
        Intent menuIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        click(menu, menuKey);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertNotNull(menuKey + " opens nothing", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Taps the list row of the preference with this key, as a user taps it on the screen. */
    public static void click(Activity activity, String key) {
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        Preference pref = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** The main screen's map, with what the app has drawn on it. */
    public static GoogleMap map() {
        return TestApp.map(main.get());
    }

    public static Preference pref(Activity activity, String key) {
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }
}
