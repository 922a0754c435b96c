/*
 * Edits the settings of one numbered drive mode, stored in the "VESC_SETTINGS" shared preferences
 * under keys built by Utils.getModeKey from the mode index passed in the launching intent.
 * onCreate reads each value under the mode's own key. If that key is missing it falls back to the
 * global setting key, then to a literal default, and fills the widgets with range-filtered input.
 * The update methods show or hide sections from checkbox states and the firmware protocol class.
 * saveSettings converts the widget contents back and writes them under the mode keys on back or up
 * navigation. Widgets are bound only when a firmware version parses, so every other method depends
 * on onCreate having taken that branch first.
 */
package bratavia.vescmonitor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ModeSettings extends Activity {
	/**
	 * Mode number taken from the intent's "MODE" extra (0 if absent). It is part of every per-mode
	 * key read or written here, so it must be set before any preference access.
	 */
	int modeIndex;
	private EditText modeNameEdit;
	private Spinner ppmModeSpinner;
	/**
	 * Spinner labels in the same order as the firmware's enum list. saveSettings relies on that to
	 * turn a chosen label back into an ordinal.
	 */
	private List<String> ppmModeLabels;
	/**
	 * Set in onCreate from the global IS_NUNCHUK and IS_ADC flags. Together with isAdc it decides
	 * which of the three enum lists both onCreate and saveSettings walk, so the two stay
	 * consistent.
	 */
	private boolean isNunchuk;
	private boolean isAdc;
	private CheckBox useMaxWattCheckBox;
	private EditText maxWattEdit;
	private EditText maxMotorCurrentEdit;
	private EditText maxBatteryCurrentEdit;
	private EditText minMotorCurrentEdit;
	private EditText minBatteryCurrentEdit;
	private EditText maxSpeedEdit;
	private CheckBox useOtherSettingsForFrontCheckBox;
	private Spinner frontControllerIdFirstSpinner;
	private Spinner frontControllerIdSecondSpinner;
	private CheckBox frontUseMaxWattCheckBox;
	private EditText frontMaxWattEdit;
	private EditText frontMaxMotorCurrentEdit;
	private EditText frontMaxBatteryCurrentEdit;
	private EditText frontMinMotorCurrentEdit;
	private EditText frontMinBatteryCurrentEdit;
	private CheckBox specialThrottleCurveCheckBox;
	private Button throttleCurveButton;
	private CheckBox cruiseControlPidCheckBox;
	private Spinner pidKpSpinner;
	private Spinner pidKiSpinner;
	private Spinner pidKdSpinner;
	private CheckBox specialBrakingPidCheckBox;
	private Spinner pidBrakingSpinner;
	/**
	 * Stored control-type ordinal used only to preselect the spinner. It is replaced in onCreate
	 * before use.
	 */
	private int ppmMode = Utils.PpmControlType.PPM_CTRL_TYPE_NONE.ordinal();

	/**
	 * Treats empty text and a lone minus sign as 0. Both can be left in a field while a value is
	 * still being typed. Any other text is parsed as is.
	 */
	private float parseFloatSafe(String val){
		if(val.equals(""))
			return 0.0f;
		else if(val.equals("-"))
			return 0.0f;
		else
			return Float.parseFloat(val);
	}

	/**
	 * Writes every widget back under this mode's keys. It re-reads the firmware version so it
	 * builds the same enum list onCreate used. If the version doesn't parse it writes nothing,
	 * which also covers the early exit from onCreate, where no widgets were bound.
	 */
	final void saveSettings(){
		SharedPreferences settings = getSharedPreferences("VESC_SETTINGS", MODE_PRIVATE);
		
		// The spinner is read before the null check. It was assigned in onCreate in both branches,
		// so this call itself needs no firmware version.
		VescProtocol fwVersion = Utils.parseFirmwareVersion(settings.getString(Utils.getSettingKey("FIRWMWARE_VERSION"), ""));
		String selectedPpmMode = (String) ppmModeSpinner.getSelectedItem();
		
		if(fwVersion != null) {
			SharedPreferences.Editor editor = settings.edit();

			// Each enum's display label is compared with the selected text to recover its ordinal.
			// If two labels were equal the last match would win. If none matches, PPM_MODE is left
			// unwritten and keeps its earlier value.
			editor.putString(Utils.getModeKey(modeIndex, "NAME"), modeNameEdit.getText().toString());

			if (isNunchuk) {
				for (Enum ppmModeEnum : fwVersion.getChuckControlTypes()) {
					if (selectedPpmMode.equals(fwVersion.getChuckControlName(ppmModeEnum.ordinal(), true))) {
						editor.putInt(Utils.getModeKey(modeIndex, "PPM_MODE"), ppmModeEnum.ordinal());
					}
				}
			} else if (isAdc) {
				for (Enum ppmModeEnum : fwVersion.getAdcModes()) {
					if (selectedPpmMode.equals(fwVersion.getAdcModeName(ppmModeEnum.ordinal(), true))) {
						editor.putInt(Utils.getModeKey(modeIndex, "PPM_MODE"), ppmModeEnum.ordinal());
					}
				}
			} else {
				for (Enum ppmModeEnum : fwVersion.getPpmControlTypes()) {
					if (selectedPpmMode.equals(fwVersion.getPpmControlName(ppmModeEnum.ordinal(), true))) {
						editor.putInt(Utils.getModeKey(modeIndex, "PPM_MODE"), ppmModeEnum.ordinal());
					}
				}
			}
			
			// Currents are stored as integer tenths of an amp. For example "60.5" becomes 605.0
			// and is stored as 605, and "-10.5" is stored as -105. The int cast truncates toward
			// zero.
			editor.putBoolean(Utils.getModeKey(modeIndex, "USE_MAX_WATT"), useMaxWattCheckBox.isChecked());
			editor.putInt(Utils.getModeKey(modeIndex, "MAX_WATT"), parseIntSafe(maxWattEdit.getText().toString()));
			editor.putInt(Utils.getModeKey(modeIndex, "MAX_MOTOR_C"), (int)(parseFloatSafe(maxMotorCurrentEdit.getText().toString())*10));
			editor.putInt(Utils.getModeKey(modeIndex, "MAX_BATTERY_C"), (int)(parseFloatSafe(maxBatteryCurrentEdit.getText().toString())*10));
			editor.putInt(Utils.getModeKey(modeIndex, "MIN_MOTOR_C"), (int)(parseFloatSafe(minMotorCurrentEdit.getText().toString())*10));
			editor.putInt(Utils.getModeKey(modeIndex, "MIN_BATTERY_C"), (int)(parseFloatSafe(minBatteryCurrentEdit.getText().toString())*10));
			
			// The field shows speed in the unit chosen by DISTANCE_UNIT. When that unit is 1
			// (shown as mi/h), the value is scaled by 1.60934 before storing. For example 20.0
			// becomes about 32.19, so MAX_SPEED is always kept in the km/h scale onCreate expects.
			float maxSpeed = parseFloatSafe(maxSpeedEdit.getText().toString());
			
			int dunit = settings.getInt(Utils.getSettingKey("DISTANCE_UNIT"), 0);
			if(dunit == 1){
				maxSpeed *= 1.60934f;
			}
			
			editor.putFloat(Utils.getModeKey(modeIndex, "MAX_SPEED"), maxSpeed);
			
			editor.putBoolean(Utils.getModeKey(modeIndex, "KEY_USE_OTHER_SETTINGS_FOR_FRONT"), useOtherSettingsForFrontCheckBox.isChecked());
			// The spinner holds strings from front_controllerid_arrays. An entry that isn't an
			// integer is stored as 9, the same default onCreate uses when no ID is stored.
			String controllerIdFirst = (String)frontControllerIdFirstSpinner.getSelectedItem();
			try {
				editor.putInt(Utils.getModeKey(modeIndex, "KEY_FRONT_CAN_CONTROLLERID_FIRST"), Integer.parseInt(controllerIdFirst));
			}catch(Exception e){editor.putInt(Utils.getModeKey(modeIndex, "KEY_FRONT_CAN_CONTROLLERID_FIRST"), 9);}
			String controllerIdSecond = (String)frontControllerIdSecondSpinner.getSelectedItem();
			try {
				editor.putInt(Utils.getModeKey(modeIndex, "KEY_FRONT_CAN_CONTROLLERID_SECOND"), Integer.parseInt(controllerIdSecond));
			}catch(Exception e){editor.putInt(Utils.getModeKey(modeIndex, "KEY_FRONT_CAN_CONTROLLERID_SECOND"), 9);}
			editor.putBoolean(Utils.getModeKey(modeIndex, "FRONT_USE_MAX_WATT"), frontUseMaxWattCheckBox.isChecked());
			editor.putInt(Utils.getModeKey(modeIndex, "FRONT_MAX_WATT"), parseIntSafe(frontMaxWattEdit.getText().toString()));
			editor.putInt(Utils.getModeKey(modeIndex, "FRONT_MAX_MOTOR_C"), (int)(parseFloatSafe(frontMaxMotorCurrentEdit.getText().toString())*10));
			editor.putInt(Utils.getModeKey(modeIndex, "FRONT_MAX_BATTERY_C"), (int)(parseFloatSafe(frontMaxBatteryCurrentEdit.getText().toString())*10));
			editor.putInt(Utils.getModeKey(modeIndex, "FRONT_MIN_MOTOR_C"), (int)(parseFloatSafe(frontMinMotorCurrentEdit.getText().toString())*10));
			editor.putInt(Utils.getModeKey(modeIndex, "FRONT_MIN_BATTERY_C"), (int)(parseFloatSafe(frontMinBatteryCurrentEdit.getText().toString())*10));
			// The throttle curve points themselves are not written here. Only the flag is stored,
			// and the points are read by updateThrottleCurveText.
			editor.putBoolean(Utils.getModeKey(modeIndex, "USE_SPECIAL_THROOTLE_CURVE"), specialThrottleCurveCheckBox.isChecked());
			editor.putBoolean(Utils.getModeKey(modeIndex, "KEY_USE_SPECIAL_BRAKING_PID"), specialBrakingPidCheckBox.isChecked());
			// Spinner position 1 means enabled and any other position disabled, matching how
			// onCreate selects position 1 or 0.
			editor.putBoolean(Utils.getModeKey(modeIndex, "KEY_PID_BRAKING_AT_ENABLED"), pidBrakingSpinner.getSelectedItemPosition() == 1);
			editor.putBoolean(Utils.getModeKey(modeIndex, "KEY_USE_SPECIAL_CRUISE_CONTROL_PID"), cruiseControlPidCheckBox.isChecked());
			// PID gains are stored as the parsed spinner text. Because onCreate compares the
			// stored float with Float.parseFloat of the same array entries, the round trip selects
			// the same entry again.
			editor.putFloat(Utils.getModeKey(modeIndex, "KEY_CRUISE_CONTROL_PID_KP"), Float.parseFloat(pidKpSpinner.getSelectedItem().toString()));
			editor.putFloat(Utils.getModeKey(modeIndex, "KEY_CRUISE_CONTROL_PID_KI"), Float.parseFloat(pidKiSpinner.getSelectedItem().toString()));
			editor.putFloat(Utils.getModeKey(modeIndex, "KEY_CRUISE_CONTROL_PID_KD"), Float.parseFloat(pidKdSpinner.getSelectedItem().toString()));
			// apply() commits the edits to memory at once and writes them to disk in the
			// background, so the caller does not wait on storage.
			editor.apply();
		}
	}

	/**
	 * Shows the front motor fields only when the checkbox is ticked and the firmware is one of the
	 * four listed protocol classes. Otherwise it hides them. For firmware of any other class it
	 * also hides the checkbox itself, so the option can't be turned on.
	 */
	void updateFrontSettingsVisibility(VescProtocol fwVersion){
		if(useOtherSettingsForFrontCheckBox.isChecked() && (fwVersion instanceof VescProtocolV3 || fwVersion instanceof VescProtocolV1|| fwVersion instanceof LegacyValuesParser || fwVersion instanceof ValuesParser)){
			findViewById(R.id.linearLayoutFrontSettings).setVisibility(View.VISIBLE);
			findViewById(R.id.modeFrontSpacer5).setVisibility(View.VISIBLE);
			findViewById(R.id.modeFrontSpacer4).setVisibility(View.VISIBLE);
			findViewById(R.id.modeFrontSpacer3).setVisibility(View.VISIBLE);
			findViewById(R.id.modeFrontSpacer2).setVisibility(View.VISIBLE);
			findViewById(R.id.modeFrontSpacer1).setVisibility(View.VISIBLE);
			frontMaxWattEdit.setVisibility(View.VISIBLE);
			frontUseMaxWattCheckBox.setVisibility(View.VISIBLE);
			frontMaxMotorCurrentEdit.setVisibility(View.VISIBLE);
			frontMaxBatteryCurrentEdit.setVisibility(View.VISIBLE);
			frontMinMotorCurrentEdit.setVisibility(View.VISIBLE);
			frontMinBatteryCurrentEdit.setVisibility(View.VISIBLE);
		}else{
			// This test is true exactly when fwVersion is none of the four classes accepted above.
			// A ticked checkbox with supported firmware never reaches here.
			if(!(fwVersion instanceof VescProtocolV3) && !(fwVersion instanceof VescProtocolV1|| fwVersion instanceof LegacyValuesParser) && !(fwVersion instanceof ValuesParser)){
				useOtherSettingsForFrontCheckBox.setVisibility(View.GONE);
			}
			findViewById(R.id.linearLayoutFrontSettings).setVisibility(View.GONE);
			findViewById(R.id.modeFrontSpacer5).setVisibility(View.GONE);
			findViewById(R.id.modeFrontSpacer4).setVisibility(View.GONE);
			findViewById(R.id.modeFrontSpacer3).setVisibility(View.GONE);
			findViewById(R.id.modeFrontSpacer2).setVisibility(View.GONE);
			findViewById(R.id.modeFrontSpacer1).setVisibility(View.GONE);
			frontMaxWattEdit.setVisibility(View.GONE);
			frontUseMaxWattCheckBox.setVisibility(View.GONE);
			frontMaxMotorCurrentEdit.setVisibility(View.GONE);
			frontMaxBatteryCurrentEdit.setVisibility(View.GONE);
			frontMinMotorCurrentEdit.setVisibility(View.GONE);
			frontMinBatteryCurrentEdit.setVisibility(View.GONE);
		}
	}

	/**
	 * Integer counterpart of parseFloatSafe, used for the watt fields. Empty text and "-" give 0.
	 */
	private int parseIntSafe(String val){
		if(val.equals(""))
			return 0;
		else if(val.equals("-"))
			return 0;
		else
			return Integer.parseInt(val);
	}

	/**
	 * Builds the throttle curve button label from stored values. Each value is read under the mode
	 * key, then the global key, then a literal default. The layout depends on whether the stored
	 * firmware string starts with "3".
	 */
	final void updateThrottleCurveText() {
		if(specialThrottleCurveCheckBox.isChecked()) {
			SharedPreferences settings = getSharedPreferences("VESC_SETTINGS", MODE_PRIVATE);
			String fwText = settings.getString(Utils.getSettingKey("FIRWMWARE_VERSION"), "");
			if(fwText.startsWith("3")){
				// Expo values are shown as a percentage of 5. For example a stored 2.5 gives
				// 2.5/5*100 = 50, so the label reads "Acc 50%".
				int expPercent = (int)Math.round(settings.getFloat(Utils.getModeKey(modeIndex, "THROTTLE_EXP"), settings.getFloat(Utils.getSettingKey("THROTTLE_EXP"), 0.0f))/5.0f*100.0f);
				int expBrakePercent = (int)Math.round(settings.getFloat(Utils.getModeKey(modeIndex, "THROTTLE_EXP_BRAKE"), settings.getFloat(Utils.getSettingKey("THROTTLE_EXP_BRAKE"), 0.0f))/5.0f*100.0f);
				// This local holds the throttle mode used to index
				// throttleMode_arrays. The lookups below use this.modeIndex to reach the edited
				// mode.
				int throttleMode = settings.getInt(Utils.getModeKey(this.modeIndex, "THROTTLE_EXP_MODE"), settings.getInt(Utils.getSettingKey("THROTTLE_EXP_MODE"), 0));
				// The stored mode number is used directly as an index into throttleMode_arrays, so
				// it must lie within that array.
				throttleCurveButton.setText("Acc " + expPercent + "%   Brake " + expBrakePercent + "%   Mode "+ getResources().getStringArray(R.array.throttleMode_arrays)[throttleMode]);
			}else{
				// Two rows of six points, ordered negative side then positive side. Negative
				// points are stored as positive fractions and shown negated. For example the
				// default TC_NY3 of 0.75 prints as "-75.0" and TC_Y1 of 0.25 as "25.0".
				throttleCurveButton.setText("Y "+String.format(Locale.US, "%.1f", settings.getFloat(Utils.getModeKey(this.modeIndex, "TC_NY3"), settings.getFloat(Utils.getSettingKey("TC_NY3"), 0.75f))*100*-1.0f)
						+"  "+String.format(Locale.US, "%.1f", settings.getFloat(Utils.getModeKey(this.modeIndex, "TC_NY2"), settings.getFloat(Utils.getSettingKey("TC_NY2"), 0.5f))*100*-1.0f)+
						"  "+String.format(Locale.US, "%.1f", settings.getFloat(Utils.getModeKey(this.modeIndex, "TC_NY1"), settings.getFloat(Utils.getSettingKey("TC_NY1"), 0.25f))*100*-1.0f)+
						"  |  "+String.format(Locale.US, "%.1f", settings.getFloat(Utils.getModeKey(this.modeIndex, "TC_Y1"), settings.getFloat(Utils.getSettingKey("TC_Y1"), 0.25f))*100.0f)	+
						"  "+String.format(Locale.US, "%.1f", settings.getFloat(Utils.getModeKey(this.modeIndex, "TC_Y2"), settings.getFloat(Utils.getSettingKey("TC_Y2"), 0.5f))*100.0f)+
						"  "+String.format(Locale.US, "%.1f", settings.getFloat(Utils.getModeKey(this.modeIndex, "TC_Y3"), settings.getFloat(Utils.getSettingKey("TC_Y3"), 0.75f))*100.0f)+
						"\nX "+String.format(Locale.US, "%.1f", settings.getFloat(Utils.getModeKey(this.modeIndex, "TC_NX3"), settings.getFloat(Utils.getSettingKey("TC_NX3"), 0.75f))*100*-1.0f)
						+"  "+String.format(Locale.US, "%.1f", settings.getFloat(Utils.getModeKey(this.modeIndex, "TC_NX2"), settings.getFloat(Utils.getSettingKey("TC_NX2"), 0.5f))*100*-1.0f)+
						"  "+String.format(Locale.US, "%.1f", settings.getFloat(Utils.getModeKey(this.modeIndex, "TC_NX1"), settings.getFloat(Utils.getSettingKey("TC_NX1"), 0.25f))*100*-1.0f)+
						"  |  "+String.format(Locale.US, "%.1f", settings.getFloat(Utils.getModeKey(this.modeIndex, "TC_X1"), settings.getFloat(Utils.getSettingKey("TC_X1"), 0.25f))*100.0f)	+
						"  "+String.format(Locale.US, "%.1f", settings.getFloat(Utils.getModeKey(this.modeIndex, "TC_X2"), settings.getFloat(Utils.getSettingKey("TC_X2"), 0.5f))*100.0f)+
						"  "+String.format(Locale.US, "%.1f", settings.getFloat(Utils.getModeKey(this.modeIndex, "TC_X3"), settings.getFloat(Utils.getSettingKey("TC_X3"), 0.75f))*100.0f));
			}

			throttleCurveButton.setVisibility(View.VISIBLE);
		}else{
			throttleCurveButton.setText("VESCs default is used");
			// Hiding the button makes the text set just before invisible until the checkbox is
			// ticked again.
			throttleCurveButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Package-private like the other update methods, so classes in this package can call it. It
	 * shows the PID gain layout only while the cruise control PID checkbox is ticked.
	 */
	final void updatePidVisibility(){
		if(cruiseControlPidCheckBox.isChecked()) {
			findViewById(R.id.linearLayoutPID).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.linearLayoutPID).setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the braking spinner only while the special braking PID checkbox is ticked. The saved
	 * braking value is written whether or not the spinner is visible.
	 */
	final void updateBrakingVisibility(){
		if(specialBrakingPidCheckBox.isChecked()) {
			findViewById(R.id.spinnerPIDBraking).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.spinnerPIDBraking).setVisibility(View.GONE);
		}
	}

	/**
	 * Saves before calling super, because the superclass handles back by finishing the activity.
	 */
	@Override
	public void onBackPressed() {
		saveSettings();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_mode);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences settings = getSharedPreferences("VESC_SETTINGS", MODE_PRIVATE);
		
		modeIndex = getIntent().getIntExtra("MODE", 0);
		
		modeNameEdit = (EditText)findViewById(R.id.editTextModeName);
		// A mode without a stored name is shown as "Mode " followed by its index, for example
		// "Mode 2".
		modeNameEdit.setText(settings.getString(Utils.getModeKey(modeIndex, "NAME"), "Mode "+modeIndex));
		
		// Ordinal lookup chain: the mode's PPM_MODE, then the global PPM_MODE, then the ordinal of
		// PPM_CTRL_TYPE_NONE.
		ppmMode = settings.getInt(Utils.getModeKey(modeIndex, "PPM_MODE"), settings.getInt(Utils.getSettingKey("PPM_MODE"), Utils.PpmControlType.PPM_CTRL_TYPE_NONE.ordinal()));
		
		ppmModeSpinner = (Spinner)findViewById(R.id.spinnerPPMMode);
	
		ppmModeLabels = new ArrayList<>();

		isNunchuk = settings.getBoolean(Utils.getSettingKey("IS_NUNCHUK"), false);
		isAdc = settings.getBoolean(Utils.getSettingKey("IS_ADC"), false);
		
		VescProtocol fwVersion = Utils.parseFirmwareVersion(settings.getString(Utils.getSettingKey("FIRWMWARE_VERSION"), ""));
		
		// Labels are built from the firmware's own enum lists, so the choices offered depend on
		// the connected firmware and on the nunchuk or ADC flags.
		if(fwVersion != null) {
			if(isNunchuk) {
				for (Enum ppmModeEnum : fwVersion.getChuckControlTypes()) {
					ppmModeLabels.add(fwVersion.getChuckControlName(ppmModeEnum.ordinal(), true));
				}
			}else if (isAdc){
				for (Enum ppmModeEnum : fwVersion.getAdcModes()) {
					ppmModeLabels.add(fwVersion.getAdcModeName(ppmModeEnum.ordinal(), true));
				}
			}else{
				for (Enum ppmModeEnum : fwVersion.getPpmControlTypes()) {
					ppmModeLabels.add(fwVersion.getPpmControlName(ppmModeEnum.ordinal(), true));
				}
			}

			ArrayAdapter<String> modeAdapter =
				 new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ppmModeLabels);
			ppmModeSpinner.setAdapter(modeAdapter);

			// pos counts list entries until the first one whose ordinal equals ppmMode, then stops
			// advancing, so setSelection gets that entry's index. If nothing matches, the spinner
			// keeps its initial first item.
			if(isNunchuk) {
				int pos = 0;
				for (Enum ppmModeEnum : fwVersion.getChuckControlTypes()) {
					if (ppmModeEnum.ordinal() == ppmMode) {
						ppmModeSpinner.setSelection(pos);
					} else {
						pos++;
					}
				}
			} else if (isAdc){
				int pos = 0;
				for (Enum ppmModeEnum : fwVersion.getAdcModes()) {
					if (ppmModeEnum.ordinal() == ppmMode) {
						ppmModeSpinner.setSelection(pos);
					} else {
						pos++;
					}
				}
			}else{
				int pos = 0;
				for (Enum ppmModeEnum : fwVersion.getPpmControlTypes()) {
					if (ppmModeEnum.ordinal() == ppmMode) {
						ppmModeSpinner.setSelection(pos);
					} else {
						pos++;
					}
				}
			}
			
			useMaxWattCheckBox = (CheckBox)findViewById(R.id.checkBoxUseMaxWatt);
			useMaxWattCheckBox.setChecked(settings.getBoolean(Utils.getModeKey(modeIndex, "USE_MAX_WATT"), settings.getBoolean(Utils.getSettingKey("USE_MAX_WATT"), false)));
			
			maxWattEdit = (EditText)findViewById(R.id.editTextModeMaxWatt);
			// Input filters restrict typing to the given ranges, here 0 to 5000 watts. The stored
			// value is shown unchanged, with 1000 when none is stored.
			maxWattEdit.setFilters(new InputFilter[]{ new IntRangeInputFilter(0, 5000)});
			maxWattEdit.setText(String.valueOf(settings.getInt(Utils.getModeKey(modeIndex, "MAX_WATT"), 1000)));
			
			maxMotorCurrentEdit = (EditText)findViewById(R.id.editTextModeMaxMotorCurrent);
			maxMotorCurrentEdit.setFilters(new InputFilter[]{ new FloatRangeInputFilter(0.0f, 200.0f, 3, 1)});
			// Stored tenths are divided by 10 for display. For example the default 600 shows as
			// "60.0" and -600 as "-60.0".
			maxMotorCurrentEdit.setText(String.valueOf(settings.getInt(Utils.getModeKey(modeIndex, "MAX_MOTOR_C"), settings.getInt(Utils.getSettingKey("MAX_MOTOR_C"), 600))/10.0f));
			
			maxBatteryCurrentEdit = (EditText)findViewById(R.id.editTextModeMaxBatteryCurrent);
			maxBatteryCurrentEdit.setFilters(new InputFilter[]{ new FloatRangeInputFilter(0.0f, 200.0f, 3, 1)});
			maxBatteryCurrentEdit.setText(String.valueOf(settings.getInt(Utils.getModeKey(modeIndex, "MAX_BATTERY_C"), settings.getInt(Utils.getSettingKey("MAX_BATTERY_C"), 250))/10.0f));
			
			minMotorCurrentEdit = (EditText)findViewById(R.id.editTextModeMinMotorCurrent);
			minMotorCurrentEdit.setFilters(new InputFilter[]{ new FloatRangeInputFilter(-200.0f, 0.0f, 3, 1)});
			minMotorCurrentEdit.setText(String.valueOf(settings.getInt(Utils.getModeKey(modeIndex, "MIN_MOTOR_C"), settings.getInt(Utils.getSettingKey("MIN_MOTOR_C"), -600))/10.0f));
			
			minBatteryCurrentEdit = (EditText)findViewById(R.id.editTextModeMinBatteryCurrent);
			minBatteryCurrentEdit.setFilters(new InputFilter[]{ new FloatRangeInputFilter(-200.0f, 0.0f, 3, 1)});
			minBatteryCurrentEdit.setText(String.valueOf(settings.getInt(Utils.getModeKey(modeIndex, "MIN_BATTERY_C"), settings.getInt(Utils.getSettingKey("MIN_BATTERY_C"), -100))/10.0f));
			
			TextView textViewMaxSpeed = (TextView)findViewById(R.id.textViewMaxSpeed);
			// Appends the speed reached at 60000 ERPM to the label, truncated to one decimal. The
			// value is cut to tenths by an int cast rather than rounded.
			textViewMaxSpeed.setText(textViewMaxSpeed.getText() + " (60000 ERPM "+String.format(Locale.US, "%.1f", (int)((60000.0f/Utils.getErpmPerSpeedUnit())*10.0f)/10.0f)+")");
			
			maxSpeedEdit = (EditText)findViewById(R.id.editTextModeMaxSpeed);
			maxSpeedEdit.setFilters(new InputFilter[]{ new FloatRangeInputFilter(0.0f, 100000.0f/Utils.getErpmPerSpeedUnit(), 2, 1)});
			int dunit = settings.getInt(Utils.getSettingKey("DISTANCE_UNIT"), 0);
			// The stored MAX_SPEED is divided by 1.60934 when the unit setting is 1. The default
			// passed in is pre-multiplied by the same factor, so a missing key yields exactly
			// 60000 ERPM's worth of speed in the displayed unit.
			float maxSpeed = settings.getFloat(Utils.getModeKey(modeIndex, "MAX_SPEED"), (60000.0f/Utils.getErpmPerSpeedUnit())*(dunit == 1 ? 1.60934f : 1.0f))/(dunit == 1 ? 1.60934f : 1.0f);
			// when the default value is shown, derive the speed from the mode's max ERPM
			if(maxSpeed == (60000.0f/Utils.getErpmPerSpeedUnit()) * (dunit == 1 ? 1.60934f : 1.0f) / (dunit == 1 ? 1.60934f : 1.0f)) {
				// The mode's MAX_ERPM (default 60000) then supplies the speed. So a mode with no
				// stored speed, or a speed equal to that 60000 ERPM default, shows its ERPM limit
				// converted to speed.
				int maxErpm = settings.getInt(Utils.getModeKey(modeIndex, "MAX_ERPM"), 60000);
				maxSpeed = maxErpm / Utils.getErpmPerSpeedUnit();
			}
			// Truncated to one decimal, not rounded. For example 37.68 becomes 376 tenths and is
			// shown as "37.6".
			maxSpeedEdit.setText(String.format(Locale.US, "%.1f", (int)(maxSpeed*10.0f)/10.0f));

			((TextView)findViewById(R.id.textViewSpeedUnit)).setText(dunit == 1 ? "mi/h" : "km/h");
			
			useOtherSettingsForFrontCheckBox = (CheckBox)findViewById(R.id.checkBoxUseOtherSettingsForFront);
			useOtherSettingsForFrontCheckBox.setChecked(settings.getBoolean(Utils.getModeKey(modeIndex, "KEY_USE_OTHER_SETTINGS_FOR_FRONT"), false));
			// The listener receives the firmware version so a toggle can re-run the same class
			// checks as updateFrontSettingsVisibility.
			useOtherSettingsForFrontCheckBox.setOnCheckedChangeListener(new ModeSettingsToggleListener(this, fwVersion));

			int controllerIdFirst = settings.getInt(Utils.getModeKey(modeIndex, "KEY_FRONT_CAN_CONTROLLERID_FIRST"), 9);
			frontControllerIdFirstSpinner = (Spinner)findViewById(R.id.spinnerFrontControllerIdFirst);
			// pos tracks the array index until an integer entry equals the stored ID, and that
			// index is selected. An entry that isn't an integer selects its own slot as a
			// fallback, and a matching integer entry further down the array overrides it.
			int pos = 0;
			String[] controllerIdArray = getResources().getStringArray(R.array.front_controllerid_arrays);
			for (String controllerIdEntry : controllerIdArray) {
				try {
					if (Integer.parseInt(controllerIdEntry) == controllerIdFirst) {
						frontControllerIdFirstSpinner.setSelection(pos);
					} else {
						pos++;
					}
				}catch(Exception e){
					frontControllerIdFirstSpinner.setSelection(pos);
					pos++;
				}
			}

			int controllerIdSecond = settings.getInt(Utils.getModeKey(modeIndex, "KEY_FRONT_CAN_CONTROLLERID_SECOND"), 9);
			frontControllerIdSecondSpinner = (Spinner)findViewById(R.id.spinnerFrontControllerIdSecond);
			pos = 0;
			// Same scan as for the first ID, over the same resource array, against the second
			// stored ID (default 9).
			controllerIdArray = getResources().getStringArray(R.array.front_controllerid_arrays);
			for (String controllerIdEntry : controllerIdArray) {
				try {
					if (Integer.parseInt(controllerIdEntry) == controllerIdSecond) {
						frontControllerIdSecondSpinner.setSelection(pos);
					} else {
						pos++;
					}
				}catch(Exception e){
					frontControllerIdSecondSpinner.setSelection(pos);
					pos++;
				}
			}
			
			frontUseMaxWattCheckBox = (CheckBox)findViewById(R.id.checkBoxFrontUseMaxWatt);
			// Front values have no global fallback key. They come from the mode key or the literal
			// default.
			frontUseMaxWattCheckBox.setChecked(settings.getBoolean(Utils.getModeKey(modeIndex, "FRONT_USE_MAX_WATT"), false));

			frontMaxWattEdit = (EditText)findViewById(R.id.editTextModeFrontMaxWatt);
			frontMaxWattEdit.setFilters(new InputFilter[]{ new IntRangeInputFilter(0, 5000)});
			frontMaxWattEdit.setText(String.valueOf(settings.getInt(Utils.getModeKey(modeIndex, "FRONT_MAX_WATT"), 1000)));

			frontMaxMotorCurrentEdit = (EditText)findViewById(R.id.editTextModeFrontMaxMotorCurrent);
			frontMaxMotorCurrentEdit.setFilters(new InputFilter[]{ new FloatRangeInputFilter(0.0f, 200.0f, 3, 1)});
			frontMaxMotorCurrentEdit.setText(String.valueOf(settings.getInt(Utils.getModeKey(modeIndex, "FRONT_MAX_MOTOR_C"), 600)/10.0f));

			frontMaxBatteryCurrentEdit = (EditText)findViewById(R.id.editTextModeFrontMaxBatteryCurrent);
			frontMaxBatteryCurrentEdit.setFilters(new InputFilter[]{ new FloatRangeInputFilter(0.0f, 200.0f, 3, 1)});
			frontMaxBatteryCurrentEdit.setText(String.valueOf(settings.getInt(Utils.getModeKey(modeIndex, "FRONT_MAX_BATTERY_C"), 250)/10.0f));

			frontMinMotorCurrentEdit = (EditText)findViewById(R.id.editTextModeFrontMinMotorCurrent);
			frontMinMotorCurrentEdit.setFilters(new InputFilter[]{ new FloatRangeInputFilter(-200.0f, 0.0f, 3, 1)});
			frontMinMotorCurrentEdit.setText(String.valueOf(settings.getInt(Utils.getModeKey(modeIndex, "FRONT_MIN_MOTOR_C"), -600)/10.0f));

			frontMinBatteryCurrentEdit = (EditText)findViewById(R.id.editTextModeFrontMinBatteryCurrent);
			frontMinBatteryCurrentEdit.setFilters(new InputFilter[]{ new FloatRangeInputFilter(-200.0f, 0.0f, 3, 1)});
			frontMinBatteryCurrentEdit.setText(String.valueOf(settings.getInt(Utils.getModeKey(modeIndex, "FRONT_MIN_BATTERY_C"), -100)/10.0f));

			// Called only after all front widgets are bound, since it touches each of them.
			updateFrontSettingsVisibility(fwVersion);

			specialThrottleCurveCheckBox = (CheckBox)findViewById(R.id.checkBoxUseSpecialThrottleCurve);
			specialThrottleCurveCheckBox.setChecked(settings.getBoolean(Utils.getModeKey(modeIndex, "USE_SPECIAL_THROOTLE_CURVE"), false));
			specialThrottleCurveCheckBox.setOnCheckedChangeListener(new ThrottleCurveCheckListener(this));

			throttleCurveButton = (Button)findViewById(R.id.buttonThrottleCurve);
			throttleCurveButton.setOnClickListener(new ModeThrottleCurveListener(this));
			// Needs specialThrottleCurveCheckBox and throttleCurveButton bound just above.
			updateThrottleCurveText();

			cruiseControlPidCheckBox = (CheckBox)findViewById(R.id.checkBoxUseSpecialCruiseControlPID);
			cruiseControlPidCheckBox.setChecked(settings.getBoolean(Utils.getModeKey(modeIndex, "KEY_USE_SPECIAL_CRUISE_CONTROL_PID"), false));
			cruiseControlPidCheckBox.setOnCheckedChangeListener(new CruiseControlPidCheckListener(this));

			float pidKp = settings.getFloat(Utils.getModeKey(modeIndex, "KEY_CRUISE_CONTROL_PID_KP"), settings.getFloat(Utils.getSettingKey("KEY_CRUISE_CONTROL_PID_KP"), 0.003f));
			pidKpSpinner = (Spinner)findViewById(R.id.spinnerPIDkP);
			pos = 0;
			String[] pidArray = getResources().getStringArray(R.array.pid_arrays);
			for (String pidValue : pidArray) {
				// Exact float equality between the stored gain and each parsed array entry. A
				// stored value not present in pid_arrays leaves the spinner on its first item.
				if (Float.parseFloat(pidValue) == pidKp) {
					pidKpSpinner.setSelection(pos);
				} else {
					pos++;
				}
			}

			float pidKi = settings.getFloat(Utils.getModeKey(modeIndex, "KEY_CRUISE_CONTROL_PID_KI"), settings.getFloat(Utils.getSettingKey("KEY_CRUISE_CONTROL_PID_KI"), 0.003f));
			pidKiSpinner = (Spinner)findViewById(R.id.spinnerPIDkI);
			pos = 0;
			pidArray = getResources().getStringArray(R.array.pid_arrays);
			for (String pidValue : pidArray) {
				if (Float.parseFloat(pidValue) == pidKi) {
					pidKiSpinner.setSelection(pos);
				} else {
					pos++;
				}
			}

			float pidKd = settings.getFloat(Utils.getModeKey(modeIndex, "KEY_CRUISE_CONTROL_PID_KD"), settings.getFloat(Utils.getSettingKey("KEY_CRUISE_CONTROL_PID_KD"), 0.0f));
			pidKdSpinner = (Spinner)findViewById(R.id.spinnerPIDkD);
			pos = 0;
			pidArray = getResources().getStringArray(R.array.pid_arrays);
			for (String pidValue : pidArray) {
				if (Float.parseFloat(pidValue) == pidKd) {
					pidKdSpinner.setSelection(pos);
				} else {
					pos++;
				}
			}

			// Runs after the checkbox state is restored, so the layout starts out matching it.
			updatePidVisibility();

			specialBrakingPidCheckBox = (CheckBox) findViewById(R.id.checkBoxUseSpecialBrakingAllwedPID);
			specialBrakingPidCheckBox.setChecked(settings.getBoolean(Utils.getModeKey(modeIndex, "KEY_USE_SPECIAL_BRAKING_PID"), false));
			specialBrakingPidCheckBox.setOnCheckedChangeListener(new BrakingPidCheckListener(this));

			boolean brakingPid = settings.getBoolean(Utils.getModeKey(modeIndex, "KEY_PID_BRAKING_AT_ENABLED"), settings.getBoolean(Utils.getSettingKey("KEY_PID_BRAKING_AT_ENABLED"), false));
			pidBrakingSpinner = (Spinner) findViewById(R.id.spinnerPIDBraking);
			// Position 1 stands for enabled and 0 for disabled, mirroring the check in
			// saveSettings.
			if(brakingPid){
				pidBrakingSpinner.setSelection(1);
			}else{
				pidBrakingSpinner.setSelection(0);
			}

			updateBrakingVisibility();

		}else{
			Toast.makeText(this, R.string.vescNotConnected, Toast.LENGTH_LONG).show();
			// Going through onBackPressed also calls saveSettings, which writes nothing here
			// because the firmware version didn't parse.
			onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar up button goes through onBackPressed so the settings are saved on
			// this path too.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-reads the curve values from preferences each time the activity returns to the
		// foreground, so the button shows what is stored at that moment. It relies on onCreate
		// having bound the checkbox and button.
		updateThrottleCurveText();
	}
}
