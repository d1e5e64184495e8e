/*
 * Lets the user load air space data from a file or clear what is loaded, through a preference
 * screen. Choosing AIXM/OFMX, openAIP or OpenAir opens the system file chooser, and
 * onActivityResult opens the returned URI and starts the parser that matches the request code.
 * While it runs, a progress dialog is shown and focus on the main activity is disabled. The parser
 * reports through the BackgroundLoader callbacks, which install the results in Aviator.instance,
 * dismiss the dialog and re-enable focus. The dialog field is shared by this load path and the
 * delete confirmation.
 */
package com.braleza.aviator.airspace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.HelpActivity;
import com.braleza.aviator.R;
import com.braleza.aviator.flightplan.FlightPlan;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

public class AirSpaceActivity extends PreferenceActivity implements BackgroundLoader {
    private final static String TAG = "AirSpaceActivity";
    /**
     * The request codes tell onActivityResult which parser to build for the chosen file.
     */
    private final static int REQUEST_CODE_READ_AIXM_FILE = 0;
    private final static int REQUEST_CODE_READ_OPENAIP_FILE = 1;
    private final static int REQUEST_CODE_READ_OPENAIR_FILE = 2;
    /**
     * The keys must match the preference keys in R.xml.pref_airspace, because findPreference looks
     * them up by these strings.
     */
    private final static String READ_AIXM_FILE_KEY = "READ_AIXM_FILE_KEY";
    private final static String READ_OPENAIP_FILE_KEY = "READ_OPENAIP_FILE_KEY";
    private final static String READ_OPENAIR_FILE_KEY = "READ_OPENAIR_FILE_KEY";
    private final static String DELETE_AIR_SPACE_KEY = "DELETE_AIR_SPACE_KEY";
    /**
     * This holds the progress dialog of the running load, or the delete confirmation. It is null
     * once a load has reported back.
     */
    private volatile Dialog dialog;


    /**
     * Builds the menu and sends each click to the file chooser or to the delete confirmation. The
     * delete entry needs the activity reference given by setActivity. Without it, clicking delete
     * does nothing.
     */
    @SuppressWarnings({"deprecation", "SameReturnValue"})
    public static class MyMenuFragment extends PreferenceFragment implements
            Preference.OnPreferenceClickListener {
        private AirSpaceActivity activity;

        public MyMenuFragment setActivity(AirSpaceActivity activity) {
            this.activity = activity;
            return this;
        }

        @Override
        public void onCreate(Bundle icicle) {
            super.onCreate(icicle);

            addPreferencesFromResource(R.xml.pref_airspace);

            Preference sPref = findPreference(READ_AIXM_FILE_KEY);
            // The AIXM and openAIP entries are enabled only in the full version. The OpenAir and
            // delete entries are always enabled.
            sPref.setEnabled( Aviator.instance.billing.isFullVersion() );
            sPref.setOnPreferenceClickListener(this);

            sPref = findPreference(READ_OPENAIP_FILE_KEY);
            sPref.setEnabled( Aviator.instance.billing.isFullVersion() );
            sPref.setOnPreferenceClickListener(this);

            sPref = findPreference(READ_OPENAIR_FILE_KEY);
            sPref.setOnPreferenceClickListener(this);

            sPref = findPreference(DELETE_AIR_SPACE_KEY);
            sPref.setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Log.i(TAG, "onPreferenceClick " + preference);

            if ( READ_AIXM_FILE_KEY.equals(preference.getKey()) ) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any MIME type is offered. The parser used depends only on the request code, not
                // on the file's type.
                intent.setType("*/*");
                // The chooser is started from the hosting activity, so the result goes to
                // AirSpaceActivity.onActivityResult and not to this fragment.
                getActivity().startActivityForResult(Intent.createChooser(intent, "Choose AIXM or OFMX air space XML file"), REQUEST_CODE_READ_AIXM_FILE);

                return true;
            } else if ( READ_OPENAIP_FILE_KEY.equals(preference.getKey()) ) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                getActivity().startActivityForResult(Intent.createChooser(intent, "Choose Open AIP air space XML file"), REQUEST_CODE_READ_OPENAIP_FILE);

                return true;
            } else if ( READ_OPENAIR_FILE_KEY.equals(preference.getKey()) ) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                getActivity().startActivityForResult(Intent.createChooser(intent, "Choose Open Air air space TXT file"), REQUEST_CODE_READ_OPENAIR_FILE);

