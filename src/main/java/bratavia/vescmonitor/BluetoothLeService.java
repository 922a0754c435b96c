package bratavia.vescmonitor;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Holds the Bluetooth LE connection to a board. GATT events come back through LeGattCallback and
 * go out as the four "com.example.bluetooth.le.ACTION_..." broadcasts that GattEventReceiver reads.
 */
public class BluetoothLeService extends Service {
    static String logTag = "BluetoothLeService";

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    BluetoothGatt bluetoothGatt;
    int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /** Finds the adapter; false when the phone has none. */
    boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /** Connects to the board at the address; the result comes as a broadcast. */
    boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(logTag, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, new LeGattCallback(this));
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    void broadcastAction(String action) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    /**
     * The characteristic's bytes are already queued by Utils.processReceivedBytes, so the
     * broadcast only tells the dashboard to take them.
     */
    void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        broadcastAction(action);
    }
}
