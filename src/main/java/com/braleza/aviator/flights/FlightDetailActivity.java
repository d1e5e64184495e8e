/*
 * Shows the figures of one saved flight. The File comes from the intent extra and is loaded as an
 * ended flight. The text views get the start date and time, net and gross durations, distance,
 * highest speed and highest altitude in the units set in Config. When the extra is missing, the
 * file does not load or the flight has no fix, only the name view shows the not-loaded message.
 */
package com.braleza.aviator.flights;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;
import com.braleza.aviator.R;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * The figures of the flight saved in the EXTRA_FLIGHT file.
 */
public class FlightDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_detail);
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        File file = (File) getIntent().getSerializableExtra(FlightsActivity.EXTRA_FLIGHT);
        Flight flight = file == null ? null : Flight.loadExported(file);
        // A flight with no fix has no start, and its start time would be 0.
        if (flight == null || flight.getStart() == null) {
            ((TextView) findViewById(R.id.flightDetailName)).setText(R.string.flights_not_loaded);
            return;
        }

        Config cfg = Aviator.instance.cfg;
        Date start = new Date(flight.getStartTime());
        setText(R.id.flightDetailName, file.getName());
        setText(R.id.flightDetailStart, Aviator.instance.dateFormat.format(start) + " " + Aviator.instance.timeFormat.format(start));
        setText(R.id.flightDetailNetDuration, duration(flight.getNetDuration()));
        setText(R.id.flightDetailGrossDuration, duration(flight.getGrossDuration()));
        setText(R.id.flightDetailDistance, cfg.distUnit.print(flight.getDistance()));
        setText(R.id.flightDetailSpeed, cfg.speedUnit.print(flight.getHighestSpeed()));
        setText(R.id.flightDetailAltitude, cfg.altitudeUnit.print(flight.getHighestAltitude()));
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * Whole minutes as h:mm.
     */
    private String duration(long ms) {
        // Integer division drops the seconds: 5,430,000 ms gives 90 minutes and then "1:30".
        long min = ms / 60000L;
        return String.format(Locale.getDefault(), "%d:%02d", min / 60, min % 60);
    }

    @Override
    public boolean onNavigateUp() {
        // Up acts like Back and returns to the flights list.
        super.onBackPressed();
        return true;
    }
}
