/*
 * Saves the wheel size typed into a text field each time the text changes, but only when the text
 * parses as an integer of at least 1.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;

class WheelSizeWatcher implements TextWatcher {

    final DriveGearSetup setup;
    final SharedPreferences.Editor editor;

    WheelSizeWatcher(DriveGearSetup setup, SharedPreferences.Editor editor){
        this.setup = setup;
        this.editor = editor;
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // Empty text, as when the field is cleared, is skipped, so the last saved value stays.
        if (!String.valueOf(s).equals("")) {
            try {
                // "0" writes nothing and "90" stores 90. Text that is not a number throws, and the
                // error is only printed.
                if(Integer.parseInt(String.valueOf(s)) >= 1){
                    editor.putInt(Utils.getSettingKey("WHEEL_SIZE"), Integer.parseInt(String.valueOf(s)));
                    editor.apply();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
