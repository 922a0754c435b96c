package bratavia.vescmonitor;

import android.content.DialogInterface;

class DeviceControlClickListener4 implements DialogInterface.OnClickListener {
    final DeviceControlActivity activity;

    DeviceControlClickListener4(DeviceControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
