package bratavia.vescmonitor;

import android.widget.CompoundButton;

/**
 * Refreshes PID field visibility on every change, whatever the new state.
 */
class ModeSettingsCheckListenerC implements CompoundButton.OnCheckedChangeListener {

    final ModeSettings settings;

    ModeSettingsCheckListenerC(ModeSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        settings.updatePidVisibility();
    }
}
