/*
 * A Runnable that, when run, sets the given activity's connection-state text to a string resource.
 */
package bratavia.vescmonitor;

class SetTextRunnable implements Runnable {

	final int textResId;
	final DeviceControlActivity activity;

	SetTextRunnable(DeviceControlActivity activity, int textResId) {
		this.activity = activity;
		this.textResId = textResId;
	}

	@Override
	public void run() {
		activity.connectionStateText.setText(textResId);
	}
}
