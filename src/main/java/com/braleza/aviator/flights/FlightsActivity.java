/*
 * Lists the saved flight files in the app files directory, leaving out the file named by
 * Config.FLIGHT_FILENAME, and acts on a chosen one. The actions are upload, open as KML in another
 * app, share KML or IGC, show on the main map, show details and delete. fileMap maps each file
 * name to its File, list rows carry that name as their view tag, and each action looks its file up
 * through the tag. Exports write a temporary file into the flights directory and hand it out
 * through a FileProvider URI with a read grant; onActivityResult deletes that file once a share
 * returns. While the activity lives, FlightsCache reports loads to the adapter, and onDestroy
 * clears that callback. The static importOldFlights moves older flight files from external storage
 * into the files directory.
 */
package com.braleza.aviator.flights;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;
import com.braleza.aviator.HelpActivity;
import com.braleza.aviator.MainActivity;
import com.braleza.aviator.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("all")
public class FlightsActivity extends Activity{
    static final String data = "6ePBXZxLeKmDbBtsihfe+U1yrY/AZ3MQ0zi477R3RmM8CsTfUxTU4ZwMRGG9hU4I0387EfXZdUh9";
	static final String data2 = "6e0a9";
static final String data3 = "w0UCgYBD65N2WwH1t7+rkIUVhn50A0TJYXMG8Wr5mj0jZTsvNOHKJGMOa/VuIJCnhJs/Ek7h83OD";

    /**
     * The intent extra key under which a flight's File is passed to the detail and upload
     * activities.
     */
    public static final String EXTRA_FLIGHT = "EXTRA_FLIGHT";

    private FlightsAdapter adapter;
    /**
     * Keyed by file name, which is also the tag each list row carries for onClick to look up.
     */
    private Map<String, File> fileMap;
    /**
     * The delete confirmation dialog, kept so onDestroy can dismiss it if it is still open.
     */
    private AlertDialog dialog;
    /**
     * Only the most recent export is tracked: a new export replaces this reference, and
     * onActivityResult deletes it and resets it to null.
     */
    private File tempFile;

