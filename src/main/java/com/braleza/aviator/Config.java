/*
 * Keeps the app's settings in one mutable object backed by the default SharedPreferences of
 * Aviator.instance. loadPrefs() restores state the app changes itself (time display, units,
 * flight-plan info view, flight counter), stored as ints and enum ordinals. savePrefs() writes
 * that group back along with tracking state. loadDynamic() reads values edited on the settings
 * screen, mostly stored as strings and parsed here. The change and update methods alter one field
 * and save at once, so loadPrefs() must run before any of them to leave the enum fields and
 * lastFlightDate non-null.
 */
package com.braleza.aviator;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braleza.aviator.flightplan.FpInfo;
import com.braleza.aviator.settings.AltitudeUnits;
import com.braleza.aviator.settings.DistanceUnits;
import com.braleza.aviator.settings.SpeedUnits;
import com.braleza.aviator.settings.VarioUnits;

import java.io.File;
import java.util.Calendar;

public class Config {

    /**
     * Time view modes; their ordinals are persisted, so reordering the constants changes what
     * saved values mean.
     */
    public enum TimeViewContent {
        LOCAL_TIME,
        UTC_TIME,
        COUNT_DOWN;

        /**
         * Cycles with wraparound: from COUNT_DOWN, ordinal (2 + 1) % 3 = 0 gives LOCAL_TIME.
         */
        public TimeViewContent next() {
            return values()[(this.ordinal() + 1) % values().length];
        }
    }

    // filenames
    public static final String POINTS_FILENAME = "/points.bin";
    public static final String FLIGHTPLAN_FILENAME = "/flightplan.bin"; // currently used flightplan
    public static final String AIRSPACE_FILENAME = "/airspace.bin"; // default airspace database
    public static final String AERODROMES_FILENAME = "/aerodromes.bin"; // default aerodromes database
    public static final String FLIGHT_FILENAME = "flight.bin"; // currently recording or last flight

    // variables stored between Main / Settings activities
    public TimeViewContent tvc;
    /**
     * Unit choices restored by loadPrefs() from stored ordinals and cycled by the change methods.
     */
    public AltitudeUnits altitudeUnit;
    public VarioUnits varioUnit;
    public SpeedUnits speedUnit;
    public DistanceUnits distUnit;
    /**
     * Read from a string setting by both loadPrefs() and loadDynamic(), falling back to 1 when
     * absent or not numeric.
     */
    public int orientation;
    public FpInfo showFpInfo;
    public boolean usePressureAltitude; // true - use pressure altitude, false - use GPS altitude
    public int qnh; // local air pressure
    public boolean verticalProfile; // display vertical profile in flightplan section
    public int freeAreaMinAgl; // Below this AGL, free areas are ignored
    public int urbanAreaMinAgl; // Below this AGL, urban areas are ignored
    public boolean darkTheme; // Maps using black theme
    public boolean fullBrightness; // Use full display brightness
    public int backgroundTime; // minutes (to work in background)
    public int mapLocationTime; // seconds (that user interaction blocks synchronization between chart and GPS)
    public int tpRadius; // radius of detecting that turn point is reached
    public int altitudeCorrection; // correction of map altitude
    public int defaultMapZoom; // zoom used on the map when no flight loaded
    /**
     * loadDynamic() turns a stored 0 into Integer.MAX_VALUE, while loadPrefs() keeps the raw
     * parsed value.
     */
    public int topFLFilter; // Top flight level filter
    public boolean showPoi; // When true then show circles with POI
    public boolean lastFullVersionStatus;
    public boolean rttEnabled; // Active tracking
    public boolean rttAutostart; // Start tracking when recording starts
    public boolean contrastUI; // High contrast UI
    /**
     * The tracking strings start as empty strings, so they are non-null even before loadTracking()
     * runs.
     */
    public String rttNick = ""; // Nickname
    public String rttTeam = ""; // Team name
    public String rttSession = ""; // For info purposes about most recent session
    /**
     * Filled by loadXContest(); empty strings when unset, except the FAI class and category, which
     * get their own defaults.
     */
    public String xcPassword; //XContest
    public String xcUser; //XContest
    public String pilotName; //XContest
    public String gliderType; //XContest
    public String faiClass; //XContest
    public String faiCategory; //XContest
    /**
     * Created by loadPrefs() if still null and replaced by a fresh Calendar whenever
     * getNextFlightIndex() starts a new day; its year, month and day decide whether the next
     * flight continues the count.
     */
    public Calendar lastFlightDate; // For counting pilot's flights number
    /**
     * Number of the latest flight on lastFlightDate's day, starting from 1.
     */
    public int lastFlightIndex; // For counting pilot's flights number

