/*
 * Runs the main moving-map screen. It draws the current flight, the flight plan, airspace
 * polygons, aerodromes, points, POIs, tracked members and track-ahead lines on a Google map, and
 * keeps the instrument text views up to date. Location fixes come in through updateLocation, which
 * moves the vectors, recenters the camera and refreshes the text views. A periodic update call
 * handles the clock, marker timeouts, camera refocus, billing dialogs and bringing the app back to
 * the front during flight. Every map overlay waits for onMapReady to set map; until then the load
 * methods return early, and they fill in the overlays once it runs.
 */
package com.braleza.aviator;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.ui.IconGenerator;
import com.braleza.aviator.airspace.AIXMParser;
import com.braleza.aviator.airspace.Aerodrome;
import com.braleza.aviator.airspace.AirSpace;
import com.braleza.aviator.airspace.POI;
import com.braleza.aviator.flightplan.FpInfo;
import com.braleza.aviator.flightplan.TurnPoint;
import com.braleza.aviator.flights.Flight;
import com.braleza.aviator.flights.FlightViewWrapper;
import com.braleza.aviator.flights.FlightsCache;
import com.braleza.aviator.flights.Position;
import com.braleza.aviator.fullversion.BillingDialogFragment;
import com.braleza.aviator.fullversion.FVBillingResult;
import com.braleza.aviator.tracking.Member;
import com.braleza.aviator.tracking.MemberView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Acts as the single listener for all map events, view clicks and billing results. Much of its
 * state is shared between these callbacks: followMe and followBearing drive every camera move, and
 * markerShowTime times out whichever tap marker was shown last. Aviator.instance holds the
 * configuration, flight, flight plan and location data it reads, and calls back into it through
 * registerActivity.
 */
public class MainActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnInfoWindowLongClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, View.OnClickListener, FVBillingResult {

    private static final String TAG = "MainActivity";

    /**
     * Zoom range passed to the map in onMapReady; the user cannot zoom outside 9 to 16.
     */
    private static final float MAP_ZOOM_MAX = 16;
    private static final float MAP_ZOOM_MIN = 9;
    /**
     * Both asMarker and otherMarker are hidden once this long has passed since markerShowTime,
     * checked in update().
     */
    private static final long MARKER_SHOW_TIME = 20000; // milliseconds
    /**
     * A second back press within this window exits; see onBackPressed.
     */
    private static final long BACK_EXIT_TIME = 2000; // milliseconds

    private GoogleMap map;
    private FlightViewWrapper flightVW;
    /**
     * Green markers for every turn point, rebuilt as a whole by buildFlightPlan.
     */
    private List<Marker> fpMarkers;
    /**
     * Index 0 is always the current position (or the 0,0 placeholder before the first fix),
     * followed by the turn points still ahead; fpVector draws it.
     */
    private List<LatLng> fpPolygon;
    private Polyline fpVector;
    /**
     * Line from the current position to the flight start; it is null after buildFlightPlan and
     * recreated on the next location fix.
     */
    private Polyline vectorHome;
    /**
     * Two thick lines, one minute and two to three minutes ahead along the track, recreated on
     * theme change by createStyledMapElements.
     */
    private Polyline vector01;
    private Polyline vector23;
    /**
     * Marker placed by a map tap to list the airspaces at that point; it is removed on the next
     * tap, on timeout, or when the overlays reload.
     */
    private Marker asMarker;
    /**
     * Marker whose info window the user opened by tapping it; it is only hidden, not removed, when
     * cleared.
     */
    private Marker otherMarker;
    private Set<Marker> aerodromeMarkers;
    private Set<Marker> pointMarkers;
    private Set<Marker> poisMarkers;
    private List<Polygon> airSpacePolygons;
    /**
     * Set after the first fix has moved the camera without animation; later fixes only animate
     * through resetCamera.
     */
    private boolean initMoveCamera;
    /**
     * Time the last tap marker or info window was shown; asMarker and otherMarker share it.
     */
    private long markerShowTime;
    /**
     * When true, each fix recenters the camera on the current position; any user gesture on the
     * map clears it.
     */
    private boolean followMe;
    /**
     * True for track-up, false for north-up, as applied in resetCamera.
     */
    private boolean followBearing;
    /**
     * Mirrors the style currently applied to the map, so onResume only reloads the style when the
     * configured theme differs from it.
     */
    private boolean darkThemeSet;
    /**
     * The return to foreground in update() is suppressed while this is above zero; every
     * disableFocus(true) needs a matching disableFocus(false).
     */
    private int disableFocusCounter;
    /**
     * Time of the last camera move or follow; update() measures the refocus delay from it.
     */
    private long lastLocationFocus;
    /**
     * Last time update() saw the window focused during flight; it is compared against
     * cfg.backgroundTime.
     */
    private long lastAppInForeground;
    private long lastBackPress;
    /**
     * Views for the tracked members currently drawn, matched by nick in updateMembers.
     */
    private List<MemberView> members;

    // coordinates of the map vectors
    private List<LatLng> vHomePoints;
    private List<LatLng> v01Points;
    private List<LatLng> v23Points;

