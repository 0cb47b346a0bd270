// Stand-in for React Native's ReadableMap (the real one needs the JS engine's native libraries, which can't load on a JVM).
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Lacks getType, getDynamic and keySetIterator, unlike React Native's.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    /** A copy in plain Java: numbers as Double, maps as HashMap, arrays as ArrayList. */
    HashMap<String, Object> toHashMap();
}
