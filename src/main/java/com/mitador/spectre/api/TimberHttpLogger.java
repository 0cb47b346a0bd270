package com.mitador.spectre.api;

import okhttp3.logging.HttpLoggingInterceptor;
import timber.log.Timber;

/**
 * Timber compatible http logger for okhttp
 */
class TimberHttpLogger implements HttpLoggingInterceptor.Logger {
    @Override
    public void log(String message) {
        // Every OkHttp log line goes out at debug level under the "HTTP" tag.
        Timber.tag("HTTP").d(message);
    }
}
