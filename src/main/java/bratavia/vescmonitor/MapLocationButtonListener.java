/*
 * Turns location following back on when the my-location button is pressed.
 */
package bratavia.vescmonitor;

import com.google.android.gms.maps.GoogleMap;

class MapLocationButtonListener implements GoogleMap.OnMyLocationButtonClickListener {
    final DeviceControlActivity activity;

    MapLocationButtonListener(DeviceControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // button listener / set followLocation to true
        activity.followLocation = true;
        // Returning false lets the map still run its default move to the current location.
        return false;
    }
}
