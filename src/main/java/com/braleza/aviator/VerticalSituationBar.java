package com.braleza.aviator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.braleza.aviator.airspace.AirSpace;

import java.util.HashSet;
import java.util.Set;

/**
 * Vertical profile at the current position. It shows ground, clearance bands, overlapping
 * airspaces and the current altitude, all in AMSL on one scale.
 */
public class VerticalSituationBar extends View {

    private final Paint paint = new Paint();
    private float topAltitude;
    /**
     * Set only by update(); while false onDraw draws nothing.
     */
    boolean data;

    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Example: altitude 500 m gives a range of 1000 m. Ground 200 m plus free clearance 150 m
     * gives 700 m, so 1000 m is kept.
     */
    private final static float TOP_MULTIPLIER = 2;

    Set<AirSpace> inside = new HashSet<>();

    public VerticalSituationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void update() {
        // No data for calculating vertical situation
        if (Aviator.instance.lastLocation == null || ! Aviator.instance.lastLocation.hasAltitude() // Switched off or altitude unavailable
                || ! Aviator.instance.cfg.verticalProfile                         // The vertical profile is disabled in the configuration
                || Aviator.instance.airSpace == null) {                             // Airspaces aren't loaded yet (toplevel unknown)
            // Invalidates only on the change from shown to hidden, not on every update.
            if (data) { // Hiding the view is required
                data = false;
                invalidate();
            }
            return;
        }

        float toplevel = (float) Aviator.instance.lastLocation.getAltitude() * TOP_MULTIPLIER; // Let's scale twice higher (to have space for maneuvers)
        // A zero clearance setting means that limit is off and does not widen the range.
        if (Aviator.instance.cfg.freeAreaMinAgl != 0){
            float trawlable = (float) (Aviator.instance.lastGroundElevation + Aviator.instance.cfg.freeAreaMinAgl) * TOP_MULTIPLIER;
            if (trawlable > toplevel) {
                toplevel = trawlable;
            }
        }
        if (Aviator.instance.cfg.urbanAreaMinAgl != 0) {
            float urban = (float) (Aviator.instance.lastGroundElevation + Aviator.instance.cfg.urbanAreaMinAgl) * TOP_MULTIPLIER;
            if ( urban > toplevel ) {
                toplevel = urban;
            }
        }

        // Find all airspaces at the current position
        inside.clear();
        if ( Aviator.instance.airSpace != null ) {
            for (AirSpace as : Aviator.instance.airSpace) {
                // Only horizontal containment here; vertical filtering happens in onDraw.
                if (as.isInsideHorizontal(Aviator.instance.lastLocation.getLatitude(), Aviator.instance.lastLocation.getLongitude())) {
                    inside.add(as);
                }
            }
        }

        Log.d(TAG, "calcTopLevel: " + toplevel);
        topAltitude = toplevel;
        data = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (! data) {
            return;
        }
        float left, right, top, bottom, width, height, scale;
        width = getMeasuredWidth();     // Total available width (including unused to be able to draw a square
        height = getMeasuredHeight();   // Total available height
        left = 0;                       // Indicator starts at the left edge
        right = width;                  // .. and spans the whole width
        // Sea level sits at bottom and topAltitude maps to width/2 from the top. Example: height
        // 400, width 40, topAltitude 1000 gives top 360, bottom 380 and scale 0.36 px/m.
        top = height - width;           // Excessive part from top
        bottom = height - width / 2;    // Central position of the square (where current altitude is)
        scale = top / topAltitude;

        float qfe = (float) Aviator.instance.lastGroundElevation;

        // Draw ground level
        paint.setColor(Color.rgb(210, 105, 30));
        canvas.drawRect(left, bottom - qfe * scale, right, bottom, paint);

        // Draw horizon
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(left, 0, right, bottom - qfe * scale, paint);

        // Draw free area
        // Bottom of free area is top of ground + free clearance
        // Top of the free area is low limit of any trawl area (urban or not)
        float agl = Aviator.instance.cfg.freeAreaMinAgl;
        float tl = Float.MAX_VALUE; // top level is initially infinity
        if ( agl != 0 ) {
            agl += qfe; // AMSL level of free area
            paint.setColor(Color.RED);
            canvas.drawRect(width / 3f, bottom - Math.min( agl, Float.MAX_VALUE ) * scale, width / 1.5f, bottom - qfe * scale, paint);
        } else {
            agl = qfe; // without a free area the urban area starts at the ground
        }
        // Draw trawl/urban area
        // Bottom is on free area top
        // top is top of trawl area
        float urbanAgl = Aviator.instance.cfg.urbanAreaMinAgl;
        if (urbanAgl != 0) {
            paint.setColor(Color.YELLOW);
            canvas.drawRect(width / 3f, bottom - Math.min(urbanAgl + qfe, Float.MAX_VALUE) * scale, width / 1.5f, bottom - Math.min(agl, Float.MAX_VALUE) * scale, paint);
        }
        // Draw relevant airspaces.
        // Airspace is relevant when its bottom is not higher than the top level
        for (AirSpace as :inside) {
            // Airspace limits are converted using the current ground elevation.
            float lowAlt = (float) as.getAbsoluteLowAltitude( Aviator.instance.lastGroundElevation );
            float highAlt = (float) as.getAbsoluteHighAltitude( Aviator.instance.lastGroundElevation );
            if ( lowAlt < tl ) { // Calculate place for free space
                tl = lowAlt;
            }
            // Airspaces whose floor is above the range are skipped. Floors below ground are raised
            // to ground so they do not cover the brown area.
            if (lowAlt <= topAltitude) {
                paint.setColor(as.type.vertIndicatorColor);
                if (lowAlt < qfe) {
                    lowAlt = qfe;
                }
                canvas.drawRect(width / 3f, bottom - highAlt * scale, right, bottom - lowAlt * scale, paint);
            }
        }

        // Draw current altitude
        paint.setColor(Color.WHITE);
        // A square of side width centred on bottom - altitude * scale; at 500 m in the example
        // above its centre is at y = 200.
        canvas.drawRect(left, top - (float) Aviator.instance.lastLocation.getAltitude() * scale, right, height - (float) Aviator.instance.lastLocation.getAltitude() * scale, paint);
    }

}
