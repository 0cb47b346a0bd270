// Stand-in for SoLoader (the real one loads React Native's native libraries, which can't load on a JVM).
// init only records that it was called.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    private static volatile boolean sInitialized;

    public static void init(Context context, boolean nativeExopackage) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
