/*
 * Binds the control activity to the Bluetooth LE service. On connect it stores the service,
 * initializes it and connects to the activity's device address. On disconnect it closes the log
 * file, disconnects and clears the shared connection fields.
 */
package bratavia.vescmonitor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class DeviceServiceConnection implements ServiceConnection {
    final DeviceControlActivity activity;

    DeviceServiceConnection(DeviceControlActivity deviceControlActivity) {
        this.activity = deviceControlActivity;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        this.activity.bluetoothLeService = ((BluetoothLeService.LocalBinder)service).getService();
        if (!this.activity.bluetoothLeService.initialize()) {
            Log.e(DeviceControlActivity.LOG_TAG, "Unable to initialize Bluetooth");
            this.activity.finish();
        } 
        this.activity.bluetoothLeService.connect(this.activity.deviceAddress);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        this.activity.closeLogFile();
        this.activity.bluetoothLeService.disconnect();
        this.activity.connected = false;
        // Cleared last, because the disconnect call just before it goes through this reference.
        this.activity.bluetoothLeService = null;
    }
}
