/*
 * Saves the state of the fast notification updates switch to preferences each time it is toggled.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CompoundButton;

class FastUpdatesListener implements CompoundButton.OnCheckedChangeListener{

    final Settings settings;
    final SharedPreferences.Editor editor;

    FastUpdatesListener(Settings settings, SharedPreferences.Editor editor){
        this.settings = settings;
        this.editor = editor;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            // This key is used as given, without going through Utils.getSettingKey.
            editor.putBoolean("FAST_NOTIFICATION_UPDATES", isChecked);
            editor.apply();
        }catch(Exception ex){
            // A failure is only logged, and the switch is not set back to its old state.
            Log.d("ERROR", "error while writing fastNotificationUpdates");
        }
    }
}
