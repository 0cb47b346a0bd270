// Stand-in for React Native's NativeModule (the real one needs the JS engine's native libraries, which can't load on a JVM).
package com.facebook.react.bridge;

public interface NativeModule {
    /** The name JS uses for this module. */
    String getName();
}
