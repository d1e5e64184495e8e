/*
 * Holds an ordered list of turn points and the index of the next point to reach, and stores itself
 * by Java serialization. Each editing method writes the plan to the app's files directory, but
 * only while it is the app's current plan, and sets a transient flag that isModified reports once
 * and then clears. load reads the stored plan back and falls back to an empty one on any error.
 * updateLocation moves the index on when a position fix comes within the configured radius of the
 * next point, and the distance and bearing helpers take the index as a parameter.
 */
package com.braleza.aviator.flightplan;

import android.location.Location;
import android.util.Log;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;

public class FlightPlan implements Serializable {
    /**
     * A fixed serialVersionUID lets a stored plan deserialize as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -7632616667640237616L;

    public LinkedList<TurnPoint> turnPoints;
    /**
     * Index of the next turn point to reach; it equals the list size once every point has been
     * passed.
     */
    public int leg;
    /**
     * Transient, so a deserialized plan starts with the flag false.
     */
    private transient boolean modified;

    public static FlightPlan newEmpty() { return new FlightPlan(); }

    public static FlightPlan load() {
        final String fileName = Aviator.instance.cfg.getFilesDir() + Config.FLIGHTPLAN_FILENAME;
        File f = new File(fileName);
        FlightPlan fp;
        if (f.canRead()) {
            // Any failure, whether an unreadable stream, a missing class or a failed cast, is
            // caught and gives an empty plan.
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(f.toPath()))) {
                fp = (FlightPlan) in.readObject();
                // Deserialization doesn't run the private constructor, so a stored null list is
                // replaced here.
                if (fp.turnPoints == null) fp.turnPoints = new LinkedList<>();
            } catch(Exception e) {
                fp = new FlightPlan();
            }
        }
        else fp = new FlightPlan();
        return fp;
    }

    private FlightPlan() {
        turnPoints = new LinkedList<>();
    }

    public void addPoint(TurnPoint tp) {
        turnPoints.add(tp);
        // save writes only if this object is the app's current plan, so plans built by the parsers
        // aren't stored while they are filled.
        save();
        modified = true;
    }

    public int getIndex(TurnPoint tp) {
        for (int i = 0; i < turnPoints.size(); ++i) {
            // Compares by identity, so only the very same TurnPoint object matches; returns -1
            // when it isn't in the list.
            if (tp == turnPoints.get(i)) return i;
        }
        return -1;
    }

    public void setCurrent(int wptIdx) {
        leg = wptIdx;
        save();
        modified = true;
    }

    public void moveUp(int wptIdx) {
        // Index 0 can't move up. Example: in [A, B, C], moveUp(2) removes C and inserts it at 1,
        // giving [A, C, B].
        if (wptIdx <= 0) return;
        TurnPoint p = turnPoints.remove(wptIdx);
        turnPoints.add(wptIdx - 1, p);
        save();
        modified = true;
    }

    public void moveDown(int wptIdx) {
        if (wptIdx >= turnPoints.size() - 1) return;
        TurnPoint p = turnPoints.remove(wptIdx);
        turnPoints.add(wptIdx + 1, p);
        save();
        modified = true;
    }

    public void deletePoint(int wptIdx) {
        turnPoints.remove(wptIdx);
        // Keeps leg on the same upcoming point: with leg 3, deleting index 1 gives leg 2. Deleting
        // the point at leg leaves leg pointing at the one after it.
        if (leg > wptIdx) --leg;
        save();
        modified = true;
    }

    public boolean isModified() {
        // Reading the flag clears it, so a second call returns false until the next change.
        if (modified) { modified = false; return true; }
        else return false;
    }

    public void resetModified() {
        modified = false;
    }

    public void reset() {
        leg = 0;
        // Clears every passed-point time stamp along with the leg, so the plan can be flown again
        // from the first point.
        for (TurnPoint tp: turnPoints) tp.setTimestamp(0);
        save();
        modified = true;
    }

    public boolean ended() {
        // An empty plan counts as ended, since 0 >= 0.
        return leg >= turnPoints.size();
    }

    public void updateLocation(Location loc) {
        if (!turnPoints.isEmpty() && leg <= turnPoints.size()-1) {
            Location tpLocation = new Location((String)null);
            TurnPoint tp = turnPoints.get(leg);
            tpLocation.setLatitude(tp.getPos().latitude);
            tpLocation.setLongitude(tp.getPos().longitude);

            // distanceTo gives meters; only the point at leg is tested, so each call moves on by
            // at most one point.
            if (loc.distanceTo(tpLocation) < Aviator.instance.cfg.tpRadius) {
                tp.setTimestamp(loc.getTime());
                ++leg;
                modified = true;
            }
        }
    }

    /**
     * The leg parameter hides the field; the result is 0 when the plan is empty or leg is past the
     * last point.
     */
    public double nextTPDistance(Location loc, int leg) {
        double dist = 0;
        if (!turnPoints.isEmpty() && leg <= turnPoints.size()-1) {
            TurnPoint tp = turnPoints.get(leg);
            Location tpLocation = new Location((String)null);
            tpLocation.setLatitude(tp.getPos().latitude);
            tpLocation.setLongitude(tp.getPos().longitude);
            dist = loc.distanceTo(tpLocation);
        }
        return dist;
    }

    public double destinationDistance(Location loc, int leg) {
        double dist = 0;
        if (!turnPoints.isEmpty() && leg <= turnPoints.size()-1) {
            Location tpLocation;
            // Adds the distance to point leg, then each hop between later points. With points A,
            // B, C and leg 1, the result is dist(loc, B) + dist(B, C).
            for (int i = leg; i <= turnPoints.size() - 1; ++i) {
                tpLocation = new Location((String)null);
                TurnPoint tp = turnPoints.get(i);
                tpLocation.setLatitude(tp.getPos().latitude);
                tpLocation.setLongitude(tp.getPos().longitude);
                dist += loc.distanceTo(tpLocation);
                // Reassigning the parameter only moves the start of the next hop; the caller's
                // Location object isn't changed.
                loc = tpLocation;
            }
        }
        return dist;
    }

    public double nextTPAngle(Location loc, int leg) {
        // 180 is returned when there is no next point to take a bearing to.
        double ang = 180;
        if (!turnPoints.isEmpty() && leg <= turnPoints.size()-1) {
            TurnPoint tp = turnPoints.get(leg);
            Location tpLocation = new Location((String)null);
            tpLocation.setLatitude(tp.getPos().latitude);
            tpLocation.setLongitude(tp.getPos().longitude);
            ang = loc.bearingTo(tpLocation);
        }
        return ang;
    }

    private void save() {
        if (Aviator.instance.flightPlan != this) return;
        final String fileName = Aviator.instance.cfg.getFilesDir() + Config.FLIGHTPLAN_FILENAME;
        // Overwrites the file each time; errors are logged and not passed on to the caller.
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(Paths.get(fileName)))) {
            out.writeObject(this);
        } catch (Exception e) {
            Log.w("Error saving flight plan", e);
        }
    }

    @Override
    public String toString() {
        return "FlightPlan{" +
                "turnPoints=" + turnPoints +
                ", leg=" + leg +
                '}';
    }

}
