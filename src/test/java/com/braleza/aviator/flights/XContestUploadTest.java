/*
 * Uploads a recorded flight to XContest through the test server that TestApp provides, and checks
 * each way the upload screen can end. Before each test the full version is switched on, and an
 * account the server accepts is set along with pilot data. recordFlight then feeds fixes through
 * the system LocationManager, so the app itself records and saves a flight. Tests open
 * IGCUploadActivity either through the menus or directly on the saved file. They then poll the
 * status line with TestApp.await until it shows an end text. The server's fault makes one endpoint
 * answer with a chosen code and body, and hits and uploads report what the server received.
 */
package com.braleza.aviator.flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.Config;
import com.braleza.aviator.MainActivity;
import com.braleza.aviator.MenuActivity;
import com.braleza.aviator.MenuNav;
import com.braleza.aviator.R;
import com.braleza.aviator.TestApp;
import com.braleza.aviator.settings.XContestActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Map;

import standin.StandInServer;

/** XContest upload (full version, account set): api/gate/ticket/ and api/gate/request/ of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class XContestUploadTest {

    /**
     * The server is shared by all tests and is stopped once after the last of them.
     */
    private StandInServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestApp.server();
        main = TestApp.start();
        TestApp.setFullVersion(true);
        Config cfg = Aviator.instance.cfg;
        cfg.xcUser = "pilot";           // the account of stubs/server/xcontest-accounts.csv
        cfg.xcPassword = "glide123";
        cfg.pilotName = "Test Pilot";
        cfg.gliderType = "Sport wing";
        recordFlight();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void savedFlightUploadedThroughTicketAndForm() throws Exception {
        // Walks the path a user takes: settings button, the flights entry of the menu, the row's
        // popup, then the upload item. Each next screen is built from the intent that the previous
        // one started.
        main.findViewById(R.id.settingsButton).performClick();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        MenuNav.click(menu, "MENU_FLIGHTS");
        FlightsActivity flights = Robolectric.buildActivity(FlightsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView list = flights.findViewById(R.id.listView);
        // getView builds row 0 straight from the adapter, so no layout pass is needed before its
        // menu button is clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.flightItemMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the upload item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_upload_igc));
        IGCUploadActivity upload = Robolectric.buildActivity(IGCUploadActivity.class,
                shadowOf(flights).getNextStartedActivity()).setup().get();

        LinearLayout form = upload.findViewById(R.id.igcFormLayout);
        // The form is built from the server's answer, so the test waits until a TAKEOFF field
        // exists.
        TestApp.await("the form", () -> field(form, "TAKEOFF") != null);
        // the server's missing fields: country and takeoff; the first option of each is chosen
        ((ViewGroup) field(form, "COUNTRY")).getChildAt(0).performClick();
        ((ViewGroup) field(form, "TAKEOFF")).getChildAt(0).performClick();
        // Clicks only views whose class is exactly Button, which leaves out any subclass of Button
        // in the form.
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i).getClass() == Button.class) form.getChildAt(i).performClick();
        }
        TestApp.await("done", () -> status(upload).equals(upload.getString(R.string.igc_status_done)));

        // The first upload the server received carries the account user, the country SK and
        // takeoff 101 chosen above, the glider name and the active flag Y.
        Map<String, String> flight = server.uploads().get(0);
        assertEquals("pilot SK 101 Sport wing Y", flight.get("pilot") + " " + flight.get("flight[country]") + " "
                + flight.get("flight[takeoff]") + " " + flight.get("flight[glider_name]") + " " + flight.get("flight[is_active]"));
        // The tracklog field holds the IGC text, which starts with its A record.
        assertTrue(flight.get("flight[tracklog]").startsWith("AXXX"));
    }

    @Test
    public void uploadBodyIsStandardMultipart() throws Exception {
        // the stand-in reads only standard multipart/form-data: CRLF line ends, the parts closed by --boundary--
        IGCUploadActivity upload = startUpload();
        String form = upload.getString(R.string.igc_status_request_form), error = upload.getString(R.string.igc_status_upload_error);
        // Waiting for either the form or the error ends as soon as the server answers; the assert
        // then tells which one came.
        TestApp.await("the server's answer", () -> status(upload).equals(form) || status(upload).equals(error));
        assertEquals(form, status(upload));
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        // With a wrong password the server rejects the login, and its own text ends the message
        // line.
        Aviator.instance.cfg.xcPassword = "wrong";
        IGCUploadActivity upload = startUpload();
        TestApp.await("error", () -> status(upload).equals(upload.getString(R.string.igc_status_upload_error)));
        assertTrue(message(upload).endsWith("Invalid username or password"));
    }

    @Test
    public void missingAccountSendsUserToAccountScreen() throws Exception {
        // An empty user is caught before any request is made: the status is bad config, the last
        // form button opens the account screen, and the ticket endpoint gets no hits.
        Aviator.instance.cfg.xcUser = "";
        IGCUploadActivity upload = startUpload();
        TestApp.await("bad config", () -> status(upload).equals(upload.getString(R.string.igc_status_badconfig)));
        LinearLayout form = upload.findViewById(R.id.igcFormLayout);
        form.getChildAt(form.getChildCount() - 1).performClick();
        Intent next = shadowOf(upload).getNextStartedActivity();
        assertEquals(XContestActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, server.hits("/api/gate/ticket/"));
    }

    @Test
    public void ticketErrorAnswerShowsResponseCode() throws Exception {
        // The ticket request answers 503 with an empty body, and the message shows that code
        // through the app's HTTP response format.
        server.fault("/api/gate/ticket/", 503, "");
        IGCUploadActivity upload = startUpload();
        TestApp.await("error", () -> status(upload).equals(upload.getString(R.string.igc_status_ticketerror)));
        assertEquals(String.format(upload.getString(R.string.igc_error_http_response), 503), message(upload));
    }

    @Test
    public void invalidJsonAnswerToUploadShowsInvalidData() throws Exception {
        // The upload request answers 200 with HTML, which is not JSON, so the message is the
        // invalid-data text.
        server.fault("/api/gate/request/", 200, "<html>busy</html>");
        IGCUploadActivity upload = startUpload();
        TestApp.await("error", () -> status(upload).equals(upload.getString(R.string.igc_status_upload_error)));
        assertEquals(upload.getString(R.string.igc_error_invalid_data), message(upload));
    }

    /** A flight as the app records it: a take-off, then standing still for over a minute (a landing saves it). */
    private static void recordFlight() {
        long t = System.currentTimeMillis();
        // Moves at speed 10 for one second and stops at t+2000. The fix at t+63000, 61 s later,
        // passes the one-minute stop, so the flight pauses and is saved.
        fix(t, 48.150, 17.150, 10);
        fix(t + 1000, 48.151, 17.151, 10);
        fix(t + 2000, 48.152, 17.152, 0);
        fix(t + 63000, 48.152, 17.152, 0);
    }

    private static void fix(long time, double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(400);
        l.setSpeed(speed);
        // Accuracy and elapsed realtime are set as on a real fix, because this fix goes through
        // the app's location path rather than straight into a Flight.
        l.setAccuracy(5);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        // Simulated through the LocationManager shadow; idling the main looper delivers the fix to
        // the app's listeners before the next one comes.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    private static IGCUploadActivity startUpload() {
        // Takes only saved flight files, leaving out the file named by Config.FLIGHT_FILENAME, and
        // uploads the first match.
        File[] saved = Aviator.instance.getFilesDir().listFiles(
                f -> f.getName().endsWith(".flight") && !Config.FLIGHT_FILENAME.equals(f.getName()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IGCUploadActivity.class);
        intent.putExtra(FlightsActivity.EXTRA_FLIGHT, saved[0]);
        return Robolectric.buildActivity(IGCUploadActivity.class, intent).setup().get();
    }

    private static View field(LinearLayout form, String name) {
        for (int i = 0; i < form.getChildCount(); i++) {
            // Form fields are found by their tag. String.valueOf turns a missing tag into "null",
            // which matches none of the names used here.
            if (name.equals(String.valueOf(form.getChildAt(i).getTag()))) return form.getChildAt(i);
        }
        return null;
    }

    private static String status(IGCUploadActivity upload) {
        return ((TextView) upload.findViewById(R.id.igcUploadStatusView)).getText().toString();
    }

    /** The message line shown above the OK button of an end state. */
    private static String message(IGCUploadActivity upload) {
        LinearLayout form = upload.findViewById(R.id.igcFormLayout);
        // In an end state the last child is the button, so the message is the child just before
        // it.
        return ((TextView) form.getChildAt(form.getChildCount() - 2)).getText().toString();
    }
}
