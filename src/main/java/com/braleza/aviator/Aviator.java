/*
 * Holds app-wide state as the Application singleton: configuration, loaded map data, the current
 * flight and flight plan, and the latest location and pressure. Fused location updates drive most
 * of the work: each update feeds the flight plan and flight, may start a new flight, refreshes the
 * activity, wakes or starts the tracking thread, updates ground elevation and recomputes sun
 * times. A UI thread polls every 100 ms to refresh status and the registered MainActivity. An RTT
 * thread registers a nick with a server, then exchanges positions with other members.
 * registerActivity ties these threads to the activity: a non-null activity starts location updates
 * and the UI loop, while null stops them and saves the flight.
 */
package com.braleza.aviator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.IOUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.braleza.aviator.airspace.Aerodrome;
import com.braleza.aviator.airspace.AirSpace;
import com.braleza.aviator.airspace.POI;
import com.braleza.aviator.flightplan.FlightPlan;
import com.braleza.aviator.flights.Flight;
import com.braleza.aviator.flights.Flight2;
import com.braleza.aviator.fullversion.Client;
import com.braleza.aviator.tracking.Member;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own pressure sensor, registered in onCreate; the static instance is set in the
 * constructor, before onCreate runs.
 */
public final class Aviator extends Application implements SensorEventListener {
    private static final String TAG = Aviator.class.getSimpleName();

    /**
     * Locations older than this many ms (10 s) get their age in seconds appended to the status
     * text.
     */
    private static final long AGE_NOTE_TIME = 10000;

    private static final int UI_TIMER_TICK = 100;                                        // [ms]

    private static final int LOCATION_BASE_INTERVAL = 1000;                              // [ms]
    private static final int LOCATION_MAX_INTERVAL = 1000;                               // [ms]

    private static final String TIME_FORMAT = "HH:mm:ss";
    private static final String MARKER_TIME_FORMAT = "HH:mm";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String FLIGHT_FILE_NAME_FORMAT = "yyyyMMdd-HHmmss";
    private static final int FLIGHT_SPEED_LASTS = 3;                                        // not moving for this count of location updates

    /**
     * Sun zenith angles in degrees for calcDayTimes: 90 puts the sun's centre on the horizon, 96
     * puts it six degrees below.
     */
    private static final int ZENITH_SUNSET = 90;
    private static final int ZENITH_TWILIGHT = 96;

    /**
     * Set by the constructor; inner classes reach app state through it, as LocationUpdate does for
     * cfg.
     */
    public static Aviator instance;

    /* app-wide data and util functions */

    public Config cfg;

    /**
     * Volatile because the location, UI and RTT threads read it while registerActivity may set it
     * to null.
     */
    public volatile MainActivity mainActivity;

    public SimpleDateFormat timeFormat, zuluTimeFormat, markerTimeFormat, dateFormat, flightFileNameFormat;

    public Flight flight;
    public Location prevLocation;
    public Location lastLocation;
    public Set<AirSpace> airSpace;
    public Set<Aerodrome> aerodromes;
    public Set<POI> points, pois;
    public FlightPlan flightPlan;

    public Status locationStatus;
    /**
     * Rebuilt on each updateStatus call: in the OK case it holds accuracy and age, otherwise the
     * status's message resource.
     */
    public String locationStatusString;
    /**
     * Written by the location callbacks and read by the UI loop on every tick to choose between OK
     * and GPS_LOCATION_UNAVAILABLE.
     */
    private volatile boolean locationAvailable;

    /**
     * Derived from lastPressure against cfg.qnh in onSensorChanged; lastPressure is the raw sensor
     * value, which Android reports in hPa.
     */
    public double lastPressureAltitude;
    public float lastPressure;

    public long timeSR, timeSS, timeTE, timeTB;     // time expressed in milliseconds since midnight local

    /**
     * NaN while no interpolated ground height exists, or when the vertical profile is off.
     */
    public double lastGroundElevation = Double.NaN;
    /**
     * True from the moment an elevation request is launched until its worker finishes, so
     * updateAgl launches at most one request at a time.
     */
    private volatile boolean aglReading;
    /**
     * Corner grid from the elevation service. Index 0 is read as the top-left corner (highest
     * latitude, lowest longitude), 1 gives the east edge and 2 the south edge. Elevations pair
     * with the corners by index, and reads and writes are synchronized on aglBaseLoc.
     */
    public LatLng[] aglBaseLoc = new LatLng[4];
    public double[] aglBaseElev = new double[4];

