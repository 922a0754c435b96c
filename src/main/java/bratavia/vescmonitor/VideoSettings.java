/*
 * Builds the video settings screen from stored preferences and hands every change to listener
 * objects that share one SharedPreferences editor. The resolution list keeps only the standard
 * sizes that fit the display and marks the one equal to it. When none equals it, the display size
 * itself is added; the stored resolution is then selected. The quality, sound and realtime-size
 * spinners select the entry whose numeric text equals the stored integer, while the layout spinner
 * and the two check boxes are set directly.
 */
package bratavia.vescmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class VideoSettings extends Activity {

	/**
	 * Kept as a field because selectResolution sets its position after the adapter is attached.
	 */
	private Spinner resolutionSpinner;

	/**
	 * Parses "(AxB)" from each entry, taking A as the y value and B as the x value, and selects
	 * the first entry equal to the saved point. Text after ")", such as " <- display size", does
	 * not affect the parse. With no match the selection is left as it is.
	 */
	private void selectResolution(List<String> stringList, Point savedResolution) {
		int i = 0;
		for (String typedValue:stringList) {
			int typedY = Integer.parseInt(typedValue.substring(typedValue.indexOf("(")+1, typedValue.indexOf("x")));
			int typedX = Integer.parseInt(typedValue.substring(typedValue.indexOf("x")+1, typedValue.indexOf(")")));
			if (savedResolution.x == typedX && savedResolution.y == typedY) {
				resolutionSpinner.setSelection(i);
				break;
			}
			i++;
		}
	}

	/**
	 * Returns true only when the entry equals the display size exactly. For example, "(1280x720)"
	 * is y=1280 and x=720: it is added when the display is at least 720 wide and 1280 tall, and
	 * marked and reported when it is exactly that size. An entry larger in either dimension is
	 * dropped and returns false.
	 */
	private boolean addResolutionIfFits(String resolution, List<String> stringList, Point displaySize, Point savedResolution) {
		int y = Integer.parseInt(resolution.substring(resolution.indexOf("(")+1, resolution.indexOf("x")));
		int x = Integer.parseInt(resolution.substring(resolution.indexOf("x")+1, resolution.indexOf(")")));
		if (displaySize.x >= x && displaySize.y >= y) {
			if (x == displaySize.x && y == displaySize.y) {
				stringList.add(resolution + " <- display size");
				Log.v("RESOLUTION", "x="+x+" xSize="+savedResolution.x + " y="+y + " ySize="+savedResolution.y);
				return true;
			}
			stringList.add(resolution);
			Log.v("RESOLUTION", "x="+x+" xSize="+savedResolution.x + " y="+y + " ySize="+savedResolution.y);
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_video);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		SharedPreferences settings = getSharedPreferences("VESC_SETTINGS", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();

		// Without a stored value this comes from Utils.getDisplayResolution; the log prints it in
		// the same "(y x x)" form the list entries use.
		String resolutionString = settings.getString("VIDEO_RESOLUTION", Utils.getDisplayResolution(getWindowManager()));
		Point savedResolution = Utils.parseResolution(resolutionString, getRequestedOrientation());
		Log.v("SAVED RESOLUTION", "("+savedResolution.y+"x"+savedResolution.x+")");

		// Defaults used when a key is absent; each must equal an entry of its string array for its
		// spinner to be preselected.
		int videoQuality = settings.getInt("VIDEO_QUALITY", 4096);
		int soundQuality = settings.getInt("SOUND_QUALITY", 256);
		int realtimeSize = settings.getInt("REALTIMESIZE", 80);

		int videoLayout = settings.getInt("VIDEO_LAYOUT", 0);

		resolutionSpinner = (Spinner) findViewById(R.id.spinnerVideoResultion);

		List<String> stringList = new ArrayList<>();
		String resolution;

		Display display = getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);

		resolution = "(720x480) SD 480P";
		// added ends true only if one standard size equals the display exactly.
		boolean added = addResolutionIfFits(resolution, stringList, displaySize, savedResolution);
		resolution = "(1280x720) HD 720P";
		if (addResolutionIfFits(resolution, stringList, displaySize, savedResolution)) {
			added = true;
		}
		resolution = "(1920x1080) HD 1080P";
		if (addResolutionIfFits(resolution, stringList, displaySize, savedResolution)) {
			added = true;
		}
		resolution = "(3840x2160) HD 2160P";
		if (addResolutionIfFits(resolution, stringList, displaySize, savedResolution)) {
			added = true;
		}

		// The custom entry is built in the same "(y x x)" form from the display size, so it always
		// fits and gets marked. This keeps the list from being empty even when no standard size
		// fits.
		if (!added) {//display size is not one of the standard resolutions
			resolution = "(" + displaySize.y + "x" + displaySize.x + ")";
			addResolutionIfFits(resolution, stringList, displaySize, savedResolution);
		}

		ArrayAdapter<String> resolutionAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_dropdown_item, stringList);
		resolutionSpinner.setAdapter(resolutionAdapter);

		// Runs after setAdapter so the positions exist.
		selectResolution(stringList, savedResolution);
		resolutionSpinner.setOnItemSelectedListener(new VideoResolutionSelectedListener(VideoSettings.this, prefsEditor));

		Spinner spinnerVideoQuality = (Spinner) findViewById(R.id.spinnerVideoQuality);
		String[] videoQualityStrings = getResources().getStringArray(R.array.videoQuality_arrays);
		// i counts the entries before the match: with entries 1024 and 4096 and a stored 4096, i
		// is 1 when setSelection runs. If nothing matches, no selection is made.
		int i = 0;
		for (String typedValue:videoQualityStrings) {
			if (Integer.parseInt(typedValue) == videoQuality) {
				spinnerVideoQuality.setSelection(i);
			} else {
				i++;
			}
		}
		spinnerVideoQuality.setOnItemSelectedListener(new VideoQualitySelectedListener(VideoSettings.this, prefsEditor));

		Spinner spinnerSoundQuality = (Spinner) findViewById(R.id.spinnerSoundQuality);
		String[] soundQualityStrings = getResources().getStringArray(R.array.soundQuality_arrays);
		i = 0;
		for (String typedValue:soundQualityStrings) {
			if (Integer.parseInt(typedValue) == soundQuality) {
				spinnerSoundQuality.setSelection(i);
			} else {
				i++;
			}
		}
		spinnerSoundQuality.setOnItemSelectedListener(new SoundQualitySelectedListener(VideoSettings.this, prefsEditor));

		Spinner spinnerRealtimeSize = (Spinner) findViewById(R.id.spinnerRealtimeSize);
		String[] realtimeSizeStrings = getResources().getStringArray(R.array.realtimeSize_arrays);
		i = 0;
		for (String typedValue:realtimeSizeStrings) {
			if (Integer.parseInt(typedValue) == realtimeSize) {
				spinnerRealtimeSize.setSelection(i);
			} else {
				i++;
			}
		}
		spinnerRealtimeSize.setOnItemSelectedListener(new RealtimeSizeSelectedListener(VideoSettings.this, prefsEditor));

		Spinner spinnerVideoLayout = (Spinner) findViewById(R.id.spinnerVideoLayout);
		// The stored layout value is used directly as the spinner position, default 0.
		spinnerVideoLayout.setSelection(videoLayout);

		spinnerVideoLayout.setOnItemSelectedListener(new VideoLayoutListener(VideoSettings.this, prefsEditor));

		// Both check boxes get their stored state before their listeners are attached, so setting
		// that state does not reach the listeners.
		boolean makeBackgroundTransparent = settings.getBoolean("MAKE_BACKGROUND_TRANSPARENT", false);
		CheckBox makeBackgroundTransparentCheckBox = (CheckBox) findViewById(R.id.makeBackgroundTransparentCheckBox);
		makeBackgroundTransparentCheckBox.setChecked(makeBackgroundTransparent);
		makeBackgroundTransparentCheckBox.setOnCheckedChangeListener(new TransparentToggleListener(VideoSettings.this, prefsEditor));

		boolean useDarkVideoTheme = settings.getBoolean("USE_DARK_VIDEO_THEME", false);
		CheckBox useDarkVideoThemeCheckBox = (CheckBox) findViewById(R.id.useDarkVideoThemeCheckBox);
		useDarkVideoThemeCheckBox.setChecked(useDarkVideoTheme);
		useDarkVideoThemeCheckBox.setOnCheckedChangeListener(new DarkThemeToggleListener(VideoSettings.this, prefsEditor));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {//when user clicks on up arrow
			// The up arrow acts like the back button; returning true marks the item as handled.
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
