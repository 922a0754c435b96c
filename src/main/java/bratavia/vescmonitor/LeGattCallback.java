/*
 * Passes Bluetooth LE GATT events on to BluetoothLeService. Notification bytes first go to
 * Utils.processReceivedBytes and are then broadcast with the characteristic. Successful reads are
 * broadcast the same way. Connection changes set the service's connectionState and broadcast a
 * connected or disconnected action. On connecting, it asks the service's GATT object to discover
 * services, and the result comes later in onServicesDiscovered, which broadcasts only on
 * GATT_SUCCESS.
 */
package bratavia.vescmonitor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

class LeGattCallback extends BluetoothGattCallback {

    final BluetoothLeService service;

    LeGattCallback(BluetoothLeService service){
        this.service = service;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        byte[] rx = characteristic.getValue();
        // The bytes are processed before the broadcast, so that work is done by the time listeners
        // get the data action.
        Utils.processReceivedBytes(rx);
        service.broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            service.connectionState = BluetoothProfile.STATE_CONNECTED;
            service.broadcastAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            Log.i(BluetoothLeService.logTag, "Connected to GATT server.");
            // discoverServices is called while the log message is built, so this log line is what
            // starts discovery. The boolean it logs only says whether the request was started.
            Log.i(BluetoothLeService.logTag, "Attempting to start service discovery:" + service.bluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            service.connectionState = BluetoothProfile.STATE_DISCONNECTED;
            Log.i(BluetoothLeService.logTag, "Disconnected from GATT server.");
            service.broadcastAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        } else {
            Log.w(BluetoothLeService.logTag, "onServicesDiscovered received: " + status);
        }
    }
}
