/*
 * Gives a dialog button a click handler that takes no action, so only the dialog's own behavior on
 * a click remains.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

// Do nothing on click
class EmptyDialogClickListener implements DialogInterface.OnClickListener
{

    final DeviceControlActivity activity;

    EmptyDialogClickListener(DeviceControlActivity deviceControlActivity)
    {
        activity = deviceControlActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
    }
}
