/*
 * Click handler for a device dialog that asks the activity to queue a motor type switch, whichever
 * button was pressed.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class DeviceDialogDisconnectListener implements DialogInterface.OnClickListener {
	final DeviceControlActivity activity;

	DeviceDialogDisconnectListener(DeviceControlActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.queueMotorTypeSwitch();
	}
}
