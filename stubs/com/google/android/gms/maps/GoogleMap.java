/*
 * Stand-in for the Google Maps SDK's GoogleMap. The real map and its renderer live in Google Play
 * services, which these machines lack. This one draws no tiles: it keeps the markers, polylines and
 * polygons added to it, the camera and the listeners, and turns touches on the fragment's
 * view into the map's events with a plain linear projection around the camera: 256 * 2^zoom pixels
 * per 360 degrees, turned by the camera bearing.
 *
 * Beyond the real API, tests may use getMarkers, getPolylines, getPolygons, getInfoWindowMarker,
 * getInfoWindowView, tap and longPress.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps what the app adds and sets without drawing tiles: map type, indoor, buildings and traffic
 * are only stored. Touches on the fragment's view go through a GestureDetector to tapped, the
 * long-click listener or moveTo. Every listener is called synchronously inside the touch or camera
 * call that triggers it.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final FrameLayout view;
    private final ImageView myLocationButton;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private float minZoom = 2;
    private float maxZoom = 21;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;
    private boolean trafficEnabled;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveListener cameraMoveListener;

    GoogleMap(FrameLayout view) {
        this.view = view;
        Context context = view.getContext();

        ImageView compass = new ImageView(context);
        compass.setImageResource(android.R.drawable.ic_menu_compass);
        compass.setTag("GoogleMapCompass");
        view.addView(compass, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        // shown while the my location layer is enabled
        myLocationButton = new ImageView(context);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setTag("GoogleMapMyLocationButton");
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(v -> {
            if (myLocationButtonClickListener != null) {
                // The return value is ignored. When the listener returns false, the real map moves
                // the camera to the user's location, but this stub has no location to move to.
                myLocationButtonClickListener.onMyLocationButtonClick();
            }
        });
        view.addView(myLocationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tapped(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mapLongClickListener != null) {
                    mapLongClickListener.onMapLongClick(fromScreen(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // dragging moves the camera the other way
                LatLng target = fromScreen(view.getWidth() / 2f + distanceX, view.getHeight() / 2f + distanceY);
                // Each scroll event reports onCameraMoveStarted again. The real map reports it
                // once when a gesture starts and then only calls onCameraMove.
                moveTo(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing),
                        OnCameraMoveStartedListener.REASON_GESTURE);
                return true;
            }
        });
        // no double taps: every tap counts
        detector.setOnDoubleTapListener(null);
        view.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        camera = clamp(camera);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        camera = clamp(camera);
    }

    public boolean setMapStyle(MapStyleOptions style) {
        // Always returns true and drops the style, while the real map returns false when it cannot
        // parse the style.
        return true;
    }

    /**
     * Like the real map, this needs the location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs the location permission");
        }
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        infoWindowLongClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        return polygon;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.position, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * No animation here: the camera is at its new position when this returns.
     */
    public void animateCamera(CameraUpdate update) {
        moveTo(update.position, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    private void moveTo(CameraPosition position, int reason) {
        camera = clamp(position);
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    private CameraPosition clamp(CameraPosition p) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, p.zoom));
        return zoom == p.zoom ? p : new CameraPosition(p.target, zoom, p.tilt, p.bearing);
    }

    /**
     * Called by Marker.showInfoWindow: asks the InfoWindowAdapter for the view and shows it over
     * the map, its bottom centre on the marker. Only one info window is shown at a time.
     */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow(infoWindowMarker);
        Context context = view.getContext();
        View content = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        boolean framed = content == null;
        if (content == null && infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoContents(marker);
        }
        if (content == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView text = new TextView(context);
            text.setText(marker.getTitle());
            content = text;
        }
        FrameLayout window = new FrameLayout(context);
        if (framed) {
            window.setBackgroundColor(Color.WHITE);
        }
        window.addView(content);
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        window.setOnLongClickListener(v -> {
            if (infoWindowLongClickListener != null) {
                infoWindowLongClickListener.onInfoWindowLongClick(marker);
            }
            return true;
        });
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The window sits on the marker's position itself and ignores the icon's height and
        // infoWindowAnchor. The real map places it above the icon at the info window anchor, which
        // by default is the icon's top centre.
        float[] at = screenXY(marker.getPosition());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = Math.round(at[0]) - window.getMeasuredWidth() / 2;
        lp.topMargin = Math.round(at[1]) - window.getMeasuredHeight();
        view.addView(window, lp);
        infoWindowMarker = marker;
        infoWindowView = window;
    }

    /**
     * Called by Marker.hideInfoWindow and Marker.remove.
     */
    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker && marker != null) {
            view.removeView(infoWindowView);
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    // A tap on a marker's icon goes to the marker (the last added on top), elsewhere to the map.
    private void tapped(float x, float y) {
        Context context = view.getContext();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            float[] at = screenXY(marker.getPosition());
            if (marker.isHit(context, at[0], at[1], x, y)) {
                // With no listener, or one that returns false, only the info window opens. By
                // default the real map also moves the camera to the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        hideInfoWindow(infoWindowMarker);
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    private double pixelsPerDegree() {
        // The same scale is used for latitude and longitude, and camera.tilt is never read. The
        // real map uses a Mercator projection, which stretches latitudes away from the equator and
        // tilts the view.
        return 256 * Math.pow(2, camera.zoom) / 360;
    }

    private float[] screenXY(LatLng pos) {
        double ppd = pixelsPerDegree();
        double b = Math.toRadians(camera.bearing);
        double east = (pos.longitude - camera.target.longitude) * ppd;
        double north = (pos.latitude - camera.target.latitude) * ppd;
        double right = east * Math.cos(b) - north * Math.sin(b);
        double up = east * Math.sin(b) + north * Math.cos(b);
        return new float[] {(float) (view.getWidth() / 2.0 + right), (float) (view.getHeight() / 2.0 - up)};
    }

    private LatLng fromScreen(float x, float y) {
        double ppd = pixelsPerDegree();
        double b = Math.toRadians(camera.bearing);
        double right = x - view.getWidth() / 2.0;
        double up = view.getHeight() / 2.0 - y;
        double north = up * Math.cos(b) - right * Math.sin(b);
        double east = up * Math.sin(b) + right * Math.cos(b);
        return new LatLng(camera.target.latitude + north / ppd, camera.target.longitude + east / ppd);
    }

    // For tests: the markers, polylines and polygons now on the map, in the order added.

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(new ArrayList<>(polygons));
    }

    /**
     * For tests: the marker whose info window is shown, or null.
     */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /**
     * For tests: the shown info window (tap it with performClick, long-press with performLongClick).
     */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /**
     * For tests: a finger tap on the map's view where pos is shown.
     */
    public void tap(LatLng pos) {
        float[] at = screenXY(pos);
        long now = SystemClock.uptimeMillis();
        touch(now, now, MotionEvent.ACTION_DOWN, at);
        touch(now, now, MotionEvent.ACTION_UP, at);
    }

    /**
     * For tests: puts a finger on the map's view where pos is shown and lifts it after the long
     * press time. The main looper must then run a second on (Robolectric:
     * shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))).
     */
    public void longPress(LatLng pos) {
        float[] at = screenXY(pos);
        long down = SystemClock.uptimeMillis();
        long up = down + 2L * (ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout());
        touch(down, down, MotionEvent.ACTION_DOWN, at);
        new Handler(Looper.getMainLooper()).postAtTime(() -> touch(down, up, MotionEvent.ACTION_UP, at), up);
    }

    private void touch(long downTime, long time, int action, float[] at) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, at[0], at[1], 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
