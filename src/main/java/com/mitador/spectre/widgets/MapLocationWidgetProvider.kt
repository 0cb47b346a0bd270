/*
 * Keeps home-screen map widgets showing where a chosen device is. Widget callbacks start a
 * background coroutine that loads every stored map-type widget record and refreshes each in turn.
 * For each widget, updateWidget checks login, shows a loading placeholder, then looks up the
 * device's location and device record. It then renders either a lite-mode map captured offscreen
 * as the background, location text with no image, or a message. RemoteViews and MapView work is
 * switched onto the main dispatcher while lookups run on IO, and the map path finishes in map
 * callbacks after its coroutine has returned.
 */
package com.mitador.spectre.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.View.MeasureSpec
import android.widget.RemoteViews

import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.mitador.spectre.auth.TokenVendingMachine
import com.mitador.spectre.companion.MainActivity
import com.mitador.spectre.companion.R
import com.mitador.spectre.database.LocationWidget
import com.mitador.spectre.database.RelayDatabase
import com.mitador.spectre.database.RelayDevice
import com.mitador.spectre.ibot.api.Ibot
import com.mitador.spectre.ibot.api.Location
import com.mitador.spectre.util.DeviceUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Widget provider whose refresh logic sits in the companion object, so other code can call it
 * without an instance.
 */
class MapLocationWidgetProvider : DeviceAppWidgetProvider() {

    /**
     * The appWidgetIds argument is not used to narrow the work: startUpdates refreshes every map
     * widget recorded in the database, not just the ids passed in.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Timber.tag(TAG).d("onUpdate called")
        startUpdates(context)
    }

    /**
     * A resize matters because the captured map bitmap is sized from the widget's current
     * dimensions. The method refreshes all map widgets rather than only appWidgetId.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        Timber.tag(TAG).d("onAppWidgetOptionsChanged called")
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        startUpdates(context)
    }

    companion object {
        private const val TAG = "MapWidgetProvider"

        /**
         * Refreshes every map widget on a background coroutine.
         *
         * @param context the context
         */
        fun startUpdates(context: Context) {
            // A new scope is created on each call and not tied to any lifecycle. Two calls close
            // together therefore run as independent jobs that may refresh the same widgets at the
            // same time.
            CoroutineScope(Dispatchers.IO).launch {
                updateAllWidgets(context)
            }
        }

        /**
         * Widgets are handled one after another, because updateWidget suspends until its own
         * lookups finish. On the map path, the final image arrives later through map callbacks.
         */
        suspend fun updateAllWidgets(context: Context) {
            withContext(Dispatchers.Default) {
                Timber.tag(TAG).d("updateAllWidgets")

                val appWidgetManager = context.getSystemService(Context.APPWIDGET_SERVICE) as AppWidgetManager
                // Only records whose type matches the Map enum name are returned. With no such
                // records the loop body never runs and nothing is drawn.
                RelayDatabase.getDatabase(context).locationWidgetDao().getWidgets(LocationWidget.Type.Map.name)
                    .forEach {
                        Timber.tag(TAG).d("updating %s -> %s", it.widgetId, it.deviceId)
                        updateWidget(context = context, appWidgetManager = appWidgetManager, appWidgetId = it.widgetId, deviceId = it.deviceId)
                    }
            }
        }

