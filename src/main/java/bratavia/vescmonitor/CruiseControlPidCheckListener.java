/*
 * Whenever the checkbox changes, asks the mode settings screen to recompute which PID fields are
 * shown; the checked value itself is not used.
 */
package bratavia.vescmonitor;

import android.widget.CompoundButton;

class CruiseControlPidCheckListener implements CompoundButton.OnCheckedChangeListener {

    final ModeSettings settings;

    CruiseControlPidCheckListener(ModeSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        settings.updatePidVisibility();
    }
}
