package bratavia.vescmonitor;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

/**
 * When the user typed "Delete", removes every setting of the board (its name under the bare
 * address and each key that starts with the address) and its row.
 */
class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
    final DeviceScanActivity activity;
    final EditText input;
    final SharedPreferences prefs;
    final DeviceScanActivity.DeviceEntry deviceEntry;

    DeleteConfirmClickListener(DeviceScanActivity activity, EditText input, SharedPreferences prefs,
                               DeviceScanActivity.DeviceEntry deviceEntry) {
        this.activity = activity;
        this.input = input;
        this.prefs = prefs;
        this.deviceEntry = deviceEntry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!input.getText().toString().equals("Delete")) {
            return;
        }
        String address = deviceEntry.getAddress();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(address)) {
                editor.remove(key);
            }
        }
        editor.apply();
        activity.deviceAdapter.removeDevice(deviceEntry);
        activity.deviceAdapter.notifyDataSetChanged();
    }
}
