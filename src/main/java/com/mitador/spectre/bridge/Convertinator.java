/*
 * Recursively converts org.json objects and arrays into React Native writable maps and arrays,
 * turning nested objects and arrays into nested maps and arrays. Booleans, ints, doubles and
 * strings keep their types. Any other value, such as a Long or JSONObject.NULL, is stored as its
 * toString() text. For example, 3000000000 is too large for an int, so it is parsed as a Long and
 * reaches JavaScript as the string "3000000000".
 */
package com.mitador.spectre.bridge;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts JSON objects and arrays to React Native maps and arrays.
 */
public class Convertinator {
    /**
     * Throws JSONException when str is not a JSON object, for example when it is a top-level
     * array.
     */
    public static WritableMap fromString(String str) throws JSONException {
        return convertJsonToMap(new JSONObject(str));
    }

    public static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        // Keys follow JSONObject's iteration order, which need not match their order in the source
        // text.
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else {
                // Fall back to the string form of unknown values.
                map.putString(key, value.toString());
            }
        }

        return map;
    }

    public static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();

        // Index order is preserved, and each element goes through the same type dispatch used in
        // convertJsonToMap.
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Double) {
                array.pushDouble((Double) value);
            } else if (value instanceof String) {
                array.pushString((String) value);
            } else {
                // Fall back to the string form of unknown values.
                array.pushString(value.toString());
            }
        }

        return array;
    }
}
