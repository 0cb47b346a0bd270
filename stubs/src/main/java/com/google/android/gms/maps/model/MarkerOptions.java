// Stand-in for Google Maps' MarkerOptions (the Maps SDK can't be had here): where a marker goes.
package com.google.android.gms.maps.model;

/**
 * Holds only a position, unlike the Maps SDK's.
 */
public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
