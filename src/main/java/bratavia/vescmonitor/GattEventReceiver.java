/*
 * Routes Bluetooth LE GATT broadcasts to the device control screen by comparing the intent action
 * with four fixed strings, and ignores any other action. The connection flag, status message, menu
 * and log file on the activity are all updated from here.
 */
package bratavia.vescmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

class GattEventReceiver extends BroadcastReceiver {
    final DeviceControlActivity activity;

    GattEventReceiver(DeviceControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // On connect, the stored board name, or "No Name" if none is stored, is shown before the
        // user is asked for a board name.
        if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            SharedPreferences sharedPref = activity.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
            DeviceControlActivity.setDeviceName(activity, sharedPref.getString(Utils.getBoardNameKey(), "No Name"));
            activity.connected = true;
            DeviceControlActivity.showMessage(activity, R.string.connected);
            activity.invalidateOptionsMenu();
            activity.askBoardName();

        } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            // On disconnect, notifications are cancelled before the flag clears, and the log file
            // is closed last.
            activity.cancelNotifications();
            activity.connected = false;
            DeviceControlActivity.showMessage(activity, R.string.disconnected);
            activity.invalidateOptionsMenu();
            activity.closeLogFile();

        } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            // The log file is opened after UART service discovery rather than on connect.
            activity.discoverUartService();

            activity.openLogFile();
            Log.v("COMM THREAD", "getFirmwareVersion 3");

        } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            // No payload is read from the intent; the activity drains its own queue of received
            // frames.
            activity.drainReceivedFrames();
        }

    }
}
