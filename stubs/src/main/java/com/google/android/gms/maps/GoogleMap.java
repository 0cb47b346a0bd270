// Stand-in for Google Maps' GoogleMap (the Maps SDK renders tiles with native code and Google
// services, neither available here). It keeps the markers for its MapView's placeholder drawing
// and reports the map as loaded on the main thread.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Returns nothing, where the Maps SDK's addMarker returns the new Marker.
     */
    public void addMarker(MarkerOptions options) {
        mapView.addMarker(options);
    }

    /**
     * The placeholder map has nothing to fetch, so it counts as loaded at once: the callback is
     * posted to the main thread (like the real one) and runs after the caller returns.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            mainHandler.post(callback::onMapLoaded);
        }
    }
}
