/*
 * Seeds three air spaces and opens the TRA/TSA setup screen from the menu. The screen is an
 * ExpandableListView, and tapping a group header row expands that group. Rows are found among the
 * list's shown children by the text in one of their views. Taps go through the group's select-all
 * and select-none views and through each item's check box. The tests then check that the choices
 * are kept, both in what AirSpace.load reads back and in the fill colours of the main map once the
 * main screen resumes. Without the full version the same controls are disabled.
 */
package com.braleza.aviator.airspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.MenuNav;
import com.braleza.aviator.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AirSpaceSetupActivityTest {

    private ExpandableListView list;

    /**
     * Builds a triangle of three points at the given latitude. The callers space them 0.2° apart,
     * so the shapes never overlap. lowType is set, while the limits stay at their defaults.
     */
    private static AirSpace space(AirSpace.Type type, String name, boolean active, double lat) {
        AirSpace as = new AirSpace();
        as.type = type;
        as.name = name;
        as.active = active;
        as.lowType = AirSpace.AltitudeType.AGL;
        as.points.addAll(List.of(new LatLng(lat, 14), new LatLng(lat, 14.1), new LatLng(lat + 0.1, 14.1)));
        return as;
    }

    private ActivityController<AirSpaceSetupActivity> open(boolean fullVersion) throws Exception {
        // ALPHA and GAMMA start active and BRAVO inactive, so every toggle below moves a space
        // away from its starting state.
        Aviator.instance.setNewAirSpace(new HashSet<>(List.of(space(AirSpace.Type.TRA, "ALPHA", true, 50),
                space(AirSpace.Type.TRA_GA, "GAMMA", true, 50.2), space(AirSpace.Type.TSA, "BRAVO", false, 50.4))));
        ActivityController<AirSpaceSetupActivity> screen = MenuNav.open("MENU_AIRSPACE_SETUP", AirSpaceSetupActivity.class, fullVersion);
        // The list view is taken as the first child of the activity's content view.
        list = (ExpandableListView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        // Expanding both groups makes their item rows children of the list, which row() needs in
        // order to find them.
        tap(row(R.id.asSetupGroupNameView, screen.get().getString(R.string.as_group_tra)));
        tap(row(R.id.asSetupGroupNameView, screen.get().getString(R.string.as_group_tsa)));
        return screen;
    }

    /** The shown row whose text view of this id reads the text. */
    private View row(int textId, String text) {
        // Idling first lets the list lay out the rows that earlier clicks produced. Only children
        // currently shown are searched, so a row of a collapsed group is not found.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(textId);
            if (tv != null && text.equals(tv.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private void tap(View row) {
        // Passes the flat position and id of the row, as a user's tap on it would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void togglesAllAndNoneAreKeptAndTheMapRestyles() throws Exception {
        ActivityController<AirSpaceSetupActivity> screen = open(true);
        String tra = screen.get().getString(R.string.as_group_tra);
        // Select-none clears the TRA group. The single tap on GAMMA's check box that follows turns
        // it back on, so ALPHA ends inactive and GAMMA active.
        row(R.id.asSetupGroupNameView, tra).findViewById(R.id.asSetupGroupSelectNoneView).performClick();
        row(R.id.asSetupItemNameView, "GAMMA").findViewById(R.id.asSetupItemCheckBoxView).performClick();
        // Select-all on the TSA group turns BRAVO on, although it started inactive.
        row(R.id.asSetupGroupNameView, screen.get().getString(R.string.as_group_tsa))
                .findViewById(R.id.asSetupGroupSelectAllView).performClick();

        // Stopping the setup screen keeps the choices. Pausing and resuming the main screen makes
        // it restyle its polygons.
        screen.pause().stop();
        MenuNav.main.pause().resume();

        Map<String, Boolean> kept = new HashMap<>();
        for (AirSpace as : AirSpace.load()) kept.put(as.name, as.active);
        assertEquals(Map.of("ALPHA", false, "GAMMA", true, "BRAVO", true), kept);
        Map<String, Integer> fill = new HashMap<>();
        for (Polygon p : MenuNav.map().getPolygons()) {
            if (p.getTag() instanceof AirSpace) fill.put(((AirSpace) p.getTag()).name, p.getFillColor());
        }
        // An inactive space takes the INACTIVE fill, and an active one takes the fill of its own
        // type.
        assertEquals(Map.of("ALPHA", AirSpace.Type.INACTIVE.fillColor, "GAMMA", AirSpace.Type.TRA_GA.fillColor,
                "BRAVO", AirSpace.Type.TSA.fillColor), fill);
    }

    @Test
    public void activationIsLockedWithoutFullVersion() throws Exception {
        ActivityController<AirSpaceSetupActivity> screen = open(false);
        View group = row(R.id.asSetupGroupNameView, screen.get().getString(R.string.as_group_tra));
        assertFalse(group.findViewById(R.id.asSetupGroupSelectAllView).isEnabled());
        assertFalse(group.findViewById(R.id.asSetupGroupSelectNoneView).isEnabled());
        View alpha = row(R.id.asSetupItemNameView, "ALPHA");
        assertFalse(alpha.findViewById(R.id.asSetupItemCheckBoxView).isEnabled());
        // The locked check box still shows ALPHA as active, even though it cannot be changed.
        assertTrue(((CheckBox) alpha.findViewById(R.id.asSetupItemCheckBoxView)).isChecked());
    }
}
