/*
 * Records the number in a battery setup field as a float setting keyed by the current battery
 * type; only the onTextChanged callback has a body.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;

class BatteryP50Watcher implements TextWatcher {
    final BatterySetup setup;
    final SharedPreferences.Editor editor;

    BatteryP50Watcher(BatterySetup setup, SharedPreferences.Editor editor) {
        this.setup = setup;
        this.editor = editor;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String input = String.valueOf(s);
        // Blank input is skipped, so the previously stored float is kept.
        if (!input.equals("")) {
            try {
                // For type 3 the key is P50 and otherwise P50_<type>, e.g. P50_1 for type 1.
                // Unparsable text such as "1.2.3" is printed and not stored.
                editor.putFloat(Utils.getSettingKey("P50" + (setup.batteryType == 3 ? "" : "_" + setup.batteryType)), Float.parseFloat(input));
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
