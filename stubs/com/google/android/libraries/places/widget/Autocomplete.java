/*
 * Stand-in for the Places SDK's Autocomplete (no version of the SDK is served here, and its service
 * is not reachable). No search is performed: IntentBuilder only gives an Intent with the ACTION below,
 * and getPlaceFromIntent reads the picked place from the
 * result Intent's EXTRA_PLACE_* extras (a test builds that Intent).
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    public static final String ACTION = "com.google.android.libraries.places.AUTOCOMPLETE";
    public static final String EXTRA_PLACE_NAME = "com.google.android.libraries.places.PLACE_NAME";
    public static final String EXTRA_PLACE_LATITUDE = "com.google.android.libraries.places.PLACE_LATITUDE";
    public static final String EXTRA_PLACE_LONGITUDE = "com.google.android.libraries.places.PLACE_LONGITUDE";

    private Autocomplete() {
    }

    /**
     * The position is null unless both latitude and longitude (doubles) are in the extras.
     */
    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = null;
        if (intent.hasExtra(EXTRA_PLACE_LATITUDE) && intent.hasExtra(EXTRA_PLACE_LONGITUDE)) {
            latLng = new LatLng(intent.getDoubleExtra(EXTRA_PLACE_LATITUDE, 0), intent.getDoubleExtra(EXTRA_PLACE_LONGITUDE, 0));
        }
        return new Place(intent.getStringExtra(EXTRA_PLACE_NAME), latLng);
    }

    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(ACTION);
        }
    }
}
