package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CompoundButton;

/**
 * Saves whether GPS positions are stored. The key is plain, so it applies to all boards.
 */
class GpsSaveCheckListener implements CompoundButton.OnCheckedChangeListener{

    final Settings settings;
    final SharedPreferences.Editor editor;

    GpsSaveCheckListener(Settings settings, SharedPreferences.Editor editor){
        this.settings = settings;
        this.editor = editor;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            editor.putBoolean("SAVE_GPS_POSITION", isChecked);
            editor.apply();
        }catch(Exception ex){
            Log.d("ERROR", "error while writing save GPS position");
        }
    }
}
