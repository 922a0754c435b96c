/*
 * Redraws the activity's exponential curve on each spinner selection, whatever position was
 * chosen.
 */
package bratavia.vescmonitor;

import android.view.View;
import android.widget.AdapterView;

/**
 * A new expo mode redraws the exponential curve.
 */
class ThrottleSelectionListener implements AdapterView.OnItemSelectedListener {

    final ThrottleCurveActivity activity;

    ThrottleSelectionListener(ThrottleCurveActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.plotExpCurve();
    }

    /**
     * Losing the selection leaves the current plot as it is.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
