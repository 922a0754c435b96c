package bratavia.vescmonitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Adds each device the Bluetooth LE scan reports to the launcher's list, on the UI thread.
 */
class ScanResultCallback implements BluetoothAdapter.LeScanCallback {
    final DeviceScanActivity activity;

    ScanResultCallback(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        activity.runOnUiThread(() -> {
            activity.deviceAdapter.addDevice(activity.new DeviceEntry(device, device.getAddress()));
            activity.deviceAdapter.notifyDataSetChanged();
        });
    }
}
