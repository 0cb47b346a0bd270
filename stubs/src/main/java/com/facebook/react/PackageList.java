// Stand-in for React Native's generated PackageList of autolinked packages (the real libraries need the JS engine's
// native libraries, which can't load on a JVM). No autolinked package is needed natively here, so the list starts empty.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {

    /**
     * The host is ignored here; React Native's PackageList keeps it.
     */
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /** A new mutable list on each call; the app adds its own packages to it. */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
