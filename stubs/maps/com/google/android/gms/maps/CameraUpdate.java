// Stand-in for Google Maps (play-services-maps). A real map needs Google Play services on the
// device, which no machine here has: this keeps what the app gives it and draws no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move, made by CameraUpdateFactory. */
public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
