/*
 * Loads four integer drive-train values and a distance unit from the shared settings file, using
 * fixed defaults for any value not yet stored. It shows them in input fields and a spinner. A
 * single SharedPreferences.Editor created here is handed to every text watcher and to the spinner
 * listener, and those objects write the edits back.
 */
package bratavia.vescmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Edits the gearing and distance unit for the current board. Every value is stored under
 * Utils.getSettingKey, so each board keeps its own settings.
 */
public class DriveGearSetup extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_drive_gear);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        final SharedPreferences prefs = getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Defaults used when the board has no stored value: 14 magnets, wheel size 83, and pulleys
        // of 36 and 15 teeth.
        int magnetsVal = prefs.getInt(Utils.getSettingKey("MAGNETS"), 14);
        int wheelSizeVal = prefs.getInt(Utils.getSettingKey("WHEEL_SIZE"), 83);
        int teethWheelPulleyVal = prefs.getInt(Utils.getSettingKey("TEETH_WHEEL_PULLEY"), 36);
        int teethMotorPulleyVal = prefs.getInt(Utils.getSettingKey("TEETH_MOTOR_PULLEY"), 15);
        int distanceUnitVal = prefs.getInt(Utils.getSettingKey("DISTANCE_UNIT"), 0);

        EditText et = (EditText) findViewById(R.id.editTextMagnets);
        // The stored value is filled in before the watcher is attached, so setting the initial
        // text does not trigger a write.
        et.setText(String.valueOf(magnetsVal));
        et.addTextChangedListener(new MagnetsWatcher(this, editor));

        et = (EditText) findViewById(R.id.editTextWheelSize);
        et.setText(String.valueOf(wheelSizeVal));
        et.addTextChangedListener(new WheelSizeWatcher(this, editor));

        et = (EditText) findViewById(R.id.editTextWheelPulley);
        et.setText(String.valueOf(teethWheelPulleyVal));
        et.addTextChangedListener(new TeethWheelPulleyWatcher(this, editor));

        et = (EditText) findViewById(R.id.editTextMotorPulley);
        et.setText(String.valueOf(teethMotorPulleyVal));
        et.addTextChangedListener(new TeethMotorPulleyWatcher(this, editor));

        Spinner spinner = (Spinner) findViewById(R.id.spinnerDistanceUnit);
        // Only 0 and 1 map to a spinner position; any other stored value shows position 0.
        switch(distanceUnitVal)
        {
            case 0:
                spinner.setSelection(0);
                break;
            case 1:
                spinner.setSelection(1);
                break;
            default:
                spinner.setSelection(0);
                break;
        }
        spinner.setOnItemSelectedListener(new DistanceUnitSelectedListener(this, editor));
    }

    /**
     * The up arrow in the action bar behaves like the back button.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Coming back to this screen finishes it and starts it again with the same intent, so the
     * fields are rebuilt from the stored values.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
        startActivity(getIntent());
    }
}
