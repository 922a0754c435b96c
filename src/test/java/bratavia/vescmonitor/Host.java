package bratavia.vescmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in tests (Robolectric is the app's host): a Bluetooth LE feature, an enabled
 * adapter, the permissions the user grants, and the app's two services created and handed to
 * bindService as Android would. Also opens the dashboard from the launcher as a user does.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothLeService leService;
    final MyService myService;

    Host() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
        leService = bindable(BluetoothLeService.class);
        myService = bindable(MyService.class);
    }

    private <S extends Service> S bindable(Class<S> type) {
        Intent intent = new Intent(app, type);
        S service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** Runs what is due on the main thread, letting the given time pass on its clock. */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the app and the board run (real and looper time) until the condition holds, or 10 s. */
    boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            idle(10);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Starts the launcher, lets the board advertise, taps its row and opens the screen the launcher starts. */
    DeviceControlActivity openDashboard(StandInBoard board) {
        DeviceScanActivity launcher = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        board.advertise();
        idle(0);
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (board.address.equals(launcher.deviceAdapter.getEntry(i).getAddress())) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
    }

    /** Android's part when the last client unbinds: MyService's polling ends. */
    void close() throws InterruptedException {
        myService.onUnbind(null);
        myService.worker.join(2000);
    }
}
