/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor. The real map lives in Google Play services,
 * which these machines lack. It holds a drawable resource, a bitmap or the hue of the default pin;
 * only the icon's size is used, for the GoogleMap stand-in's tap on a marker.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    // the default pin, in dp
    private static final int PIN_WIDTH = 24;
    private static final int PIN_HEIGHT = 40;

    final int resourceId;
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /**
     * Width and height of the icon in pixels.
     */
    int[] size(Context context) {
        if (bitmap != null) {
            return new int[] {bitmap.getWidth(), bitmap.getHeight()};
        }
        if (resourceId != 0) {
            Drawable d = context.getDrawable(resourceId);
            return new int[] {d.getIntrinsicWidth(), d.getIntrinsicHeight()};
        }
        float density = context.getResources().getDisplayMetrics().density;
        return new int[] {Math.round(PIN_WIDTH * density), Math.round(PIN_HEIGHT * density)};
    }
}
