/*
 * Dialog click handler that does nothing; it holds the activity reference without using it.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class NoOpDeviceDialogListener implements DialogInterface.OnClickListener {
	final DeviceControlActivity activity;

	NoOpDeviceDialogListener(DeviceControlActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//no op
	}
}
