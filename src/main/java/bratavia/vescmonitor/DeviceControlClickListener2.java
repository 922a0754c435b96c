package bratavia.vescmonitor;

import android.view.View;

/**
 * Opens the warning voltage dialog when the view is clicked.
 */
class DeviceControlClickListener2 implements View.OnClickListener {

    final DeviceControlActivity activity;

    DeviceControlClickListener2(DeviceControlActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v)
    {
        activity.showWarnVoltageDialog();
    }
}
