/*
 * Keeps main-thread helpers for the calling code. Because runOnMainThread may run the work before
 * it returns or well afterwards, callers must not rely on either order.
 */
package com.mitador.spectre.calling;

import android.os.Handler;
import android.os.Looper;

/**
 * Static helpers for the calling screens. It cannot be instantiated.
 */
public class RTCUtils {

    private RTCUtils() {}

    /**
     * Runs the runnable at once when called on the main thread; otherwise posts it to the main
     * looper, so it runs later and the caller does not wait for it.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
