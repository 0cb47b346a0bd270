// Stand-in for React Native's ReactApplication (the real one needs the JS engine's native libraries, which can't load on a JVM).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