    private SensorManager sensorManager;
    private Sensor pressureSensor;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    /**
     * Non-null while an RTT thread runs; the thread clears it on exit, so startRTT can start a new
     * one.
     */
    public volatile Thread rttTimer;
    private volatile Thread uiUpdater;
    private volatile boolean rttErrorReported;
    /**
     * The RTT thread waits on this monitor for up to 2 s; a location update or an activity
     * unregister notifies it so a pass runs at once.
     */
    private final Object rttLock = new Object();
    /**
     * Set when the activity unregisters or the app terminates; it ends the UI loop and makes
     * rttShouldRun false.
     */
    private volatile boolean stop;
    private volatile boolean blocked;
    /**
     * Counts consecutive location updates for which flight.updateLocation returned false.
     */
    private int moving;

    /**
     * -1 means no dialog is pending; fullVersionCheckResult sets 0 or 1, and
     * getNextBillingDialogId hands it out once.
     */
    private int nextBillingDialog = -1;
    public Client billing;

    public Aviator() {
        instance = this;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        // Preferences load before anything else because the flight index, QNH and tracking
        // settings used below are read from cfg.
        cfg = new Config();
        cfg.loadPrefs();
        super.onCreate();
        timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
        zuluTimeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
        // Same pattern as timeFormat, but rendered in UTC.
        zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        markerTimeFormat = new SimpleDateFormat(MARKER_TIME_FORMAT, Locale.getDefault());
        dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        flightFileNameFormat = new SimpleDateFormat(FLIGHT_FILE_NAME_FORMAT, Locale.getDefault());
        // These data sets load synchronously, while POIs from loadPOIs arrive later on a
        // background thread.
        airSpace = AirSpace.load();
        aerodromes = Aerodrome.load();
        flightPlan = FlightPlan.load();
        points = POI.loadPoints();

        flight = Flight.load();
        // A stored flight is kept only if it is a Flight2 and is flying, has start time 0, or
        // started within 24 h (86,400,000 ms); anything else is replaced by a new saved Flight2.
        if (!(flight instanceof Flight2)
                || !(flight.isFlying()
                   || flight.getStartTime() == 0
                   || System.currentTimeMillis() - flight.getStartTime() <= 24*3600*1000))
        {
            Log.d(TAG, "Old flight format, discard it and create a new one");
            flight = new Flight2(cfg.getNextFlightIndex());
            ((Flight2)flight).save();
        } else if (flight.isFlying()
                && flight.getLastTime() != 0
                && System.currentTimeMillis() - flight.getLastTime() > 4*60*60*1000)
        {
            // Reached only for a kept flight that is still flying but was last updated over 4 h
            // ago (14,400,000 ms); it is ended and replaced by a fresh saved Flight2.
            Log.d(TAG, "Old interrupted flights, save it and create a new one");
            ((Flight2)flight).end();
            flight = new Flight2(cfg.getNextFlightIndex());
            ((Flight2)flight).save();
        }
        loadPOIs();
        // Status starts as OFF, and initLocation then moves it to NO_PERMISSIONS or
        // GPS_LOCATION_UNAVAILABLE.
        updateStatus(Status.OFF);

        initLocation();

        // Without a sensor service or a pressure sensor, pressureSensor stays null and
        // lastPressure stays 0.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (pressureSensor != null) sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        billing = new Client(this);
    }

    @Override
    public void onTerminate() {
        Log.i(TAG, "onTerminate");
        super.onTerminate();
        // Setting stop ends the UI loop and lets the RTT loop send a final null position and exit.
        stop = true;
        stopRTT();
        if (pressureSensor != null) sensorManager.unregisterListener(this);
        destroyLocation();
    }

    /**
     * Loads POIs off the main thread, then asks a registered activity to put them on the map; pois
     * keeps its old value until the load returns.
     */
    public void loadPOIs() {
        new Thread(() -> {
            pois = POI.loadPOIs();
            if (mainActivity != null) mainActivity.loadPOIsToMap(true);
        }).start();
    }

