/*
 * Draws flight-plan progress as a vertical bar: an origin circle at the bottom, one circle per
 * turn point above it spaced in proportion to leg length, and filled bars for finished legs and
 * progress on the current leg. update() reads the shared flight plan, last location and flight
 * start from Aviator.instance and turns distances into pixel offsets that onDraw() uses, so it
 * must run after layout.
 */
package com.braleza.aviator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.braleza.aviator.flightplan.FlightPlan;
import com.braleza.aviator.flightplan.TurnPoint;
import com.braleza.aviator.flights.Position;

public class FPVerticalSeekBar extends View {

    /**
     * Cumulative pixel offset of each turn point above the origin circle's centre.
     */
    int[] tpPoints;
    /**
     * False when there is no location or no turn point, so onDraw draws nothing.
     */
    boolean data;
    /**
     * Pixel offset of the current position above the origin circle's centre.
     */
    int currentPoint;

    private final Paint paint = new Paint();

    public FPVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void update() {
        FlightPlan fp = Aviator.instance.flightPlan;
        Location currentLocation = Aviator.instance.lastLocation;
        Position start = Aviator.instance.flight.getStart();
        if ((currentLocation == null) || fp.turnPoints.isEmpty()) {
            if (data) {
                data = false;
                invalidate();
            }
            return;
        }

        data = true;

        // Computing distances between turnpoints
        Location lastPoint = start != null ? start.getLocation() : currentLocation;
        int n = fp.turnPoints.size();
        double ldist[] = new double[n]; // lengths of legs
        double spdist = 0; // distance to current place on the current leg
        int pt = 0; // point number
        double totalLen = 0;
        for (TurnPoint tp : fp.turnPoints) {
            Location tpLoc = new Location((String) null);
            tpLoc.setLatitude(tp.getPos().latitude);
            tpLoc.setLongitude(tp.getPos().longitude);

            ldist[pt] = lastPoint.distanceTo(tpLoc);
            totalLen += ldist[pt];

            // Compute current position
            if (pt == fp.leg) {
                double distFirst = currentLocation.distanceTo(lastPoint);
                double distSecond = currentLocation.distanceTo(tpLoc);
                // Progress along the current leg comes from the ratio of distances to its ends: 3
                // km from the start and 7 km from the turn point on a 10 km leg gives 3 km.
                spdist = ldist[pt] * distFirst / (distFirst + distSecond);
            }

            pt++;
            lastPoint = tpLoc;
        }

        // Height minus width leaves half a circle of room at each end, so the last turn point's
        // centre lands a half width below the top.
        double scaler = (getMeasuredHeight() - getMeasuredWidth()) / totalLen;
        if (tpPoints == null || tpPoints.length != n) {
            tpPoints = new int[n];
        }
        for (int i = 0; i < n; i++) {
            tpPoints[i] = (int) ((ldist[i]) * scaler);
            if (i > 0) tpPoints[i] += tpPoints[i - 1];
        }

        // Update current position
        if (fp.leg < n) {
            currentPoint = (int) (spdist * scaler);
        }
        // Adding the previous turn point's offset makes currentPoint relative to the origin, like
        // tpPoints.
        if (fp.leg > 0) currentPoint += tpPoints[fp.leg - 1];

        //Refresh display
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (!data) return;
        FlightPlan fp = Aviator.instance.flightPlan;

        // Calculate dimensions based on parent view
        int maxWidth = getMeasuredWidth();
        int maxHeight = getMeasuredHeight();

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (fp.leg == 0) {
            // Draw progress on current leg
            paint.setColor(Config.FLIGHT_SEGMENT_COLOR);
            canvas.drawRect(maxWidth / 3f, maxHeight - maxWidth / 2f - currentPoint, maxWidth * 2f / 3f, maxHeight - maxWidth / 2f, paint);
        } else if (fp.leg <= fp.turnPoints.size()) {

            paint.setColor(0xFFFF4444);
            canvas.drawRect(maxWidth / 3f, maxHeight - maxWidth / 2f - tpPoints[fp.leg - 1],
                    maxWidth * 2f / 3f, maxHeight - maxWidth / 2f, paint);

            if (fp.leg < fp.turnPoints.size()) {
                // Draw progress on current leg
                paint.setColor(Config.FLIGHT_SEGMENT_COLOR);
                canvas.drawRect(maxWidth / 3f, maxHeight - maxWidth / 2f - currentPoint,
                        maxWidth * 2f / 3f, maxHeight - maxWidth / 2f - tpPoints[fp.leg - 1], paint);
            }
        }


        paint.setColor(0xFFFF4444);
        canvas.drawCircle(maxWidth / 2.0f, maxHeight - maxWidth / 2.0f, maxWidth / 2.0f - 1.0f, paint);
        for (int i = 0; i < tpPoints.length; i++) {
            // The colour is not reset inside the loop, so turn points before the current leg keep
            // the first colour and the current target and all later ones are green.
            if (i == fp.leg) paint.setColor(Color.GREEN);
            canvas.drawCircle(maxWidth / 2.0f, maxHeight - maxWidth / 2.0f - tpPoints[i], maxWidth / 2.0f - 1.0f, paint);
        }
    }

}
