package bratavia.vescmonitor;

import android.content.DialogInterface;

/**
 * Cancel in the delete dialog: nothing is deleted.
 */
class DeleteCancelClickListener implements DialogInterface.OnClickListener {
    final DeviceScanActivity activity;

    DeleteCancelClickListener(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