    /**
     * Picks the layout that matches the configured orientation, so the same view ids must exist in
     * both layouts. The map loads asynchronously and onMapReady finishes the setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        if (Aviator.instance.cfg.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_main);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_main_land);
        }

        // Seeds fpPolygon with a 0,0 placeholder so index 0 exists for set(0) in updateLocation
        // and get(0) in buildFlightPlan before the first fix.
        fpMarkers = new LinkedList<>();
        fpPolygon = new LinkedList<>();
        fpPolygon.add(new LatLng(0, 0));

        // The wrapper receives the flight's change events until onDestroy detaches it.
        flightVW = new FlightViewWrapper(Aviator.instance.flight, this);
        Aviator.instance.flight.setListener(flightVW);

        // check for location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 0; the answer arrives in onRequestPermissionsResult, which starts
            // location and enables the my-location layer.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

        // create map
        ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(this);

        Aviator.instance.cfg.loadDynamic();

        Aviator.instance.registerActivity(this);
    }

    /**
     * Only the first result is checked because only one permission is requested. If the map is not
     * ready yet, onMapReady enables the location layer later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult");
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // location permission granted. Initiate location
            Aviator.instance.initLocation();
            if (map != null) {
                //enable location button
                enableMyLocation();
            }
        } else {
            Toast.makeText(this, getText(R.string.location_permission_required), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exit needs two presses on the ground, and is refused with a message while flying. For
     * example, a press at t=0 arms the exit and a second at t=1500 ms finishes; a second at t=2500
     * ms only arms a new window. FlightsCache is destroyed before finish.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        long now = System.currentTimeMillis();
        if (!Aviator.instance.flight.isFlying()) {
            if (now - lastBackPress < BACK_EXIT_TIME) {
                FlightsCache.destroy();
                finish();
            } else {
                lastBackPress = now;
                Toast.makeText(this, getText(R.string.app_back_button), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getText(R.string.app_back_button_inflight), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reapplies settings the user may have changed in other screens: map theme, flight plan,
     * altitude label, text colors, member and POI visibility.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        Aviator.instance.fullBrightness(this);
        // update map style if needed
        if (map != null) {
            // The style only reloads when the configured theme differs from darkThemeSet. The
            // track-ahead lines are rebuilt with it because their color depends on the theme.
            if (Aviator.instance.cfg.darkTheme && !darkThemeSet) {
                MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark);
                map.setMapStyle(style);
                createStyledMapElements();
                darkThemeSet = true;
            } else if (!Aviator.instance.cfg.darkTheme && darkThemeSet) {
                MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_light);
                map.setMapStyle(style);
                createStyledMapElements();
                darkThemeSet = false;
            }
        }
        if (Aviator.instance.flightPlan.isModified()) {
            buildFlightPlan();
            // When the first turn point has just been added, the destination fields switch to
            // showing the next turn point.
            if (Aviator.instance.flightPlan.turnPoints.size() == 1) {
                // first point added, switch fp info
                Aviator.instance.cfg.changeShowFpInfo(FpInfo.NEXT_TP);
            }
        }
        TextView label = findViewById(R.id.altitudeLabel);
        if (Aviator.instance.cfg.usePressureAltitude) {
            // The format string takes the configured QNH value so the label shows the reference
            // used for pressure altitude.
            label.setText(String.format(Locale.getDefault(), getString(R.string.label_pressure_altitude), Aviator.instance.cfg.qnh));
        } else {
            label.setText(R.string.label_gps_altitude);
        }
        updateViews();
        updateStatusView();
        updateAirSpace();
        colorViews();
        Aviator.instance.billing.checkFullVersionStatus();
        // With member tracking off, the empty map makes updateMembers remove every member view
        // still drawn.
        if (!Aviator.instance.cfg.rttEnabled) {
            updateMembers(Collections.emptyMap());
        }
        // loadPOIsToMap(false) does nothing if the POIs are already on the map; removePOIs clears
        // them when the setting is off.
        if (Aviator.instance.cfg.showPoi) {
            loadPOIsToMap(false);
        } else {
            removePOIs();
        }
    }

    /**
     * In contrast mode every instrument field is white. Otherwise each pair of label and value
     * gets its own fixed ARGB color, and the destination pair takes the color of the current
     * FpInfo mode.
     */
    private void colorViews() {
        if (Aviator.instance.cfg.contrastUI) {
            updateViewColor(R.id.altitudeLabel, Color.WHITE);
            updateViewColor(R.id.altitudeView, Color.WHITE);
            updateViewColor(R.id.varioLabel, Color.WHITE);
            updateViewColor(R.id.varioView, Color.WHITE);
            updateViewColor(R.id.speedLabel, Color.WHITE);
            updateViewColor(R.id.speedView, Color.WHITE);
            updateViewColor(R.id.trackLabel, Color.WHITE);
            updateViewColor(R.id.trackView, Color.WHITE);
            updateViewColor(R.id.destDistLabel, Color.WHITE);
            updateViewColor(R.id.destDistView, Color.WHITE);
            updateViewColor(R.id.destTimeLabel, Color.WHITE);
            updateViewColor(R.id.destTimeView, Color.WHITE);
        } else {
            updateViewColor(R.id.altitudeLabel, 0xff00ddff);
            updateViewColor(R.id.altitudeView, 0xff00ddff);
            updateViewColor(R.id.varioLabel, 0xff00ddff);
            updateViewColor(R.id.varioView, 0xff00ddff);
            updateViewColor(R.id.speedLabel, 0xffff8800);
            updateViewColor(R.id.speedView, 0xffff8800);
            updateViewColor(R.id.trackLabel, 0xffaa66cc);
            updateViewColor(R.id.trackView, 0xffaa66cc);
            updateViewColor(R.id.destDistLabel, Aviator.instance.cfg.showFpInfo.color);
            updateViewColor(R.id.destDistView, Aviator.instance.cfg.showFpInfo.color);
            updateViewColor(R.id.destTimeLabel, Aviator.instance.cfg.showFpInfo.color);
            updateViewColor(R.id.destTimeView, Aviator.instance.cfg.showFpInfo.color);
        }
    }

