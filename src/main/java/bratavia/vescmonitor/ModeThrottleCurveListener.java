/*
 * Saves the current mode settings, then opens the throttle curve editor for the same mode index.
 */
package bratavia.vescmonitor;

import android.content.Intent;
import android.view.View;

class ModeThrottleCurveListener implements View.OnClickListener {
    final ModeSettings settings;

    ModeThrottleCurveListener(ModeSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        // saveSettings runs before the new screen starts, so the edits on this screen are saved
        // before leaving it.
        settings.saveSettings();
        Intent intent = new Intent(settings.getApplicationContext(), ThrottleCurveActivity.class);
        intent.putExtra("MODE", settings.modeIndex);
        settings.startActivity(intent);
    }
}
