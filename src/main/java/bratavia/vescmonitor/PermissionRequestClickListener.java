/*
 * Click handler that checks storage, audio and camera permissions, and either requests all three
 * or, when all are granted, toggles the activity's orientation with the clicked view.
 */
package bratavia.vescmonitor;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

class PermissionRequestClickListener implements View.OnClickListener {
    final DeviceControlActivity activity;

    PermissionRequestClickListener(DeviceControlActivity deviceControlActivity) {
        this.activity = deviceControlActivity;
    }

    @Override
    public void onClick(View view) {
        // Granted is 0 and denied is -1, so the sum is 0 only when all three are granted.
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") + ContextCompat.checkSelfPermission(this.activity, "android.permission.RECORD_AUDIO") + ContextCompat.checkSelfPermission(this.activity, "android.permission.CAMERA") != 0) {
            // request permission
            ActivityCompat.requestPermissions(this.activity, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.CAMERA"}, 10);
        } else {
            activity.toggleOrientation(view);
        } 
    }
}
