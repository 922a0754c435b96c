/*
 * Dialog click handler that ignores every click; the activity reference is stored but never read
 * here.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class NoOpDeviceDialogCancelListener implements DialogInterface.OnClickListener {
	final DeviceControlActivity activity;

	NoOpDeviceDialogCancelListener(DeviceControlActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {//does nothing
	}
}
