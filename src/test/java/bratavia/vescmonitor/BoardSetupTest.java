/*
 * Robolectric tests that store one board under its address, open it from the launcher list and
 * drive each setup screen, checking what lands in the VESC_SETTINGS preferences and what a freshly
 * built screen shows back. storeBoard runs before every test, and openSettings must run before
 * open, which taps lines of the Settings screen kept in the settings field. Spinner callbacks are
 * posted to the main looper, so select and idle drain it before any assertion reads the
 * preferences.
 */
package bratavia.vescmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The board's setup screens, each reached from the launcher's row of a stored board. */
@RunWith(RobolectricTestRunner.class)
public class BoardSetupTest {
    /**
     * Address of the one stored board: the bare address holds its name, and the board's own keys
     * in the assertions are this string plus a name.
     */
    static final String A = "AA:BB:CC:DD:EE:01";
    /**
     * The same preferences file the screens write, read back by the assertions.
     */
    SharedPreferences prefs;
    /**
     * Controller of the Settings screen from openSettings; open taps its views, and the first test
     * pauses and restarts it.
     */
    ActivityController<Settings> settings;

    @Before
    public void storeBoard() {
        new Host();
        // Clears any address an earlier test left, so keys start without a board prefix until the
        // launcher tap picks the board.
        Utils.setDeviceAddress("");
        prefs = Robolectric.buildActivity(Activity.class).get().getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        // commit writes at once, so the stored board is there before any screen is built.
        prefs.edit().putString(A, "Cruiser").commit();
    }

    /** Taps the stored board in the launcher and opens the Settings screen it starts. */
    Settings openSettings() {
        DeviceScanActivity launcher = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // Row 0 is the only stored board; its click starts the Settings screen whose intent is
        // built next.
        shadowOf(launcher.getListView()).performItemClick(0);
        settings = Robolectric.buildActivity(Settings.class, shadowOf(launcher).getNextStartedActivity()).setup();
        return settings.get();
    }

