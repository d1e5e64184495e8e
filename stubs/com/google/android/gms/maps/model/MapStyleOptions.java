/*
 * Stand-in for the Google Maps SDK's MapStyleOptions. The real map lives in Google Play services,
 * which these machines lack. It reads the style JSON from the raw resource and keeps the text;
 * nothing is styled. getJson is for tests.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    private final String json;

    private MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Resources.NotFoundException("cannot read map style " + resourceId);
        }
    }

    public String getJson() {
        return json;
    }
}