    public void initLocation() {
        Log.i(TAG, "initLocation");
        // Returns early when updates are already requested, so calls from both onCreate and
        // registerActivity do not register twice.
        if (fusedLocationClient != null) return;
        // Without fine location permission no client is created, so a later call made after the
        // grant can still set up updates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            updateStatus(Status.NO_PERMISSIONS);
        } else {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // Requests high-accuracy updates every 1000 ms, with none faster than that.
            LocationRequest l = new LocationRequest();
            l.setInterval(LOCATION_BASE_INTERVAL);
            l.setFastestInterval(LOCATION_MAX_INTERVAL);
            l.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationCallback = new LocationUpdate();
            try {
                fusedLocationClient.requestLocationUpdates(l, locationCallback, null);
                // Status stays unavailable until the callback reports a location or availability.
                updateStatus(Status.GPS_LOCATION_UNAVAILABLE);
            } catch (SecurityException x) {
                Toast.makeText(this, getText(R.string.toast_location_security_exception), Toast.LENGTH_LONG).show();
                updateStatus(Status.NO_PERMISSIONS);
            }
        }
    }

    private void destroyLocation() {
        Log.d(TAG, "destroyLocation");
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            // Clearing the client lets initLocation request updates again later; the UI loop also
            // leaves the status alone while it is null.
            fusedLocationClient = null;
        }
    }

    /**
     * Computes the day's sun times for the last location with the sunrise equation and stores them
     * in ms since local midnight in timeTB, timeSR, timeSS and timeTE. lastLocation must be
     * non-null. The morning half starts from an approximate time of 06:00 local mean time and the
     * evening half from 18:00; each half recomputes the sun position and then solves the hour
     * angle for both zenith angles.
     */
    private void calcDayTimes() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Gives the day of the year from the UTC date, with n3 handling leap years. For month 3,
        // day 1 in a year not divisible by four: n1 = 91, n2 = 1, n3 = 2, so n = 91 - 2 + 1 - 30 =
        // 60; when the year is divisible by four, n3 = 1 and n = 61.
        double n1 = Math.floor(275 * (calendar.get(Calendar.MONTH)+1) / 9.0);
        double n2 = Math.floor((calendar.get(Calendar.MONTH)+1 + 9) / 12.0);
        double n3 = 1 + Math.floor((calendar.get(Calendar.YEAR) - 4 * Math.floor(calendar.get(Calendar.YEAR) / 4.0) + 2) / 3.0);
        double n = n1 - (n2 * n3) +calendar.get(Calendar.DAY_OF_MONTH) - 30;

        // Converts longitude to hours at 15 degrees per hour, so 30 degrees east gives 2.
        double lngHour = lastLocation.getLongitude() / 15;
        double tR = n + ((6 - lngHour) / 24);
        // M is the sun's mean anomaly; L is its true longitude, brought into 0..360 by adding 720
        // before the modulo.
        double M = 0.9856 * tR - 3.289;
        double L = M + (1.916 * Math.sin(Math.PI * M / 180.0)) + (0.020 * Math.sin(2 * Math.PI * M / 180.0)) + 282.634;
        L = (L + 720) % 360;
        double radialSunrise = L * Math.PI / 180.0;
        double RA = (Math.atan(0.91764 * Math.tan(radialSunrise))) * 180.0 / Math.PI;
        RA = (RA + 720) % 360;
        // atan only returns -90..90 degrees, so RA is moved into the same 90-degree quadrant as L
        // and then divided by 15 to give hours.
        double Lquadrant = (Math.floor(L/90.0) * 90);
        double RAquadrant = (Math.floor(RA/90.0) * 90);
        RA = RA + (Lquadrant - RAquadrant);
        RA = RA / 15.0;
        double sinDec = 0.39782 * Math.sin(radialSunrise);
        double cosDec = Math.cos(Math.asin(sinDec));
        // Cosine of the local hour angle for the 96 degree zenith; above 1 the sun never climbs to
        // that angle on this day, and timeTB becomes 0.
        double cosHDawn = (Math.cos(ZENITH_TWILIGHT*Math.PI/180.0)-(sinDec * Math.sin(lastLocation.getLatitude() *Math.PI/180))) / (cosDec * Math.cos(lastLocation.getLatitude() *Math.PI/180.0));
        if (cosHDawn <= 1.0) {
            radialSunrise = Math.acos(cosHDawn);
            // Rising uses 360 minus the hour angle; the +48 and % 24 below keep the hours positive
            // and within 0..24.
            radialSunrise = 360 - radialSunrise * 180 / Math.PI;
            double H = radialSunrise/15.0;
            double T = (H + RA - (0.06571*tR) - 6.622 + 48) % 24;
            double UT = (T - lngHour + 48) % 24;                     // [h] GMT time
            timeTB = localDayMillis(UT);    // local time
        } else {
            timeTB = 0;
        }
        // The same solve for the 90 degree zenith gives timeSR.
        cosHDawn = (Math.cos(ZENITH_SUNSET*Math.PI/180.0)-(sinDec * Math.sin(lastLocation.getLatitude() *Math.PI/180))) / (cosDec * Math.cos(lastLocation.getLatitude() *Math.PI/180.0));
        if (cosHDawn <= 1.0) {
            radialSunrise = Math.acos(cosHDawn);
            radialSunrise = 360 - radialSunrise * 180 / Math.PI;
            double H = radialSunrise/15.0;
            double T = (H + RA - (0.06571*tR) - 6.622 + 48) % 24;
            double UT = (T - lngHour + 48) % 24;                     // [h] GMT time
            timeSR = localDayMillis(UT);    // local time
        } else {
            timeSR = 0;
        }

        // now again for sunset
        lngHour = lastLocation.getLongitude() / 15;
        // Evening pass: the approximate time is 18:00 local mean time, and the sun position is
        // recomputed for it.
        tR = n + ((18 - lngHour) / 24);
        M = 0.9856 * tR - 3.289;
        L = M + (1.916 * Math.sin(Math.PI * M / 180.0)) + (0.020 * Math.sin(2 * Math.PI * M / 180.0)) + 282.634;
        L = (L + 720) % 360;
        double radialSunset = L * Math.PI / 180.0;
        RA = (Math.atan(0.91764 * Math.tan(radialSunset))) * 180.0 / Math.PI;
        RA = (RA + 720) % 360;
        Lquadrant = (Math.floor(L/90.0) * 90);
        RAquadrant = (Math.floor(RA/90.0) * 90);
        RA = RA + (Lquadrant - RAquadrant);
        RA = RA / 15.0;
        sinDec = 0.39782 * Math.sin(radialSunset);
        cosDec = Math.cos(Math.asin(sinDec));
        double cosHSunset = (Math.cos(ZENITH_SUNSET*Math.PI/180.0)-(sinDec * Math.sin(lastLocation.getLatitude() *Math.PI/180))) / (cosDec * Math.cos(lastLocation.getLatitude() *Math.PI/180.0));
        // Setting uses the hour angle itself rather than 360 minus it; below -1 the sun never
        // drops to that angle, so timeSS is set to the end of the day.
        if (cosHSunset >= -1.0) {
            radialSunset = Math.acos(cosHSunset) * 180 / Math.PI / 15;
            double T = (radialSunset + RA - (0.06571*tR) - 6.622 + 48) % 24;
            double UT = (T - lngHour + 48) % 24;
            timeSS = localDayMillis(UT);    // local time
        } else {
            timeSS = 86400000; // always (even in one millisecond now)
        }
        // The 96 degree zenith in the evening gives timeTE.
        cosHSunset = (Math.cos(ZENITH_TWILIGHT*Math.PI/180.0)-(sinDec * Math.sin(lastLocation.getLatitude() *Math.PI/180.0))) / (cosDec * Math.cos(lastLocation.getLatitude() *Math.PI/180.0));

        if (cosHSunset >= -1.0) {
            radialSunset = Math.acos(cosHSunset) * 180 / Math.PI / 15;
            double T = (radialSunset + RA - (0.06571*tR) - 6.622 + 48) % 24;
            double UT = (T - lngHour + 48) % 24;
            timeTE = localDayMillis(UT);    // local time
        } else {
            timeTE = 86400000; // always (even in one millisecond now)
        }
    }

    /**
     * Hours become milliseconds since midnight, 8.64E7 ms per 24 h: UT = 6.5 gives 23,400,000.
     * The zone offset for the current instant then shifts it to local time, wrapped into the
     * local day.
     */
    private static long localDayMillis(double UT) {
        return Math.floorMod((long) (8.64E7 * UT / 24) + TimeZone.getDefault().getOffset(System.currentTimeMillis()), 86400000L);
    }

    /**
     * Stores the status and rebuilds locationStatusString, then refreshes the activity view only
     * when the activity has window focus. The UI loop calls this every tick, so the age text grows
     * as the location gets older.
     */
    private void updateStatus(Status s) {
        locationStatus = s;
        if (s == Status.OK) {
            StringBuilder sb = new StringBuilder();
            if (lastLocation != null && lastLocation.getAccuracy() != 0) {
                sb.append(String.format(Locale.getDefault(), getString(R.string.location_accuracy), (int) lastLocation.getAccuracy()));
            } else {
                sb.append(getString(R.string.waiting_for_location));
            }

            long currentTime = System.currentTimeMillis();
            // The age appears once it passes AGE_NOTE_TIME; a location 25,400 ms old shows 25
            // seconds through integer division.
            if (lastLocation != null && (currentTime - lastLocation.getTime()) > AGE_NOTE_TIME) {
                sb.append(String.format(Locale.getDefault(), getString(R.string.location_age), (currentTime - lastLocation.getTime()) / 1000));
            }
            locationStatusString = sb.toString();
            if (mainActivity != null && mainActivity.hasWindowFocus()) mainActivity.updateStatusView();
        } else {
            locationStatusString = getString(s.getMessageResource());
            if (mainActivity != null && mainActivity.hasWindowFocus()) mainActivity.updateStatusView();
        }
    }

    /**
     * A non-null activity restarts location updates and a new UI loop, and any older loop exits
     * once it sees uiUpdater changed. Null stops location updates, wakes the RTT thread so it can
     * send its final null position, and saves a Flight2. In both cases the RTT error flag is
     * cleared, which allows registration to be tried again.
     */
    public void registerActivity(MainActivity activity) {
        mainActivity = activity;
        if (mainActivity != null) {
            initLocation();
            // stop must be cleared before the thread starts, or the loop would exit at once.
            stop = false;
            uiUpdater = new Thread(new UIUpdater());
            uiUpdater.start();
        } else {
            destroyLocation();
            stop = true;
            // notify requires the monitor to be held; without this wake-up the RTT thread would
            // sleep for up to 2 s more.
            synchronized (rttLock) {
                rttLock.notify();
            }
            if (flight instanceof Flight2) {
                ((Flight2) flight).save();
            }
        }
        resetRTTError();
    }

    /**
     * Starts a thread only when none is running and the app is not stopping; the thread itself
     * uses rttShouldRun to decide whether to do anything.
     */
    public void startRTT() {
        if (rttTimer == null && !stop) {
            rttTimer = new Thread(new RTTUpdater());
            rttTimer.start();
        }
    }

    /**
     * Handles each location in a fixed order: flight plan, flight, activity, tracking, ground
     * elevation, then sun times, all of which read lastLocation.
     */
    private class LocationUpdate extends LocationCallback {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            Log.d(TAG, "onLocationResult: " + locationResult);
            locationAvailable = true;
            // prevLocation keeps the previous location.
            prevLocation = lastLocation;
            lastLocation = locationResult.getLastLocation();

            // A location whose time is more than a day away from the device clock takes the clock
            // time, which keeps the age check in updateStatus meaningful.
            if (Math.abs(System.currentTimeMillis() - lastLocation.getTime()) > 24 * 3600 * 1000) {
                lastLocation.setTime(System.currentTimeMillis());
            }

            if (lastLocation.hasAltitude()) {
                // cfg.altitudeCorrection is added to the location itself, so every later reader of
                // lastLocation sees the corrected altitude.
                lastLocation.setAltitude(lastLocation.getAltitude() + cfg.altitudeCorrection);
            }

            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

            flightPlan.updateLocation(lastLocation);

            // Flight altitude uses standard pressure 1013 rather than cfg.qnh. A true result
            // resets the counter. After FLIGHT_SPEED_LASTS (3) false results in a row, a new saved
            // Flight2 starts with this location, the flight plan is reset, and the activity
            // switches to the new flight with brightness reapplied.
            if (flight.updateLocation(lastLocation, latLng, pressureAltitude(1013, lastPressure))) {
                if (moving != 0) moving = 0;
            } else {
                ++moving;
                if (moving >= FLIGHT_SPEED_LASTS) {
                    flight = new Flight2(cfg.getNextFlightIndex());
                    flight.updateLocation(lastLocation, latLng, pressureAltitude(1013, lastPressure));
                    ((Flight2)flight).save();
                    flightPlan.reset();
                    if (mainActivity != null) {
                        mainActivity.newFlight(flight, false);
                        fullBrightness(mainActivity);
                    }
                }
            }

            if (mainActivity != null && mainActivity.hasWindowFocus()) {
                mainActivity.updateLocation(lastLocation, latLng);
            }
            // A running RTT thread is woken to send this location now; otherwise one is started if
            // rttShouldRun holds.
            if (rttTimer != null) {
                synchronized (rttLock) {
                    rttLock.notify();
                }
            } else if (rttShouldRun()) {
                startRTT();
            }

            // Ground elevation is kept only while the vertical profile is on; otherwise it is set
            // to NaN.
            if (instance.cfg.verticalProfile) {
                updateAgl();
            } else lastGroundElevation = Double.NaN;

            // Runs on every location update, so sun times follow the current position.
            calcDayTimes();
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Log.i(TAG, "onLocationAvailability: " + locationAvailability);
            // Only the flag changes here; the UI loop turns it into a status on its next tick.
            locationAvailable = locationAvailability.isLocationAvailable();
        }
    }

    private class UIUpdater implements Runnable {
        @Override
        public void run() {
            // Refreshes status and the activity every UI_TIMER_TICK (100 ms) on a background
            // thread until stop is set or a newer updater has started.
            while (!stop && uiUpdater == Thread.currentThread()) {
                if (fusedLocationClient != null) {
                    if (!locationAvailable) {
                        updateStatus(Status.GPS_LOCATION_UNAVAILABLE);
                    } else {
                        updateStatus(Status.OK);
                    }
                }
                if (mainActivity != null) {
                    mainActivity.update();
                }
                try {
                    Thread.sleep(UI_TIMER_TICK);
                } catch (InterruptedException x) {}
            }
        }
    }

    /**
     * Tracking loop driven by two flags: register means a session must first be obtained, and
     * running means the thread has begun exchanging positions. Each pass waits up to 2 s, or until
     * notified, and then sends one request. Passes continue after stop while running is true, so a
     * final data=null request can tell the server this member has left.
     */
    private class RTTUpdater implements Runnable {
        @Override
        public void run() {
            boolean register = true;
            boolean running = false;
            while (!stop || running) {
                synchronized (rttLock) {
                    try {
                        rttLock.wait(2000);
                    } catch (InterruptedException x) {}
                }
                boolean shouldRun = rttShouldRun();
                Log.d(TAG, "RTT r-"+running+"/s-"+shouldRun+" e-"+cfg.rttEnabled
                        + "/a-"+cfg.rttAutostart);
                // On the first pass the thread quits if tracking should not run, and otherwise
                // begins. On later passes a pending re-registration ends the thread, and the next
                // location update starts a fresh thread that registers again.
                if (!running) {
                    if (!shouldRun) break;
                    running = true;
                } else if (register) break;

                StringBuilder url = new StringBuilder();
                try {
                    if (register)
                        url.append("https://aviator.example/reg.php?nick=");
                    else
                        url.append("https://aviator.example/rtt2.php?nick=");
                    // Nick and team are URL-encoded and the session is appended as stored. Data
                    // passes send the member JSON of the last location, or null once tracking
                    // should stop.
                    url.append(URLEncoder.encode(cfg.rttNick, "UTF-8"));
                    url.append("&team=");
                    url.append(URLEncoder.encode(cfg.rttTeam, "UTF-8"));
                    url.append("&session=");
                    url.append(cfg.rttSession);
                    if (!register) {
                        url.append("&data=");
                        if (shouldRun) {
                            url.append(URLEncoder.encode(new Member(lastLocation).json(), "UTF-8"));
                        } else {
                            url.append("null");
                        }
                    }
                } catch (UnsupportedEncodingException x) {
                    // An encoding failure skips this pass, which is retried after the next wait.
                    continue;
                }

                // the query carries the session, so only the endpoint is logged
                Log.d(TAG, "RTT URL "+url.substring(0, url.indexOf("?")));

                URL u;
                try {
                    u = new URL(url.toString());
                } catch (MalformedURLException x) {
                    Log.w(TAG, "Bad RTT URL "+x);
                    continue;
                }

                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) u.openConnection();
                    int r = c.getResponseCode();
                    switch (r) {
                        case HttpURLConnection.HTTP_OK:
                            String response = new String(IOUtils.readInputStreamFully(new BufferedInputStream(c.getInputStream()), false),
                                                            StandardCharsets.UTF_8);
                            // The connection is closed and nulled here so the finally block does
                            // not disconnect it a second time.
                            if (c != null) c.disconnect();
                            c = null;
                            // the register response carries the session
                            if (!register) Log.d(TAG, response);
                            // A good register response stores the session in preferences and
                            // switches the loop to data passes. A bad body leaves register set, so
                            // the next pass ends the thread.
                            if (register) {
                                try {
                                    JSONObject o = new JSONObject(response);
                                    cfg.rttSession = o.getString("session");
                                    cfg.savePrefs();
                                    register = false;
                                } catch (JSONException x) {
                                    Log.w(TAG, "JSON exception on register response "+x);
                                }
                            } else if (shouldRun) {
                                if (mainActivity != null && mainActivity.hasWindowFocus()) {
                                    // Members are rebuilt only while the activity is focused, with
                                    // the own nick and null entries dropped.
                                    Map<String, Member> members = new HashMap<>();
                                    try {
                                        JSONObject o = new JSONObject(response);
                                        for (Iterator<String> iter = o.keys(); iter.hasNext(); ) {
                                            String nick = iter.next();
                                            if (cfg.rttNick.equals(nick)) continue;
                                            if (o.isNull(nick)) continue;
                                            JSONObject m = o.getJSONObject(nick);
                                            members.put(nick, new Member(m));
                                        }
                                    } catch (JSONException x) {
                                        // A malformed response skips the update, and the next pass
                                        // tries again.
                                        continue;
                                    }
                                    mainActivity.updateMembers(members);
                                }
                            } else {
                                // The server accepted the final null position, so members are
                                // cleared on screen and running stops; the next pass then exits.
                                if (mainActivity != null) mainActivity.updateMembers(Collections.emptyMap());
                                running = false;
                            }
                            continue;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            Log.w(TAG, "RTT response code " + r);
                            // A 403 on register is shown once as a duplicate nick.
                            // rttErrorReported then makes rttShouldRun false, and because register
                            // is still set the next pass ends the thread.
                            if (register) {
                                if (!rttErrorReported) {
                                    rttErrorReported = true;
                                    if (mainActivity != null)
                                        mainActivity.runOnUiThread(() -> {
                                            Toast.makeText(Aviator.this, R.string.rtt_duplicate_nick, Toast.LENGTH_LONG).show();
                                        });
                                }
                                continue;
                            } else {
                                // A 403 on a data pass stops running if tracking should end, and
                                // otherwise marks the thread for re-registration.
                                if (!shouldRun) {
                                    running = false;
                                } else {
                                    register = true;
                                }
                                continue;
                            }
                        default:
                            Log.w(TAG, "RTT response code " + r);
                            // Other response codes are retried while tracking should run;
                            // otherwise running ends.
                            if (!shouldRun) running = false;
                    }
                } catch (IOException x) {
                    // IO failures are logged, and the pass is retried after the next wait.
                    Log.w(TAG, "IO exception "+x);
                    x.printStackTrace();
                } finally {
                    if (c != null) c.disconnect();
                }
            }
            // Cleared only here, so startRTT starts no second thread beside this one.
            rttTimer = null;
        }
    }

    /**
     * True only when all of these hold: the app is not stopping, the full version is active, an
     * activity is registered, a location exists, tracking is enabled or autostarted, the nick is
     * non-empty, and no duplicate-nick error has been reported.
     */
    public boolean rttShouldRun() {
        return !stop && billing.isFullVersion() &&
                mainActivity != null && lastLocation != null &&
                (cfg.rttEnabled || cfg.rttAutostart) && !cfg.rttNick.isEmpty() &&
                !rttErrorReported;
    }

    /**
     * Turns tracking off only when it was switched on by hand rather than autostarted; the RTT
     * thread winds down by itself once rttShouldRun turns false.
     */
    public void stopRTT() {
        if (cfg.rttEnabled && !cfg.rttAutostart) cfg.enableTracking(false);
    }

    public void resetRTTError() {
        rttErrorReported = false;
    }

    /**
     * Without the full version, tracking and its autostart are switched off. While a flight is in
     * progress no dialog is queued. Otherwise dialog 0 is queued when the stored status was never
     * full and still is not, and dialog 1 when it was full but no longer is; the first time the
     * full version is seen, that is recorded.
     */
    public void fullVersionCheckResult() {
        if (!billing.isFullVersion() && (cfg.rttAutostart || cfg.rttEnabled)) {
            cfg.rttAutostart = false;
            cfg.enableTracking(false);
        }

        if (flight.isFlying()) return;

        if (!cfg.lastFullVersionStatus) {
            if (!billing.isFullVersion()) {
                nextBillingDialog = 0;
            } else {
                cfg.updateLastFullVersionStatus(true);
            }
        } else if (!billing.isFullVersion()) {
            nextBillingDialog = 1;
        }
    }

    public int getNextBillingDialogId() {
        // Hands out the pending dialog once and resets it to -1, so each result is shown at most
        // once.
        int dialog = nextBillingDialog;
        nextBillingDialog = -1;
        return dialog;
    }

    /**
     * Each of these setters replaces the set, persists it, then asks the activity to redraw.
     */
    public void setNewAirSpace(Set<AirSpace> newAirSpace) {
        airSpace = newAirSpace;
        AirSpace.save(airSpace);
        if (mainActivity != null) mainActivity.setNewAirSpace();
    }

    public void setNewAerodromes(Set<Aerodrome> newAerodromes) {
        aerodromes = newAerodromes;
        Aerodrome.save(aerodromes);
        if (mainActivity != null) mainActivity.setNewAerodromes();
    }

    public void setNewPoints(Set<POI> newPoints) {
        points = newPoints;
        POI.savePoints(points);
        if (mainActivity != null) mainActivity.setNewPoints();
    }

    /**
     * Inverts the standard-atmosphere barometric formula to give altitude in metres for pressure p
     * against reference qnh, both in the same unit. When p equals qnh, 10^0 - 1 = 0, so the result
     * is 0 m; lower pressure gives a positive altitude. A p of 0, as before any pressure reading,
     * gives about 44,331.
     */
    public static double pressureAltitude(int qnh, float p) {
        return (Math.pow(10, Math.log10(p / qnh) / 5.2558797) - 1) / -2.25577E-05;
    }

    public boolean pressureSensorAvailable() {
        return pressureSensor != null;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only the pressure sensor registered in onCreate updates these values. lastPressure feeds
        // flight tracking at 1013, and lastPressureAltitude uses cfg.qnh.
        if (sensorEvent.sensor == pressureSensor) {
            lastPressure = sensorEvent.values[0];
            lastPressureAltitude = pressureAltitude(cfg.qnh, lastPressure);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // this method is not interesting for us much
    }

    /**
     * A flight in progress is never replaced here; a finished flight becomes current and is shown
     * with the flag set to true.
     */
    public void showFlight(Flight f) {
        if (f.isFlying()) return;
        flight = f;
        if (mainActivity != null) mainActivity.newFlight(flight, true);
    }

    public void fullBrightness(Activity activity) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // Full brightness applies only when the setting is on and the current flight is flying.
        if (cfg.fullBrightness && flight.isFlying()) {
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        } else {
            // Hands screen brightness back to the system setting.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * The flag is set on the calling thread before the worker starts, so the next location update
     * cannot launch a second request. The worker reads four corner objects with lat, lon and elev
     * and writes them under the aglBaseLoc lock. Failures are only logged, and the finally block
     * always clears the flag.
     */
    private void performAglRequest() {
        aglReading = true;
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                URL u = new URL("https://aviator.example/elev.php?lat=" + lastLocation.getLatitude() + "&lon=" + lastLocation.getLongitude());
                c = (HttpURLConnection) u.openConnection();
                int r = c.getResponseCode();
                if (r != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "performAglRequest: response code " + r);
                } else {
                    String response = new String(IOUtils.readInputStreamFully(new BufferedInputStream(c.getInputStream()), false),
                            StandardCharsets.UTF_8);
                    Log.d(TAG, "performAglRequest: response JSON " + response);
                    try {
                        JSONArray a = new JSONArray(response);
                        synchronized (aglBaseLoc) {
                            for (int i = 0; i < 4; i++) {
                                JSONObject o = a.getJSONObject(i);
                                aglBaseLoc[i] = new LatLng(o.getDouble("lat"), o.getDouble("lon"));
                                aglBaseElev[i] = o.getDouble("elev");
                            }
                        }
                    } catch (JSONException x) {
                        Log.w(TAG, "performAglRequest: JSON exception " + x);
                        x.printStackTrace();
                    }
                }
            } catch (IOException x) {
                Log.w(TAG, "IO exception "+x);
                x.printStackTrace();
            } finally {
                aglReading = false;
                if (c != null) c.disconnect();
            }
        }).start();
    }

    /**
     * Interpolates ground height for the current location from the cached corner grid, and asks
     * for a new grid when the location lies outside it or no grid exists. Nothing happens while
     * the first grid is still loading.
     */
    private void updateAgl() {
        if (aglBaseLoc[0] != null || !aglReading) {
            boolean arDone = false;
            synchronized (aglBaseLoc) {
                if (aglBaseLoc[0] != null) {
                    // Inside test: latitude must lie between corners 2 and 0, and longitude
                    // between corners 0 and 1.
                    if (lastLocation.getLatitude() <= aglBaseLoc[0].latitude &&
                            lastLocation.getLatitude() >= aglBaseLoc[2].latitude &&
                            lastLocation.getLongitude() >= aglBaseLoc[0].longitude &&
                            lastLocation.getLongitude() <= aglBaseLoc[1].longitude) {
                        // bilinear interpolation between the four base points
                        double e1 = aglBaseElev[0] * (aglBaseLoc[1].longitude - lastLocation.getLongitude()) /
                                (aglBaseLoc[1].longitude - aglBaseLoc[0].longitude) +
                                aglBaseElev[1] * (lastLocation.getLongitude() - aglBaseLoc[0].longitude) /
                                        (aglBaseLoc[1].longitude - aglBaseLoc[0].longitude);
                        double e2 = aglBaseElev[2] * (aglBaseLoc[1].longitude - lastLocation.getLongitude()) /
                                (aglBaseLoc[1].longitude - aglBaseLoc[0].longitude) +
                                aglBaseElev[3] * (lastLocation.getLongitude() - aglBaseLoc[0].longitude) /
                                        (aglBaseLoc[1].longitude - aglBaseLoc[0].longitude);
                        // e1 and e2 are the north and south edges at this longitude; halfway
                        // across, e1 is the mean of elevations 0 and 1. Latitude then blends the
                        // two edges: at corner 2's latitude the result is e2, and at corner 0's it
                        // is e1.
                        lastGroundElevation = e1 * (lastLocation.getLatitude() - aglBaseLoc[2].latitude) /
                                (aglBaseLoc[0].latitude - aglBaseLoc[2].latitude) +
                                e2 * (aglBaseLoc[0].latitude - lastLocation.getLatitude()) /
                                (aglBaseLoc[0].latitude - aglBaseLoc[2].latitude);
                        // Ground is never reported above the GPS altitude, so height above ground
                        // does not go negative.
                        if (lastLocation.hasAltitude()) {
                            if (lastGroundElevation > lastLocation.getAltitude()) lastGroundElevation = lastLocation.getAltitude();
                        }
                        Log.d(TAG, "updateAgl: " + lastGroundElevation + " ("+(lastLocation.getAltitude()-lastGroundElevation)+")");
                        arDone = true;
                    }
                }
            }
            // When the location is outside the grid, or there is no grid, and no request is in
            // flight, a fresh grid is requested; lastGroundElevation keeps its previous value
            // until then.
            if (!arDone && !aglReading) performAglRequest();
        }
    }

    /**
     * The new plan is reset when adopted, as is also done when a new flight starts.
     */
    public void loadNewFlightPlan(FlightPlan f) {
        flightPlan = f;
        f.reset();
    }

    public void blockMove() {
    }
}
