/*
 * Converts a home-screen widget's size, which the launcher reports in dp, into pixels. The current
 * screen orientation decides whether the min or the max option is read for each side.
 */
package com.mitador.spectre.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.res.Configuration
import kotlin.math.roundToInt

object WidgetSizeHelper {

    /**
     * The widget's (width, height) in pixels. The launcher reports the size in dp as min/max
     * options: in portrait the widget is min width by max height, in landscape max width by min
     * height. A widget with no size options yet gives (0, 0).
     */
    fun getWidgetSize(context: Context, appWidgetId: Int): Pair<Int, Int> {
        val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
        val isLandscape =
            context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        // Both sides are read from the same options Bundle, so width and height come from one
        // report of the launcher.
        val widthDp = options.getInt(
            if (isLandscape) AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            else AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
        )
        val heightDp = options.getInt(
            if (isLandscape) AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            else AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
        )

        val density = context.resources.displayMetrics.density
        // roundToInt rounds to the nearest pixel, with halves going up. For example, 150 dp at
        // density 2.0 gives 300 px, and 110 dp at density 2.75 gives 302.5, which becomes 303 px.
        return Pair((widthDp * density).roundToInt(), (heightDp * density).roundToInt())
    }
}
