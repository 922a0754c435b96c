/*
 * Tapping anywhere on the map clears the activity's shared location-following flag; the
 * my-location button listener sets it again.
 */
package bratavia.vescmonitor;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class MapClickListener implements GoogleMap.OnMapClickListener {
    final DeviceControlActivity activity;

    MapClickListener(DeviceControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // map click listener / set followLocation to false
        activity.followLocation = false;
    }
}
