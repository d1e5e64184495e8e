package com.braleza.aviator.flights;

import android.util.Log;

import com.braleza.aviator.Aviator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Summaries of the saved flight files, computed away from the UI thread and kept as JSON in the
 * files directory. An entry is keyed by the file name and its modification time, so a file saved
 * again is summed up again.
 */
public class FlightsCache {
    private static final String TAG = FlightsCache.class.getSimpleName();
    private static final String CACHE_FILENAME = "flights_cache.json";
    private static final long KEEP_UNUSED = 30L * 24 * 3600 * 1000;       // [ms] an entry not shown for this long is dropped

    /**
     * Hears each summary computed, on the computing thread; info is null for a file that does not
     * load.
     */
    public interface LoadedCallback {
        void loaded(String name, FlightInfo info);
    }

    private static Map<String, FlightInfo> cache;
    private static final Set<String> pending = new HashSet<>();
    private static ExecutorService executor;
    private static volatile LoadedCallback callback;

    public static void setLoadedCallback(LoadedCallback loadedCallback) {
        callback = loadedCallback;
    }

    /**
     * Returns the summary of the file, or null while it is computed.
     */
    public static synchronized FlightInfo get(final File file) {
        if (cache == null) cache = read();
        final String key = file.getName() + ":" + file.lastModified();
        FlightInfo info = cache.get(key);
        if (info != null || pending.contains(key)) return info;

        pending.add(key);
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Flight flight = Flight.loadExported(file);
            FlightInfo fi = null;
            if (flight != null) {
                fi = new FlightInfo(flight.getStartTime(), flight.getLastTime(), flight.getDistance(),
                        flight.getHighestSpeed(), flight.getHighestAltitude());
            }
            synchronized (FlightsCache.class) {
                pending.remove(key);
                if (fi != null && cache != null) cache.put(key, fi);
            }
            LoadedCallback cb = callback;
            if (cb != null) cb.loaded(file.getName(), fi);
        });
        return null;
    }

    /**
     * Writes the cache without its stale entries and stops the computing.
     */
    public static synchronized void destroy() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        pending.clear();
        if (cache == null) return;

        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, FlightInfo> e : cache.entrySet()) {
                if (now - e.getValue().lastUsed <= KEEP_UNUSED) json.put(e.getKey(), e.getValue().json());
            }
            Files.write(new File(Aviator.instance.cfg.getFilesDir(), CACHE_FILENAME).toPath(),
                    json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "Error writing flights cache", e);
        }
        cache = null;
    }

    private static Map<String, FlightInfo> read() {
        Map<String, FlightInfo> map = new HashMap<>();
        File file = new File(Aviator.instance.cfg.getFilesDir(), CACHE_FILENAME);
        if (!file.canRead()) return map;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, new FlightInfo(json.getJSONObject(key)));
            }
        } catch (Exception e) {
            Log.w(TAG, "Error reading flights cache", e);
        }
        return map;
    }
}
