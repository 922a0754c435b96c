/*
 * Turns each change in a battery setup field into a float preference, using a key that depends on
 * which battery type the setup currently holds.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;

class BatteryP40Watcher implements TextWatcher {
    final BatterySetup setup;
    final SharedPreferences.Editor editor;

    BatteryP40Watcher(BatterySetup setup, SharedPreferences.Editor editor) {
        this.setup = setup;
        this.editor = editor;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String input = String.valueOf(s);
        // An empty string is not saved, so deleting the text keeps the earlier setting.
        if (!input.equals("")) {
            try {
                // Battery type 3 maps to P40 and every other type appends it, e.g. type 0 gives
                // P40_0. Input that Float.parseFloat rejects is printed and ignored.
                editor.putFloat(Utils.getSettingKey("P40" + (setup.batteryType == 3 ? "" : "_" + setup.batteryType)), Float.parseFloat(input));
                editor.apply();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
