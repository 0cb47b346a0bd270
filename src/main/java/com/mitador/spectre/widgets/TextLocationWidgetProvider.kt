/*
 * Keeps home-screen text widgets showing a tracked device's name, a refresh time and its last
 * known address. An update pass runs off the main thread. It reads the text-type widgets from the
 * local database and pushes a "loading" frame for each one. It then looks up that widget's
 * location and device and pushes the final text. Every render switches to the main dispatcher and
 * replaces the widget's whole RemoteViews, so the location, login and device-missing states each
 * set every visibility they depend on. The login check runs per widget, before any location
 * lookup.
 */
package com.mitador.spectre.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.mitador.spectre.auth.TokenVendingMachine
import com.mitador.spectre.companion.MainActivity
import com.mitador.spectre.companion.R
import com.mitador.spectre.database.LocationWidget
import com.mitador.spectre.database.RelayDatabase
import com.mitador.spectre.database.RelayDevice
import com.mitador.spectre.ibot.api.Ibot
import com.mitador.spectre.util.DeviceUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmStatic
import timber.log.Timber

/**
 * The system update callback triggers a refresh of every text widget recorded in the database, not
 * only the ids the system passes in.
 */
class TextLocationWidgetProvider : DeviceAppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Timber.tag(TAG).d("onUpdate called")
        // appWidgetIds is ignored here, so a widget the system reports but the database lacks is
        // not drawn by this pass.
        startUpdates(context)
    }

    companion object {
        private const val TAG = "TextLocationWidgetProv"

        fun startUpdates(context: Context) {
            // A new CoroutineScope is created on each call and its Job is not kept, so the update
            // runs on its own and onUpdate returns at once.
            CoroutineScope(Dispatchers.IO).launch {
                updateAllWidgets(context)
            }
        }

        /**
         * Widgets are updated one after another; each updateWidget call, including its location
         * lookup, finishes before the next widget starts.
         */
        @JvmStatic
        suspend fun updateAllWidgets(context: Context) = withContext(Dispatchers.Default) {
            Timber.tag(TAG).d("updateAllWidgets")
            // Get all ids

            // go thru all [current] existing ids
            val appWidgetManager = context.getSystemService(Context.APPWIDGET_SERVICE) as AppWidgetManager
            val dao = RelayDatabase.getDatabase(context).locationWidgetDao()
            // Only rows whose type equals the Text enum name are selected; rows of other
            // LocationWidget types are left to other providers.
            val widgets = dao.getWidgets(LocationWidget.Type.Text.name)
            widgets.forEach { widget ->
                Timber.tag(TAG).d("updating %s -> %s", widget.widgetId, widget.deviceId)
                updateWidget(context, appWidgetManager, widget.widgetId, widget.deviceId)
            }
        }

        suspend fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, deviceId: String) =
                withContext(Dispatchers.IO) {
                    Timber.tag(TAG).d("updateAppWidget appWidgetId: %s, deviceId: %s", appWidgetId, deviceId)
                    // When logged out, the widget switches to the message layout and the function
                    // returns before Ibot or the device lookup is touched.
                    if (!TokenVendingMachine.isLoggedIn()) {
                        showLoginToContinue(context, appWidgetManager, appWidgetId)
                        Timber.tag(TAG).d("User is not logged in. Updating appWidgetId: %s", appWidgetId)
                        return@withContext
                    }

                    val intent = Intent(context, MainActivity::class.java)
                    intent.data = Uri.parse(String.format("relay://widget/map?id=%s", deviceId))
                    // Android 12 and later require a mutability flag. Immutable is enough because
                    // the system never needs to fill in this intent.
                    // The device id sits in the intent data because PendingIntent matching ignores
                    // extras but compares data. Widgets for different devices therefore get
                    // distinct PendingIntents even with request code 0, while widgets for the same
                    // device share one.
                    val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                    // A placeholder frame goes out first, with "--" for name and date and the
                    // loading text as address, so the widget shows progress while the lookups
                    // below run.
                    updateViews(context,
                            appWidgetManager,
                            appWidgetId,
                            "--",
                            "--",
                            context.getString(R.string.loading),
                            null,
                            pendingIntent)

                    // Ibot is initialised on every widget update, before getLocation is called for
                    // this device.
                    Ibot.init(context)
                    val lastLocation = Ibot.getLocation(deviceId)
                    val device: RelayDevice? = DeviceUtils.getDevice(context, deviceId)
                    Timber.tag(TAG).v("appWidgetId: %s, getDevice(%s) returned %s", appWidgetId, deviceId, device)

                    // If the device lookup returns null, the not-available message is shown even
                    // when a location was returned, and lastLocation goes unused.
                    if (device != null) {
                        Timber.tag(TAG).v("Got device for updateViews")
                        val locationNotAvailable = context.getString(R.string.location_not_available)
                        val refreshDate = Date()
                        // The date is the time of this refresh, not of the location fix. For
                        // example, 3:07 PM on 5 March renders as "Mar 5, 3:07 PM". Locale.ENGLISH
                        // keeps the month name in English whatever the device locale.
                        val sdf = SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH)
                        val date = sdf.format(refreshDate)

                        val address: String = getAddress(lastLocation, locationNotAvailable)
                        // A null result here hides the indoor line in updateViews.
                        val indoorLocation: String? = getIndoorLocation(context, lastLocation, true)
                        updateViews(
                                context,
                                appWidgetManager,
                                appWidgetId,
                                DeviceUtils.getDeviceName(device),
                                date,
                                address,
                                indoorLocation,
                                pendingIntent
                        )
                    } else {
                        showDeviceNotAvailable(context, appWidgetManager, appWidgetId)
                    }
                }

        /**
         * Builds the full location layout from scratch and replaces the widget's views. It also
         * attaches pi to the whole container, so a tap anywhere opens the map for this device.
         */
        internal suspend fun updateViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, name: String, date: String, address: String,
                                       indoorLocation: String?, pi: PendingIntent) = withContext(Main.immediate) {
            Timber.tag(TAG).v("updateViews for appWidgetId: %s", appWidgetId)

            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.widget_location_text_only)

            views.setOnClickPendingIntent(R.id.widget_container, pi)

            // Main view
            views.setViewVisibility(R.id.loginTextView, View.GONE)
            views.setViewVisibility(R.id.nameTextView, View.VISIBLE)
            views.setViewVisibility(R.id.dateTextView, View.VISIBLE)
            views.setViewVisibility(R.id.addressTextView, View.VISIBLE)

            views.setTextViewText(R.id.nameTextView, name)
            views.setTextViewText(R.id.dateTextView, date)
            views.setTextViewText(R.id.addressTextView, address)

            // Indoor Location
            views.setTextViewText(R.id.indoorLocationTextView, indoorLocation)
            // The indoor line is visible only when the text is non-null; a null value both clears
            // and hides it.
            views.setViewVisibility(R.id.indoorLocationTextView, if (indoorLocation == null) View.GONE else View.VISIBLE)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Shows the login prompt through showMessage, replacing any location text the widget had.
         */
        internal suspend fun showLoginToContinue(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) = withContext(Main.immediate) {
            Timber.tag(TAG).d("showLoginToContinue appWidgetId: %s", appWidgetId)
            val message = context.getString(R.string.login_to_continue)
            showMessage(context, appWidgetManager, appWidgetId, message)
        }

        /**
         * Used when the device lookup finds nothing; the result is the same message layout with
         * different text.
         */
        internal suspend fun showDeviceNotAvailable(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) = withContext(Main.immediate) {
            Timber.tag(TAG).d("showDeviceNotAvailable appWidgetId: %s", appWidgetId)
            val message = context.getString(R.string.device_not_available)
            showMessage(context, appWidgetManager, appWidgetId, message)
        }

        /**
         * Builds the message layout from a fresh RemoteViews. It shows only loginTextView and
         * hides every location field, including bluetoothImageView, which updateViews never
         * touches and so leaves at the layout's default.
         */
        internal suspend fun showMessage(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, message: String) = withContext(Main.immediate) {
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.widget_location_text_only)
            // Main view
            val intent = Intent(context, MainActivity::class.java)
            // This intent carries no data, so every widget in a message state shares one
            // PendingIntent, which opens MainActivity without a device.
            views.setOnClickPendingIntent(R.id.widget_container,
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            )
            views.setViewVisibility(R.id.loginTextView, View.VISIBLE)
            views.setTextViewText(R.id.loginTextView, message)

            views.setViewVisibility(R.id.nameTextView, View.GONE)
            views.setViewVisibility(R.id.dateTextView, View.GONE)
            views.setViewVisibility(R.id.addressTextView, View.GONE)
            views.setViewVisibility(R.id.bluetoothImageView, View.GONE)
            views.setViewVisibility(R.id.indoorLocationTextView, View.GONE)

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
