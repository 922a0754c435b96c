/*
 * Binds the activity to the Bluetooth LE service, creating the service if needed, with the
 * activity's own service connection receiving the callbacks.
 */
package bratavia.vescmonitor;

import android.content.Context;
import android.content.Intent;

class ServiceBindTask implements Runnable {
    final DeviceControlActivity activity;

    ServiceBindTask(DeviceControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Intent gattServiceIntent = new Intent(activity, BluetoothLeService.class);
        activity.bindService(gattServiceIntent, activity.vescServiceConnection, Context.BIND_AUTO_CREATE);
    }
}
