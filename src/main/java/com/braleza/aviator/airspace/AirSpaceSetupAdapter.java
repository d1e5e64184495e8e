/*
 * Shows the loaded air spaces in two expandable groups: TRA and TRA_GA at group 0, and TSA at
 * group 1, each sorted by name. Air spaces of other types are left out. The lists are built once
 * in the constructor. The check boxes and the group all/none buttons write straight into each
 * AirSpace's active flag, and after a group button the list is redrawn. These controls are enabled
 * only in the full version.
 */
package com.braleza.aviator.airspace;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.R;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AirSpaceSetupAdapter extends BaseExpandableListAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private final Context context;
	/**
	 * The two lists back group positions 0 and 1. Every accessor maps a group position onto one of
	 * them.
	 */
	private final List<AirSpace> traChildren, tsaChildren;

	AirSpaceSetupAdapter(Context context, Set<AirSpace> set ) {
		this.context = context;

		traChildren = new LinkedList<>();
		tsaChildren = new LinkedList<>();

		// With a null or empty set, both groups stay empty but their headers are still shown,
		// because isEmpty returns false.
		if ( set != null && !set.isEmpty() ) {
			for (AirSpace as : set) {
				switch ( as.type ) {
					case TRA:
					case TRA_GA:
						traChildren.add(as);
						break;

					case TSA:
						tsaChildren.add(as);
						break;
				}
			}

			// Null entries sort first, and other entries sort by name with String.compareTo, which
			// is case-sensitive. For example, "Zeta" sorts before "alpha" because uppercase
			// letters come first.
			Comparator<AirSpace> c = new Comparator<AirSpace>() {
				@Override
				public int compare(AirSpace lhs, AirSpace rhs) {
					if ( lhs == rhs )	// covers (null, null) access
						return 0;

					if ( lhs != null && rhs == null )
						return 1;

					if ( lhs == null )
						return -1;

					return lhs.name.compareTo( rhs.name );
				}
			};

			traChildren.sort(c);
			tsaChildren.sort(c);
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Group positions other than 0 and 1 yield null.
		if ( groupPosition == 0 )
			return traChildren.get( childPosition );

		if ( groupPosition == 1 )
			return tsaChildren.get( childPosition );

		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if ( convertView == null ) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_as_setup_item_view, null);
		}

		AirSpace as = (AirSpace) getChild( groupPosition, childPosition );

		TextView tv = convertView.findViewById(R.id.asSetupItemNameView);
		tv.setText( as.name );

		CheckBox cb = convertView.findViewById(R.id.asSetupItemCheckBoxView);
		cb.setEnabled(Aviator.instance.billing.isFullVersion());
		// The tag is set before setChecked. On a recycled view the listener from the earlier
		// binding is still attached, and with the new tag in place the callback writes this row's
		// own value back to the same AirSpace.
		cb.setTag( as );
		cb.setChecked( as.active );
		cb.setOnCheckedChangeListener( this );

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if ( groupPosition == 0 )
			return traChildren.size();

		if ( groupPosition == 1 )
			return tsaChildren.size();

		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if ( groupPosition == 0 )
			return context.getString(R.string.as_group_tra);

		if ( groupPosition == 1 )
			return context.getString(R.string.as_group_tsa);

		return null;
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if ( convertView == null ) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_as_setup_group_view, null);
		}

		TextView tv = convertView.findViewById(R.id.asSetupGroupNameView);
		tv.setText( (String) getGroup( groupPosition ) );

		Button b = convertView.findViewById(R.id.asSetupGroupSelectAllView);
		b.setEnabled(Aviator.instance.billing.isFullVersion());
		// The group position is the tag, and onClick uses it to choose which list to change.
		b.setTag( groupPosition );
		b.setOnClickListener( this );

		b = convertView.findViewById(R.id.asSetupGroupSelectNoneView);
		b.setEnabled(Aviator.instance.billing.isFullVersion());
		b.setTag( groupPosition );
		b.setOnClickListener( this );

		return convertView;
	}

	@Override
	public int getGroupType(int groupPosition) {
		return 0;
	}

	@Override
	public int getGroupTypeCount() {
		return 1;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Returning false keeps both group headers visible even when neither group has children.
		return false;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the AirSpace bound in getChildView, so ticking a box changes that object
		// directly.
		AirSpace as = (AirSpace) buttonView.getTag();

		as.active = isChecked;
	}

	public void onClick(View view) {
		// The tag is the group position set in getGroupView: 0 for TRA, 1 for TSA.
		Integer i = (Integer) view.getTag();

		if ( view.getId() == R.id.asSetupGroupSelectAllView ) {
			switch ( i ) {
			case 0:
				for ( AirSpace a : traChildren )
					if ( !a.active )
						a.active = true;

				break;

			case 1:
				for ( AirSpace a : tsaChildren )
					if ( !a.active )
						a.active = true;

				break;
			}
		} else if ( view.getId() == R.id.asSetupGroupSelectNoneView ) {
			switch ( i ) {
			case 0:
				for ( AirSpace a : traChildren )
					if ( a.active )
						a.active = false;

				break;

			case 1:
				for ( AirSpace a : tsaChildren )
					if ( a.active )
						a.active = false;

				break;
			}
		}

		// The redraw runs after any click, including clicks that changed nothing.
		notifyDataSetChanged();
	}

}
