/*
 * Holds a named geographic point (latitude, longitude and name, plus optional id and reference
 * fields) and moves sets of these points between memory, a local file and a remote CSV list. A
 * whole set is saved and restored with Java serialization to a file under the app's files
 * directory. The remote list is read line by line through parseRec, which reverses the
 * lat,lon,name record that getRec builds.
 */
package com.braleza.aviator.airspace;

import android.util.Log;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class POI implements Serializable {

    private static final String TAG = POI.class.getSimpleName();

    /**
     * A fixed version ID lets files written by savePoints be deserialized again as long as the
     * class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public double lat, lon;

    public String name = "";

    public String id;

    public String reference;

    public POI() {
    }

    public POI(double lat, double lon, String name) {
        this.lat = lat;
        this.lon = lon;
        this.name = name;
    }

    /**
     * The record has the form "lat,lon,name", for example "50.1,14.4,Home"; id and reference
     * aren't included.
     */
    public String getRec() {
        return lat + "," + lon + "," + name;
    }

    /**
     * Only the first three comma-separated fields are read, so any text after a further comma in
     * the name is dropped. Fewer than three fields, or a coordinate that isn't a number, throws.
     */
    public void parseRec(String rec) {
        String[] props = rec.split(",");
        lat = Double.parseDouble(props[0]);
        lon = Double.parseDouble(props[1]);
        name = props[2];
    }

    @Override
    public String toString() {
        return "POI{" +
                "id=" + id +
                ", name='" + name +
                ", reference='" + reference +
                ", lat=" + lat +
                ", lon=" + lon +
                '}';
    }

    /**
     * Returns an empty, unmodifiable set when the file can't be read and the stored set on
     * success. It returns null if the file is readable but deserializing fails.
     */
    public static Set<POI> loadPoints() {
        Set<POI> pois = null;
        String filename = Aviator.instance.cfg.getFilesDir() + Config.POINTS_FILENAME;

        File f = new File(filename);
        if(f.canRead()) {
            try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(f.toPath()))) {
                // This is an unchecked cast; the file is expected to hold the set that savePoints
                // wrote.
                pois = (Set<POI>) ois.readObject();
                return pois;
            } catch (Exception e) {
            }
        } else {
            pois = Collections.emptySet();
        }
        return pois;
    }

    /**
     * Overwrites points.bin; write failures are only logged.
     */
    public static  void savePoints(Set<POI> pois) {
        String filename = Aviator.instance.getFilesDir() + Config.POINTS_FILENAME;

        try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(Paths.get(filename)))) {
            oos.writeObject(pois);
        } catch (Exception e) {
            Log.w(TAG, "save error", e);
        }
    }

    /**
     * Downloads the CSV with HTTP and parses only a 200 response. A different status or an
     * IOException is logged and the method returns what it has, so the caller gets an empty or
     * partial set instead of an exception.
     */
    public static Set<POI> loadPOIs() {
        Set<POI> pois = new HashSet<>();

        try {
            URL url = new URL("https://aviator.example/pois/pois.csv");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) {
                    POI poi = new POI();
                    try {
                        // A malformed line is logged and skipped without stopping the rest of the
                        // download.
                        poi.parseRec(line);
                        pois.add(poi);
                    } catch (Exception e) {
                        Log.w(TAG, "Invalid POI record " + line);
                    }
                }
                br.close();
                Log.i(TAG, pois.size() + " POIs loaded");
            } else {
                Log.w(TAG, "Error loading POIs " + responseCode);
            }
            con.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "Error loading POIs", e);
        }

        return pois;
    }

}
