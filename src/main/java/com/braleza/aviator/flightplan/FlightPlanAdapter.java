/*
 * Lists the flight plan's turn points, one row each with name, coordinates, the reach time once
 * set, a marker on the current leg and up, down and delete buttons. The buttons edit the
 * FlightPlan in place through onClick, which refreshes the rows and asks the activity to redraw.
 * newFlightPlanLoaded swaps in a whole new plan by posting to the UI thread, the same thread that
 * builds the rows.
 */
package com.braleza.aviator.flightplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.R;

import java.util.Locale;

public class FlightPlanAdapter extends BaseAdapter implements View.OnClickListener {
    private final FlightPlanActivity activity;
    /**
     * Not final because newFlightPlanLoaded replaces it, and it is written only on the UI thread.
     */
    private FlightPlan flightPlan;

    FlightPlanAdapter(FlightPlanActivity activity, FlightPlan flightPlan) {
        this.activity = activity;
        this.flightPlan = flightPlan;
    }

    /**
     * Called from the parser's thread; the list is switched on the UI thread.
     */
    void newFlightPlanLoaded(FlightPlan fp) {
        activity.runOnUiThread(() -> {
            flightPlan = fp;
            notifyDataSetChanged();
        });
    }

    @Override
    public int getCount() {
        return flightPlan.turnPoints.size();
    }

    @Override
    public Object getItem(int position) {
        return flightPlan.turnPoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old texts and visibilities, so every view below is set again
        // for the new position.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_fp_item, parent, false);
        }
        TurnPoint tp = flightPlan.turnPoints.get(position);

        TextView textView = convertView.findViewById(R.id.fpNameView);
        textView.setText(tp.getName());

        textView = convertView.findViewById(R.id.fpCoordsView);
        textView.setText(String.format(Locale.getDefault(), activity.getString(R.string.fp_coords),
                tp.getPos().latitude, tp.getPos().longitude));

        textView = convertView.findViewById(R.id.fpTimeView);
        // A timestamp of 0 means the point is not reached yet; GONE hides the line without leaving
        // space for it.
        if (tp.getTimestamp() != 0) {
            textView.setText(activity.getString(R.string.fp_reached_at, Aviator.instance.timeFormat.format(tp.getTimestamp())));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // Only the row whose position equals flightPlan.leg shows the marker; INVISIBLE keeps the
        // marker's space, so all rows keep the same layout.
        convertView.findViewById(R.id.fpCurrentView).setVisibility(position == flightPlan.leg ? View.VISIBLE : View.INVISIBLE);

        // The row position travels in the button tags.
        for (int id : new int[] {R.id.fpUpButton, R.id.fpDownButton, R.id.fpDeleteButton}) {
            ImageButton button = convertView.findViewById(id);
            button.setTag(position);
            button.setOnClickListener(this);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position set in getView, unboxed here.
        int position = (Integer) v.getTag();
        if (v.getId() == R.id.fpUpButton) {
            flightPlan.moveUp(position);
        } else if (v.getId() == R.id.fpDownButton) {
            flightPlan.moveDown(position);
        } else if (v.getId() == R.id.fpDeleteButton) {
            flightPlan.deletePoint(position);
        }
        // The rows are rebuilt after any edit, which also gives the buttons tags for the new
        // positions.
        notifyDataSetChanged();
        activity.redraw();
    }
}
