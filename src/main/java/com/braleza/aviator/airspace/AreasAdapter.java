/*
 * Lists the areas offered by OFMDownloadActivity. Each row shows the area's name, its update date
 * and time, and a download button. The button carries its Area as a tag. Clicks are passed
 * straight to the activity's onClick, so the activity decides what a click does. The download
 * button is enabled only in the full version.
 */
package com.braleza.aviator.airspace;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.R;

import java.util.Date;
import java.util.List;

public class AreasAdapter extends BaseAdapter implements View.OnClickListener {
	private final OFMDownloadActivity activity;
	private final List<Area> areas;

	AreasAdapter(OFMDownloadActivity activity, List<Area> areas) {
		this.activity = activity;
		this.areas = areas;
	}

	@Override
	public int getCount() {
		return areas.size();
	}

	@Override
	public Object getItem(int position) {
		return areas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if ( convertView == null ) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_area_item, parent, false);
		}

		TextView textView = convertView.findViewById(R.id.areaNameView);
		textView.setText( areas.get(position).name );

        TextView textView2 = convertView.findViewById(R.id.areaUpdatedView);
        // The time is stored in seconds, so it is multiplied by 1000 to get the milliseconds that
        // Date expects. For example, 86400 becomes one day after the epoch.
        Date date = new Date( areas.get(position).time * 1000 );
        textView2.setText( Aviator.instance.dateFormat.format( date ) + " " + Aviator.instance.timeFormat.format( date ) );

        ImageButton imageButton = convertView.findViewById(R.id.areaDownloadButton);
        imageButton.setTag( areas.get(position) );
		imageButton.setEnabled(Aviator.instance.billing.isFullVersion());
        imageButton.setOnClickListener( this );

		return convertView;
	}

	@Override
	public void onClick(View v) {
		activity.onClick( v );
	}

}
