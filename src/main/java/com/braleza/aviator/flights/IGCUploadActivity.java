/*
 * Uploads an exported flight as an IGC track to a remote flight-contest server and guides the
 * pilot through any extra fields the server asks for. A background Uploader thread checks the
 * settings, exports the flight, fetches a ticket, then repeatedly posts a multipart form built
 * from the shared values map. When the server reports invalid controls, the thread has createForm
 * build input widgets on the UI thread and waits on the activity's monitor. The Send button reads
 * the widgets back into values with readAndDestroyForm and calls notifyAll, so the thread posts
 * again. onDestroy sets stop and also wakes the thread, and updateStatus shows progress and, for
 * final states, an OK button.
 */
package com.braleza.aviator.flights;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.common.util.IOUtils;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.R;
import com.braleza.aviator.settings.XContestActivity;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IGCUploadActivity extends Activity {

    private static final String TAG = "IGCUploadActivity";
    /**
     * Sent in clear as the key parameter and, joined with the secret, hashed by SHA1 to sign both
     * the ticket request and every upload request.
     */
    private static final String XCONTEST_KEY = "YOUR_XCONTEST_KEY";
    private static final String XCONTEST_SECRET = "YOUR_XCONTEST_SECRET";
    /**
     * The two %s slots take the key first and then the SHA-1 hash of key plus secret, in that
     * order.
     */
    private static final String URL_GET_TICKET =
            "https://www.xcontest.org/api/gate/ticket/?key=%s&hash=%s";

    static final String data = "I4bFyvQHejyKN/8NnBLKWqqkm+ICN5PzVi3dQm+4oY+ZtPtOZiPAvWExAcY3fG+xhhgaYRHxMBit";
    static final String ENCODED_SECRET = "EyER8GvOv+sHHh24HQB6Le4DgWeEHiQQnRnxZLlT7Rm3Ky51PQ8ZwmCaX0qMZBHlrb+aWguWnRmx";

    private TextView statusView;
    /**
     * Written on the UI thread in onDestroy and read by the uploader loop; volatile makes the
     * write visible to the uploader without taking the monitor.
     */
    private volatile boolean stop;
    /**
     * Screen density, used to turn dp sizes into pixels; for example 20 * scale at density 2.0
     * gives a 40 px margin.
     */
    private float scale;
    /**
     * Created once in onPostResume, so later resumes do not start a second upload thread.
     */
    private Uploader uploader;
    /**
     * Field values for the next POST, keyed by form field. The uploader fills this map before its
     * loop, and readAndDestroyForm writes to it on the UI thread while the uploader waits. A
     * multi-choice field holds its values joined with '|'.
     */
    private Map<Data, String> values;

    /**
     * A state with end set is final: updateStatus adds the optional message and an OK button that
     * leaves the screen. text is the string resource shown in the status line.
     */
    private enum UploadStatus {
        START(false, R.string.igc_status_start),
        BAD_CONFIG(true, R.string.igc_status_badconfig),
        BAD_DATA(true, R.string.igc_status_baddata),
        GETTING_TICKET(false, R.string.igc_status_gettingticket),
        TICKET_ERROR(true, R.string.igc_status_ticketerror),
        UPLOADING(false, R.string.igc_status_uploading),
        UPLOAD_ERROR(true, R.string.igc_status_upload_error),
        REQUEST_FORM(false, R.string.igc_status_request_form),
        ERROR(true, R.string.igc_status_error),
        DONE(true, R.string.igc_status_done);

        private final boolean end;
        private final int text;

        UploadStatus(boolean end, int text) {
            this.end = end;
            this.text = text;
        }
    }

    /**
     * One entry per form field this screen can send or edit. name is both the multipart field name
     * and the control name the server reports. type selects the widget in createView and the
     * encoding in readAndDestroyForm and in the upload loop. A labelRes of -1 marks fields that
     * are never shown as widgets.
     */
    private enum Data {
        USERNAME("login[username]", null, -1),
        PASSWORD("login[password]", null, -1),
        FILE("flight[tracklog]", "TYPE_FILE", -1),
        ACTIVE("flight[is_active]", "TYPE_LOGICAL", R.string.xcfield_active),
        CONTESTS("flight[contests]", "TYPE_CHOOSE_MORE", R.string.xcfield_contests),
        SEGMENT("flight[segment]", "TYPE_CHOOSE_ONE", R.string.xcfield_segment),
        FAI_CLASS("flight[class]", "TYPE_CHOOSE_ONE", R.string.xcfield_fai_class),
        GILDER_NAME("flight[glider_name]", "TYPE_TEXT_CHOOSE_ONE", R.string.xcfield_glidername),
        GLIDER_CATEGORY("flight[glider_catg]", "TYPE_CHOOSE_ONE", R.string.xcfield_glidercatg),
        COUNTRY("flight[country]", "TYPE_CHOOSE_ONE", R.string.xcfield_country),
        TAKEOFF("flight[takeoff]", "TYPE_CHOOSE_ONE", R.string.xcfield_takeoff),
        TAKEOFF_NAME("flight[takeoff_name]", "TYPE_TEXT", R.string.xcfield_takeoff_name);

        private final String name;
        private final int labelRes;
        private final String type;

        Data(String name, String type, int label) {
            this.name = name;
            this.type = type;
            this.labelRes = label;
        }

        /**
         * Linear search by the server's field name. It returns null for an unknown name, and
         * createView then skips that control.
         */
        static Data parse(String name) {
            for (Data data : Data.values()) {
                if (data.name.equals(name)) {
                    return data;
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_igcupload);

        // Must be assigned before the first updateStatus call, because the status lambda writes to
        // this view.
        statusView = findViewById(R.id.igcUploadStatusView);
        updateStatus(UploadStatus.START, null);

        scale = getResources().getDisplayMetrics().density;
    }

    /**
     * The Up action is handled like Back, leaving the screen the same way.
     */
    @Override
    public boolean onNavigateUp() {
        super.onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Aviator.instance.fullBrightness(this);
    }

    /**
     * The null check keeps later resumes from starting another thread. Starting here also means
     * the first status changes arrive once the activity is visible.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (uploader == null) {
            uploader = new Uploader();
            uploader.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop is set before the wake-up, so an uploader woken from wait sees it at the loop check
        // and exits instead of posting again.
        stop = true;
        // notifyAll may only be called while holding the monitor, which is the same activity
        // object the uploader waits on.
        synchronized (IGCUploadActivity.this) {
            IGCUploadActivity.this.notifyAll();
        }
    }

    private class Uploader extends Thread {

        /**
         * Returns the SHA-1 of the ASCII bytes as 40 uppercase hex digits, two per byte; for
         * example, byte 0x0a becomes "0A". It returns null if the platform lacks SHA-1.
         */
        private String SHA1(String message) {
            StringBuilder hex = new StringBuilder();
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] hash = md.digest(message.getBytes(StandardCharsets.US_ASCII));
                for (byte b : hash)
                    hex.append(String.format("%02X", b));
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
            return hex.toString();
        }

        /**
         * Writes one multipart part. Each part starts with CRLF, then the delimiter, so the first
         * part opens with an empty preamble line. The literal boundary must match the one declared
         * in the Content-type header of the upload request. A filename adds a text/plain content
         * type, which marks the part as a file.
         */
        private void writeField(BufferedWriter writer, String name, String filename, String value)
                throws IOException {
            writer.write("\r\n--boundary\r\n");
            writer.write("Content-Disposition: form-data; name=\"" + name + "\"");
            if (filename != null) {
                writer.write(";filename=\"" + filename + "\"" +
                        "\r\nContent-Type: text/plain");
            }
            writer.write("\r\n\r\n");
            writer.write(value);
        }

        @Override
        public void run() {

            // All three settings must be non-empty. If any is blank, the flow ends with
            // BAD_CONFIG, whose OK button also opens the account settings screen.
            if (Aviator.instance.cfg.xcUser.isEmpty() ||
                    Aviator.instance.cfg.xcPassword.isEmpty() ||
                    Aviator.instance.cfg.pilotName.isEmpty()) {
                updateStatus(UploadStatus.BAD_CONFIG,
                        getString(R.string.igc_status_badconfig));
                return;
            }

            Log.d(TAG, "Initialising...\n");

            File file = (File) getIntent().getExtras().get(FlightsActivity.EXTRA_FLIGHT);
            if (file == null) {
                Log.d(TAG, "Missing file");
                updateStatus(UploadStatus.BAD_DATA,
                        getString(R.string.igc_error_export_failed));
                return;
            }
            // A null result means the stored flight could not be read. Like a missing extra or a
            // failed export, it ends with BAD_DATA.
            Flight flight = Flight.loadExported(file);

            if (flight == null) {
                Log.d(TAG, "File loading error");
                updateStatus(UploadStatus.BAD_DATA,
                        getString(R.string.igc_error_export_failed));
                return;
            }

            // The name used as the filename of the track part in every upload that still carries
            // the file.
            String fileName = flight.getSaveFileName("igc");
            String igc = IGCExporter.export(flight);
            if (igc == null) {
                Log.d(TAG, "IGC export failed");
                updateStatus(UploadStatus.BAD_DATA,
                        getString(R.string.igc_error_export_failed));
                return;
            }

            updateStatus(UploadStatus.GETTING_TICKET, null);

            String ticket_url = String.format(Locale.getDefault(), URL_GET_TICKET,
                    XCONTEST_KEY, SHA1(XCONTEST_KEY + XCONTEST_SECRET));

            URL url;
            try {
                url = new URL(ticket_url);
            } catch (MalformedURLException e) {
                Log.d(TAG, "Invalid ticket URL\n");
                updateStatus(UploadStatus.TICKET_ERROR, null);
                e.printStackTrace();
                return;
            }

            String json;
            String ticket;

            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // getResponseCode sends the GET request and blocks until the server's status line
                // arrives.
                int responseCode = connection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    Log.d(TAG, "Getting Ticket error " + responseCode + "\n");
                    updateStatus(UploadStatus.TICKET_ERROR,
                            String.format(Locale.getDefault(),
                                    getString(R.string.igc_error_http_response), responseCode));

                    return;
                }

                // Reads the whole response body into memory before it is decoded as UTF-8 JSON.
                byte data[] = IOUtils.readInputStreamFully(
                        new BufferedInputStream(connection.getInputStream()),
                        true);

                json = new String(data, "UTF-8");
                Log.d(TAG, "Ticket response: " + json);
            } catch (IOException e) {
                Log.d(TAG, "Getting Ticket exception\n");
                updateStatus(UploadStatus.TICKET_ERROR, null);
                e.printStackTrace();
                return;
            }

            try {
                JSONObject jsonResponse = new JSONObject(json);

                // Without a ticket, the reply is expected to carry an error object. If that object
                // or its message is missing too, a JSONException is thrown and caught below with
                // the same TICKET_ERROR result.
                if (!jsonResponse.has("ticket")) {
                    JSONObject error = jsonResponse.getJSONObject("error");
                    String message = error.getString("message");
                    Log.d(TAG, "Getting Ticket error: " + message + "\n");
                    updateStatus(UploadStatus.TICKET_ERROR,
                            getString(R.string.igc_error_invalid_data));
                    return;
                }

                ticket = jsonResponse.getString("ticket");

            } catch (JSONException e) {
                Log.d(TAG, "Getting Ticket response exception\n");
                updateStatus(UploadStatus.TICKET_ERROR,
                        getString(R.string.igc_error_invalid_data));
                e.printStackTrace();
                return;
            }

            // The first POST carries the credentials, the track and the configured glider and
            // class values. After an authTicket arrives, the first three are removed and only form
            // values are sent.
            values = new HashMap<>();

            values.put(Data.USERNAME, Aviator.instance.cfg.xcUser);
            values.put(Data.PASSWORD, Aviator.instance.cfg.xcPassword);
            values.put(Data.FILE, igc);
            values.put(Data.ACTIVE, "Y");
            values.put(Data.FAI_CLASS, Aviator.instance.cfg.faiClass);
            values.put(Data.GILDER_NAME, Aviator.instance.cfg.gliderType);
            values.put(Data.GLIDER_CATEGORY, Aviator.instance.cfg.faiCategory);

            String authTicket = null;

            // Each pass sends one POST. The loop ends on success, on any error, or when stop is
            // seen after the wait for the user's form.
            while (!stop) {

                updateStatus(UploadStatus.UPLOADING, null);

                StringBuilder urlb = new StringBuilder();
                urlb.append("https://www.xcontest.org/api/gate/request/?flight");
                urlb.append("&key=").append(XCONTEST_KEY);
                urlb.append("&ticket=").append(ticket);
                // The hash covers ticket, key and secret in that order, so it differs for each
                // ticket.
                urlb.append("&hash=").append(SHA1(ticket + XCONTEST_KEY + XCONTEST_SECRET));
                urlb.append("&lng=").append(Locale.getDefault().getLanguage());
                // Sent empty on the first pass, then with the authTicket returned by the server
                // once one has been received.
                urlb.append("&authticket=");
                if (authTicket != null) {
                    urlb.append(authTicket);
                }

                try {
                    url = new URL(urlb.toString());
                } catch (MalformedURLException e) {
                    Log.d(TAG, "Invalid ticket URL\n");
                    updateStatus(UploadStatus.UPLOAD_ERROR,
                            getString(R.string.igc_error_invalid_data));
                    e.printStackTrace();
                    return;
                }

                try {
                    HttpURLConnection uploadConnection = (HttpURLConnection) url.openConnection();

                    uploadConnection.setDoOutput(true);
                    uploadConnection.setDoInput(true);
                    uploadConnection.setRequestMethod("POST");
                    uploadConnection.setRequestProperty("Content-type",
                            "multipart/form-data;boundary=\"boundary\"");

                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(uploadConnection.getOutputStream()));

                    // HashMap iteration order is unspecified, so the order of the parts varies;
                    // the fields are matched by name, not position.
                    for (Map.Entry<Data, String> entry : values.entrySet()) {
                        if ("TYPE_CHOOSE_MORE".equals(entry.getKey().type)) {

                            String fieldName = entry.getKey().name + "[]";

                            // split takes a regex, so the pipe is escaped. For example, "a|b"
                            // produces two parts, both named "flight[contests][]".
                            String[] optionValueA = entry.getValue().split("\\|");

                            for (String optionValue : optionValueA) {
                                writeField(writer, fieldName,
                                        entry.getKey() == Data.FILE ? fileName : null,
                                        optionValue);
                            }
                        } else {
                            writeField(writer, entry.getKey().name,
                                    entry.getKey() == Data.FILE ? fileName : null,
                                    entry.getValue());
                        }
                    }
                    // The closing delimiter ends the last part and the body.
                    writer.write("\r\n--boundary--\r\n");
                    // Closing flushes the buffered writer and ends the body. getResponseCode is
                    // called only after this, so the server receives the complete form.
                    writer.close();

                    int responseCode = uploadConnection.getResponseCode();

                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        uploadConnection.disconnect();
                        Log.w(TAG, "Getting POST response " + responseCode + "\n");
                        updateStatus(UploadStatus.UPLOAD_ERROR,
                                String.format(Locale.getDefault(),
                                        getString(R.string.igc_error_http_response), responseCode));

                        return;
                    }

                    byte data[] = IOUtils.readInputStreamFully(
                            new BufferedInputStream(uploadConnection.getInputStream()),
                            true);

                    json = new String(data, StandardCharsets.UTF_8);
                    Log.d(TAG, "Upload response: " + json);

                } catch (IOException e) {
                    Log.d(TAG, "File upload exception\n");
                    updateStatus(UploadStatus.UPLOAD_ERROR,
                            getString(R.string.igc_error_invalid_data));
                    e.printStackTrace();
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(json);

                    // A top-level error ends the upload and shows the server's own message after
                    // the local prefix.
                    if (jsonResponse.has("error")) {
                        JSONObject error = jsonResponse.getJSONObject("error");
                        String errorMessage = error.getString("message");
                        Log.d(TAG, "File upload error: " + errorMessage + "\n");
                        updateStatus(UploadStatus.UPLOAD_ERROR,
                                getString(R.string.igc_error_message) + " " + errorMessage);
                        return;
                    }

                    // A missing success flag counts as false, and the reply is then read as a form
                    // that needs more input.
                    boolean success = jsonResponse.has("success") && jsonResponse.getBoolean("success");

                    if (success) {
                        Log.d(TAG, "Flight successfully uploaded\n");
                        updateStatus(UploadStatus.DONE, null);
                        return;
                    }

                    // Only the first authTicket is kept. From then on the server identifies the
                    // session by it, so credentials and the track are dropped from values, while
                    // values entered in forms stay for the next post.
                    if (authTicket == null) {
                        if (jsonResponse.has("authTicket")) {
                            authTicket = jsonResponse.getString("authTicket");

                            values.remove(Data.USERNAME);
                            values.remove(Data.PASSWORD);
                            values.remove(Data.FILE);
                        }
                    }

                    // A reply that has neither success nor a form object throws a JSONException
                    // here, which ends in UPLOAD_ERROR.
                    JSONObject form = jsonResponse.getJSONObject("form");
                    JSONObject controls = form.getJSONObject("controls");

                    if (controls.has("tracklog")) {

                        JSONObject tracklog = controls.getJSONObject("tracklog");

                        // A rejected track cannot be fixed through the form, so every message
                        // label is listed on its own line and the flow ends with BAD_DATA.
                        if (!tracklog.getBoolean("isValid")) {

                            StringBuilder buff = new StringBuilder();

                            buff.append(getString(R.string.igc_error_message));

                            JSONArray messageArray = tracklog.getJSONArray("messages");

                            for (int i = 0; i < messageArray.length(); i++) {
                                JSONObject messageObject = messageArray.getJSONObject(i);
                                buff.append('\n');
                                buff.append(messageObject.getString("label"));
                            }

                            updateStatus(UploadStatus.BAD_DATA, buff.toString());
                            return;
                        }
                    }

                    // Maps a control key to its control object for every invalid control. It also
                    // holds the other members of that control's alternative group, so the pilot
                    // sees all the ways to fill the field.
                    Map<String, JSONObject> invalid = new HashMap<>();

                    Iterator<String> controlsKeys = controls.keys();

                    while (controlsKeys.hasNext()) {
                        String currentKey = controlsKeys.next();
                        JSONObject currentObject = controls.getJSONObject(currentKey);

                        if (currentObject.getBoolean("isValid")) {
                            continue;
                        }

                        Log.d(TAG, "Invalid field " + currentObject.getString("name"));

                        invalid.put(currentKey, currentObject);

                        // Adds each listed alternative that exists in controls, even if that
                        // alternative is valid itself.
                        if (currentObject.has("alternatives")) {
                            JSONArray alternatives = currentObject.getJSONArray("alternatives");

                            for (int i = 0; i < alternatives.length(); i++) {
                                String alternativeKey = alternatives.getString(i);

                                if (!controls.has(alternativeKey)) {
                                    continue;
                                }

                                if (invalid.containsValue(alternativeKey)) {
                                    continue;
                                }

                                invalid.put(alternativeKey, controls.getJSONObject(alternativeKey));
                            }
                        }
                        // For an invalid alternative, adds the control it stands in for, so
                        // createForm can build that control and then this alternative under it.
                        if (currentObject.has("alternativeFor")) {
                            String alternativeFor = currentObject.getString("alternativeFor");
                            if (controls.has(alternativeFor) && !invalid.containsKey(alternativeFor)) {
                                invalid.put(alternativeFor, controls.getJSONObject(alternativeFor));
                            }
                        }
                    }

                    // createForm only posts work to the UI thread. The widgets appear while this
                    // thread goes on to wait.
                    createForm(invalid);
                    updateStatus(UploadStatus.REQUEST_FORM, null);
                    // Wait until the user has sent the form or the activity is destroyed
                    synchronized (IGCUploadActivity.this) {
                        try {
                            // wait releases the monitor, which lets the Send handler enter its
                            // synchronized block, update values and call notifyAll. When woken,
                            // the loop checks stop and posts again with the updated values.
                            IGCUploadActivity.this.wait();
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Unexpected error, thread interrupted\n");
                            updateStatus(UploadStatus.ERROR, null);
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "File upload response exception\n");
                    updateStatus(UploadStatus.UPLOAD_ERROR,
                            getString(R.string.igc_error_invalid_data));
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Can be called from any thread; the work is posted to the UI thread. A non-final status only
     * changes the status line. A final status also appends the message, if there is one, and an OK
     * button to the form layout.
     */
    private void updateStatus(final UploadStatus status, final String message) {
        runOnUiThread(() -> {
            statusView.setText(status.text);

            if (!status.end) {
                return;
            }

            LinearLayout layout = findViewById(R.id.igcFormLayout);

            if (message != null) {
                TextView msgView = new TextView(this);
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                msgView.setLayoutParams(layoutParams);
                msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                msgView.setText(message);
                layout.addView(msgView);
            }

            Button nextButton = new Button(this);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            // Margins and padding are given in dp and scaled to pixels, such as 20 dp above and
            // below, and 50 by 10 dp of padding.
            layoutParams.setMargins(0, (int) (20 * scale), 0, (int) (20 * scale));
            nextButton.setLayoutParams(layoutParams);
            nextButton.setPadding((int) (50 * scale), (int) (10 * scale),
                    (int) (50 * scale), (int) (10 * scale));
            layout.addView(nextButton);
            nextButton.setText(R.string.btn_ok);
            // Both branches leave the screen. BAD_CONFIG also opens the settings activity so the
            // missing account data can be entered.
            nextButton.setOnClickListener(v -> {
                if (status == UploadStatus.BAD_CONFIG) {
                    onBackPressed();
                    Intent intent = new Intent(this, XContestActivity.class);
                    startActivity(intent);
                } else {
                    onBackPressed();
                }
            });

        });
    }

    /**
     * The checkbox carries its own label, which is why createView adds no separate label for this
     * type. It starts checked only when the server's value is "Y", matching the Y or N that
     * readAndDestroyForm writes back.
     */
    private View createTypeLogical(Data data, JSONObject controlObject) throws JSONException {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple,
                typedValue, true);

        CheckBox checkBox = new CheckBox(this);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, (int) (40 * scale), (int) (20 * scale), 0);
        checkBox.setLayoutParams(layoutParams);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        checkBox.setText(data.labelRes);

        // Removing the default button and putting the theme's multiple-choice indicator at the end
        // places the box after the text, as in a list.
        checkBox.setButtonDrawable(0);
        checkBox.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, typedValue.resourceId, 0);

        if (controlObject.has("value")) {
            checkBox.setChecked("Y".equals(controlObject.getString("value")));
        }

        return checkBox;
    }

    /**
     * The key listener limits typed characters to those in the igc_letters string. The server's
     * current value, if any, is filled in.
     */
    private View createTypeText(JSONObject controlObject,
                                ViewGroup.LayoutParams layoutParams) throws JSONException {
        EditText editText = new EditText(this);
        editText.setLayoutParams(layoutParams);
        editText.setMaxLines(1);
        editText.setKeyListener(
                DigitsKeyListener.getInstance(getString(R.string.igc_letters)));

        if (controlObject.has("value")) {
            editText.setText(controlObject.getString("value"));
        }

        return editText;
    }

    private View createTypeChooseOne(JSONObject controlObject,
                                     ViewGroup.LayoutParams layoutParams) throws JSONException {
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setLayoutParams(layoutParams);

        JSONArray options = controlObject.getJSONArray("options");

        for (int i = 0; i < options.length(); i++) {
            JSONObject optionObject = options.getJSONObject(i);
            String value = optionObject.getString("value");
            String text = optionObject.getString("text");
            RadioButton radioButton = new RadioButton(this);
            // Each button's id equals its child index. readAndDestroyForm relies on this when it
            // turns the checked id back into a child with getChildAt.
            radioButton.setId(i);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            radioButton.setLayoutParams(params);
            radioButton.setButtonDrawable(0);
            radioButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    android.R.drawable.btn_radio, 0);
            radioButton.setText(text);
            // The tag holds the option's server value, which is what gets sent; the text is only
            // shown.
            radioButton.setTag(value);
            radioButton.setFocusable(true);

            radioButton.setChecked(optionObject.getBoolean("selected"));

            radioGroup.addView(radioButton);
        }

        return radioGroup;
    }

    /**
     * An EditText as child 0, followed by one tappable TextView per option. Tapping an option
     * copies its text into the EditText. readAndDestroyForm reads only that text, so the displayed
     * option text is what gets sent, not its tag.
     */
    private View createTypeTextChooseOne(JSONObject controlObject,
                                          ViewGroup.LayoutParams layoutParams) throws JSONException {

        LinearLayout linearLayout = new LinearLayout(IGCUploadActivity.this);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Add EditText
        EditText editText = new EditText(IGCUploadActivity.this);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(params);
        editText.setMaxLines(1);
        editText.setKeyListener(
                DigitsKeyListener.getInstance(getString(R.string.igc_letters)));

        if (controlObject.has("value")) {
            editText.setText(controlObject.getString("value"));
        }

        linearLayout.addView(editText);

        // Add TextViews with selectable values

        JSONArray options = controlObject.getJSONArray("options");

        for (int i = 0; i < options.length(); i++) {
            JSONObject optionObject = options.getJSONObject(i);
            String value = optionObject.getString("value");
            String text = optionObject.getString("text");
            TextView textView = new TextView(IGCUploadActivity.this);
            textView.setId(i);
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.setMargins((int) (20 * scale),
                    (int) (20 * scale), (int) (20 * scale), (int) (20 * scale));
            textView.setLayoutParams(textParams);
            textView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_play,
                    0, 0, 0);
            textView.setText(text);
            textView.setTag(value);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textView.setFocusable(true);
            textView.setOnClickListener(view -> {
                ((TextView) ((LinearLayout) view.getParent()).getChildAt(0))
                        .setText(((TextView) view).getText());
                (((LinearLayout) view.getParent()).getChildAt(0)).setTag(view.getTag());
            });


            linearLayout.addView(textView);
        }
        return linearLayout;
    }

    /**
     * One checkbox per option, with the option's server value in its tag. readAndDestroyForm joins
     * the checked values with '|', and the upload loop splits them again into repeated fields.
     */
    private View createTypeChooseMore(JSONObject controlObject,
                                      ViewGroup.LayoutParams layoutParams) throws JSONException {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple,
                typedValue, true);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        JSONArray options = controlObject.getJSONArray("options");

        for (int i = 0; i < options.length(); i++) {
            JSONObject optionObject = options.getJSONObject(i);
            String value = optionObject.getString("value");
            String text = optionObject.getString("text");
            CheckBox checkBox = new CheckBox(this);
            checkBox.setId(i);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            checkBox.setLayoutParams(params);
            checkBox.setText(text);
            checkBox.setTag(value);
            checkBox.setFocusable(true);

            checkBox.setButtonDrawable(0);
            checkBox.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, typedValue.resourceId, 0);

            checkBox.setChecked(optionObject.getBoolean("selected"));

            linearLayout.addView(checkBox);
        }

        return linearLayout;
    }

    /**
     * Builds one labelled widget for a server control and appends it to the form layout. The
     * widget is tagged with its Data entry, which is how readAndDestroyForm later finds it.
     * Unknown names and fields with labelRes -1, such as username, password and the track, are
     * skipped.
     */
    private void createView(JSONObject controlObject, LinearLayout layout) throws JSONException {

        Data data = Data.parse(controlObject.getString("name"));

        if (data == null || data.labelRes == -1) {
            Log.w(TAG, "Invalid / unknown data " + controlObject.getString("name"));
            return;
        }

        // create label
        TextView label = new TextView(this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, (int) (20 * scale), 0, 0);
        label.setLayoutParams(layoutParams);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        label.setText(data.labelRes);

        LinearLayout.LayoutParams margins =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        margins.setMargins((int) (20 * scale), 0, (int) (20 * scale), 0);

        View editView;

        if ("TYPE_LOGICAL".equals(data.type)) {
            editView = createTypeLogical(data, controlObject);
        } else if ("TYPE_TEXT".equals(data.type)) {
            editView = createTypeText(controlObject, margins);
        } else if ("TYPE_CHOOSE_ONE".equals(data.type)) {
            editView = createTypeChooseOne(controlObject, margins);
        } else if ("TYPE_TEXT_CHOOSE_ONE".equals(data.type)) {
            editView = createTypeTextChooseOne(controlObject, margins);
        } else if ("TYPE_CHOOSE_MORE".equals(data.type)) {
            editView = createTypeChooseMore(controlObject, margins);
        } else {
            Log.d(TAG, "Unexpected form field type\n");
            updateStatus(UploadStatus.ERROR,
                    getString(R.string.igc_error_unexpected_field));
            return;
        }

        editView.setTag(data);

        // The logical checkbox shows its label itself, so only the other types get a separate
        // label above them.
        if (!"TYPE_LOGICAL".equals(data.type)) {
            layout.addView(label);
        }
        layout.addView(editView);

        // Sets the keyboard only, so the key listener of createTypeText stays. Applies only to plain
        // text fields, because the text-with-choices field is wrapped in a LinearLayout.
        if (editView instanceof EditText) {
            ((EditText) editView).setRawInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }
    }

    /**
     * Runs on the UI thread. A control with alternativeFor is skipped at the top level and built
     * instead right after the control it belongs to, through that control's alternatives list.
     * Other controls appear in the map's iteration order.
     */
    private void createForm(final Map<String, JSONObject> ctrls) {

        runOnUiThread(() -> {
            LinearLayout layout = findViewById(R.id.igcFormLayout);

            try {

                for (JSONObject controlObject : ctrls.values()) {

                    if (controlObject.has("alternativeFor")) {
                        continue;
                    }

                    createView(controlObject, layout);

                    if (controlObject.has("alternatives")) {

                        JSONArray alternatives = controlObject.getJSONArray("alternatives");

                        for (int j = 0; j < alternatives.length(); j++) {

                            // An alternative is only shown if the uploader put it into the map;
                            // otherwise it is skipped.
                            JSONObject alternative = ctrls.get(alternatives.getString(j));

                            if (alternative == null) {
                                continue;
                            }

                            createView(alternative, layout);
                        }
                    }
                }

                Button nextButton = new Button(this);
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                layoutParams.setMargins(0, (int) (20 * scale), 0, (int) (20 * scale));
                nextButton.setLayoutParams(layoutParams);
                nextButton.setPadding((int) (50 * scale), (int) (10 * scale),
                        (int) (50 * scale), (int) (10 * scale));
                layout.addView(nextButton);
                nextButton.setGravity(Gravity.CENTER);
                nextButton.setText(R.string.btn_send);
                nextButton.setOnClickListener(v -> {

                    // Runs under the monitor the uploader waits on. values is updated before
                    // notifyAll, so the woken thread sees the new values.
                    synchronized (IGCUploadActivity.this) {
                        readAndDestroyForm();
                        updateStatus(UploadStatus.UPLOADING, null);
                        IGCUploadActivity.this.notifyAll();
                    }
                });
            } catch (JSONException e) {
                Log.d(TAG, "Incoming JSON data structure error\n");
                updateStatus(UploadStatus.ERROR,
                        getString(R.string.igc_error_invalid_data));
            }
        });
    }

    /**
     * Runs on the UI thread from the Send button. It scans only the direct children of the form
     * layout that are tagged with a Data entry, so labels, messages and the button are ignored.
     */
    private void readAndDestroyForm() {
        LinearLayout layout = findViewById(R.id.igcFormLayout);

        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);

            Object tag = view.getTag();
            if (!(tag instanceof Data)) {
                continue;
            }

            Data data = (Data) tag;

            if ("TYPE_LOGICAL".equals(data.type)) {
                // Always writes a value, encoded as Y or N.
                values.put(data, ((CheckBox) view).isChecked() ? "Y" : "N");
            } else if ("TYPE_TEXT".equals(data.type)) {
                String text = ((EditText) view).getText().toString();
                // An empty text leaves any earlier value in values unchanged, and the same holds
                // when no radio button is checked.
                if (!text.isEmpty()) {
                    values.put(data, text);
                }
            } else if ("TYPE_CHOOSE_ONE".equals(data.type)) {
                RadioGroup radioGroup = (RadioGroup) view;

                int checkedId = radioGroup.getCheckedRadioButtonId();
                if (checkedId == -1) {
                    continue;
                }

                // Works because createTypeChooseOne gave each button its child index as its id.
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(checkedId);

                values.put(data, (String)radioButton.getTag());
            } else if ("TYPE_TEXT_CHOOSE_ONE".equals(data.type)) {
                String text = ((EditText) ((LinearLayout) view).getChildAt(0)).getText().toString();
                if (!text.isEmpty()) {
                    values.put(data, text);
                }
            } else if ("TYPE_CHOOSE_MORE".equals(data.type)) {

                StringBuilder buff = new StringBuilder();

                LinearLayout checkBoxLayout = (LinearLayout) view;

                for (int j = 0; j < checkBoxLayout.getChildCount(); j++) {
                    CheckBox checkBox = (CheckBox) checkBoxLayout.getChildAt(j);

                    if (!checkBox.isChecked()) {
                        continue;
                    }

                    if (buff.length() != 0) {
                        buff.append('|');
                    }

                    buff.append(checkBox.getTag());
                }

                // If nothing is checked, the field is left as it was rather than sent empty.
                if (buff.length() > 0) {
                    values.put(data, buff.toString());
                }
            }
        }

        // Clears the whole layout, so the next form or final status starts on an empty screen.
        layout.removeAllViews();
    }

}
