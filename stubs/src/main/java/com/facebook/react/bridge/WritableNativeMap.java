// Stand-in for React Native's WritableNativeMap (the real one keeps its data in the JS bridge's native code,
// which can't load on a JVM). Backed by a LinkedHashMap; numbers are kept as Double, as in JS.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {

    private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    public WritableNativeMap() {
    }

    @Override
    public boolean hasKey(String name) {
        return mValues.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return mValues.get(name) == null;
    }

    /** Value of a key that must be present and not null (for the primitive getters). */
    private Object present(String name) {
        // Throws IllegalArgumentException for a missing key, where React Native's
        // ReadableNativeMap throws NoSuchKeyException.
        Object value = mValues.get(name);
        if (value == null) {
            throw new IllegalArgumentException((hasKey(name) ? "Null value for key " : "No such key ") + name);
        }
        return value;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) present(name);
    }

    @Override
    public double getDouble(String name) {
        return (Double) present(name);
    }

    @Override
    public int getInt(String name) {
        return ((Double) present(name)).intValue();
    }

    /** Null when the key is missing or holds null. */
    @Override
    public String getString(String name) {
        // React Native's ReadableNativeMap throws NoSuchKeyException for a missing key instead of
        // giving null.
        return (String) mValues.get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) mValues.get(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) mValues.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : mValues.entrySet()) {
            copy.put(e.getKey(), toJava(e.getValue()));
        }
        return copy;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    @Override
    public void putNull(String key) {
        mValues.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mValues.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mValues.put(key, (double) value);
    }

    @Override
    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    /**
     * This and putMap keep a reference to any ReadableArray or ReadableMap, so later changes show
     * here; React Native's accepts only native ones.
     */
    @Override
    public void putArray(String key, ReadableArray value) {
        mValues.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        mValues.put(key, value);
    }

    /** The contents as JSON text. */
    @Override
    public String toString() {
        return new JSONObject(toHashMap()).toString();
    }
}