    /**
     * Undoes the full brightness set in onResume by handing screen brightness back to the system.
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        // return brightness to default
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
        super.onPause();
    }

    /**
     * Detaches this activity from the shared flight and Aviator instance so later events do not
     * reach a destroyed screen, and stops member tracking.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        Aviator.instance.flight.setListener(null);
        Aviator.instance.registerActivity(null);
        Aviator.instance.stopRTT();
    }

    /**
     * Called periodically from outside. The foreground check runs directly; everything touching
     * views runs inside runOnUiThread, and only while the window has focus.
     */
    public void update() {
        long currentTime = System.currentTimeMillis();
        // Only during flight, with a nonzero background time and no disableFocus active. While the
        // window has focus the timestamp keeps moving, so the timeout only runs out while the
        // screen is away.
        if (Aviator.instance.flight.isFlying() && Aviator.instance.cfg.backgroundTime != 0 && disableFocusCounter == 0) {
            if (hasWindowFocus()) {
                lastAppInForeground = currentTime;
            }
            // during flight bring the activity back to the foreground after the configured background time
            if (Aviator.instance.flight.isFlying() && currentTime - lastAppInForeground > Aviator.instance.cfg.backgroundTime * 1000) {
                lastAppInForeground = currentTime;
                // bring the app to foreground
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // If the pending intent was cancelled, the exception is swallowed and the next
                // timeout tries again.
                PendingIntent pending = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                try {
                    // Perform the operation associated with our pendingIntent
                    pending.send();
                } catch (PendingIntent.CanceledException e) {
                    // intent is not sent
                }
            }
        }
        if (hasWindowFocus()) {
            // update time view
            runOnUiThread(() -> {
                // update time
                String timeString = "";
                int timeLabelId = R.string.label_time;
                int color = Color.WHITE;
                Calendar now = Calendar.getInstance();
                // The time field shows local time, UTC with a Z suffix, or a countdown to the next
                // of the configured day thresholds. The countdown stays empty until a location
                // exists.
                switch (Aviator.instance.cfg.tvc) {
                    case LOCAL_TIME:
                        timeString = Aviator.instance.timeFormat.format(now.getTime());
                        break;
                    case UTC_TIME:
                        timeString = Aviator.instance.zuluTimeFormat.format(now.getTime()) + " Z";
                        break;
                    case COUNT_DOWN:
                        if (Aviator.instance.lastLocation != null) {
                            // Adds the zone offset before the modulo, so the value is milliseconds
                            // since local midnight, compared directly with timeTB, timeSR, timeSS
                            // and timeTE.
                            long timePlusOffset = now.getTimeInMillis() + TimeZone.getDefault().getOffset(now.getTimeInMillis());
                            long utcDayMillis = timePlusOffset % (24 * 3600 * 1000L); // 3600 seconds in a hour, 1000 milliseconds in a second!
                            long timeInMillisToShow = 0;
                            boolean negative = false;
                            // The thresholds are tested in ascending order, so the first one still
                            // ahead wins. Past timeTE the field shows elapsed time with a minus
                            // sign. Red or yellow colors apply only outside contrast mode.
                            if (utcDayMillis < Aviator.instance.timeTB) {
                                if (!Aviator.instance.cfg.contrastUI) {
                                    color = Color.RED;
                                }
                                timeInMillisToShow = Aviator.instance.timeTB - utcDayMillis;
                                timeLabelId = R.string.label_time_to_tb;
                            } else if (utcDayMillis < Aviator.instance.timeSR) {
                                if (!Aviator.instance.cfg.contrastUI) {
                                    color = Color.YELLOW;
                                }
                                timeInMillisToShow = Aviator.instance.timeSR - utcDayMillis;
                                timeLabelId = R.string.label_time_to_sr;
                            } else if (utcDayMillis < Aviator.instance.timeSS) {
                                timeInMillisToShow = Aviator.instance.timeSS - utcDayMillis;
                                timeLabelId = R.string.label_time_to_ss;
                            } else if (utcDayMillis >= Aviator.instance.timeTE) {
                                if (!Aviator.instance.cfg.contrastUI) {
                                    color = Color.RED;
                                }
                                timeInMillisToShow = utcDayMillis - Aviator.instance.timeTE;
                                timeLabelId = R.string.label_time_after_te;
                                negative = true;
                            } else {
                                if (!Aviator.instance.cfg.contrastUI) {
                                    color = Color.YELLOW;
                                }
                                timeInMillisToShow = Aviator.instance.timeTE - utcDayMillis;
                                timeLabelId = R.string.label_time_to_te;
                            }
                            // Truncates to whole minutes. For example, 5,430,000 ms gives 90
                            // minutes and prints 01:30.
                            long timeInMinutesToShow = timeInMillisToShow / 60000;
                            timeString = (negative ? "-" : "") + String.format(Locale.getDefault(), "%02d:%02d", timeInMinutesToShow / 60, timeInMinutesToShow % 60);
                        }
                        break;
                }
                updateTextView(R.id.timeView, timeString, R.id.timeLabel, timeLabelId, color);

                // remove air space marker after timeout
                if (asMarker != null && System.currentTimeMillis() - markerShowTime > MARKER_SHOW_TIME) {
                    asMarker.remove();
                    asMarker = null;
                }
                if (otherMarker != null && System.currentTimeMillis() - markerShowTime > MARKER_SHOW_TIME) {
                    otherMarker.hideInfoWindow();
                    otherMarker = null;
                }

                // When the refocus delay (mapLocationTime seconds) has passed since the last
                // camera move, a camera more than 100 m from the last fix turns followMe back on.
                // The next updateLocation then recenters; within 100 m only the timer restarts.
                long currentMillis = System.currentTimeMillis();
                // update focus after timeout
                if (Aviator.instance.flight.isFlying() && Aviator.instance.cfg.mapLocationTime != 0
                        && map != null && Aviator.instance.lastLocation != null
                        && currentMillis - lastLocationFocus > Aviator.instance.cfg.mapLocationTime * 1000) {
                    float[] results = new float[1];
                    Location.distanceBetween(Aviator.instance.lastLocation.getLatitude(), Aviator.instance.lastLocation.getLongitude(),
                            map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, results);
                    if (results[0] > 100) {
                        followMe = true;
                    }
                    lastLocationFocus = currentMillis;
                }

                // check full version and show dialog
                int billingDialogId = Aviator.instance.getNextBillingDialogId();
                if (billingDialogId != 0) {
                    if (billingDialogId == 1) {
                        BillingDialogFragment dialog = new BillingDialogFragment();
                        dialog.setIndex(1);
                        dialog.setActivity(this);
                        dialog.show(getFragmentManager(), null);
                        Aviator.instance.cfg.updateLastFullVersionStatus(false);
                    }
                } else {
                    BillingDialogFragment dialog = new BillingDialogFragment();
                    dialog.setIndex(0);
                    dialog.setActivity(this);
                    dialog.show(getFragmentManager(), null);
                }
            });
        }
    }

    // handle taps on the info views
    public void onViewClick(View view) {
        Log.i(TAG, "onViewClick: " + view);
        if (view.getId() == R.id.timeView) {
            Aviator.instance.cfg.changeZuluTime();
        } else if (view.getId() == R.id.altitudeView) {
            Aviator.instance.cfg.changeAltitudeUnit();
            updateViews();
        } else if (view.getId() == R.id.varioView) {
            Aviator.instance.cfg.changeVarioUnit();
            updateViews();
        } else if (view.getId() == R.id.speedView) {
            Aviator.instance.cfg.changeSpeedUnit();
            updateViews();
        } else if (view.getId() == R.id.destDistView) {
            Aviator.instance.cfg.changeDistUnit();
            updateViews();
        } else if (view.getId() == R.id.trackView) {
            // Turns track-up on only when the camera currently points north; any rotated camera
            // goes back to north-up.
            followBearing = map != null && map.getCameraPosition().bearing == 0;
            resetCamera();
        } else if (view.getId() == R.id.destTimeView) {
            Aviator.instance.cfg.changeShowFpInfo(null);
            updateViews();
        } else if (view.getId() == R.id.settingsButton) {
            Intent menuIntent = new Intent(this, MenuActivity.class);
            startActivity(menuIntent);
        }
        // Checked separately from the chain above; a tap on the flight time calls
        // Aviator.instance.blockMove.
        if (view.getId() == R.id.flightTimeView) {
            Aviator.instance.blockMove();
        }
    }

