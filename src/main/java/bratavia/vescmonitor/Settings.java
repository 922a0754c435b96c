/*
 * Shows and edits the app's stored preferences in the private "VESC_SETTINGS" store, and derives
 * the speed and distance conversion factors kept in Utils. onCreate reads each saved value into
 * its widget and then attaches a listener. The spinner, text and check-box listeners all share one
 * SharedPreferences.Editor, while the five setup labels get click handlers that take only the
 * activity. onRestart rebuilds the activity so onCreate reloads every widget, and onResume
 * recomputes the drive factors through the static updateDriveFactors, which needs no instance.
 */
package bratavia.vescmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Activity for editing application and controller settings
 */
public class Settings extends Activity {

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	// ActionBar back button click
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's home (up) item behaves exactly like the back key; every other item falls
		// through to the default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		try
		{
			// getActionBar() may return null when the theme has no action bar; the empty catch
			// swallows that so the screen still opens, just without the up arrow.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(final Exception e) {}
		
		final SharedPreferences settings = getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
	    // One Editor for the whole screen: each listener receives the same instance, so all edits
	    // collect in one pending change set.
	    final SharedPreferences.Editor settingsToEdit = settings.edit();
	    
	    final String boardName;
	    // Empty string when no board name has been saved yet.
	    boardName = settings.getString(Utils.getBoardNameKey(), "");

	    final TextView textViewSetupModes = (TextView) findViewById(R.id.textViewModesSetup);
		// These five labels act as links to further setup screens; their listeners get only the
		// activity, not the shared editor.
		textViewSetupModes.setOnClickListener(new SettingsModesClickListener(this));
	    
	    final TextView textViewSetupBattery = (TextView) findViewById(R.id.textViewBatterySetup);
	    textViewSetupBattery.setOnClickListener(new SettingsBatteryClickListener(this));

	    final TextView textViewDriveGearSetup = (TextView) findViewById(R.id.textViewDriveGearSetup);
	    textViewDriveGearSetup.setOnClickListener(new SettingsDriveGearClickListener(this));
	    
	    final TextView textViewVideoSetup = (TextView) findViewById(R.id.textViewVideoSetup);
	    textViewVideoSetup.setOnClickListener(new SettingsVideoClickListener(this));
	    
	    final TextView textViewBoardInfo = (TextView) findViewById(R.id.textViewBoardInfo);
	    textViewBoardInfo.setOnClickListener(new SettingsBoardInfoClickListener(this));

		final Spinner spinnerNoOfMotors = (Spinner) findViewById(R.id.spinnerNoOfMotors);
	    final String[] aNoOfMotorsAsString = spinnerNoOfMotors.getResources().getStringArray(
	            R.array.noOfMotors_arrays);
	    // Defaults to one motor when nothing is stored.
	    final int noOfMotors = settings.getInt(Utils.getSettingKey("NO_OF_MOTORS"), 1);

	    // Finds the spinner row whose text equals the stored number. The counter advances only
	    // past non-matching rows, so at a match it holds that row's index; e.g. rows "1","2" with
	    // 2 stored select index 1. If no row matches, the spinner keeps its default first row.
	    // Every array entry must parse as an integer or parseInt throws.
	    int currentNumber = 0;
	    for (final String s : aNoOfMotorsAsString) 
	    {
	        if (Integer.parseInt(s) == noOfMotors) 
	        {
	            spinnerNoOfMotors.setSelection(currentNumber);
	        } 
	        else 
	        {
	            currentNumber++;
	        }
	    }
	    spinnerNoOfMotors.setOnItemSelectedListener(new MotorCountSelectListener(this,settingsToEdit));

	    final EditText editTextBoardName = (EditText) findViewById(R.id.editTextBoardName);
	    // The stored name is set before the watcher is added, so loading it does not reach
	    // BoardNameWatcher.
	    editTextBoardName.setText(boardName);
	    // Further input is capped at ten characters.
	    editTextBoardName.setFilters(new InputFilter[] {
	            new InputFilter.LengthFilter(10) });
	    editTextBoardName.addTextChangedListener(new BoardNameWatcher(this,settingsToEdit));

	    final CheckBox saveGPSPositionCheckBox = (CheckBox) findViewById(R.id.saveGPSPositionCheckBox);
		// This key and FAST_NOTIFICATION_UPDATES are read by literal name, while the other check
		// boxes go through Utils.getSettingKey. setChecked runs before the listener is attached,
		// so restoring the state does not fire it.
		saveGPSPositionCheckBox.setChecked(settings.getBoolean("SAVE_GPS_POSITION", false));
		saveGPSPositionCheckBox.setOnCheckedChangeListener(new GpsSaveCheckListener(this,settingsToEdit));
		
	    final CheckBox sendCommandsToSlaveCheckBox = (CheckBox) findViewById(R.id.isConnectedToSlaveCheckBox);
		sendCommandsToSlaveCheckBox.setChecked(settings.getBoolean(Utils.getSettingKey("IS_CONNECTED_TO_SLAVE"), false));
		sendCommandsToSlaveCheckBox.setOnCheckedChangeListener(new SettingsConnectedToSlaveListener(this,settingsToEdit));
		
	    final CheckBox useDarkThemeCheckBox = (CheckBox) findViewById(R.id.useDarktheme);
		useDarkThemeCheckBox.setChecked(settings.getBoolean(Utils.getSettingKey("USE_DARK_THEME"), false));
		useDarkThemeCheckBox.setOnCheckedChangeListener(new DarkThemeCheckListener(this,settingsToEdit));
		
	    final CheckBox fastNotificationUpdatesCheckBox = (CheckBox) findViewById(R.id.fastNotificationUpdates);
		fastNotificationUpdatesCheckBox.setChecked(settings.getBoolean("FAST_NOTIFICATION_UPDATES", false));
		fastNotificationUpdatesCheckBox.setOnCheckedChangeListener(new FastUpdatesListener(this,settingsToEdit));

	    final Spinner spinnerControllerID = (Spinner) findViewById(R.id.spinnerControllerId);
	    // Defaults to 0 when unset; matched to a row by the same loop as the motor count.
	    final int controllerId = settings.getInt(Utils.getSettingKey("CAN_CONTROLLERID"), 0);

	    final String[] aControllerIdAsString = getResources().getStringArray(
	            R.array.controllerid_arrays);

	    // Reset because it still holds the motor-count row index.
	    currentNumber = 0;
	    for (final String s : aControllerIdAsString) 
	    {
	        if (Integer.parseInt(s) == controllerId) 
	        {
	            spinnerControllerID.setSelection(currentNumber);
	        } 
	        else 
	        {
	            currentNumber++;
	        }
	    }
	    spinnerControllerID.setOnItemSelectedListener(new CanIdSelectedListener(this,settingsToEdit));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() 
	{
	    // finish() then startActivity(getIntent()) replaces this instance with a fresh one, so
	    // onCreate reloads every widget from preferences that may have changed while the screen
	    // was stopped.
	    super.onRestart();
	    
		finish();
	    startActivity(getIntent());
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		final SharedPreferences settings = getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
		// Recomputed each time the screen becomes visible so the factors follow any change to the
		// stored gear, wheel and unit values.
		updateDriveFactors(settings);
	}

	/**
	 * Sets Utils' speed and distance factors from the current board's drive gear and unit. The
	 * dashboard calls it too, so the factors hold even when Settings never ran.
	 */
	static void updateDriveFactors(final SharedPreferences settings) {
		
	    // Defaults apply per key when nothing is stored: 14 magnets, wheel size 83 (divided by
	    // 1000 below, giving metres), 36 and 15 pulley teeth, unit 0.
	    final int magnets = settings.getInt(Utils.getSettingKey("MAGNETS"), 14);
	    final int wheelDiam = settings.getInt(Utils.getSettingKey("WHEEL_SIZE"), 83);
	    final int pulleyWheel = settings.getInt(Utils.getSettingKey("TEETH_WHEEL_PULLEY"), 36);
	    final int pulleyMotor = settings.getInt(Utils.getSettingKey("TEETH_MOTOR_PULLEY"), 15);
	    final int unit = settings.getInt(Utils.getSettingKey("DISTANCE_UNIT"), 0);

		final float wheelDiamMeters = (float)wheelDiam / 1000;
		// Each int is cast to float before dividing, so 36/15 gives 2.4, not 2; a stored zero
		// motor pulley or wheel size gives Infinity or NaN instead of an exception.
		final float gearRatio = (float)pulleyWheel / pulleyMotor;

		// Half the magnets, times the gear ratio, per wheel circumference in metres, times 60 and
		// divided by 3.6. With defaults: 7 × 2.4 = 16.8, / 0.26075 ≈ 64.43, × 60 / 3.6 ≈ 1073.8;
		// unit 1 multiplies that by 1.60934 to about 1728.
		Utils.setErpmPerSpeedUnit((float) magnets / 2 * pulleyWheel / pulleyMotor
				/ ((float) wheelDiam * (float) Math.PI / 1000) * 60 / 3.6f
				* ((unit == 1) ? 1.60934f : 1));

		// Defaults: 0.083 * π / 2.4 / 14 / 3 ≈ 0.002587. Any unit value other than 1 uses a factor
		// of 1.
		// That is metres per tachometer step; when unit is 1 it is divided by 1.60934, giving
		// 1/1000 mile per step.
		Utils.setDistanceFactor(wheelDiamMeters * (float) Math.PI / gearRatio / (float) magnets
				/ 3 / ((unit == 1) ? 1.60934f : 1));
	}
}
