// Stand-in for the JS side of React Native (the real JS engine needs native libraries, which can't load on a JVM):
// every event the app emits to JS is handed to the listeners registered here by the start or a test.
package com.facebook.react.bridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class JSEventListeners {

    /** Receives each event the app emits to JS: its name and its data (a WritableMap, or null). */
    public interface Listener {
        void onEvent(String name, Object data);
    }

    private static final List<Listener> sListeners = new CopyOnWriteArrayList<>();

    private JSEventListeners() {
    }

    public static void add(Listener listener) {
        sListeners.add(listener);
    }

    public static void remove(Listener listener) {
        sListeners.remove(listener);
    }

    /**
     * Called on the emitting thread, in the order the listeners were added. With no listener JS
     * isn't running, and the emit fails as the real emitter's does once the JS instance is gone.
     */
    static void dispatch(String name, Object data) {
        if (sListeners.isEmpty()) {
            throw new IllegalStateException("JS is not running: no listener for " + name);
        }
        for (Listener listener : sListeners) {
            listener.onEvent(name, data);
        }
    }
}
