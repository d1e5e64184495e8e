package com.braleza.aviator.flightplan;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.util.IOUtils;
import com.braleza.aviator.airspace.BackgroundLoader;

import java.io.ByteArrayInputStream;

/**
 * Reads a picked flight plan file: XML (SkyDemon, KML, GPX) first, else coordinates text. A file
 * giving no turn point is reported as failed.
 */
public class FlightPlanParser extends AsyncTask<Void, Void, Void> {
    private static final String TAG = FlightPlanParser.class.getSimpleName();

    private final BackgroundLoader loader;
    private final ContentResolver contentResolver;
    private final Uri uri;

    public FlightPlanParser(BackgroundLoader loader, ContentResolver contentResolver, Uri uri) {
        this.loader = loader;
        this.contentResolver = contentResolver;
        this.uri = uri;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The file is read whole, so each parser gets its own stream over the same bytes.
            byte[] data = IOUtils.readInputStreamFully(contentResolver.openInputStream(uri));
            FlightPlan fp;
            try {
                fp = FPXmlParser.parse(new ByteArrayInputStream(data));
            } catch (Exception e) {
                Log.i(TAG, "Not an XML flight plan: " + e);
                fp = FPTxtParser.parse(new ByteArrayInputStream(data));
            }
            if (fp.turnPoints.isEmpty()) {
                loader.loadingFailed();
            } else {
                loader.loadingFPFinished(fp);
            }
        } catch (Exception e) {
            Log.w(TAG, "Flight plan loading failed", e);
            loader.loadingFailed();
        }
        return null;
    }
}
