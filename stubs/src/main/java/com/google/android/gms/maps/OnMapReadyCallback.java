// Stand-in for Google Maps' OnMapReadyCallback (the Maps SDK can't be had here): told the
// GoogleMap once MapView.getMapAsync has one.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