    /**
     * Pressure altitude is written before the status check, so it keeps updating without a
     * location fix. Everything else is skipped unless the location status is OK.
     */
    private void updateViews() {
        if (Aviator.instance.cfg.usePressureAltitude) {
            if (Aviator.instance.pressureSensorAvailable()) {
                updateTextView(R.id.altitudeView, Aviator.instance.cfg.altitudeUnit.print(Aviator.instance.lastPressureAltitude));
            } else {
                updateTextView(R.id.altitudeView, "---");
            }
        }
        if (Aviator.instance.locationStatus != Status.OK) {
            return;
        }
        // update flight time
        Flight flight = Aviator.instance.flight;
        // Flight time is printed in hours and minutes from milliseconds. For example, 5,400,000 ms
        // gives 90 min and prints 1:30, with a " +" suffix while flying.
        long flightTimeMin = (flight.getFlightTime() / 60000);
        updateTextView(R.id.flightTimeView, String.format(Locale.getDefault(), "%d:%02d%s", flightTimeMin / 60, flightTimeMin % 60,
                flight.isFlying() ? " +" : ""));

        if (Aviator.instance.lastLocation != null) {
            // update altitude
            if (!Aviator.instance.cfg.usePressureAltitude) {
                if (Aviator.instance.lastLocation.hasAltitude()) {
                    updateTextView(R.id.altitudeView, Aviator.instance.cfg.altitudeUnit.print(Aviator.instance.lastLocation.getAltitude()));
                } else {
                    updateTextView(R.id.altitudeView, "---");
                }
            }
            // update vario
            if (Aviator.instance.prevLocation != null && Aviator.instance.prevLocation.hasAltitude() && Aviator.instance.lastLocation.hasAltitude()) {
                // Metres divided by milliseconds, times 1000, gives metres per second. For
                // example, a 5 m climb between fixes 2000 ms apart gives 2.5.
                double varioValue = 1000 * (Aviator.instance.lastLocation.getAltitude() - Aviator.instance.prevLocation.getAltitude()) /
                        (Aviator.instance.lastLocation.getTime() - Aviator.instance.prevLocation.getTime());
                updateTextView(R.id.varioView, Aviator.instance.cfg.varioUnit.print(varioValue));
            } else {
                updateTextView(R.id.varioView, "---");
            }
            // update speed
            if (Aviator.instance.lastLocation.hasSpeed()) {
                updateTextView(R.id.speedView, Aviator.instance.cfg.speedUnit.print(Aviator.instance.lastLocation.getSpeed()));
            } else {
                updateTextView(R.id.speedView, "---");
            }
            // update track
            if (Aviator.instance.lastLocation.hasBearing()) {
                // The bearing is truncated to a whole degree and zero-padded to three digits, e.g.
                // 7.9 prints as 007.
                updateTextView(R.id.trackView, String.format(Locale.getDefault(), "%03d \u00B0", (int)Aviator.instance.lastLocation.getBearing()));
            } else {
                updateTextView(R.id.trackView, "--- \u00B0");
            }
            // update destination view
            int nextTurnPointIdx = Math.min(Aviator.instance.flightPlan.leg, Aviator.instance.flightPlan.turnPoints.size() - 1);
            // Double.MAX_VALUE marks that no target exists for the current mode, and the fields
            // then show dashes.
            double dist = Double.MAX_VALUE;
            Position home = Aviator.instance.flight.getStart();
            switch (Aviator.instance.cfg.showFpInfo) {
                case NEXT_TP:
                    if (Aviator.instance.flightPlan.leg < Aviator.instance.flightPlan.turnPoints.size()) {
                        dist = Aviator.instance.flightPlan.nextTPDistance(Aviator.instance.lastLocation, nextTurnPointIdx);
                    }
                    break;
                case DESTINATION:
                    if (!Aviator.instance.flightPlan.turnPoints.isEmpty()) {
                        dist = Aviator.instance.flightPlan.destinationDistance(Aviator.instance.lastLocation, nextTurnPointIdx);
                    }
                    break;
                case HOME:
                    if (home != null) {
                        dist = Aviator.instance.lastLocation.distanceTo(home.getLocation());
                    }
                    break;
            }
            if (dist != Double.MAX_VALUE) {
                updateTextView(R.id.destDistView, Aviator.instance.cfg.distUnit.print(dist),
                        R.id.destDistLabel, Aviator.instance.cfg.showFpInfo.distLabelStringId,
                        Aviator.instance.cfg.contrastUI ? Color.WHITE : Aviator.instance.cfg.showFpInfo.color);
                // estimate time to destination from the speed component towards it
                double azimuth = 180;
                switch (Aviator.instance.cfg.showFpInfo) {
                    case NEXT_TP:
                    case DESTINATION:
                        // Angle between the direction to the target and the current track. In the
                        // HOME case home is non-null, because dist was only set when it was.
                        azimuth = Aviator.instance.flightPlan.nextTPAngle(Aviator.instance.lastLocation, nextTurnPointIdx) - Aviator.instance.lastLocation.getBearing();
                        break;
                    case HOME:
                        azimuth = Aviator.instance.lastLocation.bearingTo(home.getLocation()) - Aviator.instance.lastLocation.getBearing();
                        break;
                }
                // Folds the difference into -180..180. Since cosine is even and 360-periodic, the
                // cosine used below does not change.
                if (azimuth > 180) {
                    azimuth = 360 - azimuth;
                } else if (azimuth < -180) {
                    azimuth = -360 - azimuth;
                }
                // time in seconds plus 30 seconds
                double flightTime = dist / (Aviator.instance.lastLocation.getSpeed() * Math.cos(azimuth / 180 * Math.PI)) + 30;
                double flightTimeHours = flightTime / 3600;
                // 100 hours or more, including an infinite time, is shown as a capped value; a
                // negative time is shown as "...".
                if (flightTimeHours >= 100) {
                    updateTextView(R.id.destTimeView, "> 99:59", R.id.destTimeLabel,
                            Aviator.instance.cfg.showFpInfo.timeLabelStringId,
                            Aviator.instance.cfg.contrastUI ? Color.WHITE : Aviator.instance.cfg.showFpInfo.color);
                } else if (flightTime < 0) {
                    updateTextView(R.id.destTimeView, "...", R.id.destTimeLabel,
                            Aviator.instance.cfg.showFpInfo.timeLabelStringId,
                            Aviator.instance.cfg.contrastUI ? Color.WHITE : Aviator.instance.cfg.showFpInfo.color);
                } else {
                    updateTextView(R.id.destTimeView, String.format(Locale.getDefault(), "%2d:%02d",
                                    (int)flightTimeHours, (int)((flightTime / 60) % 60)), R.id.destTimeLabel,
                            Aviator.instance.cfg.showFpInfo.timeLabelStringId,
                            Aviator.instance.cfg.contrastUI ? Color.WHITE : Aviator.instance.cfg.showFpInfo.color);
                }
            } else {
                updateTextView(R.id.destDistView, "---",
                        R.id.destDistLabel, Aviator.instance.cfg.showFpInfo.distLabelStringId,
                        Aviator.instance.cfg.contrastUI ? Color.WHITE : Aviator.instance.cfg.showFpInfo.color);
                updateTextView(R.id.destTimeView, "---", R.id.destTimeLabel,
                        Aviator.instance.cfg.showFpInfo.timeLabelStringId,
                        Aviator.instance.cfg.contrastUI ? Color.WHITE : Aviator.instance.cfg.showFpInfo.color);
            }
        }

        // update flight progress and situation views
        ((FPVerticalSeekBar)findViewById(R.id.fpProgressView)).update();
        ((VerticalSituationBar)findViewById(R.id.vertSituationView)).update();
    }

    /**
     * Sets the value and its label together in one color, for fields whose label text changes with
     * the mode.
     */
    private void updateTextView(int viewId, String text, int labelId, int labelStringId, int color) {
        TextView view = findViewById(viewId);
        view.setText(text);
        view.setTextColor(color);
        TextView label = findViewById(labelId);
        label.setText(labelStringId);
        label.setTextColor(color);
    }

    private void updateTextView(int viewId, String text) {
        TextView view = findViewById(viewId);
        view.setText(text);
    }

