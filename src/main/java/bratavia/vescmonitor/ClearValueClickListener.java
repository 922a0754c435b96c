/*
 * Dialog button handler that resets the control activity's pending input value whichever button
 * was pressed.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class ClearValueClickListener implements DialogInterface.OnClickListener {
    final DeviceControlActivity activity;

    ClearValueClickListener(DeviceControlActivity deviceControlActivity) {
        this.activity = deviceControlActivity;
    }

    @Override
    public void onClick( final DialogInterface dialog, final int which) {
        // The which index is never read, so every button stores the same -1.
        this.activity.inputValue = -1.0F;
    }
}
