/*
 * Item-click handler for a device list shown in a dialog. It hands the tapped position to the
 * activity's onDeviceSelected, then dismisses that dialog.
 */
package bratavia.vescmonitor;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

class DeviceListClickListener implements AdapterView.OnItemClickListener {

    final DeviceControlActivity activity;
    final Dialog dialog;

    DeviceListClickListener(DeviceControlActivity deviceControlActivity, Dialog dialog) {
        this.activity = deviceControlActivity;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.onDeviceSelected(position);
        dialog.dismiss();
    }
}
