/*
 * Checks the dashboard end to end against a StandInBoard: connecting, the first-time name prompt,
 * live values in the chosen distance unit, the CSV log, the per-board totals in preferences and
 * the ongoing notification. Each test opens the dashboard through the launcher with
 * Host.openDashboard, then waits for polled values to change views or stored keys. The totals
 * written here are then read back by the launcher, BoardInfo and the chart screen, tying those
 * screens to the same keys. No board name is stored in setUp, so the first connection asks for
 * one.
 */
package bratavia.vescmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/** The dashboard connects to the stand-in board, shows, logs and totals its values. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    Host host;
    StandInBoard board;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        host = new Host();
        board = new StandInBoard("VESC BLE", "AA:BB:CC:DD:EE:01");
        prefs = host.app.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        Utils.setDeviceAddress(board.address);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void connectsAsksForANameOnceAndStoresTheFirmware() {
        DeviceControlActivity dashboard = host.openDashboard(board);
        // The firmware is known once the board has answered the version request. The test expects
        // its answer to be stored as the string "3.10" under the board's FIRWMWARE_VERSION key.
        assertTrue(host.waitFor(() -> dashboard.firmwareKnown));
        assertEquals("Connected", dashboard.connectionStateText.getText().toString());
        assertEquals("3.10", prefs.getString(board.address + "FIRWMWARE_VERSION", null));

        // The name prompt opens because no name was stored for this address in setUp.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("Cruiser");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(0);
        assertEquals("Cruiser", prefs.getString(board.address, null));
        assertEquals("Cruiser", dashboard.getActionBar().getTitle().toString());
        ShadowNotificationManager notifications = shadowOf(dashboard.notificationManager);
        assertTrue(host.waitFor(() -> notifications.getNotification(DeviceControlActivity.NOTIFICATION_ID) != null));
        // Ten seconds of looper time let the notification refresh, so its title picks up the name
        // entered above.
        host.idle(10000);
        assertTrue(host.waitFor(() -> "Cruiser".equals(notifications.getNotification(DeviceControlActivity.NOTIFICATION_ID)
                .extras.getString(Notification.EXTRA_TITLE))));

        // Disconnect right after a request: no answer comes over the closed link.
        dashboard.sendNextRequest();
        shadowOf(dashboard).clickMenuItem(R.id.menu_disconnect);
        assertTrue(host.waitFor(() -> !dashboard.connected));
        // The extra second gives any late answer or refresh time to run. The notification must
        // still be gone afterwards.
        host.idle(1000);
        assertNull(notifications.getNotification(DeviceControlActivity.NOTIFICATION_ID));
        shadowOf(dashboard).clickMenuItem(R.id.menu_connect);
        assertTrue(host.waitFor(() -> dashboard.connected));
        assertEquals("Cruiser", dashboard.getActionBar().getTitle().toString());
        // After reconnecting, the latest dialog is still the first prompt, so a board that already
        // has a name is not asked again.
        assertTrue(ShadowDialog.getLatestDialog() == ask);
    }

    @Test
    public void liveValuesFollowTheRidingBoardInTheBoardsUnit() {
        // Distance unit 1 makes the board show miles and mph.
        prefs.edit().putInt(board.address + "DISTANCE_UNIT", 1).commit();
        board.rpm = 17281;
        board.voltage = 41.5f;
        board.batteryCurrent = 10f;
        board.motorCurrent = 20f;
        board.tempFet = 45.5f;
        board.tachometerAbs = 1000000;
        // The polling service was started before the dashboard binds it.
        host.myService.onStartCommand(null, 0, 1);
        DeviceControlActivity dashboard = host.openDashboard(board);
        // 17281 ERPM at the default gear: 14 magnets, 83 mm wheel, 36:15 pulleys, 1728.1 ERPM per mph.
        assertTrue(host.waitFor(() -> dashboard.speedText.getText().toString().equals("10.0 mph")));
        assertEquals("41.5 V", dashboard.voltageText.getText().toString());
        assertEquals("20.0 A", dashboard.motorCurrentText.getText().toString());
        // Power is voltage times battery current: 41.5 V × 10 A = 415 W.
        assertEquals("415 W", dashboard.powerText.getText().toString());
        assertEquals("45.5 °C / 25.0 °C", dashboard.temperatureText.getText().toString());

        board.rpm = 0;
        assertTrue(host.waitFor(() -> dashboard.speedText.getText().toString().equals("0.0 mph")));
        // The tachometer count is turned into metres through the wheel, pulley and magnet figures,
        // then into miles. 1,000,000 counts give about 2.587 km, or 1.607 mi, shown as "1.61 mi".
        double miles = board.tachometerAbs * 0.083 * Math.PI / (36 / 15.0) / 14 / 3 / 1.60934 / 1000;
        // This keeps the count large enough for the two-decimal text to be a meaningful check.
        assertTrue(miles > 1.6);
        assertEquals(String.format(Locale.US, "%.2f mi", miles), dashboard.distanceText.getText().toString());
    }

    @Test
    public void logsWhileConnectedAndGrowsTheTotalsThatLauncherAndBoardInfoShow() throws Exception {
        File folder = Files.createTempDirectory("logs").toFile();
        prefs.edit().putString("SAVED_DIRECTORY", folder.getPath()).putString(board.address, "Cruiser").commit();
        DeviceControlActivity dashboard = host.openDashboard(board);
        assertTrue(host.waitFor(() -> dashboard.lastValues != null));
        board.tachometerAbs = 400000;
        board.wattHours = 12.5;
        // 400,000 counts give about 1.035 km, enough for the waitFor below to pass the 1 km mark.
        float km = (float) (400000 * 0.083 * Math.PI / (36 / 15.0) / 14 / 3 / 1000);
        assertTrue(host.waitFor(() -> prefs.getFloat(board.address + "BI_TOTAL_KM", 0) > 1));
        for (String trip : new String[]{"", "1", "2", "3"}) {
            // The overall total and the three trip totals each grow by the same distance and the
            // same 12.5 Wh.
            assertEquals(km, prefs.getFloat(board.address + "BI_TOTAL_KM" + trip, 0), 0.001);
            assertEquals(12.5f, prefs.getFloat(board.address + "BI_WH_DRAWN" + trip, 0), 0.001);
        }

        board.goAway();
        // Losing the board closes the log and clears logWriter, so the file is complete before it
        // is read.
        assertTrue(host.waitFor(() -> dashboard.logWriter == null));
        List<String> rows = Files.readAllLines(dashboard.logFile.toPath());
        // More than two rows means a header and at least two samples.
        assertTrue(rows.size() > 2);
        String[] last = rows.get(rows.size() - 1).split(",", -1);
        // A limit of -1 keeps trailing empty fields, so a row always splits into exactly 13
        // columns, even if its last fields are blank.
        assertEquals(13, last.length);
        assertEquals("40.00", last[6]);
        LineChartActivity chart = Robolectric.buildActivity(LineChartActivity.class,
                new Intent().putExtra("FILENAMECHART", dashboard.logFile.getPath())).setup().get();
        // The chart takes every row but the header as a sample.
        assertEquals(rows.size() - 1, chart.samples.size());

        DeviceScanActivity launcher = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        View row = launcher.deviceAdapter.getView(0, null, launcher.getListView());
        // The launcher row and BoardInfo read the same stored total, shown in km to one decimal.
        assertEquals("1.0", ((TextView) row.findViewById(R.id.device_km)).getText().toString());
        BoardInfo info = Robolectric.buildActivity(BoardInfo.class).setup().get();
        assertEquals("Distance: 1.0 km", ((TextView) info.findViewById(R.id.textViewTotalDistance)).getText().toString());
        assertEquals("Wh drawn: 12.5", ((TextView) info.findViewById(R.id.textViewWhDrawn)).getText().toString());
    }

    @Test
    public void theBoardGoingAwayShowsDisconnectedClosesTheLogAndRemovesTheNotification() {
        DeviceControlActivity dashboard = host.openDashboard(board);
        ShadowNotificationManager notifications = shadowOf(dashboard.notificationManager);
        assertTrue(host.waitFor(() -> notifications.getNotification(DeviceControlActivity.NOTIFICATION_ID) != null));
        assertNotNull(dashboard.logWriter);

        board.goAway();
        assertTrue(host.waitFor(() -> !dashboard.connected));
        assertEquals("Disconnected", dashboard.connectionStateText.getText().toString());
        assertNull(dashboard.logWriter);
        assertNull(notifications.getNotification(DeviceControlActivity.NOTIFICATION_ID));
    }

    @Test
    public void batteryChargeFollowsTheStoredCurveOfTheBatteryType() {
        DeviceControlActivity dashboard = host.openDashboard(board);
        // With no curve stored, the charge is reported as -1.
        assertEquals(-1, dashboard.batteryCharge(40), 0);
        SharedPreferences.Editor curve = prefs.edit().putInt(board.address + "BATTERY_TYPE", 2);
        float[] volts = {33, 36, 37, 38, 39, 42};
        for (int i = 0; i < volts.length; i++) {
            // For battery type 2 the points are stored with a "_2" suffix. The plain P0 key
            // written next holds a different value, and the asserts expect the type-2 curve to be
            // used.
            curve.putFloat(board.address + "P" + i * 10 + "_2", volts[i]);
        }
        curve.putFloat(board.address + "P0", 30).commit();
        assertEquals(0, dashboard.batteryCharge(32), 0);
        // The points are 20 % apart, so 34.5 V, halfway from 33 V (0 %) to 36 V (20 %), gives 10.
        // 38.5 V, halfway from 38 V to 39 V, gives 70.
        assertEquals(10, dashboard.batteryCharge(34.5f), 0.01);
        assertEquals(70, dashboard.batteryCharge(38.5f), 0.01);
        // Voltages below the first point clamp to 0, and those above the last point clamp to 100.
        assertEquals(100, dashboard.batteryCharge(43), 0);
    }

    @Test
    public void aBoardRestartAddsNoNegativeStepToTheTotals() {
        DeviceControlActivity dashboard = host.openDashboard(board);
        assertTrue(host.waitFor(() -> dashboard.lastValues != null));
        board.tachometerAbs = 100000;
        assertTrue(host.waitFor(() -> prefs.getFloat(board.address + "BI_TOTAL_KM", 0) > 0));
        float before = prefs.getFloat(board.address + "BI_TOTAL_KM", 0);
        board.tachometerAbs = 0;
        assertTrue(host.waitFor(() -> dashboard.lastValues.tachometerAbs == 0));
        board.tachometerAbs = 100000;
        assertTrue(host.waitFor(() -> dashboard.lastValues.tachometerAbs == 100000));
        // The drop to 0 adds nothing to the total. The climb back to 100,000 adds the same step
        // again, so the total is exactly twice the first one.
        assertEquals(2 * before, prefs.getFloat(board.address + "BI_TOTAL_KM", 0), 0.0001);
    }

    @Test
    public void theNotificationFollowsTheValuesEveryTenSecondsOrEverySecondWithFastUpdates() {
        DeviceControlActivity dashboard = host.openDashboard(board);
        ShadowNotificationManager notifications = shadowOf(dashboard.notificationManager);
        assertTrue(host.waitFor(() -> notifications.getNotification(DeviceControlActivity.NOTIFICATION_ID) != null));
        board.voltage = 38f;
        assertTrue(host.waitFor(() -> dashboard.voltageText.getText().toString().equals("38.0 V")));
        // The dashboard already shows the new voltage while the notification still holds the older
        // text.
        assertFalse(notificationText(notifications).contains("38.0 V"));
        host.idle(10000);
        // After ten seconds of looper time, the notification shows the newer value.
        assertTrue(host.waitFor(() -> notificationText(notifications).contains("38.0 V")));

        // With FAST_NOTIFICATION_UPDATES on, the next change is expected to reach the notification
        // on the faster, one-second cycle.
        prefs.edit().putBoolean("FAST_NOTIFICATION_UPDATES", true).commit();
        board.voltage = 37f;
        assertTrue(host.waitFor(() -> dashboard.voltageText.getText().toString().equals("37.0 V")));
        assertTrue(host.waitFor(() -> notificationText(notifications).contains("37.0 V")));
    }

    private static String notificationText(ShadowNotificationManager notifications) {
        return notifications.getNotification(DeviceControlActivity.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT);
    }
}