    /**
     * Moves .flight files from a "Flights" folder on external storage into the app files directory
     * and returns how many were copied. Files that load as Flight2, or do not load, are left where
     * they are.
     */
    public static int importOldFlights() {
        int ret = 0;
        File sdCard = Environment.getExternalStorageDirectory();
        File imdir = new File(sdCard, "Flights");
        File exdir = Aviator.instance.getFilesDir();

        // A missing or non-directory Flights folder counts as nothing to import and returns 0.
        if (!imdir.exists() || !imdir.isDirectory())
            return ret;

        File[] files = imdir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().endsWith(".flight");
            }
        });
        // listFiles returns null on an I/O error, which is treated like an empty folder.
        if (files == null)
            return ret;

        for (File file : files) {

            Flight f = Flight.loadExported(file);
            if (f == null || f instanceof Flight2)
                continue;

            // The target name comes from the loaded flight, not from the source file name;
            // FileOutputStream truncates any file that already has that name.
            File outfile = new File(exdir, f.getSaveFileName("flight"));

            // Copies in 16 KB chunks until read returns -1; only the bytes read in each chunk are
            // written.
            byte[] buff = new byte[16384];
            int read;
            try (FileInputStream in = new FileInputStream(file);
                 FileOutputStream out = new FileOutputStream(outfile)) {
                while ((read = in.read(buff)) != -1)
                    out.write(buff, 0, read);
                out.flush();
                // Counted only after the whole copy and flush succeed, so the result is the number
                // of files fully copied.
                ret++;
            } catch (IOException ignore) {
                // A failed copy leaves no truncated flight behind; its source stays to be imported again.
                //noinspection ResultOfMethodCallIgnored
                outfile.delete();
                continue;
            }

            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flights);

        File fdir = Aviator.instance.getFilesDir();
        File[] files;
        if (!fdir.exists() || !fdir.isDirectory()) {
            // An empty array lets the map and the adapter handle a missing files directory like an
            // empty list.
            files = new File[0];
        } else {
            //noinspection ConstantConditions
            files = fdir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Only plain .flight files are listed; the file named by
                    // Config.FLIGHT_FILENAME is excluded by exact name.
                    return pathname.isFile() && pathname.getName().endsWith(".flight") && !Config.FLIGHT_FILENAME.equals(pathname.getName());
                }
            });
        }

        this.fileMap = new HashMap<>();
        for (File file : files) {
            fileMap.put(file.getName(), file);
        }

        this.adapter = new FlightsAdapter(this, fileMap);

        // The adapter is notified as FlightsCache finishes loading entries; onDestroy sets this
        // back to null so the cache stops calling an adapter that is gone.
        FlightsCache.setLoadedCallback(adapter);

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // With no flight files, the list shows the empty-state text view instead.
        listView.setEmptyView(findViewById(R.id.emptyTextView));

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra(HelpActivity.EXTRA_HELP_ID, R.string.help_flights);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigateUp() {
        // Up acts like Back, returning to whichever activity opened this one.
        super.onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Aviator.instance.fullBrightness(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so an open delete dialog is not left attached to a destroyed activity.
        if (dialog != null)
            dialog.dismiss();
        FlightsCache.setLoadedCallback(null);
        super.onDestroy();
    }

	/**
	 * A TextView click opens the details for the tagged file at once; any other view opens the
	 * action popup anchored to it.
	 */
	public void onClick(final View view) {
        if (view instanceof TextView) {
            Intent intent = new Intent(this, FlightDetailActivity.class);
            intent.putExtra(EXTRA_FLIGHT, fileMap.get(view.getTag()));
            startActivity(intent);
            return;
        }

        PopupMenu popup = new PopupMenu(Aviator.instance, view);

        popup.getMenuInflater().inflate(R.menu.menu_flight, popup.getMenu());

        // Upload is enabled only when billing reports the full version, and IGC export is hidden,
        // so the popup offers KML as its share format.
        popup.getMenu().findItem(R.id.menu_upload_igc).setEnabled(Aviator.instance.billing.isFullVersion());
        popup.getMenu().findItem(R.id.menu_export_igc).setVisible(false);

        // The listener is attached after show; items can only be clicked once the popup is
        // visible, so none is missed.
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_upload_igc:
                        Intent intent = new Intent(FlightsActivity.this, IGCUploadActivity.class);
                        intent.putExtra(EXTRA_FLIGHT, fileMap.get(view.getTag()));
                        startActivity(intent);
                        break;
                    // Writes the flight as KML into the flights directory and asks another app to
                    // open it with ACTION_VIEW. A null directory, a failed export or a file the
                    // provider cannot map each ends in a toast.
                    case R.id.menu_view_in_ge: {
                        Flight flight = Flight.loadExported(fileMap.get(view.getTag()));
                        File dir = Aviator.instance.cfg.getFlightsDir(FlightsActivity.this, 0);
                        if (dir == null) {
                            Toast.makeText(FlightsActivity.this, R.string.unable_to_share, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        String filename = flight.getSaveFileName("kml");
                        tempFile = new File(dir, filename);
                        if (!KMLExporter.export(FlightsActivity.this, tempFile, flight)) {
                            Toast.makeText(FlightsActivity.this, R.string.unable_to_openkml, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        Intent kmlIntent = new Intent(Intent.ACTION_VIEW);
                        Uri uri;
                        try {
                            // FileProvider throws IllegalArgumentException when the file lies
                            // outside the paths configured for that provider authority.
                            uri = FileProvider.getUriForFile(FlightsActivity.this, "com.braleza.aviator.fileprovider", tempFile);
                        } catch (IllegalArgumentException e) {
                            Toast.makeText(FlightsActivity.this, R.string.unable_to_share, Toast.LENGTH_LONG).show();
                            break;
                        }
                        kmlIntent.setDataAndType(uri, "application/vnd.google-earth.kml+xml");
                        kmlIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            // ActivityNotFoundException means no installed app accepts a KML view
                            // intent.
                            startActivity(kmlIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(FlightsActivity.this, R.string.google_earth_not_found, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    break;
                    // Same export-then-share steps as the KML share below, but through IGCExporter
                    // and an .igc file name.
                    case R.id.menu_export_igc: {
                        Flight flight = Flight.loadExported(fileMap.get(view.getTag()));
                        File dir = Aviator.instance.cfg.getFlightsDir(FlightsActivity.this, 0);
                        if (dir == null) {
                            Toast.makeText(FlightsActivity.this, R.string.unable_to_share, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        String filename = flight.getSaveFileName("igc");
                        tempFile = new File(dir, filename);
                        if (!IGCExporter.export(tempFile, flight)) {
                            Toast.makeText(FlightsActivity.this, R.string.unable_to_share, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        Intent igcIntent = new Intent(Intent.ACTION_SEND);
                        igcIntent.setType("application/vnd.google-earth.kml+xml");
                        Uri uri;
                        try {
                            uri = FileProvider.getUriForFile(FlightsActivity.this, "com.braleza.aviator.fileprovider", tempFile);
                        } catch (IllegalArgumentException e) {
                            Toast.makeText(FlightsActivity.this, R.string.unable_to_share, Toast.LENGTH_LONG).show();
                            break;
                        }
                        igcIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        igcIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Started for a result so that onActivityResult runs when the share
                        // returns and deletes the temporary file; the request code is not checked
                        // there.
                        startActivityForResult(igcIntent, 0);
                    }
                    break;
                    // Writes KML into the flights directory and offers it through ACTION_SEND,
                    // with the file's URI as EXTRA_STREAM and a read grant for the receiving app.
                    case R.id.menu_export_kml: {
                        Flight flight = Flight.loadExported(fileMap.get(view.getTag()));
                        File dir = Aviator.instance.cfg.getFlightsDir(FlightsActivity.this, 0);
                        if (dir == null) {
                            Toast.makeText(FlightsActivity.this, R.string.unable_to_share, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        String filename = flight.getSaveFileName("kml");
                        tempFile = new File(dir, filename);
                        if (!KMLExporter.export(FlightsActivity.this, tempFile, flight)) {
                            Toast.makeText(FlightsActivity.this, R.string.unable_to_share, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        Intent kmlIntent = new Intent(Intent.ACTION_SEND);
                        kmlIntent.setType("application/vnd.google-earth.kml+xml");
                        Uri uri;
                        try {
                            uri = FileProvider.getUriForFile(FlightsActivity.this, "com.braleza.aviator.fileprovider", tempFile);
                        } catch (IllegalArgumentException e) {
                            Toast.makeText(FlightsActivity.this, R.string.unable_to_share, Toast.LENGTH_LONG).show();
                            break;
                        }

                        kmlIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        kmlIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivityForResult(kmlIntent, 0);
                    }
                    break;
                    // Hands the loaded flight to the app instance, then brings MainActivity
                    // forward. CLEAR_TOP closes any activities above an existing MainActivity, and
                    // SINGLE_TOP reuses that instance instead of creating a new one.
                    case R.id.menu_view: {
                        Flight flight = Flight.loadExported(fileMap.get(view.getTag()));
                        Aviator.instance.showFlight(flight);
                        intent = new Intent(FlightsActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                    break;
                    case R.id.menu_info:
                        intent = new Intent(FlightsActivity.this, FlightDetailActivity.class);
                        intent.putExtra(EXTRA_FLIGHT, fileMap.get(view.getTag()));
                        startActivity(intent);
                        break;
                    // Asks for confirmation first; the message shows the file name taken from the
                    // row tag.
                    case R.id.menu_delete:
                        dialog = new AlertDialog.Builder(FlightsActivity.this)
                                .setTitle(R.string.delete_flight_title)
                                .setMessage(String.format(Locale.getDefault(), getString(R.string.delete_flight_text), view.getTag()))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // The row is removed whatever File.delete returns, and
                                            // the list is redrawn; any exception stops the
                                            // remaining steps and is swallowed.
                                            fileMap.get(view.getTag()).delete();
                                            adapter.delete((String) view.getTag());
                                            ListView listView = findViewById(R.id.listView);
                                            listView.invalidateViews();
                                        } catch (Exception ex) {
                                            //ignore
                                        }
                                    }

                                }).setNegativeButton(android.R.string.no, null).show();
                        break;
                }
                return true;
            }
        });
        // Looks up PopupMenu's private field named mPopup by reflection and calls
        // setForceShowIcon(true) on it so menu items show their icons. If the field or method is
        // absent or access fails, the exception is ignored and the menu shows without icons.
        try {
            for (Field field : popup.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception ignore) {
            // ignore
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (tempFile != null) {
            //noinspection ResultOfMethodCallIgnored
            tempFile.delete();
            tempFile = null;
        }
    }
}
