/*
 * Moves stored relay devices from preferences into a Room table, then serves reads and writes of
 * that table. Migration runs in two steps on one background coroutine. First, a JSON array under
 * one default-preferences key is split into one JSON string per device id in the "devices"
 * preferences file. Second, each of those strings is parsed, inserted into Room and its key
 * removed. Later writes parse JSON entries with Gson and replace the row with the same id, and
 * display names fall back from label to a reformatted name to "Unknown".
 */
package com.mitador.spectre.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.TextUtils

import com.google.gson.Gson
import com.reactnativecommunity.asyncstorage.next.Entry
import com.mitador.spectre.database.RelayDatabase
import com.mitador.spectre.database.RelayDevice
import com.mitador.spectre.database.RelayDeviceDao

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

import timber.log.Timber

object DeviceUtils {
  private const val TAG = "DeviceUtils"

  @JvmStatic
  fun migrate(context: Context) {
    // The order matters because the second step reads the per-device entries that the first step
    // writes. apply() updates the in-memory preferences at once, so those entries are already
    // visible to the second step.
    CoroutineScope(Dispatchers.IO).launch {
      migrateSharedPrefs(context)
      migrateToRoom(context)
    }
  }

  fun migrateSharedPrefs(context: Context) {
    val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
    if (sharedPref != null) {
      val devicesJson = sharedPref.getString("relay_devices_json", null)
      // If the array fails to parse, no entries are put. The legacy key below is still removed
      // either way.
      if (!TextUtils.isEmpty(devicesJson)) {
        val editor = getDeprecatedStorage(context).edit()
        try {
          val gson = Gson()
          val devices: Array<RelayDevice> = gson.fromJson(devicesJson, Array<RelayDevice>::class.java)
          for (device in devices) {
            try {
              // Entries are keyed by deviceId, so when the array holds duplicate ids only the last
              // device's JSON remains.
              editor.putString(device.deviceId, gson.toJson(device))
            } catch (e: Exception) {
              Timber.tag(TAG).e(e, "Unable to serialize device to json.")
            }
          }
        } catch (e: Exception) {
          Timber.tag(TAG).e(e, "Unable to parse devices json.")
        }
        editor.apply()
      }

      // Remove legacy preference.
      sharedPref.edit().remove("relay_devices_json").commit()
    }
  }

  /**
   * Migrate existing devices from shared preferences to Room.
   */
  private fun migrateToRoom(context: Context) {
    val sharedPref: SharedPreferences = getDeprecatedStorage(context)
    val deviceDao: RelayDeviceDao = RelayDatabase.getDatabase(context).relayDeviceDao()
    val editor: SharedPreferences.Editor = sharedPref.edit()

    var dirty = false

    // Entries that parse are inserted and their keys removed. Entries that fail to parse stay in
    // the file, so a later migration tries them again. The dirty flag skips apply() when nothing
    // was removed.
    for (deviceId in sharedPref.all.keys) {
      val relayDevice: RelayDevice? = convertJsonToDevice(sharedPref.getString(deviceId, null))
      if (relayDevice != null) {
        deviceDao.insert(relayDevice)
        editor.remove(deviceId)
        dirty = true
      }
    }

    if (dirty) {
      editor.apply()
    }
  }

  private fun getDeprecatedStorage(context: Context): SharedPreferences {
    return context.getSharedPreferences("devices", Context.MODE_PRIVATE)
  }

  /**
   * Writes device JSON entries into the database, replacing any stored device with the same id.
   */
  @JvmStatic
  suspend fun setDevicesEntries(context: Context?, entries: List<Entry>?) =
    withContext(Dispatchers.IO) {
      // A null context, a null list or an empty list does nothing. Entries with empty values are
      // skipped.
      if (context != null && entries != null && entries.size > 0) {
        val deviceDao: RelayDeviceDao = RelayDatabase.getDatabase(context).relayDeviceDao()
        for (entry in entries) {
          val deviceJson = entry.value
          if (deviceJson != null && !TextUtils.isEmpty(deviceJson)) {
            setDevice(deviceDao, deviceJson)
          }
        }
      }
    }

  private fun setDevice(deviceDao: RelayDeviceDao, deviceJson: String) {
    val relayDevice = convertJsonToDevice(deviceJson)
    if (relayDevice != null) {
      // Deleting before inserting replaces any stored row with the same id. A device with a null
      // id is only inserted.
      relayDevice.deviceId?.let { deviceDao.delete(it) }
      deviceDao.insert(relayDevice)
    }
  }

  @JvmStatic
  suspend fun getDevice(context: Context?, deviceId: String?): RelayDevice? {
    return withContext(Dispatchers.IO) {
      // A null deviceId returns null without opening the database. A null context with a non-null
      // id throws a NullPointerException.
      return@withContext deviceId?.let { RelayDatabase.getDatabase(context!!).relayDeviceDao().getDevice(it) }
    }
  }

  @JvmStatic
  suspend fun getDevices(context: Context?): Flow<List<RelayDevice?>> {
    return withContext(Dispatchers.IO) {
      return@withContext RelayDatabase.getDatabase(context!!).relayDeviceDao().getAll("%")
    }
  }

  /**
   * Get device name with next suitable fallbacks.
   */
  @JvmStatic
  fun getDeviceName(device: RelayDevice?): String {
    if (device == null) return "Unknown"

    val deviceLabel = device.deviceLabel
    // A non-empty label always wins. Without one, a name like "relay:two" becomes "relay two"
    // before capitalizeWords runs; only the first colon is replaced.
    if (deviceLabel != null && !TextUtils.isEmpty(deviceLabel)) return deviceLabel

    return if (!TextUtils.isEmpty(device.deviceName)) {
      StringUtils.capitalizeWords(device.deviceName?.replaceFirst(":".toRegex(), " "))
    } else "Unknown"
  }

  /**
   * Clears all cached devices.
   */
  @JvmStatic
  fun clearAll(context: Context) {
    val scope = CoroutineScope(Dispatchers.IO)
    // The call returns before the rows are deleted, so callers cannot wait for it to finish.
    scope.launch {
      Timber.tag(TAG).i("Clearing all cached devices.")
      val db = RelayDatabase.getDatabase(context)
      db.relayDeviceDao().deleteAll()
    }
  }

  private fun convertJsonToDevice(deviceJson: String?): RelayDevice? {
    // Null or empty JSON returns null directly. A Gson failure is logged and also returns null.
    if (!TextUtils.isEmpty(deviceJson)) {
      try {
        val gson = Gson()
        return gson.fromJson(deviceJson, RelayDevice::class.java)
      } catch (e: Exception) {
        Timber.tag(TAG).e(e, "Unable to parse device json.")
      }
    }
    return null
  }
}