    /**
     * Defaults used when a key is missing or, for settings read through parseInt(), holds a value
     * that is not a number.
     */
    public static final int DEFAULT_DEFAULT_MAP_ZOOM = 12;
    public static final int DEFAULT_QNH = 1013;
    private static final boolean DEFAULT_TRACKING = false;
    private static final boolean DEFAULT_TRACKING_AUTOSTART = false;
    private static final int DEFAULT_ORIENTATION = 1;
    private static final String DEFAULT_TRACKING_NICK = "";
    private static final String DEFAULT_TRACKING_TEAM = "";
    public static final int DEFAULT_MINIMUM_FREE_TERRAIN_ALTITUDE = 150;
    public static final int DEFAULT_MINIMUM_URBAN_TERRAIN_ALTITUDE = 300;
    public static final int DEFAULT_TURNPOINT_RADIUS = 1000;
    private static final int DEFAULT_BACKGROUND_TIMER = 30;
    private static final int DEFAULT_MAP_LOCATION_TIMER = 10;
    private static final int DEFAULT_ALTITUDE_CORRECTION = -50;
    private static final int DEFAULT_TOP_FL_FILTER = 95;
    public static final boolean DEFAULT_ENABLE_VERTICAL_PROFILE = true;
    public static final boolean DEFAULT_SHOW_POI = false;

    public static final String DEFAULT_FAI_CLASS = "11";
    public static final String DEFAULT_FAI_CATEGORY = "A";

    /**
     * Preference keys; renaming one loses values already saved under the old key. Several are
     * public, so other code can read or write the same entries.
     */
    private final static String STORE_TIME_VIEW_CONTENT = "STORE_TIME_VIEW_CONTENT";
    private final static String STORE_ALTITUDE_UNIT_INDEX = "STORE_ALTITUDE_UNIT_INDEX";
    private final static String STORE_SPEED_UNIT_INDEX = "STORE_SPEED_UNIT_INDEX";
    private final static String STORE_DEST_DIST_UNIT_INDEX = "STORE_DEST_DIST_UNIT_INDEX";
    private final static String STORE_DEST_VARIO_UNIT_INDEX = "STORE_DEST_VARIO_UNIT_INDEX";
    private final static String STORE_SHOW_FPL_INFO = "STORE_SHOW_FPL_INFO";
    public final static String STORE_USE_PRESSURE_ALTITUDE = "STORE_USE_PRESSURE_ALTITUDE";
    public final static String STORE_QNH = "STORE_QNH";
    public final static String STORE_ENABLE_VERTICAL_PROFILE = "STORE_ENABLE_VERTICAL_PROFILE";
    public final static String STORE_MINIMUM_FREE_TERRAIN_ALTITUDE = "STORE_MINIMUM_FREE_TERRAIN_ALTITUDE";
    public final static String STORE_MINIMUM_URBAN_TERRAIN_ALTITUDE = "STORE_MINIMUM_URBAN_TERRAIN_ALTITUDE";
    public final static String STORE_ORIENTATION = "STORE_ORIENTATION";
    public final static String STORE_FULL_BRIGHTNESS = "STORE_FULL_BRIGHTNESS";
    private final static String STORE_MAP_THEME_DARK = "STORE_MAP_THEME_DARK";
    public final static String STORE_BACKGROUND_TIMER = "STORE_BACKGROUND_TIMER";
    public final static String STORE_MAP_LOCATION_TIMER = "STORE_MAP_LOCATION_TIMER";
    public final static String STORE_TURNPOINT_RADIUS = "STORE_TURNPOINT_RADIUS";
    public final static String STORE_ALTITUDE_CORRECTION = "STORE_ALTITUDE_CORRECTION";
    public final static String STORE_DEFAULT_MAP_ZOOM = "STORE_DEFAULT_MAP_ZOOM";
    public final static String STORE_TOP_FL_FILTER = "STORE_TOP_FL_FILTER";
    public final static String STORE_SHOW_POI = "STORE_SHOW_POI";
    private final static String STORE_LAST_FULL_VERSION_STATUS = "STORE_LAST_FULL_VERSION_STATUS";
    public final static String STORE_CONTRAST_UI = "STORE_CONTRAST_UI";
    public final static String STORE_TRACKING = "STORE_TRACKING";
    public final static String STORE_TRACKING_AUTOSTART = "STORE_TRACKING_AUTOSTART";
    public final static String STORE_TRACKING_NICK = "STORE_TRACKING_NICK";
    public final static String STORE_TRACKING_TEAM = "STORE_TRACKING_TEAM";
    public final static String STORE_TRACKING_SESSION = "STORE_TRACKING_SESSION";
    public final static String STORE_XCONTEST_USER = "STORE_XCONTEST_USER";
    public final static String STORE_XCONTEST_PASSWORD = "STORE_XCONTEST_PASSWORD";
    public final static String STORE_PILOT_NAME = "STORE_PILOT_NAME";
    public final static String STORE_GLIDER_TYPE = "STORE_GLIDER_TYPE";
    public final static String STORE_FAI_CLASS = "STORE_FAI_CLASS";
    public final static String STORE_FAI_CATEGORY = "STORE_FAI_CATEGORY";
    public final static String STORE_LAST_FLIGHT_DATE = "STORE_LAST_FLIGHT_DATE";
    public final static String STORE_LAST_FLIGHT_INDEX = "STORE_LAST_FLIGHT_INDEX";

