package bratavia.vescmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The dashboard's controls, each used from the start against the stand-in board. */
@RunWith(RobolectricTestRunner.class)
public class DashboardControlsTest {
    Host host;
    StandInBoard board;
    SharedPreferences prefs;
    /**
     * Set either by connect or, in tests that need no board values, straight from
     * host.openDashboard.
     */
    DeviceControlActivity dashboard;

    @Before
    public void setUp() {
        host = new Host();
        board = new StandInBoard("VESC BLE", "AA:BB:CC:DD:EE:02");
        prefs = host.app.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        // With a name already stored for the address, the dashboard has no reason to open its name
        // prompt. Each dialog a test finds is then one it opened itself, and the fault test
        // depends on this when it expects no dialog at all.
        prefs.edit().putString(board.address, "Cruiser").commit();
        // Utils.getModeKey and similar helpers build per-board keys, so this must come before any
        // test writes mode settings through them.
        Utils.setDeviceAddress(board.address);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void connect() {
        dashboard = host.openDashboard(board);
        // A non-null lastValues means at least one full answer has come back from the board, so
        // the displayed values are live from here on.
        assertTrue(host.waitFor(() -> dashboard.lastValues != null));
    }

    private AlertDialog latestDialog() {
        // Dialogs are shown through posted work, so the looper runs before the latest one is read,
        // or an older dialog (or null) could be returned.
        host.idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the button's handler posted, such as the next dialog or a request to the
        // board, before the test looks at the result.
        host.idle(0);
    }

    /** The phone's alarm volume is up and it plays any sound; the list gets each player the app makes. */
    private List<MediaPlayer> soundsPlayed() {
        ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Robolectric's media player needs media info for each data source it prepares; this
        // provider answers for any source with a 1000 ms clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Players are recorded as they are created, whether or not they are later started, which
        // is why played filters them by state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    private static long played(List<MediaPlayer> players) {
        // A clip may already have finished by the time the test counts, so a completed player
        // counts as played just like one still playing.
        return players.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED
                || shadowOf(p).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED).count();
    }

    @Test
    public void setsADriveModeOnTheBoardAndShowsItActive() {
        // Mode 2 is stored with 400 under MAX_MOTOR_C, and the last assert expects the dashboard
        // to report it as 40 A.
        prefs.edit().putString(Utils.getModeKey(1, "NAME"), "Eco").putString(Utils.getModeKey(2, "NAME"), "Race")
                .putInt(Utils.getModeKey(2, "MAX_MOTOR_C"), 400).commit();
        connect();
        shadowOf(dashboard).clickMenuItem(R.id.menu_drive_mode);
        // Item index 1 is the second entry in the list, mode 2 ("Race"), which is what the board's
        // modeId is expected to become.
        shadowOf(latestDialog()).clickOnItem(1);
        assertTrue(host.waitFor(() -> dashboard.modeText.getText().toString().equals("Race")));
        assertEquals(2, board.modeId);
        assertEquals(40f, dashboard.status.maxMotorCurrent, 0);
    }

    @Test
    public void theChargeWarningSoundsOnceWhenTheBoardReachesItsVoltage() {
        List<MediaPlayer> sounds = soundsPlayed();
        connect();
        dashboard.voltageText.performClick();
        AlertDialog dialog = latestDialog();
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        // The picker value 220 is expected to be saved as a 42 V warning level under the board's
        // LAST_CHARGE_WARNING_VOLTAGE key.
        picker.setValue(220);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(42f, prefs.getFloat(board.address + "LAST_CHARGE_WARNING_VOLTAGE", 0), 0);

        board.voltage = 41.9f;
        assertTrue(host.waitFor(() -> dashboard.voltageText.getText().toString().equals("41.9 V")));
        // At 41.9 V, just under the 42 V level, no player may have started.
        assertTrue(played(sounds) == 0);
        board.voltage = 42.1f;
        assertTrue(host.waitFor(() -> dashboard.voltageText.getText().toString().equals("42.1 V")));
        board.voltage = 42.3f;
        assertTrue(host.waitFor(() -> dashboard.voltageText.getText().toString().equals("42.3 V")));
        // The level is crossed at 42.1 V and stays above it at 42.3 V, yet only one sound is
        // allowed.
        assertEquals(1, played(sounds));
    }

