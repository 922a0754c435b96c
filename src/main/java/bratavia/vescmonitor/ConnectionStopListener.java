/*
 * On dialog confirm, turns TCP forwarding off and stops the server and its task, for whichever of
 * them exists.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class ConnectionStopListener implements DialogInterface.OnClickListener {
    final DeviceControlActivity activity;

    ConnectionStopListener(DeviceControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The flag is cleared first, and each stop step has its own empty catch, so a failure
        // stopping the server still lets the task be cancelled.
        activity.tcpEnabled = false;
        if (activity.tcpServer != null) {
            try {
                activity.tcpServer.stop();
            } catch (Exception e) {
            }
        }
        if (activity.tcpServerTask != null) {
            try {
                activity.tcpServerTask.cancel(true);
            } catch (Exception e) {
            }
        }
    }
}
