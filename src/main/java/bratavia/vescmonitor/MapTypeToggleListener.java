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
        switch (mapType) {
            case 0:
                activity.googleMap.setMapType(1);
                break;
            case 1:
                activity.googleMap.setMapType(2);
                break;
            case 2:
                activity.googleMap.setMapType(4);
                break;
            case 4:
                activity.googleMap.setMapType(0);
                break;
            default:
                break;
        }

        // The type is read back after switching, so a type outside the cycle is stored as it was,
        // under "MAP_TYPE".
        SharedPreferences sharedPref = activity.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        sharedPref.edit().putInt("MAP_TYPE", activity.googleMap.getMapType()).apply();
    }
}
