// Stand-in for Google Maps (play-services-maps). A real map needs Google Play services on the
// device, which no machine here has: this keeps what the app gives it and draws no map.
package com.google.android.gms.maps.model;

/** Where the camera looks. */
public final class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
