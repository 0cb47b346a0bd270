// Stand-in for Google Maps' LatLng (the Maps SDK can't be had here): a latitude/longitude pair in
// degrees.
package com.google.android.gms.maps.model;

/**
 * Has no equals or hashCode, unlike the Maps SDK's LatLng.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        // Longitude is wrapped into [-180, 180).
        this.longitude = -180.0 <= longitude && longitude < 180.0 ? longitude
                : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
