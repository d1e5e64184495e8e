/*
 * Shows the menu for a touched map location, POI, aerodrome or turn point, and carries out the
 * chosen action. onCreateDialog maps the touched object's runtime type to a menu type and a
 * string-array of items. The click handler then switches on that same menu type, so item positions
 * must match the order in those arrays. Adding a turn point opens NewTPDialogFragment, which
 * appends a TurnPoint to the shared flight plan and has the activity rebuild it. Adding a POI
 * opens NewPOIDialogFragment, which sends the point to a server on a background thread and reports
 * the HTTP result by toast on the UI thread.
 */
package com.braleza.aviator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;
import com.braleza.aviator.airspace.Aerodrome;
import com.braleza.aviator.airspace.POI;
import com.braleza.aviator.flightplan.FlightPlan;
import com.braleza.aviator.flightplan.TurnPoint;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

// LocMenuDialog: dialog displayed when user touches on the map
public class LocMenuDialogFragment extends DialogFragment {
    /**
     * Used as the dialog context and, through its fragment manager, to show the follow-up dialogs;
     * it is null only when the no-argument constructor is used.
     */
    private final MainActivity ma;
    /**
     * The touched object; its runtime type decides the title, the position and which menu is
     * built.
     */
    private final Object tag;
    /**
     * Set in onCreateDialog and read again later by the click listener, so clicks are handled for
     * the same menu that was built.
     */
    private ContextMenuType cmt;
    private static final String TAG = LocMenuDialogFragment.class.getSimpleName();

    LocMenuDialogFragment(MainActivity a, Object o) {
        ma = a;
        tag = o;
    }