    private void updateViewColor(int viewId, int color) {
        TextView view = findViewById(viewId);
        view.setTextColor(color);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged: " + hasFocus);
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation() {
        if (map != null) {
            // Enable the my location layer if the permission has been granted.
            try {
                map.setMyLocationEnabled(true);
            } catch (SecurityException se) {
                // the map is not accessible. Ignore it
            }
        }
    }

    /**
     * Configures and fills the map once the fragment has it ready. map is only assigned after the
     * flight, plan vector and home vector are created, and it must be set before
     * createStyledMapElements and the load methods, which return early while it is null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i(TAG, "onMapReady");
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setIndoorEnabled(false);
        googleMap.setBuildingsEnabled(true);
        googleMap.setTrafficEnabled(false);
        googleMap.setMinZoomPreference(MAP_ZOOM_MIN);
        googleMap.setMaxZoomPreference(MAP_ZOOM_MAX);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setInfoWindowAdapter(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnInfoWindowLongClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        // Records which style was applied, so onResume can detect a theme change later.
        if (Aviator.instance.cfg.darkTheme) {
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark);
            googleMap.setMapStyle(style);
            darkThemeSet = true;
        } else {
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_light);
            googleMap.setMapStyle(style);
            darkThemeSet = false;
        }
        googleMap.setOnMyLocationButtonClickListener(this);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraMoveListener(this);
        // handle clicks on the compass
        ImageView compassView = findViewById(R.id.mapFragment).findViewWithTag("GoogleMapCompass");
        compassView.setOnClickListener(this);
        // show last flight on the map
        flightVW.show(googleMap);
        // flight plan vector
        PolylineOptions options = new PolylineOptions().color(Color.GREEN).width(3);
        // Created empty; updateLocation and buildFlightPlan fill it from fpPolygon.
        fpVector = googleMap.addPolyline(options);
        // show start if present
        Position home = Aviator.instance.flight.getStart();
        if (home != null) {
            options = new PolylineOptions().color(Color.rgb(255, 128, 128)).width(3);
            vectorHome = googleMap.addPolyline(options);
            // Both ends start at the start position; updateLocation replaces index 0 with the
            // current position.
            vHomePoints = new ArrayList<>(2);
            vHomePoints.add(home.pos);
            vHomePoints.add(home.pos);
            vectorHome = googleMap.addPolyline(options);
        }
        map = googleMap;
        createStyledMapElements();
        // build flight plan to map
        buildFlightPlan();
        loadAirspaceToMap();
        loadAerodromesToMap();
        loadPointsToMap();
        if (Aviator.instance.cfg.showPoi) {
            loadPOIsToMap(false);
        }
        // enable location button
        enableMyLocation();
    }

    /**
     * Removes the old track-ahead lines and adds new ones in the theme color. Both point lists
     * hold 0,0 placeholders until the next fix, so updateLocation can set indexes 0 and 1.
     */
    private void createStyledMapElements() {
        if (vector23 != null) {
            vector23.remove();
        }
        if (vector01 != null) {
            vector01.remove();
        }
        if (map != null) {
            PolylineOptions options = new PolylineOptions().color(Aviator.instance.cfg.darkTheme ? Color.WHITE : Color.BLACK).width(12.5f);
            vector01 = map.addPolyline(options);
            v01Points = new ArrayList<>(2);
            v01Points.add(new LatLng(0, 0));
            v01Points.add(new LatLng(0, 0));
            options = new PolylineOptions().color(Aviator.instance.cfg.darkTheme ? Color.WHITE : Color.BLACK).width(12.5f);
            vector23 = map.addPolyline(options);
            v23Points = new ArrayList<>(2);
            v23Points.add(new LatLng(0, 0));
            v23Points.add(new LatLng(0, 0));
        }
    }

    /**
     * Returning true consumes the tap, so only this code's own recentering and zoom reset runs.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        followMe = true;
        resetCamera();
        return true;
    }

    /**
     * Only user gestures stop following; camera moves started by this code keep followMe as it is.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            followMe = false;
        }
    }

    /**
     * Any camera motion restarts the refocus delay checked in update().
     */
    @Override
    public void onCameraMove() {
        lastLocationFocus = System.currentTimeMillis();
    }

    /**
     * Lists the airspaces under the tapped point in an info window. Polygons already on the map
     * are checked again with the same lower-limit filter used when they were loaded.
     */
    @Override
    public void onMapClick(LatLng pos) {
        Log.i(TAG, "onMapClick " + pos + "; asMarker = " + asMarker);
        if (asMarker != null) {
            asMarker.remove();
            asMarker = null;
        }
        if (otherMarker != null) {
            otherMarker.hideInfoWindow();
            otherMarker = null;
        }
        if (Aviator.instance.airSpace == null) {
            return;
        }
        // collect air spaces for this point
        List<AirSpace> spaces = new LinkedList<>();
        if (airSpacePolygons != null) {
            for (Polygon airSpaceP : airSpacePolygons) {
                AirSpace as = (AirSpace)airSpaceP.getTag();
                if (as != null) {
                    // FL limits are compared to the filter directly, while AMSL limits are divided
                    // by 100 first: 4500 becomes 45 and passes a filter of 65. AGL and unknown
                    // limits always pass.
                    if ((as.lowType == AirSpace.AltitudeType.FL && as.low < Aviator.instance.cfg.topFLFilter) ||
                            (as.lowType == AirSpace.AltitudeType.AMSL && as.low / 100 < Aviator.instance.cfg.topFLFilter) ||
                            as.lowType == AirSpace.AltitudeType.AGL || as.lowType == AirSpace.AltitudeType.UNKNOWN) {
                        // Treats polygon edges as non-geodesic when testing whether the point is
                        // inside.
                        if (PolyUtil.containsLocation(pos, as.points, false)) {
                            spaces.add(as);
                        }
                    }
                }
            }
        }
        // Sorted with AirSpace.compareTo, so the listed order follows that comparison.
        spaces.sort(AirSpace::compareTo);
        Log.i(TAG, "onMapClick. Air spaces " + spaces.size());
        MarkerOptions options = new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromResource(R.drawable.nothing));
        if (!spaces.isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (AirSpace as : spaces) {
                // Entries are separated by HTML line breaks, because getInfoContents renders the
                // title through Html.fromHtml.
                if (text.length() > 0) {
                    text.append("<br/>\n");
                }
                text.append(as.getMarkerText(Aviator.instance.cfg.altitudeUnit));
            }
            options.title(text.toString());
        } else {
            // Integer.MAX_VALUE means no level filter, so the message carries no level.
            if (Aviator.instance.cfg.topFLFilter == Integer.MAX_VALUE) {
                options.title(getString(R.string.no_airspace));
            } else {
                options.title(String.format(Locale.getDefault(), getString(R.string.no_airspace_below), Aviator.instance.cfg.topFLFilter));
            }
        }
        // The marker uses the R.drawable.nothing icon and exists to anchor the info window at the
        // tap; its time starts the shared timeout.
        asMarker = map.addMarker(options);
        asMarker.showInfoWindow();
        markerShowTime = System.currentTimeMillis();
        Log.i(TAG, "onMapClick. asMarker = " + asMarker);
    }

    /**
     * The location menu is only available on the ground; during flight a message is shown instead.
     */
    @Override
    public void onMapLongClick(LatLng pos) {
        Log.i(TAG, "onMapLongClick " + pos);
        if (Aviator.instance.flight.isFlying()) {
            Log.i(TAG, "onMapLongClick ignored during flight");
            Toast.makeText(this, getText(R.string.map_menu_not_avlbl), Toast.LENGTH_LONG).show();
            return;
        }
        DialogFragment menu = new LocMenuDialogFragment(this, pos);
        menu.show(getSupportFragmentManager(), "LOC_MENU");
    }

