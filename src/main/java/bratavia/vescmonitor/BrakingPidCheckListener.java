/*
 * Re-runs the mode settings screen's braking visibility update whenever the checkbox toggles; the
 * new checked state itself is not used.
 */
package bratavia.vescmonitor;

import android.widget.CompoundButton;

class BrakingPidCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ModeSettings settings;

    BrakingPidCheckListener(ModeSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        settings.updateBrakingVisibility();
    }
}
