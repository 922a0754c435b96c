package bratavia.vescmonitor;

import android.widget.CompoundButton;

/**
 * Ignores the new checked state and recomputes front-settings visibility from modeEntry on every
 * change.
 */
class ModeSettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    final ModeSettings settings;
    final VescProtocol modeEntry;

    ModeSettingsToggleListener(ModeSettings settings, VescProtocol modeEntry) {
        this.settings = settings;
        this.modeEntry = modeEntry;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        settings.updateFrontSettingsVisibility(modeEntry);
    }
}
