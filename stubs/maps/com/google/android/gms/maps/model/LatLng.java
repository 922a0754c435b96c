// Stand-in for Google Maps (play-services-maps). A real map needs Google Play services on the
// device, which no machine here has: this keeps what the app gives it and draws no map.
package com.google.android.gms.maps.model;

/** A position in degrees. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
