/*
 * Shared logic for the map and text location widgets, which keep their settings as rows in the
 * widget database table. The companion moves legacy shared-preference widget data into a datastore
 * count and database rows. It also formats a location's address or indoor match for display, and
 * wraps each database call on Dispatchers.IO. That wrapping happens either inside suspend
 * functions through withContext or in scopes that are launched and not awaited. onDeleted drops
 * the rows of removed widgets, and countWidgets reports an analytics event whenever the table's
 * row count differs from the stored count.
 */
package com.mitador.spectre.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import com.mitador.spectre.analytics.events.AnalyticsEvent
import com.mitador.spectre.companion.R
import com.mitador.spectre.companion.getDataStore
import com.mitador.spectre.database.LocationWidget
import com.mitador.spectre.database.RelayDatabase
import com.mitador.spectre.ibot.api.Location
import com.mitador.spectre.util.StringUtils
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The instance callbacks are the part shared with subclasses: onUpdate only logs, while onDeleted
 * also clears the matching database rows.
 */
open class DeviceAppWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "DeviceAppWidgetProvider"

        // Moves the widget settings kept in shared preferences into the datastore and the database.
        fun migrate(context: Context) {
            // The scope is not tied to any lifecycle, so migrate returns at once and nothing tells
            // the caller when the move has finished.
            CoroutineScope(Dispatchers.IO).launch {
                var preferences = PreferenceManager.getDefaultSharedPreferences(context)
                val count = preferences.getInt("widget_count", 0)
                Timber.tag(TAG).i("Moving widget_count to datastore. Count: %s", count)
                context.getDataStore().edit { prefs ->
                    prefs[intPreferencesKey("widget_count")] = count
                }
                // The old key is removed only after the datastore edit has finished, so a failed
                // edit leaves the legacy count in place.
                preferences.edit().remove("widget_count").apply()

                val manager = context.getSystemService(Context.APPWIDGET_SERVICE) as AppWidgetManager
                val ids: IntArray

                // The legacy ids are one comma-separated string, for example "12,7,30".
                val widgetIds = preferences.getString("widget_ids", "") ?: ""
                Timber.tag(TAG).i("WIDGET_IDS: %s", widgetIds)
                if (!TextUtils.isEmpty(widgetIds)) {
                    val split = widgetIds.split(",").toTypedArray()
                    ids = IntArray(split.size)
                    for (i in ids.indices) {
                        try {
                            // An entry that fails to parse keeps the array's default of 0, so
                            // "12,x" yields [12, 0].
                            ids[i] = Integer.valueOf(split[i])
                        } catch (e: NumberFormatException) {
                            Timber.tag(TAG).e(e, "Unable to parse %s as Integer.", split[i])
                        }
                    }
                } else {
                    ids = IntArray(0)
                }
                // binarySearch below needs a sorted array, so "12,7,30" becomes [7, 12, 30] before
                // any lookup.
                ids.sort()

                val widgetsToAdd = mutableListOf<LocationWidget>()
                val mapWidgetIds = manager.getAppWidgetIds(ComponentName(context, MapLocationWidgetProvider::class.java))
                mapWidgetIds.sort()
                val textWidgetIds = manager.getAppWidgetIds(ComponentName(context, TextLocationWidgetProvider::class.java))
                textWidgetIds.sort()

                for (id in mapWidgetIds) {
                    // A widget is migrated only if the AppWidgetManager still reports it and the
                    // legacy id list contains it; an id found in just one of the two is skipped.
                    if (ids.binarySearch(id) >= 0) {
                        // This builds the per-widget key, for example "widget_id_12".
                        val key = String.format("%s%s", "widget_id_", id)
                        val deviceId: String? = preferences.getString(key, null)

                        if (deviceId != null) {
                            // The type is stored as the enum's name string, so the map and text
                            // widgets differ only by this value.
                            val widget = LocationWidget(0, id, deviceId, LocationWidget.Type.Map.name)
                            widgetsToAdd.add(widget)
                            // Only migrated widgets lose their key; keys of widgets with no device
                            // id or no longer placed stay in preferences.
                            preferences.edit().remove(key).apply()
                            Timber.tag(TAG).d("Adding map widget: %s", widget)
                        }
                    }
                }

                for (id in textWidgetIds) {
                    if (ids.binarySearch(id) >= 0) {
                        val key = String.format("%s%s", "widget_id_", id)
                        val deviceId: String? = preferences.getString(key, null)

                        if (deviceId != null) {
                            val widget = LocationWidget(0, id, deviceId, LocationWidget.Type.Text.name)
                            widgetsToAdd.add(widget)
                            preferences.edit().remove(key).apply()
                            Timber.tag(TAG).d("Adding text widget: %s", widget)
                        }
                    }
                }

                val database = RelayDatabase.getDatabase(context)
                // Every collected row goes in with one insert call, and that list can be empty.
                database.locationWidgetDao().insert(widgetsToAdd)

                preferences.edit().remove("widget_ids").apply()
                Timber.tag(TAG).i("Finished widget migration. Migrated: %s", widgetsToAdd.size)
            }
        }

        /**
         * The order of preference is a non-empty address, then coordinates when both lat and lon
         * are non-null, then the default. For example, a null address with lat 1.5 and lon 2.0
         * gives "Latitude: 1.5, Longitude: 2.0".
         */
        fun getAddress(location: Location?, defaultAddress: String): String {
            var address = defaultAddress
            if (location?.address.isNullOrEmpty().not()) {
                address = location!!.address!!
            } else if (location?.lat != null && location.lon != null) {
                address = String.format("Latitude: %s, Longitude: %s", location.lat, location.lon)
            }
            return address
        }

        /**
         * Only the first bestMatch entry is used. The result is null when there is no location,
         * the list is empty or that entry is empty. A true minimumLength returns just the
         * capitalized name; otherwise " - " and the best_indoor_match string are appended.
         */
        fun getIndoorLocation(context: Context, location: Location?, minimumLength: Boolean): String? {
            if (location?.indoorPosition?.bestMatch?.isNotEmpty() == true) {
                val indoorLocation = location.indoorPosition!!.bestMatch!![0]
                if (TextUtils.isEmpty(indoorLocation).not()) {
                    if (minimumLength) {
                        return String.format("%s", StringUtils.capitalizeWords(indoorLocation))
                    } else {
                        return String.format("%s - %s", StringUtils.capitalizeWords(indoorLocation), context.getString(R.string.best_indoor_match))
                    }
                }
            }

            return null
        }

        suspend fun addWidget(context: Context, widget: LocationWidget) {
            withContext(Dispatchers.IO) {
                val database = RelayDatabase.getDatabase(context)
                database.locationWidgetDao().insert(widget)
            }
        }

        suspend fun deleteWidgets(context: Context, ids: IntArray) {
            withContext(Dispatchers.IO) {
                val database = RelayDatabase.getDatabase(context)
                // Every id from the array goes to the DAO in a single delete call.
                database.locationWidgetDao().delete(ids.asList())
            }
        }

        suspend fun getWidget(context: Context, widgetId: Int): LocationWidget? {
            return withContext(Dispatchers.IO) {
                val database = RelayDatabase.getDatabase(context)
                database.locationWidgetDao().getWidget(widgetId)
            }
        }

        /**
         * The result is true as soon as the table holds at least one widget row.
         */
        suspend fun isUsingWidgets(context: Context): Boolean {
            return withContext(Dispatchers.IO) {
                val database = RelayDatabase.getDatabase(context)
                database.locationWidgetDao().getCount() > 0
            }
        }

        /**
         * JvmStatic lets Java callers invoke this as a static method on the class.
         */
        @JvmStatic
        fun countWidgets(context: Context) {
            CoroutineScope(Dispatchers.Default).launch {
                val countKey = intPreferencesKey("widget_count")
                val prefs = context.getDataStore().data.first()
                val count = prefs[countKey]
                val widgetDao = RelayDatabase.getDatabase(context).locationWidgetDao()
                val actualCount = widgetDao.getCount()

                // A count that was never stored counts as a change, so the first run always sends
                // the event and stores the current value.
                if (count == null || count != actualCount) {
                    AnalyticsEvent("app_widget_count")
                        .addMetric("count", actualCount)
                        .send()

                    Timber.tag(TAG).i("User changed the number of widgets in use (count: %s)).", actualCount)
                    context.getDataStore().edit { prefs ->
                        prefs[countKey] = actualCount
                    }
                }
            }
        }

        @JvmStatic
        fun onLogout(context: Context) {
            Timber.tag(TAG).d("onLogout")
            // The map provider's startUpdates is called first, then the text provider's, in
            // sequence on one IO coroutine, without waiting on the caller's side.
            CoroutineScope(Dispatchers.IO).launch {
                MapLocationWidgetProvider.startUpdates(context)
                TextLocationWidgetProvider.startUpdates(context)
            }
        }
    }

    /**
     * super is called and the ids are logged; no redraw happens here.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Timber.tag(TAG).d("Updating widget IDs: %s", Arrays.toString(appWidgetIds))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Timber.tag(TAG).d("Deleting widget IDs: %s", Arrays.toString(appWidgetIds))
        // onDeleted cannot suspend, so the delete runs in a detached IO scope and may finish after
        // this callback returns.
        CoroutineScope(Dispatchers.IO).launch {
            deleteWidgets(context, appWidgetIds)
        }
    }
}