        /**
         * Order per widget: login check, loading placeholder, location and device lookups, then
         * one of three renderings. Each rendering replaces the whole widget layout.
         */
        suspend fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, deviceId: String) {
            withContext(Dispatchers.IO) {
                Timber.tag(TAG).d("updateAppWidget appWidgetId: %s, deviceId: %s", appWidgetId, deviceId)

                // Checking login first means no location or device lookup is tried for a
                // logged-out user; the widget shows a login prompt instead.
                if (!TokenVendingMachine.isLoggedIn()) {
                    showLoginToContinue(
                        context = context,
                        appWidgetManager = appWidgetManager,
                        appWidgetId = appWidgetId
                    )

                    Timber.tag(TAG).d("User is not logged in. Updating appWidgetId: %s", appWidgetId)
                    return@withContext
                }

                // create the pending intent that opens this device's map in the app
                val intent = Intent(context, MainActivity::class.java).apply {
                    data = Uri.parse(String.format("relay://widget/map?id=%s", deviceId))
                }

                // Request code 0 is shared by every widget, but PendingIntent matching compares
                // the data URI, so each device gets its own intent. Without FLAG_UPDATE_CURRENT,
                // an existing matching PendingIntent is reused as it is.
                val pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

                // The placeholder is drawn before the slower lookups, so the user sees the loading
                // text and "--" fields until the real values replace them.
                updateViews(
                    context = context,
                    appWidgetManager = appWidgetManager,
                    appWidgetId = appWidgetId,
                    name = "--",
                    date = "--",
                    address = context.getString(R.string.loading),
                    indoorLocation = null,
                    background = null,
                    pi = pi
                )

                // Ibot.init runs on every update, before getLocation.
                Ibot.init(context)

                val location = Ibot.getLocation(deviceId)
                val device: RelayDevice? = DeviceUtils.getDevice(context, deviceId)

                Timber.tag(TAG).v("appWidgetId: %s, getDevice(%s) returned %s", appWidgetId, deviceId, device)

                // A missing device record wins over any location: the widget shows the
                // not-available message even if a location came back.
                if (device != null) {
                    // A map can only be built from a complete position
                    if (location?.lat != null && location.lon != null) {
                        Timber.tag(TAG).d("Using the location to generate a map.")
                        updateMap(location = location, context = context, appWidgetId = appWidgetId, appWidgetManager = appWidgetManager, device = device, pendingIntent = pi)
                    } else {
                        Timber.tag(TAG).d("Displaying location without a background image.")

                        displayLocation(
                            context = context,
                            appWidgetManager = appWidgetManager,
                            appWidgetId = appWidgetId,
                            deviceName = DeviceUtils.getDeviceName(device),
                            location = location,
                            background = null,
                            pendingIntent = pi
                        )
                    }
                } else {
                    showDeviceNotAvailable(
                        context = context,
                        appWidgetManager = appWidgetManager,
                        appWidgetId = appWidgetId
                    )
                }
            }
        }

        /**
         * Returns as soon as getMapAsync has been registered. Capturing the bitmap and updating
         * the widget happen later in callbacks, so the caller can finish before the map appears.
         */
        private suspend fun updateMap(
            location: Location,
            context: Context,
            appWidgetId: Int,
            appWidgetManager: AppWidgetManager,
            device: RelayDevice,
            pendingIntent: PendingIntent
        ) {
            // Make sure we are running on the main thread
            withContext(Dispatchers.Main.immediate) {
                // The non-null assertions rely on updateWidget having checked lat and lon before
                // calling here.
                val loc = LatLng(location.lat!!, location.lon!!)

                // Lite mode draws a static map. The camera is centred on the device at zoom 15,
                // with compass and toolbar turned off so they don't appear in the snapshot.
                val options = GoogleMapOptions()
                    .compassEnabled(false)
                    .mapToolbarEnabled(false)
                    .camera(CameraPosition.fromLatLngZoom(loc, 15f))
                    .liteMode(true)

                val mapView = MapView(context, options)
                // onCreate must run before getMapAsync; null means there is no saved state to
                // restore.
                mapView.onCreate(null)
                mapView.getMapAsync { map ->
                    Timber.tag(TAG).d("onMapReady")

                    map.addMarker(MarkerOptions().position(loc))

                    // Lay the map out at the widget's size
                    val widgetSize = WidgetSizeHelper.getWidgetSize(context, appWidgetId)
                    val widgetWidth = widgetSize.first
                    val widgetHeight = widgetSize.second

                    Timber.tag(TAG).d("Using widget size (w: %s, h: %s)", widgetWidth, widgetHeight)

                    // The MapView is never attached to a window, so nothing else measures or lays
                    // it out. Without these calls it would have zero size and nothing to draw.
                    mapView.measure(
                        MeasureSpec.makeMeasureSpec(widgetWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                            widgetHeight,
                            MeasureSpec.EXACTLY
                        )
                    )
                    mapView.layout(
                        0,
                        0,
                        widgetWidth,
                        widgetHeight
                    )

                    // This fires only after the map has finished rendering. Capturing earlier
                    // could give an empty or partly drawn image.
                    map.setOnMapLoadedCallback {
                        Timber.tag(TAG).d("onMapLoadedCallback")

                        // Once the map has loaded, repeat the layout and capture it as a bitmap

                        mapView.isDrawingCacheEnabled = true

                        // Measure and layout are repeated at the same size before the drawing
                        // cache is built, so the cache matches the widget dimensions.
                        mapView.measure(
                            MeasureSpec.makeMeasureSpec(widgetWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                widgetHeight,
                                MeasureSpec.EXACTLY
                            )
                        )
                        mapView.layout(0, 0, widgetWidth, widgetHeight)
                        mapView.buildDrawingCache(true)

                        // The bitmap is created from the drawing cache before the cache is
                        // disabled on the next line.
                        val bitmap = Bitmap.createBitmap(mapView.drawingCache)
                        mapView.isDrawingCacheEnabled = false

                        // Draw the display

                        displayLocationImpl(
                            context = context,
                            appWidgetManager = appWidgetManager,
                            appWidgetId = appWidgetId,
                            deviceName = DeviceUtils.getDeviceName(device),
                            location = location,
                            background = bitmap,
                            pendingIntent = pendingIntent
                        )
                    }
                }
            }
        }

        /**
         * Suspending wrapper that moves displayLocationImpl onto the main dispatcher for callers
         * on IO.
         */
        private suspend fun displayLocation(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, deviceName: String, location: Location?, background: Bitmap?, pendingIntent: PendingIntent) {
            withContext(Dispatchers.Main.immediate) {
                displayLocationImpl(context, appWidgetManager, appWidgetId, deviceName, location, background, pendingIntent)
            }
        }

        /**
         * Turns a possibly null location into the display strings, then draws the full content
         * layout.
         */
        private fun displayLocationImpl(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, deviceName: String, location: Location?, background: Bitmap?, pendingIntent: PendingIntent) {
            Timber.tag(TAG).v("displayLocationImpl for appWidgetId: %s", appWidgetId)

            val locationNotAvailable = context.getString(R.string.location_not_available)
            // The date is when the widget is drawn, not when the location was recorded. It shows
            // an abbreviated month, the day and a 12-hour time with AM/PM, always with English
            // month names whatever the device locale.
            val date = SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH).format(Date())
            // The not-available text is passed to getAddress as a fallback.
            val address = getAddress(location, locationNotAvailable)
            val indoorLocation = getIndoorLocation(context, location, false)

            updateViewsImpl(
                context = context,
                appWidgetManager = appWidgetManager,
                appWidgetId = appWidgetId,
                name = deviceName,
                date = date,
                address = address,
                indoorLocation = indoorLocation,
                background = background,
                pi = pendingIntent
            )
        }

        /**
         * Main-dispatcher wrapper so updateWidget can draw the placeholder from its IO context.
         */
        private suspend fun updateViews(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            name: String,
            date: String,
            address: String,
            indoorLocation: String?,
            background: Bitmap?,
            pi: PendingIntent
        ) {
            withContext(Dispatchers.Main.immediate) {
                updateViewsImpl(
                    context = context,
                    appWidgetManager = appWidgetManager,
                    appWidgetId = appWidgetId,
                    name = name,
                    date = date,
                    address = address,
                    indoorLocation = indoorLocation,
                    background = background,
                    pi = pi
                )
            }
        }

        /**
         * A fresh RemoteViews replaces the whole widget layout on every call. Every visibility is
         * therefore set explicitly, which also undoes what showMessage hid and hides its message
         * view.
         */
        private fun updateViewsImpl(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            name: String,
            date: String,
            address: String,
            indoorLocation: String?,
            background: Bitmap?,
            pi: PendingIntent
        ) {
            Timber.tag(TAG).v("updateViewsImpl for appWidgetId: %s", appWidgetId)

            val views = RemoteViews(context.packageName, R.layout.widget_location_map)
            views.setOnClickPendingIntent(R.id.widget_container, pi)
            views.setViewVisibility(R.id.loginTextView, View.GONE)
            views.setViewVisibility(R.id.imageView, View.VISIBLE)
            views.setViewVisibility(R.id.nameTextView, View.VISIBLE)
            views.setViewVisibility(R.id.dateTextView, View.VISIBLE)
            views.setViewVisibility(R.id.bottomContainer, View.VISIBLE)

            // The indoor container, Bluetooth icon and indoor text appear only when an indoor
            // location string exists. The placeholder passes null, so all three stay hidden.
            views.setViewVisibility(R.id.indoorLocationContainer, if (indoorLocation != null) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.bluetoothImageView, if (indoorLocation != null) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.indoorLocationTextView, if (indoorLocation != null) View.VISIBLE else View.GONE)

            if (background != null) {
                // Corners are rounded with a 20-pixel radius before the bitmap is sent to the
                // widget.
                views.setImageViewBitmap(R.id.imageView, getRoundedCornerBitmap(background, 20))
            } else {
                // The image is cleared explicitly so a map from an earlier update does not stay
                // behind text-only or placeholder content.
                views.setImageViewBitmap(R.id.imageView, null)
            }

            views.setTextViewText(R.id.nameTextView, name)
            views.setTextViewText(R.id.dateTextView, date)
            views.setTextViewText(R.id.addressTextView, address)
            // A null indoorLocation sets the text to null, matching the hidden views above.
            views.setTextViewText(R.id.indoorLocationTextView, indoorLocation)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Shows the login prompt in the message view. Tapping it opens MainActivity without a
         * device URI.
         */
        private suspend fun showLoginToContinue(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            withContext(Dispatchers.Main.immediate) {
                Timber.tag(TAG).d("showLoginToContinue appWidgetId: %s", appWidgetId)
                val message = context.getString(R.string.login_to_continue)
                showMessage(context, appWidgetManager, appWidgetId, message)
            }
        }

        /**
         * Used when no device record is found for the widget's device id.
         */
        private suspend fun showDeviceNotAvailable(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            withContext(Dispatchers.Main.immediate) {
                Timber.tag(TAG).d("showDeviceNotAvailable appWidgetId: %s", appWidgetId)
                val message = context.getString(R.string.device_not_available)
                showMessage(context, appWidgetManager, appWidgetId, message)
            }
        }

        /**
         * Mirror of updateViewsImpl: hides every content view, shows only the message text view,
         * and sets a tap intent with no data URI. With FLAG_UPDATE_CURRENT, an existing matching
         * PendingIntent keeps its identity but takes this intent's extras.
         */
        private suspend fun showMessage(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, message: String) {
            withContext(Dispatchers.Main.immediate) {
                val views = RemoteViews(context.packageName, R.layout.widget_location_map)

                val intent = Intent(context, MainActivity::class.java)
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
                views.setViewVisibility(R.id.imageView, View.GONE)
                views.setViewVisibility(R.id.nameTextView, View.GONE)
                views.setViewVisibility(R.id.dateTextView, View.GONE)
                views.setViewVisibility(R.id.bottomContainer, View.GONE)
                views.setViewVisibility(R.id.bluetoothImageView, View.GONE)
                views.setViewVisibility(R.id.indoorLocationContainer, View.GONE)
                views.setViewVisibility(R.id.indoorLocationTextView, View.GONE)

                views.setViewVisibility(R.id.loginTextView, View.VISIBLE)
                views.setTextViewText(R.id.loginTextView, message)

                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }

        /**
         * Returns a copy of the bitmap, the same size, with transparent rounded corners of the
         * given radius, or null for null input. It draws a rounded-rectangle mask and then paints
         * the bitmap through it.
         */
        private fun getRoundedCornerBitmap(bitmap: Bitmap?, pixels: Int): Bitmap? {
            if (bitmap == null) return null

            val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)

            val paint = Paint()
            val rect = Rect(0, 0, bitmap.width, bitmap.height)
            val rectF = RectF(rect)
            val roundPx = pixels.toFloat()

            paint.isAntiAlias = true
            // Sets every pixel to fully transparent, so areas outside the mask stay clear.
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = -0xbdbdbe
            // The rounded rectangle serves only as a mask; the next step decides which of the
            // bitmap's pixels survive.
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint)

            // SRC_IN keeps the bitmap's pixels only where the mask was drawn. A 300 by 150 map
            // loses the 20-pixel corner arcs and keeps everything else.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, rect, rect, paint)

            return output
        }
    }
}
