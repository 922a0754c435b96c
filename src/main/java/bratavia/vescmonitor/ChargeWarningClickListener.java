/*
 * Handles the positive button of a voltage dialog: it clears the last warning time, re-arms the
 * charge warning, and stores the voltage picked from the number picker under the current board's
 * setting key.
 */
package bratavia.vescmonitor;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

class ChargeWarningClickListener implements DialogInterface.OnClickListener {

    final DeviceControlActivity activity;
    final NumberPicker picker;

    ChargeWarningClickListener(DeviceControlActivity activity, NumberPicker picker)
    {
        this.activity = activity;
        this.picker = picker;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.lastWarnTime = 0;
        activity.warnState = DeviceControlActivity.WARN_ARMED;
        // The picker's value is an index into its displayed strings, so the voltage is parsed from
        // the chosen label text.
        activity.chargeWarningVoltage = Float.parseFloat(picker.getDisplayedValues()[picker.getValue()]);
        activity.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE).edit().putFloat(Utils.getSettingKey("LAST_CHARGE_WARNING_VOLTAGE"), activity.chargeWarningVoltage).apply();
    }

}
