/*
 * Keeps DeviceControlActivity's binding fields in step with MyService: connecting sets both
 * deadlines 500 ms ahead, stores the service and sets isBound before attaching the activity, and
 * disconnecting closes the log file and clears both fields.
 */
package bratavia.vescmonitor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class PollingServiceConnection implements ServiceConnection {
    final DeviceControlActivity activity;

    PollingServiceConnection(DeviceControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.connectDeadline = System.currentTimeMillis() + 500;
        activity.reconnectDeadline = System.currentTimeMillis() + 500;
        activity.pollingService = ((MyService.LocalBinder) service).getService();
        activity.isBound = true;
        activity.pollingService.attach(activity);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.closeLogFile();
        activity.isBound =  false;
        activity.pollingService = null;
    }
}
