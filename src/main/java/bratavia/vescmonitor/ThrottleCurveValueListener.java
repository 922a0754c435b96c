/*
 * Calls plotCurves on the activity whenever the attached number picker changes; the old and new
 * values are not used.
 */
package bratavia.vescmonitor;

import android.widget.NumberPicker;

class ThrottleCurveValueListener implements NumberPicker.OnValueChangeListener {

    final ThrottleCurveActivity activity;

    ThrottleCurveValueListener(ThrottleCurveActivity activity)
    {
        this.activity = activity;
    }

    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        activity.plotCurves();
    }

}
