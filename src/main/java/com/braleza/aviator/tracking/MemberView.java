/*
 * Keeps one map marker for a member with a given nick, and moves and restyles it each time
 * update() gets a new Member. The marker's tag holds a MemberBuilder. This inner class reads the
 * outer nick and the latest Member and formats an info string with the app's altitude and speed
 * units. remove() takes the marker off the map.
 */
package com.braleza.aviator.tracking;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.MarkerStringBuilder;
import com.braleza.aviator.R;

import java.util.Locale;

public class MemberView {
	private static final BitmapDescriptor ppgFlying = BitmapDescriptorFactory.fromResource(R.drawable.ppgflying);
	private static final BitmapDescriptor ppgStaying = BitmapDescriptorFactory.fromResource(R.drawable.ppgstaying);
	private final String nick;
	private Marker marker;

	public MemberView(String nick) {
		this.nick = nick;
	}  
	
	public void update(Member nm, GoogleMap map, Context context) {
		LatLng ll = new LatLng(nm.lat, nm.lon); 
		// A member counts as flying only when speed is reported and is at least 2.5, so 2.4 shows
		// the staying icon with no rotation.
		boolean isFlying = (nm.hasSpeed) && (nm.speed >= 2.5);
		// With no map nothing is drawn and the marker stays null, so a later call with a map
		// creates it.
		if (map == null) {
			return;
		} 
		// The first update creates the marker and attaches a MemberBuilder as its tag. Later
		// updates reuse the marker, and the tag cast in the else branch relies on this branch
		// having run first.
		if (marker == null) {
			marker = map.addMarker(new MarkerOptions()
			   				.position(ll)
			   				.icon(isFlying ? ppgFlying : ppgStaying)
			   				.anchor(0.5f, 0.5f)
			   				.rotation(isFlying ? nm.bearing : 0)
					   );
			MemberBuilder mb = new MemberBuilder(context);
			mb.setMember(nm);
			marker.setTag(mb);
		} else {
			marker.setPosition(ll);
			marker.setIcon(isFlying ? ppgFlying : ppgStaying);
			marker.setRotation(isFlying ? nm.bearing : 0);
			((MemberBuilder)marker.getTag()).setMember(nm);
		}
	}
	
	public void remove() {
		if (marker != null) { marker.remove(); }
	}

	public String getNick() { return nick; } 
	
	/**
	 * A builder which is able to generate longer info string about other member.
	 */
	public class MemberBuilder implements MarkerStringBuilder {
		private final String format;
		private Member member;
		
		MemberBuilder(Context context) {
			format = context.getString(R.string.member_title);
		}
		
		void setMember(Member nm) { member = nm; }
		
		@Override
		public String buildMarkerString() { 
			// Altitude, speed or bearing that were not reported print as their default 0.
			return String.format(Locale.getDefault(), format, 
					nick, 
					Aviator.instance.cfg.altitudeUnit.print(member.alt), 
					Aviator.instance.cfg.speedUnit.print(member.speed), 
					member.bearing); 
		}
	}

	
	
}
