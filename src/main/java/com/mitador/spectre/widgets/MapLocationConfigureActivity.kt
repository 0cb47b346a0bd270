/*
 * Reports the Map widget type to its base activity. When asked to update a widget id, it draws the
 * stored widget for its device through the map provider and then schedules the location worker.
 * Without a stored widget, it only logs an error.
 */
package com.mitador.spectre.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import com.mitador.spectre.database.LocationWidget
import timber.log.Timber

class MapLocationConfigureActivity : SelectDeviceActivity() {

    override fun getType(): LocationWidget.Type {
        return LocationWidget.Type.Map
    }

    override suspend fun updateWidget(context: Context, appWidgetId: Int) {
        val widget = DeviceAppWidgetProvider.getWidget(context, appWidgetId)
        if (widget != null) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            MapLocationWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId, widget.deviceId)
            WidgetLocationWorker.schedule(context)
        } else {
            Timber.tag(TAG).e("Unable to update widget: %s. Missing device ID.", appWidgetId)
        }
    }

    companion object {
        private const val TAG = "MapLocationConfig"
    }

}
