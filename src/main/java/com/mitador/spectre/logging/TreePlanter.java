/*
 * Installs the Timber trees that match the configured environment, doing nothing when trees
 * already exist and the environment has not changed since the last call.
 */
package com.mitador.spectre.logging;

import android.content.Context;
import android.util.Log;

import com.mitador.spectre.util.RelayConfig;

import timber.log.Timber;

public class TreePlanter {

    /**
     * Holds the environment used at the last planting.
     */
    private static String sEnv = "";

    public static void plant(Context context) {
        boolean alreadyPlanted = (Timber.treeCount() > 0);
        String configuredEnv = RelayConfig.env("ENV");

        if (!alreadyPlanted || !sEnv.equalsIgnoreCase(configuredEnv)) {
            Timber.uprootAll();

            // QA gets console output plus file logging at DEBUG; any other environment gets
            // Crashlytics at INFO and file logging at DEBUG or INFO depending on the debug-logging
            // flag.
            if(RelayConfig.Env.QA.toString().equalsIgnoreCase(configuredEnv)){
                Timber.plant(new Timber.DebugTree());
                Timber.plant(new FileLoggingTree(context, Log.DEBUG));
            } else {
                Timber.plant(new CrashlyticsErrorReportingTree(context, Log.INFO));
                Timber.plant(new FileLoggingTree(context, RelayConfig.shared.isDebugLoggingEnabled() ? Log.DEBUG : Log.INFO));
            }

            sEnv = configuredEnv;
        }
    }
}
