package bratavia.vescmonitor;

import android.widget.CompoundButton;

/**
 * Ignores the new checked state and recomputes front-settings visibility from firmware on every
 * change.
 */
class ModeSettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    final ModeSettings settings;
    final VescProtocol firmware;

    ModeSettingsToggleListener(ModeSettings settings, VescProtocol firmware) {
        this.settings = settings;
        this.firmware = firmware;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        settings.updateFrontSettingsVisibility(firmware);
    }
}
