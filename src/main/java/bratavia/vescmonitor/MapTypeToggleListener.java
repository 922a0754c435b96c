/*
 * Advances the map to its next display type on a long press and stores the resulting type as an
 * integer preference under MAP_TYPE.
 */
package bratavia.vescmonitor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class MapTypeToggleListener implements GoogleMap.OnMapLongClickListener {
    final DeviceControlActivity activity;

    MapTypeToggleListener(DeviceControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // cycles the map type 0 -> 1 -> 2 -> 4 -> 0, other types stay unchanged
        int mapType = activity.googleMap.getMapType();
        // Terrain or any other type reaches default and stays as it is, but it is still saved
        // below.
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NONE:
                activity.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case GoogleMap.MAP_TYPE_NORMAL:
                activity.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                activity.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                activity.googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                break;
            default:
                break;
        }

        // Reading getMapType again after the switch stores the type now in effect; e.g. a normal
        // map turns satellite, and the satellite constant is what gets saved.
        SharedPreferences sharedPref = activity.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        sharedPref.edit().putInt("MAP_TYPE", activity.googleMap.getMapType()).apply();
    }
}
