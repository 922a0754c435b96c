/*
 * Redraws the throttle curve activity's plots on every number picker change, without passing the
 * old or new value along.
 */
package bratavia.vescmonitor;

import android.widget.NumberPicker;

class ThrottleValueChangeListener implements NumberPicker.OnValueChangeListener {
    final ThrottleCurveActivity activity;

    ThrottleValueChangeListener(ThrottleCurveActivity throttleCurveActivity) {
        this.activity = throttleCurveActivity;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        this.activity.plotCurves();
    }
}
