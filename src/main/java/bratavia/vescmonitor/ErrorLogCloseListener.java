/*
 * Click handler for a dialog button that keeps the control activity but performs no action on
 * click.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class ErrorLogCloseListener implements DialogInterface.OnClickListener {
    final DeviceControlActivity activity;

    ErrorLogCloseListener(DeviceControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
