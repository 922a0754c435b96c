/*
 * Writes the checkbox's new state through the editor it was given, on each change, under a key
 * that belongs to the current board; a failed write is logged and the box keeps its new state.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CompoundButton;

/**
 * Saves, for the current board, whether it is connected to a slave controller.
 */
class SettingsConnectedToSlaveListener implements CompoundButton.OnCheckedChangeListener{

    final Settings settings;
    final SharedPreferences.Editor editor;

    SettingsConnectedToSlaveListener(Settings settings, SharedPreferences.Editor editor){
        this.settings = settings;
        this.editor = editor;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            // The key is the device address held in Utils plus the name, so the flag lands on
            // whichever board was set last.
            editor.putBoolean(Utils.getSettingKey("IS_CONNECTED_TO_SLAVE"), isChecked);
            editor.apply();
        }catch(Exception ex){
            Log.d("ERROR", "error while writing is connected to slave");
        }
    }
}
