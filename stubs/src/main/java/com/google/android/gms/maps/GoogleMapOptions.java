// Stand-in for Google Maps' GoogleMapOptions (the Maps SDK can't be had here): the options the
// app sets on its lite-mode MapView. Only the camera changes what the placeholder map draws.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    private CameraPosition camera;
    /**
     * Keeps compass, toolbar and lite-mode settings but has no getters for them, unlike the Maps
     * SDK's.
     */
    private Boolean compassEnabled;
    private Boolean mapToolbarEnabled;
    private Boolean liteMode;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }
}
