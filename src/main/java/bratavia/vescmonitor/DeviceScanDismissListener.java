/*
 * Dismiss handler for a dialog on the device scan screen; it keeps the activity reference but does
 * nothing on dismiss.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class DeviceScanDismissListener implements DialogInterface.OnDismissListener {
    final DeviceScanActivity activity;

    DeviceScanDismissListener(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