    /**
     * Track drawing colours and widths; FPVerticalSeekBar fills current-leg progress with
     * FLIGHT_SEGMENT_COLOR.
     */
    public final static int FLIGHT_PAUSE_COLOR = 0xFFFFFF00;
    public final static float FLIGHT_PAUSE_WIDTH = 3F;
    public final static int FLIGHT_SEGMENT_COLOR = 0xFFFFFF00;
    public final static float FLIGHT_SEGMENT_WIDTH = 3F;

    /**
     * Every read and write goes through the default preferences of Aviator.instance, which
     * therefore has to be set before any load or save.
     */
    private SharedPreferences getStorage() {
        return PreferenceManager.getDefaultSharedPreferences(Aviator.instance);
    }

    public void loadPrefs() {
        SharedPreferences pref = getStorage();
        // Each enum is restored by position in values(): a missing key gives the first constant,
        // and a stored index past the end throws ArrayIndexOutOfBoundsException.
        tvc = TimeViewContent.values()[pref.getInt(STORE_TIME_VIEW_CONTENT, 0)];
        altitudeUnit = AltitudeUnits.values()[pref.getInt(STORE_ALTITUDE_UNIT_INDEX, 0)];
        varioUnit = VarioUnits.values()[pref.getInt(STORE_DEST_VARIO_UNIT_INDEX, 0)];
        speedUnit = SpeedUnits.values()[pref.getInt(STORE_SPEED_UNIT_INDEX, 0)];
        distUnit = DistanceUnits.values()[pref.getInt(STORE_DEST_DIST_UNIT_INDEX, 0)];
        orientation = parseInt(pref, Config.STORE_ORIENTATION, DEFAULT_ORIENTATION);
        System.out.println("OOO " + orientation);
        showFpInfo = FpInfo.values()[pref.getInt(STORE_SHOW_FPL_INFO, 0)];
        topFLFilter = parseInt(pref, STORE_TOP_FL_FILTER, DEFAULT_TOP_FL_FILTER);
        lastFullVersionStatus = pref.getBoolean(STORE_LAST_FULL_VERSION_STATUS, false);
        // Last flight date
        if (lastFlightDate == null) lastFlightDate = Calendar.getInstance();
        // A missing date falls back to now, so the first flight ever counts as another flight of
        // today and continues from lastFlightIndex, which is 0 when missing, giving 1.
        lastFlightDate.setTimeInMillis(pref.getLong(STORE_LAST_FLIGHT_DATE, System.currentTimeMillis()));
        lastFlightIndex = pref.getInt(STORE_LAST_FLIGHT_INDEX, 0);
    }

