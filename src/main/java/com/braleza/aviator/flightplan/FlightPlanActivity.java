/*
 * Shows the app's current flight plan in a list and offers help, adding a turn point through the
 * Places autocomplete screen, and loading a plan file through the system file picker. The screens
 * it starts report back in onActivityResult, told apart by request code. A chosen file goes to
 * FlightPlanParser with this activity as its BackgroundLoader, and loadingFPFinished or
 * loadingFailed then post their UI work through runOnUiThread. setupViews runs from onResume and
 * again from onCreateOptionsMenu, because the menu it enables or greys out may not exist yet when
 * the activity resumes.
 */
package com.braleza.aviator.flightplan;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.HelpActivity;
import com.braleza.aviator.R;
import com.braleza.aviator.airspace.Aerodrome;
import com.braleza.aviator.airspace.AirSpace;
import com.braleza.aviator.airspace.BackgroundLoader;
import com.braleza.aviator.airspace.POI;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FlightPlanActivity extends Activity implements BackgroundLoader, View.OnClickListener {
    /**
     * Request codes that tell onActivityResult which started screen is answering.
     */
    private static final int REQUEST_CODE_ADD_POINT = 1;
    private static final int REQUEST_CODE_READ_FP = 0;
    private static final String PLACES_API_KEY = "YOUR_PLACES_API_KEY";

    private static final String TAG = FlightPlanActivity.class.getSimpleName();

    FlightPlanAdapter adapter;
    Menu actions;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_plan);

        // Initialize the Places SDK
        Places.initialize(this, PLACES_API_KEY);

        // The adapter is bound to the plan current at creation; after a load, newFlightPlanLoaded
        // hands it the new plan.
        adapter = new FlightPlanAdapter(this, Aviator.instance.flightPlan);
        ListView lv = findViewById(R.id.listView);
        lv.setAdapter(adapter);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onNavigateUp() {
        super.onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_flightplan, menu);
        // Kept so setupViews can enable or grey out menu items later.
        actions = menu;
        setupViews();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra(HelpActivity.EXTRA_HELP_ID, R.string.help_flightplan);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.menu_add_tp) {
            List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);
            Intent autocompleteIntent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this);
            startActivityForResult(Intent.createChooser(autocompleteIntent, "Add new Turn Point"), REQUEST_CODE_ADD_POINT);
        }
        else if (id == R.id.menu_load_fp) {
            // Turned off before the picker opens; onActivityResult turns it back on for OK and
            // CANCELED results of this request.
            Aviator.instance.mainActivity.disableFocus(true);
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, "Choose flight plan file"), REQUEST_CODE_READ_FP);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupViews();
        Aviator.instance.fullBrightness(this);
    }

    private void setupViews() {
        ImageButton btCpShare = findViewById(R.id.cpShareButton);
        // Sharing reads lastLocation directly, so the button stays disabled until a fix exists.
        if (Aviator.instance.lastLocation != null) {
            btCpShare.setEnabled(true);

            TextView tv = findViewById(R.id.currentLatView);
            tv.setText(Double.toString(Aviator.instance.lastLocation.getLatitude()));
            tv = findViewById(R.id.currentLonView);
            tv.setText(Double.toString(Aviator.instance.lastLocation.getLongitude()));
        }
        else btCpShare.setEnabled(false);

        if(actions != null) {
            // Without the full version, adding is allowed only while the plan is empty; loading a
            // file needs the full version.
            boolean enabled = Aviator.instance.billing.isFullVersion() || Aviator.instance.flightPlan.turnPoints.isEmpty();
            MenuItem mi = actions.findItem(R.id.menu_add_tp);
            mi.setEnabled(enabled);
            Drawable di = getResources().getDrawable(android.R.drawable.ic_menu_add);
            // mutate gives this drawable its own state, so the grey filter doesn't tint other
            // users of the same system icon.
            if (!enabled) di.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            mi.setIcon(di);

            enabled = Aviator.instance.billing.isFullVersion();
            mi = actions.findItem(R.id.menu_load_fp);
            mi.setEnabled(enabled);
            di = getResources().getDrawable(android.R.drawable.stat_sys_download);
            if (!enabled) di.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            mi.setIcon(di);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_READ_FP:
                    try {
                        // The finally block turns focus back on even when the intent carries no
                        // data or creating the parser throws.
                        if (data != null) {
                            Uri fp = data.getData();
                            if (fp == null) {
                                Toast.makeText(this, "No flight plan file selected", Toast.LENGTH_LONG).show();
                            } else {
                                // This activity is passed as the callback target, so the result
                                // arrives in loadingFPFinished or loadingFailed.
                                FlightPlanParser fpParser = new FlightPlanParser(this, getContentResolver(), fp);
                                fpParser.execute();
                            }
                        }
                    }
                    finally {
                        Aviator.instance.mainActivity.disableFocus(false);
                    }
                    break;

                case REQUEST_CODE_ADD_POINT:
                    // Only name and position were requested; a place missing either is ignored.
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    String name = place.getName();
                    LatLng point = place.getLatLng();
                    if (name != null && point != null) {
                        TurnPoint tp = new TurnPoint(name, point);
                        // The current plan saves itself on addPoint, so the new point is stored at
                        // once.
                        Aviator.instance.flightPlan.addPoint(tp);
                        ListView lv = findViewById(R.id.listView);
                        lv.invalidateViews();
                    }
                    break;
            }
        }
        else if (resultCode == RESULT_CANCELED) {
            if (requestCode == REQUEST_CODE_READ_FP) Aviator.instance.mainActivity.disableFocus(false);
        }
    }

    public void redraw() {
        // Refreshes the list and the menu state, so the menu follows changes to the plan such as a
        // first point being added.
        ListView lv = findViewById(R.id.listView);
        lv.invalidateViews();
        setupViews();
    }

    private void onCpShareClick() {
        // Fills the shared message with the last fix's latitude and longitude using the device
        // locale.
        final String resultString = String.format(Locale.getDefault(), getString(R.string.share_position_message), Aviator.instance.lastLocation.getLatitude(), Aviator.instance.lastLocation.getLongitude());
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, resultString);
        startActivity(sendIntent);
    }

    @Override
    public void onClick(View view) {
        if (R.id.cpShareButton == view.getId()) onCpShareClick();
    }

    @Override
    public void loadingFPFinished(FlightPlan fp) {
        Log.i(TAG, "loadingFinished(" + fp + ")");
        // The new plan is made current and given to the adapter before the list is redrawn on the
        // UI thread.
        Aviator.instance.loadNewFlightPlan(fp);
        adapter.newFlightPlanLoaded(fp);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListView lv = findViewById(R.id.listView);
                lv.invalidateViews();
                setupViews();
                Toast.makeText(FlightPlanActivity.this, R.string.fpl_load_successfull, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void loadingFinished(Set<AirSpace> airspaces, Set<Aerodrome> aeroDromes, Set<POI> pois) {
        // This screen loads only flight plans, so the airspace result callback is not supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadingFailed() {
        Log.i(TAG, "loadingFailed()");
        // Posted to the UI thread because the Toast needs it and this callback may come from
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FlightPlanActivity.this, R.string.fpl_load_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
