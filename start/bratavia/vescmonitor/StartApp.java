package bratavia.vescmonitor;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the app's host here. Launches the manifest's launcher,
 * DeviceScanActivity, with the stand-in board in range, and prints what the screen shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host host = new Host();
        DeviceScanActivity launcher = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        new StandInBoard("VESC Board", "AA:BB:CC:DD:EE:01").advertise();
        host.idle(0);

        System.out.println("Screen: " + launcher.getActionBar().getTitle());
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder("Row " + (i + 1) + ":");
            for (int id : new int[]{R.id.device_name, R.id.device_address, R.id.device_board_name,
                    R.id.device_km, R.id.device_kmUnit, R.id.device_avgWh, R.id.device_avgWhUnit}) {
                CharSequence text = ((TextView) row.findViewById(id)).getText();
                if (text.length() > 0) line.append(' ').append(text);
            }
            System.out.println(line);
        }
    }
}
