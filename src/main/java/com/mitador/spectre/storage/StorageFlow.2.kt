package com.mitador.spectre.storage

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

fun Map<*, *>.getAsObject(key: String): Map<String, Any?>? {
    val value = this[key]
    // Only a map whose keys are all strings is returned; any other value gives null. An empty map
    // passes, since all() is true on no keys.
    if (value is Map<*, *> && value.keys.all { it is String}) {
        @Suppress("UNCHECKED_CAST")
        return value as Map<String, Any?>
    }
    return null
}

operator fun WritableNativeMap.plus(entry: MapEntry): WritableNativeMap {
    // Values of any other type, such as Long or a List, match no branch, so nothing is put for
    // that key.
    when (val v = entry.value) {
        null -> putNull(entry.key)
        is Boolean -> putBoolean(entry.key, v)
        is Double -> putDouble(entry.key, v)
        is Int -> putInt(entry.key, v)
        is ReadableArray -> putArray(entry.key, v)
        is ReadableMap -> putMap(entry.key, v)
        is String -> putString(entry.key, v)
    }
    return this
}

/**
 * As with the map variant, values of unlisted types are skipped and nothing is pushed.
 */
operator fun WritableNativeArray.plus(value: Any?): WritableNativeArray {
    when (value) {
        null -> pushNull()
        is Boolean -> pushBoolean(value)
        is Double -> pushDouble(value)
        is Int -> pushInt(value)
        is ReadableArray -> pushArray(value)
        is ReadableMap -> pushMap(value)
        is String -> pushString(value)
    }
    return this
}

val KEYS = listOf(
    "active_channel",
    "background_audio",
    "capabilities",
    "channels",
    "device_details",
    "device_id",
    "device_label",
    "device_name",
    "device_status",
    "disable_location",
    "disable_sos",
    "emergency_info",
    "features",
    "groups",
    "ibot_node",
    "last_connect_timestamp",
    "mode",
    "rendezvous",
    "session_id"
)
