// Stand-in for React Native's ReactApplicationContext (the real one needs the JS engine's native libraries, which can't load on a JVM).
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    /** Wraps the application context of the given context. */
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
