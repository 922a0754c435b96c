/*
 * Writes the number typed into a battery setup field to a float preference named after the current
 * battery type; the other text callbacks do nothing.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;

class BatteryP20Watcher implements TextWatcher {
    final BatterySetup setup;
    final SharedPreferences.Editor editor;

    BatteryP20Watcher(BatterySetup setup, SharedPreferences.Editor editor) {
        this.setup = setup;
        this.editor = editor;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String input = String.valueOf(s);
        // Clearing the field is ignored, which leaves the previous value stored.
        if (!input.equals("")) {
            try {
                // Type 3 writes P20 and type 4 writes P20_4. Here commit saves synchronously on
                // the calling thread, where the sibling watchers use apply, and a parse error
                // skips the write.
                editor.putFloat(Utils.getSettingKey("P20" + (setup.batteryType == 3 ? "" : "_" + setup.batteryType)), Float.parseFloat(input));
                editor.commit();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