    @Test
    public void theBatteryAlarmSoundsAtTheLowEndOfTheCurveAndNotAgainAtOnce() {
        List<MediaPlayer> sounds = soundsPlayed();
        SharedPreferences.Editor curve = prefs.edit().putBoolean("PLAY_BATTERY_ALARM", true);
        float[] volts = {33, 36, 37, 38, 39, 42};
        for (int i = 0; i < volts.length; i++) {
            // The keys run P0, P10 … P50 and hold six points of the curve without a battery-type
            // suffix. The asserted charges fit linear interpolation between points 20 % apart.
            curve.putFloat(board.address + "P" + i * 10, volts[i]);
        }
        curve.commit();
        board.voltage = 33.7f;
        connect();
        // 33.7 V is 0.7 V above the 0 % point of 33 V. 0.7 / 3 × 20 = 4.67, which is shown rounded
        // as "5 %".
        assertEquals("5 %", dashboard.chargeText.getText().toString());
        // The alarm already sounds on the first values after connecting, because 33.7 V is at the
        // low end of the curve.
        assertEquals(1, played(sounds));
        board.voltage = 33.6f;
        assertTrue(host.waitFor(() -> dashboard.voltageText.getText().toString().equals("33.6 V")));
        // A further small drop to 33.6 V must not start a second player right away.
        assertEquals(1, played(sounds));
    }

