package com.braleza.aviator.airspace;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.braleza.aviator.Aviator;

/**
 * Activation of the TRA and TSA areas. The adapter changes AirSpace.active in place; the air
 * spaces are saved when the screen is left, and the main screen restyles them on resume.
 */
public class AirSpaceSetupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExpandableListView listView = new ExpandableListView(this);
        listView.setAdapter(new AirSpaceSetupAdapter(this, Aviator.instance.airSpace));
        setContentView(listView);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Up acts like Back and returns to the previous screen.
        super.onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Aviator.instance.fullBrightness(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AirSpace.save(Aviator.instance.airSpace);
    }
}
