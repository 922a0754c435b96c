/*
 * Lists the ride mode profiles kept in the "VESC_SETTINGS" preferences and lets the user open, add
 * or long-press them. Modes are numbered from 1, and a mode exists only while its NAME key holds a
 * non-empty string, so both the list and the add action scan upward from 1 and stop at the first
 * empty name. Adding a mode only picks that free number and hands it to ModeSettings. copyMode
 * writes one mode's keys under another number into an editor the caller owns. Each return to this
 * screen rebuilds it, so the list reflects edits made elsewhere.
 */
package bratavia.vescmonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class Modes extends Activity {
	/**
	 * After onCreate this holds the first mode number without a name, one past the last listed
	 * mode: with modes 1 to 3 named it ends at 4, and with none named it stays 1.
	 */
	int currentMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modes);
		
		// getActionBar() returns null when the theme has no action bar, and the empty catch
		// absorbs the resulting exception so the screen still loads without an up button.
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) { }
		
		SharedPreferences prefs = getSharedPreferences("VESC_SETTINGS", MODE_PRIVATE);
		List<ModeProfile> modeList = new ArrayList<ModeProfile>();
		
		// The scan stops at the first gap, so with modes 1, 2 and 4 named and 3 empty only modes 1
		// and 2 are listed, and mode 4 stays hidden.
		currentMode = 1;
		while (!prefs.getString(Utils.getModeKey(currentMode, "NAME"), "").equals("")) {
			ModeProfile profile = new ModeProfile(prefs, this.currentMode);
			modeList.add(profile);
			this.currentMode++;
		}
		
		ModeListAdapter modeAdapter = new ModeListAdapter(this, modeList);
		ListView modeListView = (ListView) findViewById(R.id.modes_list);
		modeListView.setAdapter(modeAdapter);
		modeListView.setLongClickable(true);
		modeListView.setOnItemClickListener(new ModeItemClickListener(this));
		modeListView.setOnItemLongClickListener(new ModeLongClickListener(this, prefs));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.modes_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			// The same upward scan picks the number, so a new mode fills the first gap: with modes
			// 1 and 2 named, ModeSettings receives 3 as the "MODE" extra. Nothing is stored here;
			// the mode exists only once its NAME is saved.
			case R.id.menu_add:
				SharedPreferences prefs = getSharedPreferences("VESC_SETTINGS", MODE_PRIVATE);
				int modeNumber = 1;
				
				while (!prefs.getString(Utils.getModeKey(modeNumber, "NAME"), "").equals("")) {
					modeNumber++;
				}
				
				Intent modeSettings = new Intent(getApplicationContext(), ModeSettings.class);
				modeSettings.putExtra("MODE", modeNumber);
				startActivity(modeSettings);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Reads every setting of fromMode and puts it under toMode in prefsEditor without applying or
	 * committing, so the caller must do that. Absent source keys are written with their defaults,
	 * so the target ends up with every key set. When copy is true, " Copy" is appended to the
	 * name, e.g. "Race" becomes "Race Copy". A source without a name yields an empty name, or "
	 * Copy", which is non-empty and so counts as an existing mode.
	 */
	final void copyMode(final SharedPreferences.Editor prefsEditor, final SharedPreferences prefs, final int toMode, final int fromMode, final boolean copy) {
		prefsEditor.putString(Utils.getModeKey(toMode, "NAME"), prefs.getString(Utils.getModeKey(fromMode, "NAME"), "") + (copy ? " Copy" : ""));
		
		//PPM Settings
		prefsEditor.putInt(Utils.getModeKey(toMode, "PPM_MODE"), prefs.getInt(Utils.getModeKey(fromMode, "PPM_MODE"), 0));
		prefsEditor.putBoolean(Utils.getModeKey(toMode, "USE_MAX_WATT"), prefs.getBoolean(Utils.getModeKey(fromMode, "USE_MAX_WATT"), false));
		prefsEditor.putInt(Utils.getModeKey(toMode, "MAX_WATT"), prefs.getInt(Utils.getModeKey(fromMode, "MAX_WATT"), 0));
		prefsEditor.putInt(Utils.getModeKey(toMode, "MAX_MOTOR_C"), prefs.getInt(Utils.getModeKey(fromMode, "MAX_MOTOR_C"), 0));
		prefsEditor.putInt(Utils.getModeKey(toMode, "MAX_BATTERY_C"), prefs.getInt(Utils.getModeKey(fromMode, "MAX_BATTERY_C"), 0));
		prefsEditor.putInt(Utils.getModeKey(toMode, "MIN_MOTOR_C"), prefs.getInt(Utils.getModeKey(fromMode, "MIN_MOTOR_C"), 0));
		prefsEditor.putInt(Utils.getModeKey(toMode, "MIN_BATTERY_C"), prefs.getInt(Utils.getModeKey(fromMode, "MIN_BATTERY_C"), 0));
		prefsEditor.putInt(Utils.getModeKey(toMode, "MAX_ERPM"), prefs.getInt(Utils.getModeKey(fromMode, "MAX_ERPM"), 0));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "MAX_SPEED"), prefs.getFloat(Utils.getModeKey(fromMode, "MAX_SPEED"), 0));

		//Front
		prefsEditor.putBoolean(Utils.getModeKey(toMode, "KEY_USE_OTHER_SETTINGS_FOR_FRONT"), prefs.getBoolean(Utils.getModeKey(fromMode, "KEY_USE_OTHER_SETTINGS_FOR_FRONT"), false));
		// Both CAN controller IDs default to 9, not 0 like the other integer settings.
		prefsEditor.putInt(Utils.getModeKey(toMode, "KEY_FRONT_CAN_CONTROLLERID_FIRST"), prefs.getInt(Utils.getModeKey(fromMode, "KEY_FRONT_CAN_CONTROLLERID_FIRST"), 9));
		prefsEditor.putInt(Utils.getModeKey(toMode, "KEY_FRONT_CAN_CONTROLLERID_SECOND"), prefs.getInt(Utils.getModeKey(fromMode, "KEY_FRONT_CAN_CONTROLLERID_SECOND"), 9));
		prefsEditor.putBoolean(Utils.getModeKey(toMode, "FRONT_USE_MAX_WATT"), prefs.getBoolean(Utils.getModeKey(fromMode, "FRONT_USE_MAX_WATT"), false));
		prefsEditor.putInt(Utils.getModeKey(toMode, "FRONT_MAX_WATT"), prefs.getInt(Utils.getModeKey(fromMode, "FRONT_MAX_WATT"), 0));
		prefsEditor.putInt(Utils.getModeKey(toMode, "FRONT_MAX_MOTOR_C"), prefs.getInt(Utils.getModeKey(fromMode, "FRONT_MAX_MOTOR_C"), 0));
		prefsEditor.putInt(Utils.getModeKey(toMode, "FRONT_MAX_BATTERY_C"), prefs.getInt(Utils.getModeKey(fromMode, "FRONT_MAX_BATTERY_C"), 0));
		prefsEditor.putInt(Utils.getModeKey(toMode, "FRONT_MIN_MOTOR_C"), prefs.getInt(Utils.getModeKey(fromMode, "FRONT_MIN_MOTOR_C"), 0));
		prefsEditor.putInt(Utils.getModeKey(toMode, "FRONT_MIN_BATTERY_C"), prefs.getInt(Utils.getModeKey(fromMode, "FRONT_MIN_BATTERY_C"), 0));
		
		//Throotle curve
		prefsEditor.putBoolean(Utils.getModeKey(toMode, "USE_SPECIAL_THROOTLE_CURVE"), prefs.getBoolean(Utils.getModeKey(fromMode, "USE_SPECIAL_THROOTLE_CURVE"), false));
		
		// The curve points default to 0.25, 0.50 and 0.75, and each NY/NX point takes the same
		// default as its Y/X counterpart.
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_NY3"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_NY3"), 0.75f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_NY2"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_NY2"), 0.50f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_NY1"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_NY1"), 0.25f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_Y1"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_Y1"), 0.25f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_Y2"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_Y2"), 0.50f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_Y3"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_Y3"), 0.75f));
		
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_NX3"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_NX3"), 0.75f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_NX2"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_NX2"), 0.50f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_NX1"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_NX1"), 0.25f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_X1"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_X1"), 0.25f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_X2"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_X2"), 0.50f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_X3"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_X3"), 0.75f));
		
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_BEZIER_NEG"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_BEZIER_NEG"), 1.0f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "TC_BEZIER_POS"), prefs.getFloat(Utils.getModeKey(fromMode, "TC_BEZIER_POS"), 1.0f));

		// The expo curve of firmware "3...", read as ThrottleCurveActivity reads it.
		prefsEditor.putFloat(Utils.getModeKey(toMode, "THROTTLE_EXP"), prefs.getFloat(Utils.getModeKey(fromMode, "THROTTLE_EXP"), prefs.getFloat(Utils.getSettingKey("THROTTLE_EXP"), 0.0f)));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "THROTTLE_EXP_BRAKE"), prefs.getFloat(Utils.getModeKey(fromMode, "THROTTLE_EXP_BRAKE"), prefs.getFloat(Utils.getSettingKey("THROTTLE_EXP_BRAKE"), 0.0f)));
		prefsEditor.putInt(Utils.getModeKey(toMode, "THROTTLE_EXP_MODE"), prefs.getInt(Utils.getModeKey(fromMode, "THROTTLE_EXP_MODE"), prefs.getInt(Utils.getSettingKey("THROTTLE_EXP_MODE"), 0)));
		
		//Cruise control PID
		prefsEditor.putBoolean(Utils.getModeKey(toMode, "KEY_USE_SPECIAL_CRUISE_CONTROL_PID"), prefs.getBoolean(Utils.getModeKey(fromMode, "KEY_USE_SPECIAL_CRUISE_CONTROL_PID"), false));
		// Kp and Ki default to 0.002 and Kd to 0.
		prefsEditor.putFloat(Utils.getModeKey(toMode, "KEY_CRUISE_CONTROL_PID_KP"), prefs.getFloat(Utils.getModeKey(fromMode, "KEY_CRUISE_CONTROL_PID_KP"), 0.002f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "KEY_CRUISE_CONTROL_PID_KI"), prefs.getFloat(Utils.getModeKey(fromMode, "KEY_CRUISE_CONTROL_PID_KI"), 0.002f));
		prefsEditor.putFloat(Utils.getModeKey(toMode, "KEY_CRUISE_CONTROL_PID_KD"), prefs.getFloat(Utils.getModeKey(fromMode, "KEY_CRUISE_CONTROL_PID_KD"), 0));
		
		//Braking PID
		prefsEditor.putBoolean(Utils.getModeKey(toMode, "KEY_USE_SPECIAL_BRAKING_PID"), prefs.getBoolean(Utils.getModeKey(fromMode, "KEY_USE_SPECIAL_BRAKING_PID"), false));
		// Only the two braking PID flags are copied; no braking gain values are written.
		prefsEditor.putBoolean(Utils.getModeKey(toMode, "KEY_PID_BRAKING_AT_ENABLED"), prefs.getBoolean(Utils.getModeKey(fromMode, "KEY_PID_BRAKING_AT_ENABLED"), false));
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// The activity finishes and then starts its own intent again, so returning from
		// ModeSettings runs onCreate afresh and the list shows any mode added or renamed there.
		finish();
		startActivity(getIntent());
	}
}