    /**
     * Acts as a toggle: tapping a marker with an open window closes it, and tapping any other
     * marker opens its window, makes it otherMarker and drops the airspace tap marker. Returning
     * true suppresses the map's default behavior.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.i(TAG, "onMarkerClick " + marker + ", shown = " + marker.isInfoWindowShown());
        if (marker.isInfoWindowShown()) {
            if (marker == asMarker) {
                asMarker.remove();
                asMarker = null;
            } else if (marker == otherMarker) {
                otherMarker.hideInfoWindow();
                otherMarker = null;
            }
        } else {
            marker.showInfoWindow();
            otherMarker = marker;
            markerShowTime = System.currentTimeMillis();
            if (asMarker != null) {
                asMarker.remove();
                asMarker = null;
            }
        }
        return true;
    }

    /**
     * Returning null keeps the default window frame and puts only getInfoContents inside it.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Centers the camera on the marker at the current zoom before building the contents. followMe
     * is forced on only for that one move and then cleared, so the next fix does not pull the
     * camera back.
     */
    @Override
    public View getInfoContents(Marker marker) {
        Log.i(TAG, "getInfoContents " + marker);
        // center map before create info view
        followMe = true;
        Location newFocus = new Location((String)null);
        newFocus.setLatitude(marker.getPosition().latitude);
        newFocus.setLongitude(marker.getPosition().longitude);
        resetCamera(newFocus, false);
        followMe = false;
        // create text view
        LayoutInflater inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infowindow = inflater.inflate(R.layout.layout_marker_view, null);
        String text = marker.getTitle();
        // The text comes from the tag type: aerodromes, turn points and MarkerStringBuilder tags
        // build their own; any other tag or no tag uses the marker title.
        if (marker.getTag() != null) {
            if (marker.getTag() instanceof Aerodrome) {
                text = ((Aerodrome)marker.getTag()).getMarkerText1(getString(R.string.elevation), Aviator.instance.cfg.altitudeUnit);
            } else if (marker.getTag() instanceof TurnPoint) {
                text = ((TurnPoint)marker.getTag()).getMarkerText();
            } else if (marker.getTag() instanceof MarkerStringBuilder) {
                text = ((MarkerStringBuilder)marker.getTag()).buildMarkerString();
            }
        }
        ((TextView)infowindow.findViewById(R.id.marker_view)).setText(Html.fromHtml(text));
        return infowindow;
    }

    /**
     * An open airspace tap marker is removed first. An aerodrome window with runways is replaced
     * by a second marker at the same place, whose MarkerStringBuilder tag supplies the second page
     * of text. Any other window just closes.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        Log.i(TAG, "onInfoWindowClick " + marker.getTitle());
        if (asMarker != null) {
            asMarker.remove();
            asMarker = null;
        } else if (marker.equals(otherMarker)) {
            otherMarker.hideInfoWindow();
            if (otherMarker.getTag() != null && otherMarker.getTag() instanceof Aerodrome) {
                Aerodrome aid = (Aerodrome)otherMarker.getTag();
                if (!aid.runways.isEmpty()) {
                    MarkerOptions options = new MarkerOptions().position(new LatLng(aid.lat, aid.lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.nothing));
                    otherMarker = map.addMarker(options);
                    // That tag is not an Aerodrome, so a further click on this window takes the
                    // else branch and clears otherMarker.
                    otherMarker.setTag((MarkerStringBuilder)() -> aid.getMarkerText2(MainActivity.this));
                    otherMarker.showInfoWindow();
                } else {
                    otherMarker = null;
                }
            } else {
                otherMarker = null;
            }
        } else {
            marker.hideInfoWindow();
        }
    }

    /**
     * Only the window of the marker tapped last opens a location menu, and only for POI, aerodrome
     * or turn point tags; point markers qualify too because their tags are POIs.
     */
    @Override
    public void onInfoWindowLongClick(Marker marker) {
        Log.i(TAG, "onInfoWindowLongClick " + marker.getTitle());
        if (marker.equals(otherMarker) && otherMarker.getTag() != null &&
                (otherMarker.getTag() instanceof POI || otherMarker.getTag() instanceof Aerodrome || otherMarker.getTag() instanceof TurnPoint)) {
            marker.hideInfoWindow();
            DialogFragment menu;
            if (otherMarker.getTag() instanceof POI) {
                POI poi = (POI) otherMarker.getTag();
                menu = new LocMenuDialogFragment(this, poi);
            } else if (otherMarker.getTag() instanceof TurnPoint) {
                TurnPoint tp = (TurnPoint) otherMarker.getTag();
                menu = new LocMenuDialogFragment(this, tp);
            } else {
                Aerodrome aid = (Aerodrome) otherMarker.getTag();
                menu = new LocMenuDialogFragment(this, aid);
            }
            menu.show(getSupportFragmentManager(), "POI_MENU");
        }
    }

    /**
     * Reached from the compass click: switches to north-up and recenters.
     */
    @Override
    public void onClick(View view) {
        followBearing = false;
        resetCamera();
    }

