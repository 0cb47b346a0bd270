/*
 * Turns device status messages from the bot into per-device JSON records in async storage, and
 * tells the JavaScript side which devices changed. flowFromMessages adapts the bot listener into a
 * flow of status and status-update messages. start buffers that flow, groups it into lists and
 * hands each list to handleBotMessages. That method needs a live context set through setContext.
 * It reads the stored records for the batch's devices in one call, merges each message into a
 * pending entry, writes all entries back, then copies this device's features and capabilities into
 * RelayConfig. The extension functions at the end read nested maps and convert values for the
 * bridge.
 */
package com.mitador.spectre.storage

import android.content.Context
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.reactnativecommunity.asyncstorage.next.Entry
import com.reactnativecommunity.asyncstorage.next.StorageModule
import com.mitador.spectre.bridge.events.JSEventManager
import com.mitador.spectre.ibot.Bot
import com.mitador.spectre.ibot.api.BotMessage
import com.mitador.spectre.util.DeviceUtils
import com.mitador.spectre.util.RelayAppUtils
import com.mitador.spectre.util.RelayConfig
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

object StorageFlow {

    private const val TAG = "Storage"
    /**
     * Held weakly so this object does not keep a Context alive; once the Context is collected,
     * context reads null and every batch is dropped.
     */
    private var ref: WeakReference<Context?>? = null
    val context: Context?
        get() = ref?.get()

    fun setContext(c: Context?) {
        ref = WeakReference(c)
    }

    init {
        Timber.tag(TAG).i("Storage dataflow initialized")
    }

    suspend fun start() {
        coroutineScope {
            Timber.tag(TAG).i("Storage dataflow started")
            // Messages are buffered up to 256 ahead of the consumer, grouped by chunked into lists
            // and handled one list at a time; collect with no action just drives the chain, and
            // flowOn moves the upstream work to the IO dispatcher.
            flowFromMessages()
                .buffer(256)
                .chunked(25, 300L)
                .onEach(::handleBotMessages)
                .onCompletion {
                    // Placed before catch, so it also sees the error that catch then logs; it also
                    // runs when the flow is cancelled, with a cancellation cause.
                    Timber.tag(TAG).e(it, "Unexpected message flow completion")
                }
                .catch {
                    Timber.tag(TAG).e(it, "Unexpected message flow error")
                }
                .flowOn(Dispatchers.IO)
                .collect()
        }
    }