    /** Taps a line of Settings and opens the screen it starts. */
    <T extends Activity> T open(Class<T> type, int line) {
        settings.get().findViewById(line).performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        // Fails at once if the tapped line starts a different screen from the one the caller
        // expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void idle() {
        // Runs the main looper's pending tasks, such as posted selection callbacks, so their
        // writes happen before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void select(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        idle();
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    static void check(Activity screen, int box) {
        ((CompoundButton) screen.findViewById(box)).setChecked(true);
    }

    static boolean checked(Activity screen, int box) {
        return ((CompoundButton) screen.findViewById(box)).isChecked();
    }

    static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    static String selected(Activity screen, int spinner) {
        return ((Spinner) screen.findViewById(spinner)).getSelectedItem().toString();
    }

    @Test
    public void settingsStoreEachFieldAndTheFactorsFollowTheGear() {
        Settings screen = openSettings();
        // The name stored under the bare address in storeBoard fills the name field.
        assertEquals("Cruiser", text(screen, R.id.editTextBoardName));
        type(screen, R.id.editTextBoardName, "Racer");
        // Position 1 of the motor spinner is stored as 2, while position 3 of the controller id
        // spinner is stored as 3.
        select(screen, R.id.spinnerNoOfMotors, 1);
        select(screen, R.id.spinnerControllerId, 3);
        check(screen, R.id.saveGPSPositionCheckBox);
        check(screen, R.id.isConnectedToSlaveCheckBox);
        check(screen, R.id.useDarktheme);
        check(screen, R.id.fastNotificationUpdates);
        idle();
        assertEquals("Racer", prefs.getString(A, ""));
        assertEquals(2, prefs.getInt(A + "NO_OF_MOTORS", 0));
        assertEquals(3, prefs.getInt(A + "CAN_CONTROLLERID", 0));
        // GPS saving and fast notification updates use plain keys shared by all boards; the other
        // flags carry the address.
        assertTrue(prefs.getBoolean("SAVE_GPS_POSITION", false));
        assertTrue(prefs.getBoolean(A + "IS_CONNECTED_TO_SLAVE", false));
        assertTrue(prefs.getBoolean(A + "USE_DARK_THEME", false));
        assertTrue(prefs.getBoolean("FAST_NOTIFICATION_UPDATES", false));

        // Built without the launcher's intent, this screen still shows the board's values, as the
        // address kept in Utils still names the board.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("Racer", text(again, R.id.editTextBoardName));
        assertEquals("2", selected(again, R.id.spinnerNoOfMotors));
        assertEquals("3", selected(again, R.id.spinnerControllerId));
        assertTrue(checked(again, R.id.saveGPSPositionCheckBox) && checked(again, R.id.isConnectedToSlaveCheckBox)
                && checked(again, R.id.useDarktheme) && checked(again, R.id.fastNotificationUpdates));

        // Default gear in km: ERPM per km/h and metres per tachometer step.
        assertEquals(1074.0, Utils.getErpmPerSpeedUnit(), 1);
        // Default gear: 14 / 2 × 36 / 15 = 16.8, divided by the 0.2607 m circumference of an 83 mm
        // wheel, times 60 / 3.6, gives about 1074 ERPM per km/h; 0.2607 / 2.4 / 14 / 3 gives about
        // 0.002587 m per step.
        assertEquals(0.002587, Utils.getDistanceFactor(), 0.000001);
        // Twice the magnets, in miles: ERPM per mph grow, 1/1000 mile per step shrink.
        settings.pause().stop();
        DriveGearSetup gear = open(DriveGearSetup.class, R.id.textViewDriveGearSetup);
        type(gear, R.id.editTextMagnets, "28");
        select(gear, R.id.spinnerDistanceUnit, 1);
        settings.restart().start().resume();
        // Doubling the magnets doubles ERPM per unit and halves distance per step; miles multiply
        // the first by 1.60934 and divide the second by it, about 3457 ERPM per mph and 0.000804
        // per step.
        assertEquals(2 * 1074.0 * 1.60934, Utils.getErpmPerSpeedUnit(), 2);
        assertEquals(0.002587 / 2 / 1.60934, Utils.getDistanceFactor(), 0.000001);
    }

    @Test
    public void driveGearStoresForTheBoardButNoMagnetsUnderTwoOrWheelUnderOne() {
        openSettings();
        DriveGearSetup gear = open(DriveGearSetup.class, R.id.textViewDriveGearSetup);
        // A board with no gear stored shows the default 14 magnets.
        assertEquals("14", text(gear, R.id.editTextMagnets));
        type(gear, R.id.editTextMagnets, "20");
        // Typing 1 leaves 20 stored, as does wheel size 0 leave 97: values under the limits are
        // not saved.
        type(gear, R.id.editTextMagnets, "1");
        type(gear, R.id.editTextWheelSize, "97");
        type(gear, R.id.editTextWheelSize, "0");
        type(gear, R.id.editTextWheelPulley, "40");
        type(gear, R.id.editTextMotorPulley, "12");
        select(gear, R.id.spinnerDistanceUnit, 1);
        assertEquals(20, prefs.getInt(A + "MAGNETS", 0));
        assertEquals(97, prefs.getInt(A + "WHEEL_SIZE", 0));
        assertEquals(40, prefs.getInt(A + "TEETH_WHEEL_PULLEY", 0));
        assertEquals(12, prefs.getInt(A + "TEETH_MOTOR_PULLEY", 0));
        assertEquals(1, prefs.getInt(A + "DISTANCE_UNIT", 0));

        // A fresh screen reads back the stored magnets and distance unit.
        DriveGearSetup again = Robolectric.buildActivity(DriveGearSetup.class).setup().get();
        assertEquals("20", text(again, R.id.editTextMagnets));
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinnerDistanceUnit)).getSelectedItemPosition());
    }

    @Test
    public void batteryStoresVoltagesUnderTheTypesKeyAndTheAlarmPlaysOnce() {
        openSettings();
        BatterySetup battery = open(BatterySetup.class, R.id.textViewBatterySetup);
        type(battery, R.id.editTextP50, "42.0");
        // Before a battery type is chosen, voltages go under the bare keys such as P50.
        assertEquals(42.0f, prefs.getFloat(A + "P50", 0), 0);
        select(battery, R.id.spinnerBatteryType, 0);
        // Choosing position 0 stores type 1 and empties the field, because type 1's voltages sit
        // under keys ending in _1.
        assertEquals(1, prefs.getInt(A + "BATTERY_TYPE", 0));
        assertEquals("", text(battery, R.id.editTextP50));
        type(battery, R.id.editTextP0, "30.5");
        type(battery, R.id.editTextP50, "41.5");
        assertEquals(30.5f, prefs.getFloat(A + "P0_1", 0), 0);
        assertEquals(41.5f, prefs.getFloat(A + "P50_1", 0), 0);
        // Type 1's entries leave the first value under the bare key untouched.
        assertEquals(42.0f, prefs.getFloat(A + "P50", 0), 0);

        // The phone's ring volume is up; each player the ringtone makes is kept.
        ((AudioManager) battery.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<MediaPlayer> players = new ArrayList<>();
        // Every player created is collected, and each source gets a 1000 ms duration with no
        // preparation delay, so a player can start.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        check(battery, R.id.switchBatteryAlarm);
        assertTrue(prefs.getBoolean("PLAY_BATTERY_ALARM", false));
        // Switching the alarm on stores it under a plain key and starts exactly one player, whose
        // source URI ends in the warning sound's resource id.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(shadowOf(players.get(0)).getSourceUri().toString().endsWith("/" + R.raw.warning));

        BatterySetup again = Robolectric.buildActivity(BatterySetup.class).setup().get();
        // A fresh screen shows type 1's 41.5; selecting position 2 shows 42.0, the value under the
        // bare key.
        assertEquals("41.5", text(again, R.id.editTextP50));
        select(again, R.id.spinnerBatteryType, 2);
        assertEquals("42.0", text(again, R.id.editTextP50));
        assertTrue(checked(again, R.id.switchBatteryAlarm));
    }

    @Test
    public void boardInfoShowsTheChosenTripAndResetsItOrAllTrips() {
        // Unit 1 is miles: 160.934 km shows as 100.0 mi, and (2200 − 200) Wh over 100 mi gives
        // 20.0 Wh/mi; the keys without a suffix are the all-trips totals.
        prefs.edit().putInt(A + "DISTANCE_UNIT", 1)
                .putFloat(A + "BI_TOTAL_KM", 160.934f).putFloat(A + "BI_WH_DRAWN", 2200).putFloat(A + "BI_WH_CHARGED", 200)
                .putFloat(A + "BI_TOTAL_KM2", 16.0934f).putFloat(A + "BI_WH_DRAWN2", 300).putFloat(A + "BI_WH_CHARGED2", 100)
                .putFloat(A + "BI_TOTAL_KM3", 5).commit();
        openSettings();
        BoardInfo info = open(BoardInfo.class, R.id.textViewBoardInfo);
        assertEquals("All trips", text(info, R.id.textViewTrip));
        assertEquals("Distance: 100.0 mi", text(info, R.id.textViewTotalDistance));
        assertEquals("20.0 Wh/mi", text(info, R.id.textViewWhPerDistance));

        info.findViewById(R.id.textViewTrip).performClick();
        // Item 1 of the trip list is Trip 2, whose keys end in 2: 16.0934 km is 10.0 mi and (300 −
        // 100) Wh over it is again 20.0 Wh/mi.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        info = restarted(info);
        assertEquals("Trip 2", text(info, R.id.textViewTrip));
        assertEquals("Distance: 10.0 mi", text(info, R.id.textViewTotalDistance));
        assertEquals("Wh drawn: 300.0", text(info, R.id.textViewWhDrawn));
        assertEquals("Wh charged: 100.0", text(info, R.id.textViewWhCharged));
        assertEquals("20.0 Wh/mi", text(info, R.id.textViewWhPerDistance));

        // The negative answer changes nothing; the positive one zeroes only trip 2's keys, leaving
        // the all-trips and trip 3 values.
        answerReset(info, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(300f, prefs.getFloat(A + "BI_WH_DRAWN2", 0), 0);
        answerReset(info, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0f, prefs.getFloat(A + "BI_TOTAL_KM2", -1), 0);
        assertEquals(0f, prefs.getFloat(A + "BI_WH_DRAWN2", -1), 0);
        assertEquals(160.934f, prefs.getFloat(A + "BI_TOTAL_KM", 0), 0);
        assertEquals(5f, prefs.getFloat(A + "BI_TOTAL_KM3", 0), 0);
        info = restarted(info);
        assertEquals("Distance: 0.0 mi", text(info, R.id.textViewTotalDistance));

        info.findViewById(R.id.textViewTrip).performClick();
        // Item 3 brings back all trips, 100.0 mi; resetting there zeroes every trip's keys and
        // updates the distance without a restart.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        info = restarted(info);
        assertEquals("Distance: 100.0 mi", text(info, R.id.textViewTotalDistance));
        answerReset(info, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Distance: 0.0 mi", text(info, R.id.textViewTotalDistance));
        assertEquals(0f, prefs.getFloat(A + "BI_TOTAL_KM", -1), 0);
        assertEquals(0f, prefs.getFloat(A + "BI_WH_CHARGED", -1), 0);
        assertEquals(0f, prefs.getFloat(A + "BI_TOTAL_KM3", -1), 0);
    }

    /** The screen that a finished BoardInfo started anew. */
    static BoardInfo restarted(BoardInfo info) {
        // Choosing a trip finishes the screen, and the new one is built from the intent it
        // started.
        assertTrue(info.isFinishing());
        return Robolectric.buildActivity(BoardInfo.class, shadowOf(info).getNextStartedActivity()).setup().get();
    }

    /** A long press on the screen asks whether to reset; the given button answers. */
    static void answerReset(BoardInfo info, int button) {
        // The long press on the layout asks the reset question; idle lets the chosen answer's
        // writes finish.
        info.findViewById(R.id.boardInfoLayout).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * With a 720 × 1280 dp display, getDisplayResolution gives "(1280x720)"; the list holds two
     * entries, the second marked as the display size.
     */
    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void videoListsFittingResolutionsSelectsTheStoredOneAndStoresEachChoice() {
        // The stored resolution selects the matching first entry.
        prefs.edit().putString("VIDEO_RESOLUTION", "(720x480)").commit();
        openSettings();
        VideoSettings video = open(VideoSettings.class, R.id.textViewVideoSetup);
        Spinner resolutions = video.findViewById(R.id.spinnerVideoResultion);
        assertEquals(2, resolutions.getCount());
        assertEquals("(720x480) SD 480P", resolutions.getSelectedItem());
        assertEquals("(1280x720) HD 720P <- display size", resolutions.getItemAtPosition(1));

        select(video, R.id.spinnerVideoResultion, 1);
        select(video, R.id.spinnerVideoQuality, 3);
        select(video, R.id.spinnerSoundQuality, 1);
        select(video, R.id.spinnerRealtimeSize, 4);
        select(video, R.id.spinnerVideoLayout, 1);
        check(video, R.id.makeBackgroundTransparentCheckBox);
        check(video, R.id.useDarkVideoThemeCheckBox);
        idle();
        assertEquals("(1280x720)", prefs.getString("VIDEO_RESOLUTION", ""));
        // Spinner positions are stored as their values: quality position 3 as 8192, sound position
        // 1 as 128, realtime size position 4 as 120.
        assertEquals(8192, prefs.getInt("VIDEO_QUALITY", 0));
        assertEquals(128, prefs.getInt("SOUND_QUALITY", 0));
        assertEquals(120, prefs.getInt("REALTIMESIZE", 0));
        assertEquals(1, prefs.getInt("VIDEO_LAYOUT", 0));
        assertTrue(prefs.getBoolean("MAKE_BACKGROUND_TRANSPARENT", false));
        assertTrue(prefs.getBoolean("USE_DARK_VIDEO_THEME", false));

        // With no stored resolution, a fresh screen selects the display-size entry at position 1,
        // while quality still shows the stored 8192.
        prefs.edit().remove("VIDEO_RESOLUTION").commit();
        video = Robolectric.buildActivity(VideoSettings.class).setup().get();
        assertEquals(1, ((Spinner) video.findViewById(R.id.spinnerVideoResultion)).getSelectedItemPosition());
        assertEquals("8192", selected(video, R.id.spinnerVideoQuality));
    }
}
