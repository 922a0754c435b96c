package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CompoundButton;

/**
 * Saves the current board's dark theme switch.
 */
class DarkThemeCheckListener implements CompoundButton.OnCheckedChangeListener{

    final Settings settings;
    final SharedPreferences.Editor editor;

    DarkThemeCheckListener(Settings settings, SharedPreferences.Editor editor){
        this.settings = settings;
        this.editor = editor;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            editor.putBoolean(Utils.getSettingKey("USE_DARK_THEME"), isChecked);
            editor.apply();
        }catch(Exception ex){
            Log.d("ERROR", "error while writing use dark theme");
        }
    }
}
