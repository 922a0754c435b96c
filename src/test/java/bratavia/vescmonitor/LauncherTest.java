/*
 * Runs the launcher, DeviceScanActivity, with StandInBoards advertising into its scan. The tests
 * cover how rows are built, sorted and recycled from scanned devices and from boards already
 * stored in preferences. A scan starts when the launcher opens and stops after ten seconds or on
 * the stop item; the options menu has to follow the scanning flag. Tapping a stored row opens
 * Settings, and tapping a scanned row opens the dashboard. A long press deletes a board's keys
 * only after the typed confirmation. The tests also check that denied permissions leave the
 * launcher running and the preferences untouched.
 */
package bratavia.vescmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The launcher, DeviceScanActivity, with stand-in boards in range. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * A and C are given stored names in some tests, and B is stored with different totals, so each
     * test can tell stored and scanned rows apart.
     */
    static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02", C = "AA:BB:CC:DD:EE:03";
    Host host;
    SharedPreferences prefs;

    @Before
    public void phone() {
        host = new Host();
        prefs = host.app.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
    }

    DeviceScanActivity launch() {
        return Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
    }

    static String address(DeviceScanActivity launcher, int row) {
        // Entries may hold a scanned device, a stored board, or both; getAddress is read from the
        // entry itself so stored-only rows work too.
        return launcher.deviceAdapter.getEntry(row).getAddress();
    }

    static View row(DeviceScanActivity launcher, int row) {
        // Passing null builds a fresh row view.
        return launcher.deviceAdapter.getView(row, null, launcher.getListView());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void assertMenuShows(DeviceScanActivity launcher, boolean scanning) {
        // The menu as invalidateOptionsMenu has the activity build it anew.
        Menu menu = new RoboMenu(launcher);
        launcher.onCreateOptionsMenu(menu);
        // The flag and the two menu items must agree, so only one of scan and stop is ever
        // offered.
        assertEquals(scanning, launcher.scanning);
        assertEquals(!scanning, menu.findItem(R.id.menu_scan).isVisible());
        assertEquals(scanning, menu.findItem(R.id.menu_stop).isVisible());
    }

    @Test
    public void scanListsEachBoardOnceNamedFirstAndStopsAfterTenSecondsOrOnStop() {
        prefs.edit().putString(A, "Alpha").commit();
        DeviceScanActivity launcher = launch();
        assertMenuShows(launcher, true);
        new StandInBoard(null, B).advertise();
        new StandInBoard("VESC", A).advertise();
        // Repeated adverts from the same address add no second row.
        new StandInBoard(null, B).advertise();
        new StandInBoard("VESC", A).advertise();
        assertEquals(2, launcher.getListView().getCount());
        assertEquals(A, launcher.deviceAdapter.getEntry(0).getDevice().getAddress());
        // The named board A is sorted above the unnamed board B even though B advertised first.
        assertEquals("Alpha", text(row(launcher, 0), R.id.device_board_name));
        assertEquals(B, address(launcher, 1));
        // An advert without a name and no stored name shows the unknown-device text.
        assertEquals(launcher.getString(R.string.unknown_device), text(row(launcher, 1), R.id.device_name));
        // A board named meanwhile goes above the unnamed one.
        prefs.edit().putString(C, "Gamma").commit();
        new StandInBoard("VESC", C).advertise();
        // C was named before it advertised, so it goes second, between Alpha and the unnamed B.
        assertEquals(C, address(launcher, 1));
        assertEquals(3, launcher.getListView().getCount());

        host.idle(9000);
        assertTrue(launcher.scanning);
        // The scan runs for ten seconds of looper time; it is still on at 9 s and off at 10 s.
        host.idle(1000);
        assertMenuShows(launcher, false);
        new StandInBoard("VESC", "AA:BB:CC:DD:EE:04").advertise();
        // Adverts that arrive after the scan has stopped are ignored.
        assertEquals(3, launcher.getListView().getCount());

        shadowOf(launcher).clickMenuItem(R.id.menu_scan);
        host.idle(0);
        assertMenuShows(launcher, true);
        // A new scan drops scanned devices from stored entries, so Alpha's row has no device until
        // the board advertises again.
        assertNull(launcher.deviceAdapter.getEntry(0).getDevice());
        shadowOf(launcher).clickMenuItem(R.id.menu_stop);
        host.idle(0);
        assertMenuShows(launcher, false);
    }

    @Test
    public void stoppedScanIsNotCutShortByTheEarlierTimeout() {
        DeviceScanActivity launcher = launch();
        host.idle(5000);
        shadowOf(launcher).clickMenuItem(R.id.menu_stop);
        host.idle(1000);
        shadowOf(launcher).clickMenuItem(R.id.menu_scan);
        // The first scan started at 0 s and would have timed out at 10 s. The restart at 6 s must
        // get its own full ten seconds, so it is still running at 14 s and off at 16 s.
        host.idle(8000);
        assertTrue(launcher.scanning);
        host.idle(2000);
        assertFalse(launcher.scanning);
    }

    @Test
    public void storedBoardShowsItsTotalsAndOpensSettingsAndScannedBoardOpensTheDashboard() {
        prefs.edit().putString(A, "Alpha").putInt(A + "DISTANCE_UNIT", 1).putFloat(A + "BI_TOTAL_KM", 16.0934f)
                .putFloat(A + "BI_WH_DRAWN", 300).putFloat(A + "BI_WH_CHARGED", 20)
                .putString(B, "Beta").putFloat(B + "BI_TOTAL_KM", 20).putFloat(B + "BI_WH_DRAWN", 300).commit();
        DeviceScanActivity launcher = launch();
        // The two stored boards may come back in either order, so A's row is looked up instead of
        // assumed.
        int positionA = address(launcher, 0).equals(A) ? 0 : 1;
        View rowA = row(launcher, positionA);
        assertEquals("Alpha", text(rowA, R.id.device_board_name));
        // 16.0934 km is 10.0 mi.
        assertEquals("10.0", text(rowA, R.id.device_km));
        assertEquals(launcher.getString(R.string.spaceMiles), text(rowA, R.id.device_kmUnit));
        // Average use is drawn minus charged over distance: (300 − 20) / 10 = 28.0 Wh/mi.
        assertEquals("28.0", text(rowA, R.id.device_avgWh));
        assertEquals(" Wh/mi", text(rowA, R.id.device_avgWhUnit));
        View rowB = row(launcher, 1 - positionA);
        assertEquals("20.0", text(rowB, R.id.device_km));
        // B has no charged figure and uses km: 300 / 20 = 15.0 Wh/km.
        assertEquals("15.0", text(rowB, R.id.device_avgWh));
        assertEquals(" Wh/km", text(rowB, R.id.device_avgWhUnit));

        // A stored row with no scanned device opens Settings for that board, not the dashboard.
        shadowOf(launcher.getListView()).performItemClick(positionA);
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        Settings screen = Robolectric.buildActivity(Settings.class, settings).setup().get();
        assertEquals("Alpha", ((EditText) screen.findViewById(R.id.editTextBoardName)).getText().toString());

        new StandInBoard("VESC 6", C).advertise();
        // Row 2 is C, the only scanned board. Its name and address go to the dashboard as extras,
        // and opening it stops the scan.
        shadowOf(launcher.getListView()).performItemClick(2);
        Intent dashboard = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("VESC 6", dashboard.getStringExtra("DEVICE_NAME"));
        assertEquals(C, dashboard.getStringExtra("DEVICE_ADDRESS"));
        assertFalse(launcher.scanning);
    }

    @Test
    public void deleteNeedsTheWordDeleteAndRemovesEveryKeyOfThatBoardOnly() {
        // Sets A as the current board, so getSettingKey and getModeKey build A's keys.
        Utils.setDeviceAddress(A);
        prefs.edit().putString(A, "Alpha").putInt(Utils.getSettingKey("MAGNETS"), 20)
                .putString(Utils.getModeKey(1, "NAME"), "Eco").putFloat(Utils.getSettingKey("BI_TOTAL_KM1"), 3)
                .putFloat(Utils.getSettingKey("BI_TOTAL_KM"), 12).putFloat(Utils.getSettingKey("BI_WH_DRAWN"), 90)
                .putString(B, "Beta").putInt(B + "MAGNETS", 14).putBoolean("SAVE_GPS_POSITION", true).commit();
        DeviceScanActivity launcher = launch();
        new StandInBoard("VESC", C).advertise();
        Map<String, ?> before = prefs.getAll();
        int positionA = address(launcher, 0).equals(A) ? 0 : 1;

        // "Delet" is not the confirmation word, so even the positive button deletes nothing.
        answerDelete(launcher, positionA, "Delet", DialogInterface.BUTTON_POSITIVE);
        // The correct word with the negative button also deletes nothing.
        answerDelete(launcher, positionA, "Delete", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before, prefs.getAll());
        assertEquals(3, launcher.getListView().getCount());

        // A row the list recycles shows only its own board's figures.
        View recycled = row(launcher, positionA);
        // A's average before deletion is 90 Wh / 12 km = 7.5. The trip total under BI_TOTAL_KM1 is
        // not used.
        assertEquals("7.5", text(recycled, R.id.device_avgWh));
        answerDelete(launcher, positionA, "Delete", DialogInterface.BUTTON_POSITIVE);
        // Every key of A is gone, including settings, mode and trip keys, while B's keys and the
        // global SAVE_GPS_POSITION stay.
        assertEquals(Map.of(B, "Beta", B + "MAGNETS", 14, "SAVE_GPS_POSITION", true), prefs.getAll());
        assertEquals(2, launcher.getListView().getCount());
        assertEquals(B, address(launcher, 0));
        launcher.deviceAdapter.getView(1, recycled, launcher.getListView());
        // Reusing the view for the scanned, unnamed C clears the totals a stored board would show.
        // The name comes from the advert.
        assertEquals("VESC | " + C + " |  | ", String.join(" | ", text(recycled, R.id.device_name),
                text(recycled, R.id.device_address), text(recycled, R.id.device_km), text(recycled, R.id.device_avgWh)));
        // A board with no distance yet shows 0 Wh per km.
        launcher.deviceAdapter.getView(0, recycled, launcher.getListView());
        // The stored-only B has no scanned name or address, so those fields are blank. With no
        // distance, its average shows 0.0 instead of dividing by zero.
        assertEquals(" |  | Beta | 0.0 | 0.0", String.join(" | ", text(recycled, R.id.device_name),
                text(recycled, R.id.device_address), text(recycled, R.id.device_board_name),
                text(recycled, R.id.device_km), text(recycled, R.id.device_avgWh)));
    }

    /** Long-presses a row, types into the delete dialog and presses one of its buttons. */
    static void answerDelete(DeviceScanActivity launcher, int row, String typed, int button) {
        ListView list = launcher.getListView();
        // Calls the long-click listener directly with a null view; the position alone picks the
        // board.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(button).performClick();
        // Runs the work the button posted, such as removing the keys and refreshing the list.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void deniedPermissionDialogsCloseAndChangeNothing() {
        prefs.edit().putString(A, "Alpha").commit();
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceScanActivity launcher = launch();
        Map<String, ?> before = prefs.getAll();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // Three permissions are denied, and the last request made uses code 3.
        assertEquals(3, shadowOf(launcher).getLastRequestedPermission().requestCode);
        for (int request = 1; request <= 3; request++) {
            // Each request code in turn receives a denied result, and each result is expected to
            // show its own dialog.
            launcher.onRequestPermissionsResult(request, new String[]{"p"}, denied);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle(0);
            // The positive button only closes the dialog.
            assertFalse(dialog.isShowing());
        }
        assertFalse(launcher.isFinishing());
        // After every denial, the launcher is still open and still scanning.
        assertTrue(launcher.scanning);
        assertEquals(before, prefs.getAll());
        // The only row is the stored Alpha; no board advertised in this test.
        assertEquals(1, launcher.getListView().getCount());
    }
}
