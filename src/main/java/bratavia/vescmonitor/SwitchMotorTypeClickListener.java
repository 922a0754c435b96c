/*
 * Dialog button handler that, when pressed, asks the given DeviceControlActivity to show its
 * motor-type switching dialog.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class SwitchMotorTypeClickListener implements DialogInterface.OnClickListener 
{
	final DeviceControlActivity activity;
	
	SwitchMotorTypeClickListener(DeviceControlActivity activity) 
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) 
	{
		activity.showSwitchMotorTypeDialog();
	}
}
