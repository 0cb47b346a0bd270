/*
 * Configures a text location widget and reports the Text widget type to SelectDeviceActivity. Its
 * updateWidget looks up the stored widget record, redraws that widget with the record's device ID,
 * and restarts the periodic location refresh.
 */
package com.mitador.spectre.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import com.mitador.spectre.database.LocationWidget
import timber.log.Timber

class TextLocationConfigureActivity : SelectDeviceActivity() {

    companion object {
        private const val TAG = "TextLocationConfig"
    }

    override fun getType(): LocationWidget.Type {
        return LocationWidget.Type.Text
    }

    override suspend fun updateWidget(context: Context, appWidgetId: Int) {
        val widget = DeviceAppWidgetProvider.getWidget(context, appWidgetId)
        // With no record there is no device ID to draw. The widget is left as it is and no refresh
        // is scheduled.
        if(widget == null) {
            Timber.tag(TAG).e("Unable to update widget: %s. Missing device ID.", appWidgetId)
        }else {

            val appWidgetManager = AppWidgetManager.getInstance(context)
            TextLocationWidgetProvider.updateWidget(
                context,
                appWidgetManager,
                appWidgetId,
                widget.deviceId
            )

            // schedule() cancels earlier tagged work first, so configuring again still leaves one
            // periodic job.
            WidgetLocationWorker.schedule(context)
        }
    }
}
