/*
 * Builds one row per saved flight name, sorted from a copy of the map's keys. Each row shows the
 * summary from FlightsCache, or the bare file name while that summary is still computed. Clicks on
 * the text and on the menu button go to the activity, with the file name as the view tag. As the
 * cache's LoadedCallback, it refreshes the rows when a summary arrives, and each row then asks the
 * cache again.
 */
package com.braleza.aviator.flights;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.braleza.aviator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One row per saved flight file, newest first. The file names start with the start time, so
 * their reverse order is the newest first.
 */
public class FlightsAdapter extends BaseAdapter implements View.OnClickListener, FlightsCache.LoadedCallback {
    private final FlightsActivity activity;
    private final Map<String, File> files;
    private final List<String> names;

    FlightsAdapter(FlightsActivity activity, Map<String, File> files) {
        this.activity = activity;
        this.files = files;
        // A copy of the keys: delete changes only this list, while the files map keeps its
        // entries.
        this.names = new ArrayList<>(files.keySet());
        Collections.sort(names, Collections.reverseOrder());
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_flight_item, parent, false);
        }
        String name = names.get(position);

        // The file name is shown until the summary is computed.
        FlightInfo info = FlightsCache.get(files.get(name));
        TextView textView = convertView.findViewById(R.id.flightItemText);
        textView.setText(info != null ? info.toString() : name);
        // Both views carry the file name as their tag, so the activity's handler knows which
        // flight was clicked.
        textView.setTag(name);
        textView.setOnClickListener(this);

        ImageButton menuButton = convertView.findViewById(R.id.flightItemMenu);
        menuButton.setTag(name);
        menuButton.setOnClickListener(this);

        return convertView;
    }

    /**
     * Removes the row only; the file and the map entry are left as they are.
     */
    public void delete(String name) {
        names.remove(name);
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        activity.onClick(v);
    }

    @Override
    public void loaded(String name, FlightInfo info) {
        // The callback runs on the cache's computing thread, so the refresh is posted to the UI
        // thread. A file that does not load gives null and no refresh, and its row keeps showing
        // the file name.
        if (info != null) activity.runOnUiThread(this::notifyDataSetChanged);
    }
}
