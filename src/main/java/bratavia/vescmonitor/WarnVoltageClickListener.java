/*
 * Opens the activity's warning-voltage dialog when the attached view is clicked; the clicked view
 * itself is not used.
 */
package bratavia.vescmonitor;

import android.view.View;

class WarnVoltageClickListener implements View.OnClickListener {

    final DeviceControlActivity activity;

    WarnVoltageClickListener(DeviceControlActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.showWarnVoltageDialog();
    }
}
