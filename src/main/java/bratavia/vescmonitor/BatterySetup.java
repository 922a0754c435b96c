package bratavia.vescmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Edits the current board's battery curve: the pack voltage at 0, 20, 40, 60, 80 and 100 % charge
 * (keys P0, P10 ... P50) of the chosen battery type, and the battery alarm switch. Type 3 uses the
 * keys without a suffix, every other type "_" plus the type. The spinner's positions are types 1,
 * 2, 3 ...; the type is stored under Utils.getSettingKey("BATTERY_TYPE"), so the dashboard reads
 * the matching curve.
 */
public class BatterySetup extends Activity implements AdapterView.OnItemSelectedListener {

    int batteryType;
    private SharedPreferences prefs;
    private final EditText[] voltageEdits = new EditText[6];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_setup);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        batteryType = prefs.getInt(Utils.getSettingKey("BATTERY_TYPE"), 3);

        voltageEdits[0] = (EditText) findViewById(R.id.editTextP0);
        voltageEdits[1] = (EditText) findViewById(R.id.editTextP10);
        voltageEdits[2] = (EditText) findViewById(R.id.editTextP20);
        voltageEdits[3] = (EditText) findViewById(R.id.editTextP30);
        voltageEdits[4] = (EditText) findViewById(R.id.editTextP40);
        voltageEdits[5] = (EditText) findViewById(R.id.editTextP50);
        // The texts are set before the watchers are attached, so loading does not write back.
        showVoltages();
        voltageEdits[0].addTextChangedListener(new BatteryP0Watcher(this, editor));
        voltageEdits[1].addTextChangedListener(new BatteryP10Watcher(this, editor));
        voltageEdits[2].addTextChangedListener(new BatteryP20Watcher(this, editor));
        voltageEdits[3].addTextChangedListener(new BatteryP30Watcher(this, editor));
        voltageEdits[4].addTextChangedListener(new BatteryP40Watcher(this, editor));
        voltageEdits[5].addTextChangedListener(new BatteryP50Watcher(this, editor));

        Spinner spinnerType = (Spinner) findViewById(R.id.spinnerBatteryType);
        spinnerType.setSelection(batteryType - 1);
        spinnerType.setOnItemSelectedListener(this);

        CompoundButton alarmSwitch = (CompoundButton) findViewById(R.id.switchBatteryAlarm);
        alarmSwitch.setChecked(prefs.getBoolean("PLAY_BATTERY_ALARM", false));
        alarmSwitch.setOnCheckedChangeListener(new BatteryAlarmSwitchListener(this, editor));
    }

    /**
     * Shows the six voltages of batteryType; an empty field means none is stored (0).
     */
    private void showVoltages() {
        for (int i = 0; i < voltageEdits.length; i++) {
            float voltage = prefs.getFloat(Utils.getSettingKey("P" + (i * 10) + (batteryType == 3 ? "" : "_" + batteryType)), 0);
            voltageEdits[i].setText(voltage == 0 ? "" : String.valueOf(voltage));
        }
    }

    /**
     * A newly chosen type is stored first, so that the watchers write the shown values back under
     * that type's keys, where they came from.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position + 1 != batteryType) {
            batteryType = position + 1;
            prefs.edit().putInt(Utils.getSettingKey("BATTERY_TYPE"), batteryType).commit();
            showVoltages();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