    /**
     * Writes only the state the app changes itself plus tracking flag, autostart and session;
     * settings from loadDynamic() are not written here. It dereferences every enum field and
     * lastFlightDate, so loadPrefs() must have run. apply() updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    public void savePrefs() {
        SharedPreferences pref = getStorage();
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(STORE_TIME_VIEW_CONTENT, tvc.ordinal());
        editor.putInt(STORE_ALTITUDE_UNIT_INDEX, altitudeUnit.ordinal());
        editor.putInt(STORE_DEST_VARIO_UNIT_INDEX, varioUnit.ordinal());
        editor.putInt(STORE_SPEED_UNIT_INDEX, speedUnit.ordinal());
        editor.putInt(STORE_DEST_DIST_UNIT_INDEX, distUnit.ordinal());
        editor.putInt(STORE_SHOW_FPL_INFO, showFpInfo.ordinal());
        editor.putBoolean(STORE_LAST_FULL_VERSION_STATUS, lastFullVersionStatus);
        // Tracking state is saved here but loaded by loadTracking(), which is how enableTracking()
        // persists its flag.
        editor.putBoolean(STORE_TRACKING, rttEnabled);
        editor.putBoolean(STORE_TRACKING_AUTOSTART, rttAutostart);
        editor.putString(STORE_TRACKING_SESSION, rttSession);
        editor.putLong(STORE_LAST_FLIGHT_DATE, lastFlightDate.getTimeInMillis());
        editor.putInt(STORE_LAST_FLIGHT_INDEX, lastFlightIndex);
        editor.apply();
    }

    /**
     * Reloads every settings-screen value, then tracking and XContest data; numbers go through
     * parseInt() because they are stored as strings.
     */
    public void loadDynamic() {
        SharedPreferences pref = getStorage();
        usePressureAltitude = pref.getBoolean(STORE_USE_PRESSURE_ALTITUDE, false);
        qnh = parseInt(pref, STORE_QNH, DEFAULT_QNH);
        verticalProfile = pref.getBoolean(STORE_ENABLE_VERTICAL_PROFILE, DEFAULT_ENABLE_VERTICAL_PROFILE);
        freeAreaMinAgl = parseInt(pref, STORE_MINIMUM_FREE_TERRAIN_ALTITUDE, DEFAULT_MINIMUM_FREE_TERRAIN_ALTITUDE);
        urbanAreaMinAgl = parseInt(pref, STORE_MINIMUM_URBAN_TERRAIN_ALTITUDE, DEFAULT_MINIMUM_URBAN_TERRAIN_ALTITUDE);
        orientation = parseInt(pref, STORE_ORIENTATION, DEFAULT_ORIENTATION);
        // Dark map theme and full brightness default to on when never set.
        darkTheme = pref.getBoolean(STORE_MAP_THEME_DARK, true);
        fullBrightness = pref.getBoolean(STORE_FULL_BRIGHTNESS, true);
        backgroundTime = parseInt(pref, STORE_BACKGROUND_TIMER, DEFAULT_BACKGROUND_TIMER);
        mapLocationTime = parseInt(pref, STORE_MAP_LOCATION_TIMER, DEFAULT_MAP_LOCATION_TIMER);
        tpRadius = parseInt(pref, STORE_TURNPOINT_RADIUS, DEFAULT_TURNPOINT_RADIUS);
        altitudeCorrection = parseInt(pref, STORE_ALTITUDE_CORRECTION, DEFAULT_ALTITUDE_CORRECTION);
        defaultMapZoom = parseInt(pref, STORE_DEFAULT_MAP_ZOOM, DEFAULT_DEFAULT_MAP_ZOOM);
        topFLFilter = parseInt(pref, STORE_TOP_FL_FILTER, DEFAULT_TOP_FL_FILTER);
        if (topFLFilter == 0) topFLFilter = Integer.MAX_VALUE; // 0 is "off" in settings, MAX_VALUE on the map
        showPoi = pref.getBoolean(STORE_SHOW_POI, Config.DEFAULT_SHOW_POI);
        contrastUI = pref.getBoolean(STORE_CONTRAST_UI, false);
        loadTracking();
        loadXContest();
    }

    /**
     * Nick and team are trimmed, so spaces around them typed in settings are dropped; the session
     * id is kept as stored.
     */
    public void loadTracking() {
        SharedPreferences pref = getStorage();
        rttEnabled = pref.getBoolean(STORE_TRACKING, DEFAULT_TRACKING);
        rttAutostart = pref.getBoolean(STORE_TRACKING_AUTOSTART, DEFAULT_TRACKING_AUTOSTART);
        rttNick = pref.getString(STORE_TRACKING_NICK, DEFAULT_TRACKING_NICK).trim();
        rttTeam = pref.getString(STORE_TRACKING_TEAM, DEFAULT_TRACKING_TEAM).trim();
        rttSession = pref.getString(STORE_TRACKING_SESSION, "");
    }

    /**
     * Saves through savePrefs(), which also rewrites every other field of that group.
     */
    public void enableTracking(boolean enable) {
        rttEnabled = enable;
        savePrefs();
    }

