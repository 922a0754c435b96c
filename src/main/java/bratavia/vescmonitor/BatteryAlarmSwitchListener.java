/*
 * Saves the battery alarm switch state as a preference and, when it is switched on, plays the
 * bundled warning sound once as a preview.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.widget.CompoundButton;

class BatteryAlarmSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final BatterySetup setup;
    final SharedPreferences.Editor editor;

    BatteryAlarmSwitchListener(BatterySetup setup, SharedPreferences.Editor editor) {
        this.setup = setup;
        this.editor = editor;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            editor.putBoolean("PLAY_BATTERY_ALARM", isChecked);
            editor.apply();

            if (isChecked) {
                // The android.resource URI is built from the package name and raw resource id, so
                // the preview uses the app's own sound file.
                Uri myUri = Uri.parse("android.resource://" + setup.getPackageName() + "/" + R.raw.warning);
                Ringtone r = RingtoneManager.getRingtone(setup.getApplicationContext(), myUri);
                r.play();
            }
        } catch (Exception exp) {
            // A failure while saving or playing is only logged, and the switch keeps its new
            // state.
            Log.d("ERROR", "error while writings save play battery alarm");
        }
    }
}