    /**
     * The framework restores a shown menu through this constructor; the touched object is not
     * kept, so the restored menu shows no dialog.
     */
    public LocMenuDialogFragment() {
        this(null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an activity, no dialog is created from a null context.
        if (ma == null) setShowsDialog(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title;
        LatLng pos = null;
        Log.i(TAG, "onCreateDialog " + tag);
        AlertDialog.Builder builder = new AlertDialog.Builder(ma);

        // Only the LatLng, TurnPoint and fallback branches overwrite this, so a POI or an
        // Aerodrome keeps the basic map actions.
        cmt = ContextMenuType.CMT_MAP_NO_POI;

        if (tag instanceof LatLng) {
            pos = (LatLng) tag;
            // The location string resource is formatted with latitude then longitude, using the
            // default locale.
            title = String.format(Locale.getDefault(), getString(R.string.location),
                    pos.latitude, pos.longitude);
            // A plain map point gets the larger loc_all_actions list only when showPoi is enabled;
            // with showPoi false it gets loc_basic_actions.
            cmt = Aviator.instance.cfg.showPoi ? ContextMenuType.CMT_MAP_WITH_POI : ContextMenuType.CMT_MAP_NO_POI;
        } else if (tag instanceof POI) {
            POI p = (POI) tag;
            pos = new LatLng(p.lat, p.lon);
            title = p.name;
        } else if (tag instanceof Aerodrome) {
            Aerodrome ad = (Aerodrome) tag;
            pos = new LatLng(ad.lat, ad.lon);
            title = ad.icaoCode;
        } else if (tag instanceof TurnPoint) {
            TurnPoint tp = (TurnPoint) tag;
            pos = tp.getPos();
            title = tp.getName();
            cmt = ContextMenuType.CMT_TP;
        } else {
            cmt = ContextMenuType.CMT_UNKNOWN;
            title = "?";
        }
        builder.setTitle(title);
        int resource;
        // The positions in these arrays are the which values handled below. Position 0 in
        // loc_tp_actions makes the point current. In the map lists, position 0 adds a turn point
        // and position 1 adds a POI.
        switch (cmt) {
            case CMT_UNKNOWN:
                resource = R.array.loc_empty;
                break;
            case CMT_TP:
                resource = R.array.loc_tp_actions;
                break;
            case CMT_MAP_WITH_POI:
                resource = R.array.loc_all_actions;
                break;
            default: /* CMT_MAP_NO_POI */
                resource = R.array.loc_basic_actions;
                break;
        }
        // Copies that never change, because the lambda cannot capture title or pos, which are
        // assigned in several branches.
        String finalTitle = title;
        LatLng finalPos = pos;
        builder.setItems(resource, (arg0, which) -> {
            // Reads the field set above, not a local, so the listener follows the type of menu
            // that was shown.
            switch (cmt) {
                case CMT_TP:
                    switch (which) {
                        case 0:
                            FlightPlan fp = Aviator.instance.flightPlan;
                            // A result of -1 means the touched point is not in the current plan,
                            // and nothing changes.
                            int indexOfTP = fp.getIndex((TurnPoint) tag);
                            if (indexOfTP != -1) { // The point was found in the flight plan
                                fp.setCurrent(indexOfTP);
                                // Rebuilds so that the new current point is reflected in the
                                // activity.
                                Aviator.instance.mainActivity.buildFlightPlan();
                            }
                            break;
                    }
                    break;
                case CMT_MAP_WITH_POI:
                case CMT_MAP_NO_POI:
                    switch (which) {
                        case 0:
                            // Without the full version, this path adds no turn point once the plan
                            // already holds one; a toast explains this and no name dialog opens.
                            if (Aviator.instance.flightPlan.turnPoints.size() > 0 && ! Aviator.instance.billing.isFullVersion()) {
                                Toast.makeText(ma, R.string.loc_max_one_tp, Toast.LENGTH_LONG).show();
                                break;
                            }
                            // The title pre-fills the name, for example a POI name, an aerodrome
                            // ICAO code or the formatted coordinates.
                            DialogFragment df = new NewTPDialogFragment(ma, finalPos, finalTitle);
                            df.show(ma.getSupportFragmentManager(), "LOC_TP_NAME");
                            break;
                        case 1:
                            DialogFragment pf = new NewPOIDialogFragment(ma, finalPos);
                            pf.show(ma.getSupportFragmentManager(), "LOC_POI_NAME");
                            break;
                    }
                    break;
                default:
                    break;
            }
        });
        // A null listener means Close just dismisses the dialog.
        builder.setNegativeButton(R.string.btn_close, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    // =======================================================================
    // Turnpoint dialog fragment class

    public static class NewTPDialogFragment extends DialogFragment {
        private final MainActivity ma;
        private final LatLng pos;
        private final String name;

        NewTPDialogFragment(MainActivity a, LatLng p, String n) {
            ma = a;
            pos = p;
            name = n;
        }

        // For the framework's restore, as in LocMenuDialogFragment: no position, so no dialog.
        public NewTPDialogFragment() {
            this(null, null, null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (ma == null) setShowsDialog(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ma);
            builder.setTitle(getString(R.string.loc_name));
            EditText nameInput = new EditText(ma);
            nameInput.setText(name);
            nameInput.setSelectAllOnFocus(true);
            // Turn point names are capped at 20 characters.
            nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            nameInput.setMaxLines(1);
            nameInput.setSingleLine(true);
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            builder.setView(nameInput);
            builder.setPositiveButton(R.string.btn_ok, (arg0, which) -> {
                String newName = String.valueOf(nameInput.getText());
                // An emptied field falls back to the pre-filled title, so the point always gets
                // the name it was offered at least.
                if (newName.isEmpty()) {
                    newName = name;
                }
                TurnPoint tp = new TurnPoint(newName, pos);
                // Appends to the shared plan before the activity redraws it from that plan.
                Aviator.instance.flightPlan.addPoint(tp);
                ma.buildFlightPlan();
            });
            builder.setNegativeButton(R.string.btn_cancel, null);
            // The dialog is created before the focus listener is set so the listener can reach its
            // window.
            Dialog dialog = builder.create();

            // Support for keyboard show
            nameInput.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // Asks for the soft keyboard once the field gains focus, so typing can start
                    // without another tap.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });

            return dialog;
        }
    } // END: NewTPDialogFragment

    // =======================================================================
    // POI dialog fragment class

    public static class NewPOIDialogFragment extends DialogFragment {
        private final MainActivity ma;
        private final LatLng pos;
        /**
         * 0 means no HTTP response was obtained; it is written on the worker thread and read
         * afterwards in the UI runnable.
         */
        private int res; // HTTP response to report the result to user

        NewPOIDialogFragment(MainActivity a, LatLng p) {
            ma = a;
            pos = p;
        }

        // For the framework's restore, as in LocMenuDialogFragment: no position, so no dialog.
        public NewPOIDialogFragment() {
            this(null, null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (ma == null) setShowsDialog(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ma);
            builder.setTitle(getString(R.string.loc_name_poi));
            EditText nameInput = new EditText(ma);
            // POI names are capped at 50 characters.
            nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            nameInput.setMaxLines(1);
            nameInput.setSingleLine(true);
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            builder.setView(nameInput);
            builder.setPositiveButton(R.string.btn_ok, (arg0, which) -> {
                String newName = String.valueOf(nameInput.getText());
                // Names shorter than 4 characters are rejected with a toast and nothing is sent.
                if ( newName.isEmpty() || newName.length() < 4 ) {
                    Toast.makeText(ma, R.string.loc_poi_too_short, Toast.LENGTH_LONG).show();
                } else {
                    // Send the POI to server
                    POI poi = new POI(pos.latitude, pos.longitude, newName);
                    sendNewPOIRequest(poi); // Send new POI and report result to UI
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, null);
            Dialog dialog = builder.create();

            // Support for keyboard show
            nameInput.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
            return dialog;
        }

        // ==== Registration of new POI ====

        private void sendNewPOIRequest(POI poi) {
            // The request runs on its own thread because Android forbids network access on the
            // main thread.
            Thread t = new Thread() {
                @Override
                public void run() {
                    // Reset first, so a request that throws before a response code arrives reports
                    // the error toast.
                    res = 0;
                    String registrationURL = "https://aviator-poi.example/pois/register.php";
                    try {
                        // The POI record is URL-encoded as UTF-8 and sent as the single rec query
                        // parameter.
                        String recString = URLEncoder.encode(poi.getRec(), "UTF-8");
                        URL url = new URL(registrationURL + "?rec=" + recString);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // getResponseCode performs the request; any status except 200 is reported
                        // to the user as a failure.
                        res = urlConnection.getResponseCode();
                        urlConnection.disconnect();
                    } catch (IOException e) {
                        Log.w(TAG, "Send new POI exception", e);
                    }
                    // Report result to user
                    ma.runOnUiThread(() -> {
                        // Toasts are shown from runOnUiThread because they must be created on the
                        // UI thread.
                        if (res == HttpURLConnection.HTTP_OK) {
                            Toast.makeText(ma, R.string.loc_reg_poi_ok, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ma, R.string.loc_reg_poi_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            };
            t.start();
        }

    } // END: NewPOIDialogFragment

    /**
     * Selects both the item array and the click handling; CMT_UNKNOWN shows loc_empty, and the
     * click handler ignores it.
     */
    private enum ContextMenuType {
        CMT_UNKNOWN,
        CMT_MAP_WITH_POI,
        CMT_MAP_NO_POI,
        CMT_TP
    }

} // END: LocMenuDialog