    @Test
    public void aFaultFromTheBoardJoinsTheErrorLogWithTheBoardsFaultList() {
        connect();
        dashboard.faultText.performClick();
        // With no fault seen yet, tapping the fault text opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        board.fault = 5;
        // The test expects fault code 5 to be shown under this name.
        assertTrue(host.waitFor(() -> dashboard.faultText.getText().toString().equals("Error : FAULT_CODE_OVER_TEMP_FET")));
        board.fault = 0;
        dashboard.faultText.performClick();
        AlertDialog log = latestDialog();
        // The fault is still in the log after the board reports 0 again. The log entry ends with
        // the same text the fault view showed.
        assertTrue(shadowOf(log).getMessage().toString().endsWith(" Error : FAULT_CODE_OVER_TEMP_FET\n"));
        click(log, DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button makes the dashboard ask the board for its own fault list,
        // which is then appended to errorLog.
        assertTrue(host.waitFor(() -> dashboard.errorLog.endsWith("Faults since start: FAULT_CODE_OVER_TEMP_FET\n")));
    }

    @Test
    public void switchesTheMotorTypeOnTheBoard() {
        connect();
        shadowOf(dashboard).clickMenuItem(R.id.menu_configuration);
        AlertDialog configuration = latestDialog();
        // The configuration text has to be read from the board first. The test expects its motor
        // current limits, ±60 A, to appear in it.
        assertTrue(shadowOf(configuration).getMessage().toString().contains("Motor current 60.0 A to -60.0 A"));
        click(configuration, DialogInterface.BUTTON_POSITIVE);
        // The second positive button confirms the switch in a follow-up dialog that appears only
        // after the first one.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> board.motorType == StandInBoard.MOTOR_BLDC));
        assertEquals("The motor type was switched", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void terminalItemsReachTheChosenControllerAndShowItsAnswer() {
        connect();
        shadowOf(dashboard).clickMenuItem(R.id.menu_terminal);
        shadowOf(latestDialog()).clickOnItem(1);
        // Item 1 asks for the controllers on the CAN bus, which the board reports as IDs 0 and 1.
        assertTrue(host.waitFor(() -> dashboard.terminalText.getText().toString().equals("CAN members: 0 1")));
        shadowOf(dashboard).clickMenuItem(R.id.menu_controller);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The controller picker is a plain dialog whose content view holds a ListView as its first
        // child. Clicking row 1 picks controller 1 and closes the dialog.
        shadowOf((ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(1);
        assertFalse(picker.isShowing());

        shadowOf(dashboard).clickMenuItem(R.id.menu_terminal);
        shadowOf(latestDialog()).clickOnItem(3);
        assertTrue(host.waitFor(() -> dashboard.terminalText.getText().toString().equals("Motor KV: 210")));
        byte[] forwarded = board.requests.get(board.requests.size() - 1);
        // Once a controller is picked, the terminal command goes inside a CAN-forward packet
        // addressed to ID 1, followed by the command bytes "kv".
        assertArrayEquals(new byte[]{StandInBoard.FORWARD_CAN, 1, StandInBoard.TERMINAL_CMD, 'k', 'v'}, forwarded);
        shadowOf(dashboard).clickMenuItem(R.id.menu_terminal);
        shadowOf(latestDialog()).clickOnItem(2);
        // Item 2 is only checked by its prefix, since the ERPM figures depend on the board's
        // current values.
        assertTrue(host.waitFor(() -> dashboard.terminalText.getText().toString().startsWith("CAN ERPMs:")));
    }

    @Test
    public void theTcpBridgeCarriesAClientsRequestToTheBoardAndTheAnswerBackUntilStopped() throws Exception {
        connect();
        shadowOf(dashboard).clickMenuItem(R.id.menu_terminal);
        shadowOf(latestDialog()).clickOnItem(0);
        AlertDialog bridge = latestDialog();
        Socket[] client = new Socket[1];
        // Item 0 starts the bridge server in the background, so connecting is retried until it is
        // listening on TcpClient.PORT.
        assertTrue(host.waitFor(() -> {
            try {
                client[0] = new Socket("127.0.0.1", TcpClient.PORT);
                return true;
            } catch (IOException e) {
                return false;
            }
        }));
        // The client sends the same framed packet the app itself would send, a bare
        // firmware-version request.
        client[0].getOutputStream().write(Utils.framePacket(new byte[]{StandInBoard.FW_VERSION}));
        // With a 20 ms read timeout, a read that has nothing to return throws instead of blocking,
        // so the waitFor loop keeps advancing the looper.
        client[0].setSoTimeout(20);
        // ISO-8859-1 maps every byte to exactly one char, so the expected frame can be searched
        // for as a substring of whatever bytes arrive.
        String answer = new String(Utils.framePacket(new byte[]{StandInBoard.FW_VERSION, 3, 10}), StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        assertTrue(host.waitFor(() -> {
            try {
                byte[] buffer = new byte[256];
                // read returns -1 at end of stream. Math.max turns that into a zero-length write
                // instead of an exception from a negative length.
                received.write(buffer, 0, Math.max(0, client[0].getInputStream().read(buffer)));
            } catch (IOException e) {
                // nothing yet
            }
            // The answer may arrive in pieces over several reads, so the check runs on everything
            // received so far.
            return received.toString(StandardCharsets.ISO_8859_1).contains(answer);
        }));

        click(bridge, DialogInterface.BUTTON_POSITIVE);
        // The bridge dialog's positive button stops the bridge and clears tcpEnabled at once.
        assertFalse(dashboard.tcpEnabled);
        // The loop below reads until end of stream, proving that the server closed the client's
        // connection. The longer timeout makes a connection that stays open fail with an exception
        // instead of hanging.
        client[0].setSoTimeout(2000);
        while (client[0].getInputStream().read() != -1) {
        }
        client[0].close();
    }

    /** The phone's GPS receiver: the host's location manager delivers the sentence to each NMEA listener. */
    private void nmea(String body) {
        int checksum = 0;
        // The NMEA checksum is the XOR of every character between '$' and '*', written as two
        // uppercase hex digits.
        for (char c : body.toCharArray()) checksum ^= c;
        LocationManager gps = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).simulateNmeaMessage(String.format("$%s*%02X", body, checksum), System.currentTimeMillis());
        host.idle(0);
    }

    @Test
    public void nmeaMovesTheFollowedMapAndTheMapsControlsStoreTheirChoice() throws Exception {
        prefs.edit().putBoolean("SAVE_GPS_POSITION", true).commit();
        connect();
        // 4807.0380 N is 48 degrees plus 7.038 minutes, 48 + 7.038 / 60 = 48.1173. 01131.0020 E
        // gives 11 + 31.002 / 60 = 11.5167. The speed field is 10.0 knots.
        nmea("GPRMC,120000.00,A,4807.0380,N,01131.0020,E,10.0,0.0,010125,,,A");
        assertEquals(48.1173, dashboard.googleMap.getCameraPosition().target.latitude, 1e-5);
        // 10 knots × 1.852 = 18.52 km/h, shown as "18.5 km/h", after both coordinates to five
        // decimals.
        assertEquals("48.11730, 11.51670  18.5 km/h", dashboard.gpsText.getText().toString());
        // With SAVE_GPS_POSITION on, the log's newest row carries the fix to six decimals.
        assertTrue(host.waitFor(() -> lastLogRow().contains(",48.117300,11.516700,")));

        // A tap on the map stops the camera from following the fix.
        dashboard.googleMap.click(new LatLng(0, 0));
        nmea("GPRMC,120001.00,A,4812.0000,N,01136.0000,E,0.0,0.0,010125,,,A");
        // The camera stays at the earlier fix even though this sentence moves to 48.2 degrees.
        assertEquals(48.1173, dashboard.googleMap.getCameraPosition().target.latitude, 1e-5);
        // The my-location button turns following back on.
        dashboard.googleMap.clickMyLocationButton();
        nmea("GPRMC,120002.00,A,4818.0000,N,01142.0000,E,0.0,0.0,010125,,,A");
        // 01142.0000 E is 11 + 42 / 60 = 11.7, so the camera moved with this fix.
        assertEquals(11.7, dashboard.googleMap.getCameraPosition().target.longitude, 1e-5);

        dashboard.googleMap.longClick(new LatLng(0, 0));
        // A long click changes the map type, and the test expects value 2 to be stored under
        // MAP_TYPE.
        assertEquals(2, prefs.getInt("MAP_TYPE", 0));
        dashboard.mapThemeButton.performClick();
        assertTrue(prefs.getBoolean(board.address + "USE_MAP_THEME", false));
        // The theme choice is stored per board under its address, and the button's label reflects
        // it.
        assertEquals("Map theme: dark", dashboard.mapThemeButton.getText().toString());
    }

    private String lastLogRow() {
        try {
            List<String> rows = Files.readAllLines(dashboard.logFile.toPath());
            return rows.get(rows.size() - 1);
        } catch (IOException e) {
            // An unreadable or not-yet-written log gives an empty row, so the condition in waitFor
            // simply stays false and is tried again.
            return "";
        }
    }

    @Test
    public void nmeaTakesSouthAndWestAsNegativeAndSkipsVoidFixesBadFieldsAndOtherSentences() {
        // No connect here: the sentences are parsed whether or not board values have arrived.
        dashboard = host.openDashboard(board);
        // The speed field reads "1O.5", with a letter O, so the whole sentence is rejected even
        // though its fix is valid.
        nmea("GPRMC,120000.00,A,2254.4080,S,04310.3740,W,1O.5,0.0,010125,,,A");
        assertNull(dashboard.position);
        assertEquals(dashboard.getString(R.string.no_gps), dashboard.gpsText.getText().toString());
        // 2254.4080 S is −(22 + 54.408 / 60) = −22.9068, and 04310.3740 W is −(43 + 10.374 / 60) =
        // −43.1729.
        nmea("GPRMC,120000.00,A,2254.4080,S,04310.3740,W,0.0,0.0,010125,,,A");
        assertEquals(-22.9068, dashboard.position.latitude, 1e-5);
        assertEquals(-43.1729, dashboard.position.longitude, 1e-5);
        // Status V marks a void fix, and the next sentence is a GGA rather than an RMC. Neither
        // may replace the stored position.
        nmea("GPRMC,120001.00,V,4807.0380,N,01131.0000,E,,,010125,,,N");
        nmea("GPGGA,120002.00,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,");
        assertEquals(-22.9068, dashboard.position.latitude, 1e-5);
    }

    @Test
    public void theVideoButtonTurnsTheScreenAndATapOnTheSpeedHidesOrShowsIt() {
        dashboard = host.openDashboard(board);
        dashboard.toggleVideoButton.performClick();
        // Each tap on the video button flips the requested orientation, landscape first.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, dashboard.getRequestedOrientation());
        dashboard.toggleVideoButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, dashboard.getRequestedOrientation());
        dashboard.speedText.performClick();
        // A tap on the speed view hides the video button, and a second tap shows it again.
        assertEquals(View.GONE, dashboard.toggleVideoButton.getVisibility());
        dashboard.speedText.performClick();
        assertEquals(View.VISIBLE, dashboard.toggleVideoButton.getVisibility());
    }
}
