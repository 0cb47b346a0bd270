// Stand-in for Google Maps' MapView (the Maps SDK can't be had here). A real FrameLayout that
// draws a plain placeholder map: a light background, a grid, and a dot for each marker, placed
// relative to the camera target (a marker at the target sits at the centre).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Has no onStart, onResume, onPause, onDestroy, onLowMemory or onSaveInstanceState, which an app
 * forwards to the Maps SDK's MapView.
 */
public class MapView extends FrameLayout {
    private static final int BACKGROUND = Color.rgb(0xF2, 0xEF, 0xE9);
    private static final int GRID = Color.rgb(0xD6, 0xD2, 0xC8);
    private static final int MARKER = Color.rgb(0xEA, 0x43, 0x35);
    private static final int GRID_LINES = 4;

    private final GoogleMapOptions options;
    private final List<LatLng> markers = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        this.options = options == null ? new GoogleMapOptions() : options;
        // A FrameLayout skips onDraw by default; the placeholder is drawn there.
        setWillNotDraw(false);
    }

    /**
     * Ignores savedInstanceState, which the Maps SDK's MapView restores from; it only creates the
     * one GoogleMap that later calls reuse.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
        }
    }

    /** Like the real one, must be called on the main thread; the callback is posted to it. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        onCreate(null);
        final GoogleMap readyMap = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(readyMap));
    }

    void addMarker(MarkerOptions options) {
        if (options != null && options.getPosition() != null) {
            markers.add(options.getPosition());
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawColor(BACKGROUND);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(GRID);
        paint.setStrokeWidth(Math.max(1f, Math.min(w, h) / 150f));
        for (int i = 1; i <= GRID_LINES; i++) {
            float x = w * i / (GRID_LINES + 1f);
            float y = h * i / (GRID_LINES + 1f);
            canvas.drawLine(x, 0, x, h, paint);
            canvas.drawLine(0, y, w, y, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MARKER);
        float radius = Math.max(4f, Math.min(w, h) / 20f);
        CameraPosition camera = options.getCamera();
        for (LatLng marker : markers) {
            float x = w / 2f;
            float y = h / 2f;
            if (camera != null && camera.target != null) {
                // Web Mercator offset from the camera target, 256 px world tiles at the zoom.
                double worldPx = 256.0 * Math.pow(2, camera.zoom);
                x += (float) ((mercatorX(marker) - mercatorX(camera.target)) * worldPx);
                y += (float) ((mercatorY(marker) - mercatorY(camera.target)) * worldPx);
            }
            canvas.drawCircle(x, y, radius, paint);
        }
    }

    private static double mercatorX(LatLng p) {
        return p.longitude / 360.0 + 0.5;
    }

    private static double mercatorY(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
