/*
 * Stand-in for the Google Maps SDK's MapStyleOptions. The real map lives in Google Play services,
 * which these machines lack. It opens the style's raw resource, so a missing one fails as on a
 * device; nothing is styled.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

public final class MapStyleOptions {

    private MapStyleOptions() {
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions();
        } catch (IOException e) {
            throw new Resources.NotFoundException("cannot read map style " + resourceId);
        }
    }
}
