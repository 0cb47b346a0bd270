// Stand-in for React Native's WritableNativeArray (the real one keeps its data in the JS bridge's native code,
// which can't load on a JVM). Backed by an ArrayList; numbers are kept as Double, as in JS.
package com.facebook.react.bridge;

import org.json.JSONArray;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {

    private final ArrayList<Object> mValues = new ArrayList<>();

    public WritableNativeArray() {
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public boolean isNull(int index) {
        return mValues.get(index) == null;
    }

    private Object present(int index) {
        Object value = mValues.get(index);
        if (value == null) {
            throw new IllegalArgumentException("Null value at index " + index);
        }
        return value;
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) present(index);
    }

    @Override
    public double getDouble(int index) {
        return (Double) present(index);
    }

    @Override
    public int getInt(int index) {
        return ((Double) present(index)).intValue();
    }

    @Override
    public String getString(int index) {
        return (String) mValues.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mValues.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) mValues.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> copy = new ArrayList<>(mValues.size());
        for (Object value : mValues) {
            copy.add(WritableNativeMap.toJava(value));
        }
        return copy;
    }

    @Override
    public void pushNull() {
        mValues.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        mValues.add(value);
    }

    @Override
    public void pushDouble(double value) {
        mValues.add(value);
    }

    @Override
    public void pushInt(int value) {
        mValues.add((double) value);
    }

    @Override
    public void pushString(String value) {
        mValues.add(value);
    }

    @Override
    public void pushArray(ReadableArray array) {
        // This and pushMap keep a reference to any ReadableArray or ReadableMap, so later changes
        // to it show here; React Native's accepts only native ones.
        mValues.add(array);
    }

    @Override
    public void pushMap(ReadableMap map) {
        mValues.add(map);
    }

    /** The contents as JSON text. */
    @Override
    public String toString() {
        return new JSONArray(toArrayList()).toString();
    }
}