    internal suspend fun handleBotMessages(messages: List<BotMessage>) = coroutineScope {

        Timber.tag(TAG).d("handleBotMessages batch => %d", messages.size)

        // Without a context the whole batch is discarded: storage is untouched and no event is
        // sent.
        if (context == null) return@coroutineScope

        val gson = Gson()
        val thisDeviceId = RelayAppUtils.getDeviceId(context, null)

        val storage = StorageModule.getStorageInstance(context!!)
        val entries = mutableListOf<Entry>()
        // All device keys are read in one call before the loop, so the loop works on this snapshot
        // plus its own pending entries.
        val updatedDeviceIds = messages.map { message -> message.data?.get("device_id").toString() }
        val storedEntries =
            storage.getValues(updatedDeviceIds.map { deviceId -> "device/$deviceId" })

        for (message in messages) {
            if (message.data["device_id"] != null) {

                val key = "device/${message.data["device_id"]}"

                // Stays empty for a full status event, so that message's data alone becomes the
                // record and replaces what was stored.
                var storedData: Map<String, Any?> = mutableMapOf()

                // Status updates only amend devices that are already stored
                if (message.eventName == BotMessage.EventName.DEVMON_STATUS_UPDATE_EVENT) {
                    val storedEntry = storedEntries.find { it.key == key } ?: entries.find { it.key == key }
                    if (null == storedEntry) {
                        Timber.tag(TAG).w("Skipping... no stored entry found")
                        continue
                    }
                    // Stored data comes from the snapshot read before the loop or, for a device
                    // first stored within this batch, from its pending entry.
                    storedData = gson.fromJson(
                        storedEntry.value,
                        object : TypeToken<Map<String?, *>?>() {}.type,
                    )
                    validateData("storedData", storedData)
                }

                // A device seen earlier in the same batch is merged onto its pending entry, so
                // later messages win and one entry per device is written: pending {mode=a,
                // label=x} plus {mode=b} gives {mode=b, label=x}.
                val existingIndex = entries.indexOfFirst { it.key == key }
                if (existingIndex != -1) {
                    val existingData: Map<String, Any?> = gson.fromJson(
                        entries[existingIndex].value,
                        object : TypeToken<Map<String?, *>?>() {}.type,
                    )
                    val newData = existingData + message.data
                    validateData("newData", newData)
                    entries[existingIndex] = Entry(key, gson.toJson(newData))

                } else {
                    val newData = storedData + message.data
                    validateData("newData", newData)
                    entries.add(Entry(key, gson.toJson(newData)))
                }

            }
        }
        // Entries are written and announced once per batch; the event lists the device ids with
        // the device/ prefix stripped, built with the WritableNativeArray plus operator below.
        storage.setValues(entries)
        JSEventManager.sendEvent(
            "DEVMON_UPDATE",
            WritableNativeMap().plus(MapEntry("deviceIds",
                    entries.map { it.key.removePrefix("device/") }.fold(WritableNativeArray())
                    { ids, id -> ids.plus(id) }))
        )

        DeviceUtils.setDevicesEntries(context, entries)

        // findLast takes the latest message in the batch for this device that carries features;
        // with no such message, RelayConfig is left as it is.
        val ownStatus = messages.findLast {
            thisDeviceId == it.data["device_id"] &&
                    it.data.containsKey("features")
        }
        if (ownStatus?.data != null) {
            Timber.tag(TAG).d("Found own data; persisting features")
            RelayConfig.setFeatures(ownStatus.data.getAsObject("features"))
        }

        val ownCapabilities = messages.findLast {
            thisDeviceId == it.data["device_id"] &&
                    it.data.containsKey("capabilities")
        }
        if (ownCapabilities?.data != null) {
            Timber.tag(TAG).d("Found own data; persisting capabilities")
            RelayConfig.setCapabilities(ownCapabilities.data.getAsObject("capabilities"))
        }
    }

    // No-op hook for inspecting device data before it is persisted
    internal fun validateData(tag: String, data: Map<String, Any?>) {
    }

    /**
     * Wraps the bot listener API in a cold flow: each collection registers its own listener and
     * forwards only non-null status and status-update messages. trySend does not suspend and drops
     * a message the channel cannot take. awaitClose removes the listener when the collector
     * cancels.
     */
    internal fun flowFromMessages(): Flow<BotMessage> {

        return callbackFlow {

            val listener = Bot.BotMessageListener { message, _ ->
                message?.let {
                    if (it.eventName == BotMessage.EventName.DEVMON_STATUS_EVENT
                        || it.eventName == BotMessage.EventName.DEVMON_STATUS_UPDATE_EVENT
                    ) {
                        trySend(it)
                    }
                }
            }

            Bot.addListener(listener)

            awaitClose {
                Timber.tag(TAG).d("flowFromMessages => awaitClose")
                Bot.removeListener(listener)
            }

        }.flowOn(Dispatchers.IO)
    }
}

/**
 * Returns the value under key only when it is a map whose keys are all strings, so an empty map
 * passes; any other value, or a missing key, gives null.
 */
fun Map<*, *>.getAsObject(key: String): Map<String, Any?>? {
    val value = this[key]
    if (value is Map<*, *> && value.keys.all { it is String}) {
        @Suppress("UNCHECKED_CAST")
        return value as Map<String, Any?>
    }
    return null
}

/**
 * Writes one entry using the put method that matches the value's runtime type, and returns the
 * same map so calls can chain; values of other types, such as Long, are not written.
 */
operator fun WritableNativeMap.plus(entry: MapEntry): WritableNativeMap {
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
 * Appends with the push method that matches the value's runtime type and returns the same array,
 * which lets fold build an array; values of other types are skipped.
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

/**
 * Nineteen device data field names in alphabetical order, including device_id, features and
 * capabilities, which are read above.
 */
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