    public void loadXContest() {
        SharedPreferences pref = getStorage();
        xcUser = pref.getString(STORE_XCONTEST_USER, "");
        xcPassword = pref.getString(STORE_XCONTEST_PASSWORD, "");
        pilotName = pref.getString(STORE_PILOT_NAME, "");
        gliderType = pref.getString(STORE_GLIDER_TYPE, "");
        faiClass = pref.getString(STORE_FAI_CLASS, DEFAULT_FAI_CLASS);
        faiCategory = pref.getString(STORE_FAI_CATEGORY, DEFAULT_FAI_CATEGORY);
    }

    /**
     * Cycles local time, UTC and countdown, persisting the new mode immediately.
     */
    public void changeZuluTime() {
        tvc = tvc.next();
        savePrefs();
    }

    /**
     * Each change method moves to the enum's next() value and persists at once.
     */
    public void changeAltitudeUnit() {
        altitudeUnit = altitudeUnit.next();
        savePrefs();
    }

    public void changeVarioUnit() {
        varioUnit = varioUnit.next();
        savePrefs();
    }

    public void changeSpeedUnit() {
        speedUnit = speedUnit.next();
        savePrefs();
    }

    public void changeDistUnit() {
        distUnit = distUnit.next();
        savePrefs();
    }

    /**
     * With null the info view cycles to the next mode; otherwise it switches to the given mode,
     * saving only when the mode actually changes.
     */
    public void changeShowFpInfo(FpInfo source) {
        if (source == null) {
            showFpInfo = showFpInfo.next();
            savePrefs();
        } else if (showFpInfo != source) {
            showFpInfo = source;
            savePrefs();
        }
    }

    public void updateLastFullVersionStatus(boolean status) {
        lastFullVersionStatus = status;
        savePrefs();
    }

    public File getFilesDir() {
        return Aviator.instance.getFilesDir();
    }

    /**
     * Settings of this kind are stored as strings and parsed here. A missing key yields def + "",
     * which parses back to def; a value such as "abc", or an empty string, raises
     * NumberFormatException and also yields def.
     */
    private int parseInt(SharedPreferences pref, String setting, int def) {
        try {
            return Integer.parseInt(pref.getString(setting, def + ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Returns true only when write permission is granted and external storage is mounted. If
     * permission is missing it starts the system request and returns false at once; the answer
     * reaches the activity's permission result callback with requestCode.
     */
    public boolean checkStorage(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The callback method gets the result of the request.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

            return false;
        }

        // Permission granted

        // Check that the external storage is mounted
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(activity, R.string.mount_external_storage, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Returns the Flights folder inside the app's external files directory, creating it if needed,
     * or null after a toast when storage, creation or access fails. A null return can also mean a
     * permission request is still pending.
     */
    public File getFlightsDir(Activity activity, int requestCode) {

        if (!checkStorage(activity, requestCode))
            return null;

        File baseDir = activity.getExternalFilesDir(null);
        File flightsDir = new File(baseDir, "Flights");
        if (!flightsDir.exists()) {
            try {
                // mkdirs() signals failure by returning false rather than throwing; that case is
                // caught by the isDirectory() check below.
                boolean created = flightsDir.mkdirs();
                System.out.println("External Flights directory created: " + created);
            } catch (Exception e) {
                Toast.makeText(activity, R.string.cant_create_flights_dir, Toast.LENGTH_LONG).show();
                return null;
            }
        }
        if (!flightsDir.isDirectory() || !flightsDir.canWrite()) {
            Toast.makeText(activity, R.string.cant_access_flights_dir, Toast.LENGTH_LONG).show();
            return null;
        }

        return flightsDir;
    }

    /**
     * Numbers flights within one calendar day. If today's year, month and day match lastFlightDate
     * the count rises, so a third flight on the same day returns 3; on any other day the date
     * moves to today and the count restarts at 1. The result is saved before returning.
     */
    public int getNextFlightIndex() {
        Calendar todayDate = Calendar.getInstance();

        if (todayDate.get(Calendar.YEAR) == lastFlightDate.get(Calendar.YEAR) &&
                todayDate.get(Calendar.MONTH) == lastFlightDate.get(Calendar.MONTH) &&
                todayDate.get(Calendar.DAY_OF_MONTH) == lastFlightDate.get(Calendar.DAY_OF_MONTH)) {
            lastFlightIndex++;
        } else {
            lastFlightDate = todayDate;
            lastFlightIndex = 1;
        }
        savePrefs();
        return lastFlightIndex;
    }

}
