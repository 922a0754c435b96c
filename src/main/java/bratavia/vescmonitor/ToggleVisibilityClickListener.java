/*
 * Click handler that flips the control activity's video toggle button between GONE and VISIBLE; an
 * INVISIBLE button counts as not GONE and so becomes GONE.
 */
package bratavia.vescmonitor;

import android.view.View;

class ToggleVisibilityClickListener implements View.OnClickListener {
    final DeviceControlActivity activity;

    ToggleVisibilityClickListener(DeviceControlActivity deviceControlActivity) {
        this.activity = deviceControlActivity;
    }

    @Override
    public void onClick(View view) {
        if (this.activity.toggleVideoButton.getVisibility() == View.GONE) {
            this.activity.toggleVideoButton.setVisibility(View.VISIBLE);
        } else {
            this.activity.toggleVideoButton.setVisibility(View.GONE);
        } 
    }
}