    /**
     * called when location source has new location
     */
    public void updateLocation(Location loc, LatLng pos) {
        // show position on map
        if (map != null) {
            // update track vectors
            if (v01Points != null) {
                if (loc.hasSpeed() && loc.hasBearing()) {
                    double len = loc.getSpeed() * 60; // how many meters to travel in one minute
                    v01Points.set(0, pos);
                    v01Points.set(1, AIXMParser.move(pos.latitude, pos.longitude, len, loc.getBearing()));
                    v23Points.set(0, AIXMParser.move(pos.latitude, pos.longitude, 2 * len, loc.getBearing()));
                    v23Points.set(1, AIXMParser.move(pos.latitude, pos.longitude, 3 * len, loc.getBearing()));
                } else {
                    v01Points.set(0, pos);
                    v01Points.set(1, pos);
                    v23Points.set(0, pos);
                    v23Points.set(1, pos);
                }
                vector01.setPoints(v01Points);
                vector23.setPoints(v23Points);
            }

            // resetCamera() also restores the default zoom on each followed fix.
            if (followMe) {
                resetCamera();
                lastLocationFocus = loc.getTime();
            }
            // The first fix jumps to the position without animation at the default zoom and turns
            // following on.
            if (!initMoveCamera) {
                initMoveCamera = true;
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(pos)
                        .zoom(Aviator.instance.cfg.defaultMapZoom).build());
                map.moveCamera(cameraUpdate);
                lastLocationFocus = loc.getTime();
                followMe = true;
            }
            // show changes to flight plan
            if (Aviator.instance.flightPlan.isModified()) {
                buildFlightPlan();
                // Once the plan has ended, a next-turn-point display falls back to the
                // destination.
                if (Aviator.instance.flightPlan.ended()) {
                    if (Aviator.instance.cfg.showFpInfo == FpInfo.NEXT_TP) {
                        Aviator.instance.cfg.showFpInfo = FpInfo.DESTINATION;
                    }
                }
            }
            // move the start of the flight plan vector to the current position
            fpPolygon.set(0, pos);
            if (fpVector != null) {
                fpVector.setPoints(fpPolygon);
            }
            // update home vector
            if (vectorHome != null && vHomePoints != null) {
                vHomePoints.set(0, pos);
                vectorHome.setPoints(vHomePoints);
            } else {
                Position home = Aviator.instance.flight.getStart();
                if (home != null) {
                    PolylineOptions options = new PolylineOptions().color(Color.rgb(255, 128, 128)).width(3);
                    vectorHome = map.addPolyline(options);
                    vHomePoints = new ArrayList<>(2);
                    vHomePoints.add(pos);
                    vHomePoints.add(home.pos);
                    vectorHome = map.addPolyline(options);
                }
            }
        }
        // update views
        runOnUiThread(this::updateViews);
    }

    /**
     * The current tilt is always kept. When following, the camera moves to the location, with
     * either the default or the current zoom; otherwise it stays where it is. Bearing is the track
     * in track-up mode, 0 in north-up, or unchanged when track-up has no bearing. Does nothing
     * without a map or location.
     */
    private void resetCamera(Location location, boolean setDefaultZoom) {
        if (map == null || location == null) {
            return;
        }
        CameraPosition p = map.getCameraPosition();
        CameraPosition.Builder builder = new CameraPosition.Builder().tilt(p.tilt);
        if (followMe) {
            builder.target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(setDefaultZoom ? Aviator.instance.cfg.defaultMapZoom : p.zoom);
        } else {
            builder.target(p.target).zoom(p.zoom);
        }
        if (followBearing && location.hasBearing()) {
            builder.bearing(location.getBearing());
        } else if (!followBearing) {
            builder.bearing(0);
        } else {
            builder.bearing(map.getCameraPosition().bearing);
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());
        map.animateCamera(cameraUpdate);
    }

    /**
     * Uses the last fix and the default zoom.
     */
    private void resetCamera() {
        resetCamera(Aviator.instance.lastLocation, true);
    }

    /**
     * called when loaded new air space to replace polygons on the map
     */
    public void setNewAirSpace() {
        runOnUiThread(() -> {
            if (asMarker != null) {
                asMarker.remove();
                asMarker = null;
            }
            if (airSpacePolygons != null) {
                for (Polygon p : airSpacePolygons) {
                    p.remove();
                }
                airSpacePolygons.clear();
                airSpacePolygons = null;
            }
            loadAirspaceToMap();
        });
    }

    /**
     * load air space polygons to the map
     */
    public void loadAirspaceToMap() {
        if (Aviator.instance.airSpace == null || Aviator.instance.airSpace.isEmpty() || map == null) {
            return;
        }
        airSpacePolygons = new ArrayList<>(Aviator.instance.airSpace.size());
        for (AirSpace as : Aviator.instance.airSpace) {
            if (as.type == null) {
                Log.w(TAG, "Invalid space, unknown type - " + as.name);
                continue;
            }
            if (as.points.isEmpty()) {
                Log.w(TAG, "Invalid space, no space defined - " + as.name);
                continue;
            }
            if ((as.lowType == AirSpace.AltitudeType.FL && as.low < Aviator.instance.cfg.topFLFilter) ||
                    (as.lowType == AirSpace.AltitudeType.AMSL && as.low / 100 < Aviator.instance.cfg.topFLFilter) ||
                    as.lowType == AirSpace.AltitudeType.AGL || as.lowType == AirSpace.AltitudeType.UNKNOWN) {
                PolygonOptions options = new PolygonOptions();
                if (((as.type == AirSpace.Type.TRA || as.type == AirSpace.Type.TRA_GA || as.type == AirSpace.Type.TSA) && !as.active)) {
                    options.fillColor(AirSpace.Type.INACTIVE.fillColor);
                    options.strokeColor(AirSpace.Type.INACTIVE.strokeColor);
                    options.strokeWidth(AirSpace.Type.INACTIVE.strokeWidth);
                    options.strokePattern(AirSpace.Type.INACTIVE.strokePattern);
                } else {
                    options.fillColor(as.type.fillColor);
                    options.strokeColor(as.type.strokeColor);
                    options.strokeWidth(as.type.strokeWidth);
                    if (as.type.strokePattern != null) {
                        options.strokePattern(as.type.strokePattern);
                    }
                }
                options.addAll(as.points);
                Polygon p = map.addPolygon(options);
                p.setTag(as);
                airSpacePolygons.add(p);
            }
        }
    }

    /**
     * called when loaded new aerodromes to replace markers on the map
     */
    public void setNewAerodromes() {
        runOnUiThread(() -> {
            if (asMarker != null) {
                asMarker.remove();
                asMarker = null;
            }
            if (aerodromeMarkers != null) {
                for (Marker m : aerodromeMarkers) {
                    m.remove();
                }
                aerodromeMarkers.clear();
                aerodromeMarkers = null;
            }
            loadAerodromesToMap();
        });
    }

    /**
     * load aerodromes to the map and show icons
     */
    public void loadAerodromesToMap() {
        if (Aviator.instance.aerodromes == null || Aviator.instance.aerodromes.isEmpty() || map == null) {
            return;
        }
        aerodromeMarkers = new HashSet<>(Aviator.instance.aerodromes.size());
        for (Aerodrome aid : Aviator.instance.aerodromes) {
            MarkerOptions options = new MarkerOptions().position(new LatLng(aid.lat, aid.lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.runway0))
                    .anchor(0.5f, 0.5f).rotation(60).infoWindowAnchor(0.5f, 0.5f);
            Marker m = map.addMarker(options);
            m.setTag(aid);
            aerodromeMarkers.add(m);
        }
    }

    /**
     * Runs on the UI thread, drops the open tap marker and every old point marker, then draws the
     * current points.
     */
    public void setNewPoints() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (asMarker != null) {
                    asMarker.remove();
                    asMarker = null;
                }
                if (pointMarkers != null) {
                    for (Marker m : pointMarkers) {
                        m.remove();
                    }
                    pointMarkers.clear();
                    pointMarkers = null;
                }
                loadPointsToMap();
            }
        });
    }

    /**
     * load points to the map
     */
    public void loadPointsToMap() {
        if (Aviator.instance.points == null || Aviator.instance.points.isEmpty() || map == null) {
            return;
        }
        pointMarkers = new HashSet<>(Aviator.instance.points.size());
        IconGenerator iconGen = new IconGenerator(this);
        View view = getLayoutInflater().inflate(R.layout.layout_map_point, null);
        iconGen.setContentView(view);
        for (POI point : Aviator.instance.points) {
            MarkerOptions options = new MarkerOptions().position(new LatLng(point.lat, point.lon)).title(point.name).anchor(0.5f, 1f);
            ((TextView)(((ViewGroup)view).getChildAt(0))).setText(point.name != null ? point.name : point.id);
            options.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(point.id)));
            Marker m = map.addMarker(options);
            m.setTag(point);
            pointMarkers.add(m);
        }
    }

    /**
     * Adds violet markers for all POIs unless they are already shown; remove=true forces the old
     * markers out and rebuilds them. The marker work runs on the UI thread.
     */
    public void loadPOIsToMap(boolean remove) {
        if (Aviator.instance.pois == null || Aviator.instance.pois.isEmpty() || map == null) {
            return;
        }
        if (poisMarkers == null || remove) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (remove) {
                        removePOIs();
                    }
                    poisMarkers = new HashSet<>(Aviator.instance.pois.size());
                    for (POI poi : Aviator.instance.pois) {
                        MarkerOptions options = new MarkerOptions().position(new LatLng(poi.lat, poi.lon)).title(poi.name).
                                icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                        Marker m = map.addMarker(options);
                        m.setTag(poi);
                        poisMarkers.add(m);
                    }
                }
            });
        }
    }

    /**
     * Setting poisMarkers to null lets the next loadPOIsToMap(false) draw the POIs again.
     */
    public void removePOIs() {
        if (poisMarkers == null) {
            return;
        }
        for (Marker m : poisMarkers) {
            m.remove();
        }
        poisMarkers = null;
    }

    /**
     * called when new flight selected to replot flight on the map
     */
    public void newFlight(Flight newFlight, boolean focusStart) {
        flightVW.newFlight(newFlight);
        // update home position
        Position home = newFlight.getStart();
        if (home != null && vectorHome != null && vHomePoints != null) {
            vHomePoints.set(1, home.pos);
            vectorHome.setPoints(vHomePoints);
        }
        // center the map on the start of the flight, if it has one
        if (focusStart && home != null) {
            followMe = true;
            Location newFocus = new Location((String)null);
            newFocus.setLatitude(home.pos.latitude);
            newFocus.setLongitude(home.pos.longitude);
            resetCamera(newFocus, false);
            followMe = false;
        }
    }

    /**
     * Restyles only TRA, TRA_GA and TSA polygons to match their active flag. The fill color
     * comparison skips polygons that already have the right style.
     */
    private void updateAirSpace() {
        if (airSpacePolygons == null) {
            return;
        }
        // search for active space and change the color
        for (Polygon p : airSpacePolygons) {
            AirSpace as = (AirSpace)p.getTag();
            if (as.type == AirSpace.Type.TRA || as.type == AirSpace.Type.TRA_GA || as.type == AirSpace.Type.TSA) {
                if (as.active) {
                    if (p.getFillColor() != as.type.fillColor) {
                        p.setFillColor(as.type.fillColor);
                        p.setStrokeColor(as.type.strokeColor);
                        p.setStrokeWidth(as.type.strokeWidth);
                        if (as.type.strokePattern != null) {
                            p.setStrokePattern(as.type.strokePattern);
                        }
                    }
                } else {
                    if (p.getFillColor() != AirSpace.Type.INACTIVE.fillColor) {
                        p.setFillColor(AirSpace.Type.INACTIVE.fillColor);
                        p.setStrokeColor(AirSpace.Type.INACTIVE.strokeColor);
                        p.setStrokeWidth(AirSpace.Type.INACTIVE.strokeWidth);
                        p.setStrokePattern(AirSpace.Type.INACTIVE.strokePattern);
                    }
                }
            }
        }
    }

    /**
     * put flight plan on the map
     */
    public void buildFlightPlan() {
        if (fpMarkers != null) {
            for (Marker m : fpMarkers) {
                m.remove();
            }
            fpMarkers.clear();
        }
        LatLng position = fpPolygon.get(0);
        fpPolygon.clear();
        fpPolygon.add(position);
        for (int i = 0; i < Aviator.instance.flightPlan.turnPoints.size(); i++) {
            TurnPoint tp = Aviator.instance.flightPlan.turnPoints.get(i);
            // Without a map, only fpPolygon is rebuilt; onMapReady calls this again once the map
            // exists.
            if (map != null) {
                MarkerOptions options = new MarkerOptions().position(tp.getPos()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                Marker m = map.addMarker(options);
                m.setTag(tp);
                fpMarkers.add(m);
            }
            if (i >= Aviator.instance.flightPlan.leg) {
                fpPolygon.add(tp.getPos());
            }
        }
        if (map != null && fpVector != null) {
            fpVector.setPoints(fpPolygon); // reset fp vector
        }
        // Clears the plan's modified flag, so onResume and updateLocation do not rebuild the same
        // plan again.
        Aviator.instance.flightPlan.resetModified();
        // reset home vector because of changes in the flight plan
        if (vectorHome != null) {
            vectorHome.remove();
            vectorHome = null;
            vHomePoints = null;
        }
        updateViews();
    }

    /**
     * increase or decrease disable focus
     */
    public void disableFocus(boolean disable) {
        if (disable) {
            disableFocusCounter++;
        } else {
            disableFocusCounter--;
        }
    }

    // show if located inside any air space
    public void updateStatusView() {
        runOnUiThread(() -> {
            StringBuilder status = new StringBuilder();
            // show if entered into any air space
            if (Aviator.instance.lastLocation != null && Aviator.instance.airSpace != null) {
                Set<AirSpace> spaces = new HashSet<>();
                for (AirSpace as : Aviator.instance.airSpace) {
                    if (as.isInsideHorizontal(Aviator.instance.lastLocation.getLatitude(), Aviator.instance.lastLocation.getLongitude())) {
                        float lowAlt = (float)as.getAbsoluteLowAltitude(Aviator.instance.lastGroundElevation);
                        float highAlt = (float)as.getAbsoluteHighAltitude(Aviator.instance.lastGroundElevation);
                        if (Aviator.instance.lastLocation.hasAltitude() && Aviator.instance.lastLocation.getAltitude() >= lowAlt && Aviator.instance.lastLocation.getAltitude() <= highAlt) {
                            spaces.add(as);
                        }
                    }
                }
                if (!spaces.isEmpty()) {
                    if (spaces.size() == 1) {
                        ((AirSpace)(spaces.toArray()[0])).buildName(status);
                    } else {
                        boolean first = true;
                        for (AirSpace as : spaces) {
                            if (first) {
                                first = false;
                            } else {
                                status.append("/");
                            }
                            as.buildName(status);
                        }
                    }
                    status.append(" | ");
                }
            }
            status.append(Aviator.instance.locationStatusString);
            updateTextView(R.id.statusView, status.toString());
        });
    }

    /**
     * Updates the views of members still present and removes those that are gone. Matched nicks
     * are removed from the passed map, which is therefore modified, so the second pass creates
     * views only for new nicks. For example, old views A and B with incoming B and C give updated
     * B, removed A and new C.
     */
    public void updateMembers(Map<String, Member> members) {
        if (map == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<MemberView> newList = new LinkedList<>();
                // first - try to update known members
                if (MainActivity.this.members != null) {
                    for (MemberView mv : MainActivity.this.members) {
                        Member m = members.get(mv.getNick());
                        if (m != null) {
                            mv.update(m, map, MainActivity.this);
                            newList.add(mv);
                            members.remove(mv.getNick());
                        }
                    }
                    List<MemberView> removeList = new LinkedList<>(MainActivity.this.members);
                    for (MemberView mv : newList) {
                        removeList.remove(mv);
                    }
                    for (MemberView mv : removeList) {
                        mv.remove();
                    }
                }
                // second - create one view for new member
                for (String nick : members.keySet()) {
                    Member m = members.get(nick);
                    MemberView mv = new MemberView(nick);
                    mv.update(m, map, MainActivity.this);
                    newList.add(mv);
                }
                MainActivity.this.members = newList;
            }
        });
    }

    @Override
    public void fullVersionPurchased() {

    }

    @Override
    public void fullVersionPurchaseError() {

    }

    @Override
    public void fullVersionPurchaseCanceled() {

    }

    /**
     * Gives the billing code this activity through the FVBillingResult interface.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
