// Stand-in for React Native's Arguments (the real one needs the JS engine's native libraries, which can't load on a JVM).
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Arguments {

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /**
     * Map to Bundle: numbers as double, nested maps as Bundles, arrays as an ArrayList (whole
     * numbers in it as Integer, others as Double, maps as Bundles). Null gives null.
     */
    public static Bundle toBundle(ReadableMap map) {
        return map == null ? null : bundleOf(map.toHashMap());
    }

    private static Bundle bundleOf(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if (value == null) {
                bundle.putString(key, null);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Map) {
                bundle.putBundle(key, bundleOf(castMap(value)));
            } else if (value instanceof List) {
                bundle.putSerializable(key, listOf((List<?>) value));
            }
        }
        return bundle;
    }

    private static ArrayList<Object> listOf(List<?> list) {
        ArrayList<Object> out = new ArrayList<>(list.size());
        for (Object value : list) {
            if (value instanceof Double) {
                double d = (Double) value;
                // Whole numbers outside the int range stay Double here; React Native's Arguments
                // casts every whole number to int.
                out.add(d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE ? (Object) (int) d : value);
            } else if (value instanceof Map) {
                out.add(bundleOf(castMap(value)));
            } else if (value instanceof List) {
                out.add(listOf((List<?>) value));
            } else {
                out.add(value);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }
}
