/*
 * Robolectric tests drive the log and video browser as a user reaches it, from the launcher's
 * graphs menu, over a small tree of files built under this test's external storage. Each test
 * builds its files first, writes the saved folder with saved() when it needs one, and only then
 * calls openChooser(), because the chooser picks its starting folder while it opens. The helpers
 * find an entry by name in the adapter and tap it, long-press it and pick a dialog option, or type
 * into the name dialog. The tests then check the listing, row texts, files on disk, the stored
 * folder and the intents the chooser starts. Started activities are not launched by the shadow;
 * chartOf() and openChooser() build the next screen from the recorded intent.
 */
package bratavia.vescmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Log files and videos, reached through the launcher's graphs menu. */
@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {
    /**
     * Same store the app reads; saved() writes the starting folder here, and savedFolderIs… reads
     * it back through Utils.
     */
    SharedPreferences prefs;
    /**
     * External storage root of this test; every file and folder of a test is built under it, and
     * the browser's title path and up button are judged against it.
     */
    File root;

    @Before
    public void setUp() {
        new Host();
        // The name must match the app's own preferences file, or saved() would write where the
        // chooser never looks.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        root = Environment.getExternalStorageDirectory();
        // FileProvider keeps the roots it first read, and each test has its own external storage.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Makes the parent folders, then a file of exactly size bytes by setLength; only the length
     * matters, e.g. 2048 bytes lists as "Size: 2 Kb".
     */
    static File file(File dir, String name, long size) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(size);
        }
        return f;
    }

    /**
     * Writes a CSV log: the header row, then each given row plus a newline, exactly as given, so a
     * test can put in short or unreadable rows on purpose.
     */
    static File log(File dir, String name, String... rows) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileWriter out = new FileWriter(f)) {
            // Thirteen columns; the chart draws seven of them, and a data row must line up with
            // this order.
            out.write("time,temp,motorA,batteryA,duty,speed,volt,rpm,distance,wh,lat,lon,watt\n");
            for (String row : rows) out.write(row + "\n");
        }
        return f;
    }

    /**
     * commit is synchronous, so the path is stored before the next openChooser() reads it.
     */
    void saved(File dir) {
        prefs.edit().putString("SAVED_DIRECTORY", dir.getAbsolutePath()).commit();
    }

    /** Launcher, then its graphs menu. */
    static FileChooserActivity openChooser() {
        // setup() runs create, start and resume; the menu click only records the intent, so the
        // chooser is built from it by hand.
        DeviceScanActivity launcher = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(R.id.menu_graphs);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
    }

    /**
     * Names in adapter order, so tests can assert the listing order as well as its content.
     */
    static List<String> names(FileChooserActivity chooser) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chooser.adapter.getCount(); i++) names.add(chooser.adapter.getItem(i).getName());
        return names;
    }

    static int position(FileChooserActivity chooser, String name) {
        int position = names(chooser).indexOf(name);
        // The name is the failure message, so a missing entry shows which one.
        assertTrue(name, position >= 0);
        return position;
    }

    /** The texts of a row as the list shows them: name, detail, subtitle. */
    static String row(FileChooserActivity chooser, String name) {
        // getView with no view to reuse builds a fresh row from the adapter's current data.
        ListView list = chooser.getListView();
        View row = list.getAdapter().getView(position(chooser, name), null, list);
        // An empty subtitle still leaves the trailing "|", e.g. "clip.mp4|Size: 0 Kb|".
        return ((TextView) row.findViewById(R.id.fileName)).getText() + "|" + ((TextView) row.findViewById(R.id.fileData)).getText()
                + "|" + ((TextView) row.findViewById(R.id.fileSubtitle)).getText();
    }

    static void tap(FileChooserActivity chooser, String name) {
        int position = position(chooser, name);
        // Clicks with no row view, using the position as id; the chooser's click listener gets
        // only the position.
        chooser.getListView().performItemClick(null, position, position);
    }

    /** Long press on an entry, then the option at the given index of its dialog. */
    static void option(FileChooserActivity chooser, String name, int index) {
        // In these tests a file's dialog offers send at 0, rename at 1 and delete at 2, and a
        // folder's offers rename at 0 and delete at 1.
        int position = position(chooser, name);
        ListView list = chooser.getListView();
        // The listener is called directly with no view, then the latest dialog, the one this press
        // opened, gets the click.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** Types into the open name dialog and presses OK; returns the text it first showed. */
    static String typeAndConfirm(String text) {
        // The dialog's view holds the EditText as its first child; the cast fails if that layout
        // changes.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        String shown = field.getText().toString();
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs posted main-looper work, so the folder is created or renamed and the list rebuilt
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** The intent hands another app a content Uri that it may read, and that gives the file's bytes. */
    static void readableThrough(FileChooserActivity chooser, Intent intent, Uri uri, File file) throws IOException {
        // A content Uri rather than a file path, with read permission granted to the receiving
        // app.
        assertEquals("content", uri.getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening through the resolver goes through FileProvider, so equal bytes show the Uri maps
        // back to this exact file.
        try (InputStream in = chooser.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    /**
     * The intent must carry the log's absolute path under FILENAMECHART; the chart screen is then
     * built from that intent and its chart returned.
     */
    static LineChart chartOf(FileChooserActivity chooser, String name) {
        tap(chooser, name);
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(new File(chooser.currentDir, name).getAbsolutePath(), intent.getStringExtra("FILENAMECHART"));
        LineChartActivity screen = Robolectric.buildActivity(LineChartActivity.class, intent).setup().get();
        return screen.findViewById(R.id.lineChart);
    }

    /**
     * Hidden entries, .cache and notes.txt must be left out, folders come before files, and up
     * walks back to the root and then hides.
     */
    @Test
    public void browseOpensAtTheSavedFolderListsFoldersThenLogsAndVideosAndMovesUpAndDown() throws IOException {
        File rides = new File(root, "rides");
        file(new File(rides, "2024"), "log_20231231_100000.csv", 10);
        new File(rides, ".cache").mkdirs();
        file(rides, "log_20240101_100000.csv", 2048);
        file(rides, "log_20240102_100000.csv", 2000 * 1024);
        file(rides, "clip.mp4", 10);
        file(rides, "notes.txt", 10);
        file(rides, ".hidden.csv", 10);
        saved(rides);

        FileChooserActivity chooser = openChooser();
        assertEquals(rides, chooser.currentDir);
        // The title shows the folder relative to the storage root, here the separator plus
        // "rides".
        assertEquals("Current folder: " + File.separator + "rides", chooser.getTitle().toString());
        // Folder first, then the two logs with the later name first, then the video; notes.txt,
        // .hidden.csv and .cache are absent.
        assertEquals(List.of("2024", "log_20240102_100000.csv", "log_20240101_100000.csv", "clip.mp4"), names(chooser));
        // The folder was made during this run, so its subtitle reads "Today".
        assertEquals("2024|Folder|Today", row(chooser, "2024"));
        // 2048 bytes / 1024 = 2 Kb.
        assertEquals("log_20240101_100000.csv|Size: 2 Kb|", row(chooser, "log_20240101_100000.csv"));
        // 2000 × 1024 bytes is 2000 Kb, shown in Mb as 2000 / 1024 ≈ 1.95.
        assertEquals("log_20240102_100000.csv|Size: 1.95 Mb|", row(chooser, "log_20240102_100000.csv"));
        // 10 bytes is under one Kb and shows as 0 Kb.
        assertEquals("clip.mp4|Size: 0 Kb|", row(chooser, "clip.mp4"));

        tap(chooser, "2024");
        assertEquals(new File(rides, "2024"), chooser.currentDir);
        // The 2024 folder holds only its one log; entering it rebuilds the list.
        assertEquals(List.of("log_20231231_100000.csv"), names(chooser));
        View up = chooser.findViewById(R.id.backLayout);
        assertEquals(View.VISIBLE, up.getVisibility());
        up.performClick();
        assertEquals(rides, chooser.currentDir);
        // The four entries of rides again: going up reloads the parent's listing.
        assertEquals(4, names(chooser).size());
        up.performClick();
        assertEquals(root, chooser.currentDir);
        // At the storage root there is no parent to show, so up is gone.
        assertEquals(View.GONE, up.getVisibility());
    }

    /**
     * The name dialog creates and renames; delete removes files, and removes a folder only when it
     * holds nothing but logs and videos.
     */
    @Test
    public void newFolderRenameAndDeleteFilesAndFoldersButKeepFoldersWithOtherFiles() throws IOException {
        File dir = new File(root, "manage");
        file(dir, "ride.csv", 10);
        file(dir, "clip.mp4", 10);
        new File(dir, "old").mkdirs();
        file(new File(dir, "media"), "a.csv", 10);
        file(new File(dir, "media"), "b.mp4", 10);
        file(new File(dir, "other"), "x.txt", 10);
        saved(dir);
        FileChooserActivity chooser = openChooser();

        chooser.findViewById(R.id.addFolderButton).performClick();
        // The new-folder dialog opens with "NewFolder" filled in.
        assertEquals("NewFolder", typeAndConfirm("trips"));
        assertTrue(new File(dir, "trips").isDirectory());
        assertTrue(names(chooser).contains("trips"));

        option(chooser, "ride.csv", 1);
        // A file's rename shows the name without ".csv" and keeps the extension, so "morning"
        // becomes morning.csv.
        assertEquals("ride", typeAndConfirm("morning"));
        assertTrue(new File(dir, "morning.csv").isFile());
        assertFalse(new File(dir, "ride.csv").exists());
        assertTrue(names(chooser).contains("morning.csv"));

        option(chooser, "old", 0);
        // A folder's rename shows and replaces its full name.
        assertEquals("old", typeAndConfirm("older"));
        assertTrue(new File(dir, "older").isDirectory());
        assertTrue(names(chooser).contains("older"));

        option(chooser, "clip.mp4", 2);
        assertFalse(new File(dir, "clip.mp4").exists());
        // media holds only a.csv and b.mp4, so the folder goes with them.
        option(chooser, "media", 1);
        assertFalse(new File(dir, "media").exists());
        // other holds x.txt, so deleting it keeps the folder and its file and shows a toast.
        option(chooser, "other", 1);
        assertTrue(new File(dir, "other/x.txt").exists());
        assertEquals(chooser.getString(R.string.this_folder_has_other_files), ShadowToast.getTextOfLatestToast());
        // What is left, in the order the chooser lists it.
        assertEquals(List.of("trips", "other", "older", "morning.csv"), names(chooser));

        // Send hands the log to another app.
        option(chooser, "morning.csv", 0);
        // The send intent is wrapped in a chooser, and the SEND intent inside it carries the file
        // as EXTRA_STREAM.
        Intent chosen = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chosen.getAction());
        Intent send = chosen.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        readableThrough(chooser, send, send.getParcelableExtra(Intent.EXTRA_STREAM), new File(dir, "morning.csv"));
    }

    /**
     * With no saved folder the chooser opens at the storage root; the save button stores the
     * folder being shown, and the next opening starts there.
     */
    @Test
    public void savedFolderIsWhereTheNextOpeningStarts() throws IOException {
        File logs = new File(root, "logs");
        file(logs, "log_20240101_100000.csv", 10);
        FileChooserActivity chooser = openChooser();
        assertEquals(root.getAbsolutePath(), chooser.currentDir.getAbsolutePath());
        assertEquals(View.GONE, chooser.findViewById(R.id.backLayout).getVisibility());
        tap(chooser, "logs");
        chooser.findViewById(R.id.saveFolderButton).performClick();
        // The button stores the absolute path of the current folder.
        assertEquals(logs.getAbsolutePath(), Utils.getSavedDirectory(prefs));

        FileChooserActivity again = openChooser();
        assertEquals(logs, again.currentDir);
        assertEquals(List.of("log_20240101_100000.csv"), names(again));
    }

    /**
     * Seven measured columns become lines whose x is seconds from the first row; rows that do not
     * parse are left out, and the lines the user hides stay hidden on reopening.
     */
    @Test
    public void csvLogIsChartedAsSevenLinesWhoseChoiceIsRemembered() throws IOException {
        File rides = new File(root, "rides");
        log(rides, "log_20240101_100000.csv",
                "2024-01-01 10:00:00.000,30.5,12.0,8.0,0.25,18.5,41.2,900,0.1,2,0,0,330.0",
                "2024-01-01 10:00:01.500,31.0,14.0,9.0,0.30,19.0,41.0,950,0.2,3,0,0,369.0",
                "not a row,1,2",
                "2024-01-01 10:00:03.000,31.5,10.0,7.5,0.20,20.0,41.4,990,0.3,4,0,0",
                "2024-01-01 10:00:04.250,32.0,11.0,7.0,0.22,20.5,41.5,1000,0.4,5,0,0,290.5");
        // "x" where the temperature goes: this file has no readable rows, so its chart gets no
        // data.
        log(rides, "log_20240102_100000.csv", "2024-01-02 10:00:00.000,x,1,2,3,4,5,6,7,8,9,10,11");
        saved(rides);
        FileChooserActivity chooser = openChooser();

        LineChart chart = chartOf(chooser, "log_20240101_100000.csv");
        List<ILineDataSet> lines = chart.getData().getDataSets();
        // The seven charted columns in line order; time is the x axis, and rpm, distance, wh, lat
        // and lon are not drawn.
        String[] labels = {"Temp", "Motor A", "Battery A", "Duty", "Speed", "Volt", "Watt"};
        float[] second = {31.0f, 14.0f, 9.0f, 0.30f, 19.0f, 41.0f, 369.0f};
        // Only three of the five rows are charted: "not a row,1,2" and the twelve-field row
        // without a watt value are skipped.
        assertEquals(7, lines.size());
        for (int i = 0; i < 7; i++) {
            ILineDataSet line = lines.get(i);
            assertEquals(labels[i], line.getLabel());
            assertEquals(3, line.getEntryCount());
            // 10:00:01.500 − 10:00:00.000 = 1.5 s; the third kept row, 10:00:04.250, gives 4.25 s.
            assertEquals(1.5f, line.getEntryForIndex(1).getX(), 0.001f);
            assertEquals(4.25f, line.getEntryForIndex(2).getX(), 0.001f);
            // Each line's second point is the matching column of the second row.
            assertEquals(second[i], line.getEntryForIndex(1).getY(), 0.001f);
            assertTrue(line.isVisible());
        }
        // With all lines visible the right axis is on; it goes off once Temp and Watt are hidden.
        assertTrue(chart.getAxisRight().isEnabled());

        LineChartActivity screen = (LineChartActivity) chart.getContext();
        shadowOf(screen).clickMenuItem(R.id.menu_lineChartSetup);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Items follow the order of the lines, so clicking 0 and 6 unticks Temp and Watt before
        // OK.
        shadowOf(choice).clickOnItem(0);
        shadowOf(choice).clickOnItem(6);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lines.get(0).isVisible());
        assertFalse(lines.get(6).isVisible());
        assertTrue(lines.get(1).isVisible());
        assertFalse(chart.getAxisRight().isEnabled());

        // A new chart screen for the same log reads the choice back: Temp and Watt stay hidden and
        // Volt stays shown.
        List<ILineDataSet> reopened = chartOf(chooser, "log_20240101_100000.csv").getData().getDataSets();
        assertFalse(reopened.get(0).isVisible());
        assertFalse(reopened.get(6).isVisible());
        assertTrue(reopened.get(5).isVisible());

        LineChart empty = chartOf(chooser, "log_20240102_100000.csv");
        assertNull(empty.getData());
        assertEquals("File doesn't contain readable Vesc data", ShadowToast.getTextOfLatestToast());
        // Its line setup has no lines to offer.
        shadowOf((LineChartActivity) empty.getContext()).clickMenuItem(R.id.menu_lineChartSetup);
        // The latest dialog is still the earlier one, so the empty chart opened no setup dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == choice);
    }

    /**
     * A video tap asks for a viewer by ACTION_VIEW with type video/mp4 and a readable content Uri.
     */
    @Test
    public void videoOpensInAVideoPlayer() throws IOException {
        File videos = new File(root, "videos");
        File clip = file(videos, "ride.mp4", 10);
        saved(videos);
        FileChooserActivity chooser = openChooser();
        tap(chooser, "ride.mp4");
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/mp4", intent.getType());
        readableThrough(chooser, intent, intent.getData(), clip);
    }
}