                return true;
            } else if ( DELETE_AIR_SPACE_KEY.equals(preference.getKey()) ) {
                if ( activity != null ) {
                    activity.confirmDeleteAirSpace();
                }

                // False is returned even though the confirmation dialog has been shown, so the
                // click is reported as not handled.
                return false;
            }

            return false;
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The menu fragment replaces the whole content view. setActivity wires it back to this
        // activity so the delete entry can reach confirmDeleteAirSpace.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyMenuFragment().setActivity(this)).commit();

        if ( getActionBar() != null ) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Up behaves like the back button and returns to the previous screen, not to a declared
        // parent activity.
        super.onBackPressed();
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra(HelpActivity.EXTRA_HELP_ID, R.string.help_airspace);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Full brightness is requested again each time the screen comes to the front.
        Aviator.instance.fullBrightness(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so a dialog still showing does not outlive the activity's window. It is
        // kept, so a parser still loading restores focus when it ends.
        if ( dialog != null ) {
            dialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + ", " + resultCode + ", " + data);

        // Results for any other request code are ignored.
        if ( requestCode == REQUEST_CODE_READ_AIXM_FILE || requestCode == REQUEST_CODE_READ_OPENAIP_FILE || requestCode == REQUEST_CODE_READ_OPENAIR_FILE ) {
            // A cancelled chooser, or one with no data or URI, shows the "no file" toast instead
            // of starting a load.
            if (resultCode == RESULT_OK && data != null) {
                Log.i(TAG, "onActivityResult data " + data.getData());

                Uri uri = data.getData();
                if ( uri != null ) {
                    try {
                        // openInputStream signals a missing file with FileNotFoundException, which
                        // the IOException handler catches. The stream is handed to the parser and
                        // not closed here.
                        InputStream inputStream = getContentResolver().openInputStream(uri);

                        if ( inputStream != null ) {
                            DataParser parser;

                            if ( requestCode == REQUEST_CODE_READ_OPENAIP_FILE ) {
                                // Focus is disabled in every branch before the parser is built. It
                                // is re-enabled by loadingFinished or loadingFailed, and only
                                // while the dialog field is still set.
                                Aviator.instance.mainActivity.disableFocus(true);

                                parser = new OpenAIPParser(this, inputStream);
                            } else if ( requestCode == REQUEST_CODE_READ_OPENAIR_FILE ) {
                                Aviator.instance.mainActivity.disableFocus(true);

                                parser = new OpenairParser(this, inputStream);
                            } else {
                                Aviator.instance.mainActivity.disableFocus(true);

                                parser = new AIXMParser(this, inputStream);
                            }

                            // The dialog is stored before execute, so the callbacks can find it to
                            // dismiss it and restore focus. The true argument makes the progress
                            // indeterminate.
                            dialog = ProgressDialog.show(this, "Loading air space data", "Please wait...", true);
                            parser.execute();
                        } else {
                            Toast.makeText(this, getString(R.string.asload_failed), Toast.LENGTH_LONG).show();
                        }
                    } catch (IOException e) {
                        Toast.makeText(this, getString(R.string.asload_failed), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.asimport_error_nofile), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.asimport_error_nofile), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Each set replaces its current data only when it is non-null. An empty set clears that kind
     * of data. For example, a parser that reports air spaces with null aerodromes and points
     * leaves the loaded aerodromes and points in place.
     */
    public void loadingFinished(Set<AirSpace> airSpaces, Set<Aerodrome> aerodromes, Set<POI> pointsOfInterest) {
        if ( airSpaces != null ) {
            Aviator.instance.setNewAirSpace(airSpaces);
        }

        if ( aerodromes != null ) {
            Aviator.instance.setNewAerodromes(aerodromes);
        }

        if ( pointsOfInterest != null ) {
            Aviator.instance.setNewPoints(pointsOfInterest);
        }

        // runOnUiThread posts the toast when the call arrives off the UI thread, and runs it at
        // once when it arrives on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AirSpaceActivity.this, getString(R.string.asload_finished), Toast.LENGTH_LONG).show();
            }
        });

        // The dialog is cleared after dismissal, so a second callback neither dismisses it again
        // nor re-enables focus again.
        if ( dialog != null ) {
            dialog.dismiss();
            dialog = null;
            Aviator.instance.mainActivity.disableFocus(false);
        }
    }

    public void loadingFPFinished(FlightPlan flightPlan) {
        // This screen loads only air space files, so the flight plan callback is not supported
        // here.
        throw new UnsupportedOperationException();
    }

    public void loadingFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AirSpaceActivity.this, getString(R.string.asload_failed), Toast.LENGTH_LONG).show();
            }
        });

        if ( dialog != null ) {
            dialog.dismiss();
            dialog = null;
            Aviator.instance.mainActivity.disableFocus(false);
        }
    }

    /**
     * The dialog field is overwritten here, so a later load callback would dismiss this
     * confirmation instead.
     */
    public void confirmDeleteAirSpace() {
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.as_delete_title)
                .setMessage(R.string.as_delete_text)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming replaces air spaces, aerodromes and points with empty sets.
                        // Choosing "no" changes nothing.
                        Aviator.instance.setNewAirSpace(Collections.emptySet());
                        Aviator.instance.setNewAerodromes(Collections.emptySet());
                        Aviator.instance.setNewPoints(Collections.emptySet());

                        Toast.makeText(AirSpaceActivity.this, getText(R.string.as_deleted), Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

}
