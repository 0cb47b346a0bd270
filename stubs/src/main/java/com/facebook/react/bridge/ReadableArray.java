// Stand-in for React Native's ReadableArray (the real one needs the JS engine's native libraries, which can't load on a JVM).
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Lacks getType and getDynamic, unlike React Native's.
 */
public interface ReadableArray {
    int size();

    boolean isNull(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    int getInt(int index);

    String getString(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);

    /** A copy in plain Java: numbers as Double, maps as HashMap, arrays as ArrayList. */
    ArrayList<Object> toArrayList();
}
