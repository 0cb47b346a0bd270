/*
 * Keeps location widgets refreshed in the background. schedule() replaces any work carrying TAG
 * with one periodic WorkManager job that first runs after a 15-minute delay and then every 15
 * minutes. Each run calls updateAllWidgets on the text and map widget providers.
 */
package com.mitador.spectre.widgets

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import timber.log.Timber

class WidgetLocationWorker(context: Context, workerParams: WorkerParameters): CoroutineWorker(context, workerParams) {

    companion object {
        const val TAG = "WidgetLocationWorker"

        @JvmStatic
        fun schedule(context: Context) {
            // Without cancelling by tag first, each call would add one more periodic job, because
            // enqueue does not replace existing work.
            cancel(context)
            Timber.tag(TAG).i("Scheduling widget location worker")

            // 15 minutes is the shortest interval WorkManager accepts for periodic work.
            val locationWorkRequest = PeriodicWorkRequest.Builder(
                WidgetLocationWorker::class.java,
                15, TimeUnit.MINUTES).setInitialDelay(
                15, TimeUnit.MINUTES).addTag(TAG).build()

            WorkManager.getInstance(context).enqueue(locationWorkRequest)
        }

        @JvmStatic
        fun cancel(context: Context) {
            Timber.tag(TAG).i( "Cancelling existing widget location work")
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
        }
    }

    override suspend fun doWork(): Result {
        TextLocationWidgetProvider.updateAllWidgets(applicationContext)
        MapLocationWidgetProvider.updateAllWidgets(applicationContext)
        return Result.success()
    }
}
