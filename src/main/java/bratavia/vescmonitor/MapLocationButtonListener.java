package bratavia.vescmonitor;

/**
 * Turns location following back on; MapClickListener turns it off.
 */
class MapLocationButtonListener implements com.google.android.gms.maps.c.c_2 {
    final DeviceControlActivity activity;

    MapLocationButtonListener(DeviceControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean h() {
        // button listener / set followLocation to true
        activity.followLocation = true;
        return false;
    }
}
