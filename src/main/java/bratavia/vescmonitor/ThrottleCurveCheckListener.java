/*
 * Refreshes the throttle curve text on the mode settings screen each time the checkbox toggles,
 * whatever the new state is.
 */
package bratavia.vescmonitor;

import android.widget.CompoundButton;

class ThrottleCurveCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ModeSettings settings;

    ThrottleCurveCheckListener(ModeSettings settings) {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        settings.updateThrottleCurveText();
    }
}
