package bratavia.vescmonitor;

import com.google.android.gms.maps.model.LatLng;

/**
 * Any map click stops location following until the location button is pressed.
 */
class MapClickListener implements com.google.android.gms.maps.c.a_2 {
    final DeviceControlActivity activity;

    MapClickListener(DeviceControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void b(LatLng latLng) {
        // map click listener / set followLocation to false
        activity.followLocation = false;
    }
}
