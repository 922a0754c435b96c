/*
 * Robolectric tests reach the drive modes screens as a user does, from one stored board under
 * address A, and check the list rows, the editor's choices and visible sections, and the values
 * each screen stores. board() and mode() write that board's settings and modes straight into
 * preferences, setting the device address only while the Utils key builders run so the keys belong
 * to A. Each screen is built from the intent the one before it started; Modes relaunches itself
 * after a copy or delete, so next() fetches the new instance. The modes and modeSettings
 * controllers keep the latest screens, so a test can stop a screen and restart it to see what
 * another screen stored. Tests that read stored keys set the address to A again first.
 */
package bratavia.vescmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** Drive modes, reached as a user does: launcher, the stored board's row, Settings, Modes. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    /**
     * The board's address; storeBoard() stores a name under it, which makes it the launcher's
     * first row.
     */
    static final String A = "AA:BB:CC:DD:EE:06";
    SharedPreferences prefs;
    /**
     * Latest Modes controller, replaced by next(); tests pause, stop and restart it around a visit
     * to ModeSettings.
     */
    ActivityController<Modes> modes;
    /**
     * Latest ModeSettings controller, replaced by openModeSettings(), so the expo test can stop
     * and restart the editor.
     */
    ActivityController<ModeSettings> modeSettings;

    @Before
    public void storeBoard() {
        new Host();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        // A name stored under the address is what the launcher lists as a stored board.
        prefs.edit().putString(A, "Cruiser").commit();
    }

    /** The firmware version the dashboard stored for the board, its remote type and unit. */
    void board(String firmware, boolean nunchuk, boolean adc, int unit) {
        // The Utils key builders use the current device address, so it is set to A only while the
        // keys are built and cleared after the commit.
        Utils.setDeviceAddress(A);
        SharedPreferences.Editor editor = prefs.edit().putBoolean(Utils.getSettingKey("IS_NUNCHUK"), nunchuk)
                .putBoolean(Utils.getSettingKey("IS_ADC"), adc).putInt(Utils.getSettingKey("DISTANCE_UNIT"), unit);
        // With null no firmware key is written; the not-connected test depends on this.
        if (firmware != null) editor.putString(Utils.getSettingKey("FIRWMWARE_VERSION"), firmware);
        editor.commit();
        Utils.setDeviceAddress("");
    }

    /**
     * Writes mode n with a fixed MAX_ERPM of 30000, the source of the shown speed when no
     * MAX_SPEED is stored; USE_MAX_WATT is true only for a positive maxWatt.
     */
    void mode(int n, String name, int ppm, int maxMotor, int minMotor, int maxBattery, int minBattery, int maxWatt) {
        Utils.setDeviceAddress(A);
        // Currents are stored as whole numbers that the list shows divided by ten: 605 gives
        // "60.5", -600 gives "-60.0", 250 gives "25.0".
        prefs.edit().putString(Utils.getModeKey(n, "NAME"), name).putInt(Utils.getModeKey(n, "PPM_MODE"), ppm)
                .putInt(Utils.getModeKey(n, "MAX_MOTOR_C"), maxMotor).putInt(Utils.getModeKey(n, "MIN_MOTOR_C"), minMotor)
                .putInt(Utils.getModeKey(n, "MAX_BATTERY_C"), maxBattery).putInt(Utils.getModeKey(n, "MIN_BATTERY_C"), minBattery)
                .putBoolean(Utils.getModeKey(n, "USE_MAX_WATT"), maxWatt > 0).putInt(Utils.getModeKey(n, "MAX_WATT"), maxWatt)
                .putInt(Utils.getModeKey(n, "MAX_ERPM"), 30000).commit();
        Utils.setDeviceAddress("");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launcher, tap on the stored board, Settings, tap on the modes line. */
    Modes openModes() {
        DeviceScanActivity launcher = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // Row 0 is the board stored in storeBoard(); tapping it starts Settings.
        shadowOf(launcher.getListView()).performItemClick(0);
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.textViewModesSetup).performClick();
        // The modes line starts Modes, which next() builds from the recorded intent.
        return next(settings);
    }

    /** The Modes screen that the given screen started (a relaunch after a change). */
    Modes next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks that the started screen really is Modes, then replaces the modes controller so
        // later lifecycle calls act on the newest screen.
        assertEquals(Modes.class.getName(), intent.getComponent().getClassName());
        modes = Robolectric.buildActivity(Modes.class, intent).setup();
        return modes.get();
    }

    static ListView list(Modes screen) {
        return screen.findViewById(R.id.modes_list);
    }

    static String row(Modes screen, int position, int view) {
        ListView list = list(screen);
        // A fresh row from the adapter's current data, not a view already on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(view)).getText().toString();
    }

    ModeSettings openModeSettings(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks that the started screen is ModeSettings and keeps its controller in modeSettings.
        assertEquals(ModeSettings.class.getName(), intent.getComponent().getClassName());
        modeSettings = Robolectric.buildActivity(ModeSettings.class, intent).setup();
        return modeSettings.get();
    }

    /** Opens the first mode of the list in ModeSettings. */
    ModeSettings openFirstMode() {
        Modes screen = openModes();
        // Row 0 is the lowest mode number, mode 1 in these tests.
        list(screen).performItemClick(null, 0, 0);
        return openModeSettings(screen);
    }

    static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    static boolean shown(Activity screen, int view) {
        return screen.findViewById(view).getVisibility() == View.VISIBLE;
    }

    /**
     * setChecked runs the box's change listener, so the sections it shows or hides update at once,
     * as the visibility asserts expect.
     */
    static void check(Activity screen, int box, boolean checked) {
        ((CompoundButton) screen.findViewById(box)).setChecked(checked);
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    /** The expo throttle curve stored for a mode: acceleration, brake, curve type. */
    String expo(int n) {
        // Missing keys read as 0, so a mode with only THROTTLE_EXP 0.5 gives "0.5 0.0 0".
        return prefs.getFloat(Utils.getModeKey(n, "THROTTLE_EXP"), 0) + " " + prefs.getFloat(Utils.getModeKey(n, "THROTTLE_EXP_BRAKE"), 0)
                + " " + prefs.getInt(Utils.getModeKey(n, "THROTTLE_EXP_MODE"), 0);
    }

    void longPressAndChoose(Modes screen, int position, int item) {
        // The listener is called directly; in these tests item 0 of the dialog copies and item 1
        // deletes, and idle() lets the screen relaunch before next() looks for it.
        list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** A picker turned by the user: the value changes and its listener hears of it. */
    static void turn(Activity screen, int picker, int value) {
        // NumberPicker's public setValue does not tell the value-change listener, so the private
        // setter is called by reflection with notify set to true.
        ReflectionHelpers.callInstanceMethod(screen.findViewById(picker), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    /** The curve's y at throttle x percent; the chart keeps exactly the line and the curve. */
    static float curveAt(Activity screen, int x) {
        List<ILineDataSet> sets = ((LineChart) screen.findViewById(R.id.throttleCurveChart)).getData().getDataSets();
        assertEquals(2, sets.size());
        // Entries are read as one per percent starting at −100, so throttle 50 is index 150 and
        // −50 is index 50; the second set is the curve.
        return sets.get(1).getEntryForIndex(x + 100).getY();
    }

    /**
     * List rows: control type from PPM_MODE (11 "Watt", 4 "Duty"), currents divided by ten, an
     * empty watt field when the limit is off, and speed in mi/h for unit 1.
     */
    @Test
    public void listShowsEachModeWithControlTypeCurrentsPowerAndSpeedInTheBoardsUnit() {
        board("2.1", false, false, 1);
        mode(1, "Race", 11, 605, -600, 250, -100, 1500);
        Utils.setDeviceAddress(A);
        // MAX_SPEED is kept in km/h: 32.1868 / 1.60934 = 20.0 mi/h on the row.
        prefs.edit().putFloat(Utils.getModeKey(1, "MAX_SPEED"), 32.1868f).commit();
        mode(2, "Eco", 4, 300, -300, 100, -50, 0);
        Modes screen = openModes();

        assertEquals(2, list(screen).getCount());
        assertEquals("1 : Race", row(screen, 0, R.id.modeName));
        assertEquals("Watt", row(screen, 0, R.id.modePpmType));
        assertEquals("60.5", row(screen, 0, R.id.modeMotorMax));
        assertEquals("-60.0", row(screen, 0, R.id.modeMotorMin));
        assertEquals("25.0", row(screen, 0, R.id.modeBatteryMax));
        assertEquals("-10.0", row(screen, 0, R.id.modeBatteryMin));
        assertEquals("1500", row(screen, 0, R.id.modeMaxWatts));
        assertEquals(" W", row(screen, 0, R.id.modeMaxWattsUnit));
        assertEquals("20.0", row(screen, 0, R.id.modeMaxSpeed));
        assertEquals("Max mi/h", row(screen, 0, R.id.modeMaxSpeedTitel));
        assertEquals("2 : Eco", row(screen, 1, R.id.modeName));
        assertEquals("Duty", row(screen, 1, R.id.modePpmType));
        assertEquals("", row(screen, 1, R.id.modeMaxWatts));
        // No speed stored: the mode's 30000 ERPM at the default gear, in mi/h.
        double erpmPerMph = 7 * 2.4 / (0.083 * Math.PI) * 60 / 3.6 * 1.60934;
        // About 1728 ERPM per mi/h, so 30000 / 1728 ≈ 17.36, shown as "17.4" here and cut to
        // "17.3" by ModeSettings.
        assertEquals(String.format(java.util.Locale.US, "%.1f", 30000 / erpmPerMph), row(screen, 1, R.id.modeMaxSpeed));
        // ModeSettings shows the same speed, truncated.
        list(screen).performItemClick(null, 1, 1);
        assertEquals("17.3", text(openModeSettings(screen), R.id.editTextModeMaxSpeed));
    }

    /**
     * Add opens ModeSettings with the lowest free number, and Back stores what was typed, so the
     * relaunched list shows the new mode.
     */
    @Test
    public void addOpensTheFirstFreeNumberAndBackStoresTheModeInTheList() {
        board("2.1", false, false, 1);
        mode(1, "Race", 11, 605, -600, 250, -100, 1500);
        mode(2, "Eco", 4, 300, -300, 100, -50, 0);
        Modes screen = openModes();
        shadowOf(screen).clickMenuItem(R.id.menu_add);
        ModeSettings edit = openModeSettings(screen);
        // Modes 1 and 2 exist, so the new mode gets 3 and the default name "Mode 3".
        assertEquals(3, edit.modeIndex);
        assertEquals("Mode 3", text(edit, R.id.editTextModeName));
        // Modes goes to the background while the editor is in front, as on a device.
        modes.pause().stop();

        ((EditText) edit.findViewById(R.id.editTextModeName)).setText("Hill");
        ((EditText) edit.findViewById(R.id.editTextModeMaxMotorCurrent)).setText("45.5");
        ((EditText) edit.findViewById(R.id.editTextModeMinBatteryCurrent)).setText("-");
        ((EditText) edit.findViewById(R.id.editTextModeMaxSpeed)).setText("20");
        ((Spinner) edit.findViewById(R.id.spinnerPPMMode)).setSelection(4);
        // Back stores the mode and closes the editor; "-" in min battery current is stored as 0
        // and the row shows "0.0".
        edit.onBackPressed();
        assertTrue(edit.isFinishing());

        // Restarting the old Modes makes it start a fresh Modes, which next() picks up from that
        // old screen.
        modes.restart();
        Modes again = next(screen);
        assertEquals(3, list(again).getCount());
        assertEquals("3 : Hill", row(again, 2, R.id.modeName));
        assertEquals("Duty", row(again, 2, R.id.modePpmType));
        assertEquals("45.5", row(again, 2, R.id.modeMotorMax));
        assertEquals("0.0", row(again, 2, R.id.modeBatteryMin));
        // 20 typed with unit 1 is mi/h: 20 × 1.60934 ≈ 32.19 km/h is stored.
        assertEquals("20.0", row(again, 2, R.id.modeMaxSpeed));
        // The speed is kept in km/h whatever the unit shown.
        Utils.setDeviceAddress(A);
        assertEquals(32.19f, prefs.getFloat(Utils.getModeKey(3, "MAX_SPEED"), 0), 0.01f);
    }

    /**
     * A copy takes the lowest free number with every value including the expo curve; deleting a
     * mode moves each later mode and its keys down one number.
     */
    @Test
    public void longPressCopiesToTheFirstFreeNumberAndDeleteMovesLaterModesDown() {
        board("2.1", false, false, 0);
        mode(1, "Race", 11, 605, -600, 250, -100, 1500);
        mode(2, "Eco", 4, 300, -300, 100, -50, 0);
        Utils.setDeviceAddress(A);
        prefs.edit().putFloat(Utils.getModeKey(1, "THROTTLE_EXP"), 2f).putFloat(Utils.getModeKey(1, "THROTTLE_EXP_BRAKE"), -1f)
                .putInt(Utils.getModeKey(1, "THROTTLE_EXP_MODE"), 1).putFloat(Utils.getModeKey(2, "THROTTLE_EXP"), 0.5f).commit();
        Modes screen = openModes();

        // Cancel changes nothing.
        list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, 0, 0);
        // Negative closes the dialog with no copy or delete, so the screen neither finishes nor
        // relaunches.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(screen.isFinishing());

        // Copy of Race goes to number 3 with its currents, watt limit and curve.
        longPressAndChoose(screen, 0, 0);
        Modes copied = next(screen);
        assertEquals(3, list(copied).getCount());
        assertEquals("3 : Race Copy", row(copied, 2, R.id.modeName));
        assertEquals("60.5", row(copied, 2, R.id.modeMotorMax));
        assertEquals("1500", row(copied, 2, R.id.modeMaxWatts));
        assertEquals("2.0 -1.0 1", expo(3));

        // Deleting mode 1 relaunches the list: Eco becomes 1 and Race Copy 2.
        longPressAndChoose(copied, 0, 1);
        Modes deleted = next(copied);
        assertEquals(2, list(deleted).getCount());
        assertEquals("1 : Eco", row(deleted, 0, R.id.modeName));
        assertEquals("Duty", row(deleted, 0, R.id.modePpmType));
        assertEquals("2 : Race Copy", row(deleted, 1, R.id.modeName));
        assertEquals("60.5", row(deleted, 1, R.id.modeMotorMax));
        // Mode 1's curve is now Eco's; its brake and curve type were never stored and read as 0.
        assertEquals("0.5 0.0 0", expo(1));
        assertEquals("2.0 -1.0 1", expo(2));

        // The last mode goes too: the list holds one, and Add then offers number 2.
        longPressAndChoose(deleted, 1, 1);
        // Deleting Race Copy leaves only mode 1, so Add asks for mode 2.
        Modes last = next(deleted);
        assertEquals(1, list(last).getCount());
        shadowOf(last).clickMenuItem(R.id.menu_add);
        assertEquals(2, shadowOf(last).getNextStartedActivity().getIntExtra("MODE", 0));
    }

    /**
     * The control-type list depends on firmware and remote type, and each tick box shows its
     * section only while ticked.
     */
    @Test
    public void modeSettingsShowsTheFirmwaresControlTypesAndTheTickedParts() {
        // PPM on a 2.x board: its own list, the stored type selected, and the front section.
        board("2.1", false, false, 0);
        mode(1, "Race", 11, 605, -600, 250, -100, 1500);
        ModeSettings screen = openFirstMode();
        Spinner types = screen.findViewById(R.id.spinnerPPMMode);
        // PPM_MODE 11 on a 2.1 board selects "Watt (with Reverse)" out of eight types.
        assertEquals("Watt (with Reverse)", types.getSelectedItem());
        assertEquals(8, types.getCount());
        assertFalse(shown(screen, R.id.linearLayoutFrontSettings));
        check(screen, R.id.checkBoxUseOtherSettingsForFront, true);
        assertTrue(shown(screen, R.id.linearLayoutFrontSettings));
        assertTrue(shown(screen, R.id.editTextModeFrontMaxMotorCurrent));

        assertFalse(shown(screen, R.id.buttonThrottleCurve));
        assertFalse(shown(screen, R.id.linearLayoutPID));
        assertFalse(shown(screen, R.id.spinnerPIDBraking));
        check(screen, R.id.checkBoxUseSpecialThrottleCurve, true);
        check(screen, R.id.checkBoxUseSpecialCruiseControlPID, true);
        check(screen, R.id.checkBoxUseSpecialBrakingAllwedPID, true);
        assertTrue(shown(screen, R.id.buttonThrottleCurve));
        // An untouched point curve, shown as its Y values before the rest of the button text.
        assertTrue(text(screen, R.id.buttonThrottleCurve).startsWith("Y -75.0  -50.0  -25.0  |  25.0  50.0  75.0"));
        assertTrue(shown(screen, R.id.linearLayoutPID));
        assertTrue(shown(screen, R.id.spinnerPIDBraking));
        check(screen, R.id.checkBoxUseSpecialCruiseControlPID, false);
        assertFalse(shown(screen, R.id.linearLayoutPID));

        // Nunchuk on a 3.x board; no front section on a 4.x board.
        board("3.10", true, false, 0);
        // board() changes the stored values in place and openFirstMode() navigates again, so the
        // new screen reads them afresh.
        assertEquals(List.of("Disabled", "Current with Reverse", "Current"), items(openFirstMode().findViewById(R.id.spinnerPPMMode)));
        board("4.0", true, false, 0);
        // A 4.0 board hides the front-settings box itself.
        assertFalse(shown(openFirstMode(), R.id.checkBoxUseOtherSettingsForFront));

        // ADC on a 3.30 board lists the ADC modes.
        board("3.30", false, true, 0);
        // With the ADC flag set the list switches to the ADC modes.
        List<String> adc = items(openFirstMode().findViewById(R.id.spinnerPPMMode));
        assertEquals("Disabled", adc.get(0));
        assertTrue(adc.contains("PID Speed Reverse Button"));
    }

    /**
     * Without a stored firmware version no mode can be edited: the list is empty and the editor
     * toasts and finishes, storing nothing.
     */
    @Test
    public void modeSettingsWithoutFirmwareSaysNotConnectedAndCloses() {
        board(null, false, false, 0);
        Modes screen = openModes();
        assertEquals(0, list(screen).getCount());
        shadowOf(screen).clickMenuItem(R.id.menu_add);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Only create(): the screen shows the toast and finishes inside it.
        ModeSettings edit = Robolectric.buildActivity(ModeSettings.class, intent).create().get();
        assertEquals(edit.getString(R.string.vescNotConnected), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        Utils.setDeviceAddress(A);
        // Nothing was stored for mode 1, so its name reads back as the empty default.
        assertEquals("", prefs.getString(Utils.getModeKey(1, "NAME"), ""));
    }

    /**
     * The expo editor redraws on each picker turn, and on Back stores the exponents, the curve
     * type and the ticked box, which the editor's button then shows.
     */
    @Test
    public void expoEditorDrawsThePickersCurveAndStoresItOnBack() {
        board("3.10", false, false, 0);
        mode(1, "Race", 0, 605, -600, 250, -100, 0);
        ModeSettings screen = openFirstMode();
        check(screen, R.id.checkBoxUseSpecialThrottleCurve, true);
        assertEquals("Acc 0%   Brake 0%   Mode Power", text(screen, R.id.buttonThrottleCurve));
        screen.findViewById(R.id.buttonThrottleCurve).performClick();
        // The editor goes to the background while the curve screen is open, so its restart later
        // reads what that screen stored.
        modeSettings.pause().stop();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("MODE", 0));
        ThrottleCurveActivity curve = Robolectric.buildActivity(ThrottleCurveActivity.class, intent).setup().get();
        idle();
        // Untouched exponents draw a straight line: 50 at 50.
        assertEquals(50f, curveAt(curve, 50), 0.01f);

        // Exponent 2 (picker 140), power: 1 - (1 - 0.5)^3 = 0.875; braking -1 (picker 80): -(0.5^2).
        turn(curve, R.id.numberPickerThrottleExp, 140);
        // Picker 140 is stored as exponent 2.0 and shown as "Acc 40%"; picker 80 is shown as
        // "Brake -20%".
        turn(curve, R.id.numberPickerThrottleExpBrake, 80);
        assertEquals(87.5f, curveAt(curve, 50), 0.01f);
        assertEquals(-25f, curveAt(curve, -50), 0.01f);
        // Rational: 1 - 0.5 / (2 * 0.5 + 1) = 0.75.
        ((Spinner) curve.findViewById(R.id.spinnerThrottleExpMode)).setSelection(3);
        // Posted work runs so the curve is redrawn for the new type before it is read.
        idle();
        assertEquals(75f, curveAt(curve, 50), 0.01f);

        curve.onBackPressed();
        assertTrue(curve.isFinishing());
        // Coming back to the front, the editor rereads the stored curve into the button text.
        modeSettings.restart().start().resume();
        assertEquals("Acc 40%   Brake -20%   Mode Rational", text(screen, R.id.buttonThrottleCurve));
        Utils.setDeviceAddress(A);
        assertEquals(2.0f, prefs.getFloat(Utils.getModeKey(1, "THROTTLE_EXP"), 0), 0.001f);
        assertEquals(3, prefs.getInt(Utils.getModeKey(1, "THROTTLE_EXP_MODE"), 0));
        assertTrue(prefs.getBoolean(Utils.getModeKey(1, "USE_SPECIAL_THROOTLE_CURVE"), false));
    }

    /**
     * The point editor draws the curve through its picker points, blended by the Bezier position,
     * and stores them on Back.
     */
    @Test
    public void pointCurveEditorDrawsThePickersCurveAndStoresItOnBack() {
        board("2.1", false, false, 0);
        mode(1, "Race", 11, 605, -600, 250, -100, 0);
        ModeSettings screen = openFirstMode();
        check(screen, R.id.checkBoxUseSpecialThrottleCurve, true);
        screen.findViewById(R.id.buttonThrottleCurve).performClick();
        ThrottleCurveActivity curve = Robolectric.buildActivity(ThrottleCurveActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(50f, curveAt(curve, 50), 0.01f);

        // Y2 at 60 %: with the blend at 1.0 the curve is the straight line through the points.
        turn(curve, R.id.numberPickerY2, 120);
        // Only the accelerate side moves; the brake side at −50 stays −50.
        assertEquals(60f, curveAt(curve, 50), 0.01f);
        assertEquals(-50f, curveAt(curve, -50), 0.01f);
        // Blend 0: the polynomial through (0,0) (.25,.25) (.5,.6) (.75,.75) (1,1) at 0.4 gives 0.48064.
        turn(curve, R.id.numberPickerBezierPos, 0);
        // The polynomial at 0.4 is 0.48064, drawn as 48.064.
        assertEquals(48.064f, curveAt(curve, 40), 0.01f);

        curve.onBackPressed();
        Utils.setDeviceAddress(A);
        assertEquals(0.6f, prefs.getFloat(Utils.getModeKey(1, "TC_Y2"), 0), 0.001f);
        assertEquals(0f, prefs.getFloat(Utils.getModeKey(1, "TC_BEZIER_POS"), 1), 0.001f);
        // A point the test never turned is stored on Back too, at 0.75.
        assertEquals(0.75f, prefs.getFloat(Utils.getModeKey(1, "TC_NY3"), 0), 0.001f);
    }

    /**
     * Spinners show stored CAN ids, PID values and flags; "none" is stored as 9, and fields left
     * alone keep their values.
     */
    @Test
    public void storedSpinnerChoicesRoundTripAndNoneIsStoredAsNine() {
        board("2.1", false, false, 0);
        mode(1, "Race", 11, 605, -600, 250, -100, 0);
        Utils.setDeviceAddress(A);
        // Only the first front CAN id is stored; the second is left unset.
        prefs.edit().putInt(Utils.getModeKey(1, "KEY_FRONT_CAN_CONTROLLERID_FIRST"), 3)
                .putFloat(Utils.getModeKey(1, "KEY_CRUISE_CONTROL_PID_KP"), 0.0075f)
                .putBoolean(Utils.getModeKey(1, "KEY_PID_BRAKING_AT_ENABLED"), true).commit();
        ModeSettings screen = openFirstMode();
        assertEquals("3", ((Spinner) screen.findViewById(R.id.spinnerFrontControllerIdFirst)).getSelectedItem());
        assertEquals("none", ((Spinner) screen.findViewById(R.id.spinnerFrontControllerIdSecond)).getSelectedItem());
        assertEquals("0.0075", ((Spinner) screen.findViewById(R.id.spinnerPIDkP)).getSelectedItem());
        // The stored braking flag true selects position 1.
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spinnerPIDBraking)).getSelectedItemPosition());

        ((Spinner) screen.findViewById(R.id.spinnerFrontControllerIdFirst)).setSelection(0);
        // Position 0 of the first CAN id spinner is "none"; Back stores the mode.
        screen.onBackPressed();
        Utils.setDeviceAddress(A);
        assertEquals(9, prefs.getInt(Utils.getModeKey(1, "KEY_FRONT_CAN_CONTROLLERID_FIRST"), 0));
        // The second id was never set and showed "none", so it is stored as 9 as well.
        assertEquals(9, prefs.getInt(Utils.getModeKey(1, "KEY_FRONT_CAN_CONTROLLERID_SECOND"), 0));
        assertEquals(0.0075f, prefs.getFloat(Utils.getModeKey(1, "KEY_CRUISE_CONTROL_PID_KP"), 0), 0f);
        assertTrue(prefs.getBoolean(Utils.getModeKey(1, "KEY_PID_BRAKING_AT_ENABLED"), false));
        // PPM_MODE was not touched in this visit and keeps 11.
        assertEquals(11, prefs.getInt(Utils.getModeKey(1, "PPM_MODE"), 0));
    }
}
