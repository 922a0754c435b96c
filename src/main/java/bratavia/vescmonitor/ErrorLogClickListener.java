/*
 * Opens the error log dialog on a click, but only when the activity's errorLog text is not empty.
 */
package bratavia.vescmonitor;

import android.view.View;

class ErrorLogClickListener implements View.OnClickListener{

    final DeviceControlActivity activity;

    ErrorLogClickListener(DeviceControlActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(!activity.errorLog.equals(""))
            activity.showErrorLogDialog();
    }
}
