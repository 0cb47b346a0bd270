// Stand-in for React Native's Callback (the real one needs the JS engine's native libraries, which can't load on a JVM).
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
