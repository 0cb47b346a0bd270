package com.mitador.spectre.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mitador.spectre.logging.LogUploadWorker;
import com.mitador.spectre.util.RelayConfig;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Requests a manual log upload, then either switches debug logging off or schedules a later run
 * that will.
 */
public class DebugLoggingWorker extends Worker {

    public static final String TAG = "DebugLoggingWorker";

    private static final String DISABLE_LOGGING_KEY = "disable_logging_key";

    /**
     * Schedules a Debug Logging update with the provided input.
     *
     * @param context        system context
     * @param initialDelay   initial delay of work
     * @param timeUnit       TimeUnit of the initialDelay
     * @param disableLogging whether the work should shut down debug logging
     */
    public static void schedule(@NonNull Context context,
                                long initialDelay,
                                TimeUnit timeUnit,
                                boolean disableLogging) {
        Timber.tag(TAG).i("Scheduling debug logging update");

        OneTimeWorkRequest debugLoggingWork =
                new OneTimeWorkRequest.Builder(DebugLoggingWorker.class)
                        .setInitialDelay(initialDelay, timeUnit)
                        .addTag(TAG)
                        .setInputData(new Data.Builder()
                                .putBoolean(DISABLE_LOGGING_KEY, disableLogging)
                                .build())
                        .build();

        // Plain enqueue adds a new independent request each time, so repeated schedule calls queue
        // repeated runs.
        WorkManager.getInstance(context).enqueue(debugLoggingWork);
    }

    public DebugLoggingWorker(@NonNull Context context,
                              @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        if (inputData == null) {
            Timber.tag(TAG).e("Input data must not be null");
            return Result.failure();
        }

        Context context = this.getApplicationContext();

        // trigger a manual upload to ensure an upload will occur
        LogUploadWorker.requestManualUpload(context);

        // Disable logging and let existing uploader extract the logs
        boolean shouldDisable = inputData.getBoolean(DISABLE_LOGGING_KEY, true);
        // A missing flag reads as true, so input without the key shuts logging down instead of
        // rescheduling.
        if (shouldDisable) {
            Timber.tag(TAG).i("Completed final log pull and shutting down debug logging.");
            RelayConfig.shared.enableDebugLogging(false);
        } else {
            // Setup work to be done to disable debug logging after 20 hours
            Timber.tag(TAG).i("Completed initial log pull and scheduling shutdown work.");
            // The follow-up run passes true, so the chain ends after two runs: the initial pull
            // now, then the shutdown pull 20 hours later.
            schedule(context, 20, TimeUnit.HOURS, true);
        }

        return Result.success();
    }
}
