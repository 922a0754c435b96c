/*
 * Dialog button handler that ignores which button was pressed and calls the activity's
 * queueFirmwareFaultRequest.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class DisconnectClickListener implements DialogInterface.OnClickListener {

    final DeviceControlActivity activity;

    DisconnectClickListener(DeviceControlActivity deviceControlActivity) {
        this.activity = deviceControlActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.queueFirmwareFaultRequest();
    }
}
