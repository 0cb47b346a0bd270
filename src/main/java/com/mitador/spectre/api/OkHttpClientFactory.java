package com.mitador.spectre.api;

import android.content.Context;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

/**
 * factory for creating http client builders
 */
public class OkHttpClientFactory {

    private static final HttpLoggingInterceptor.Level DEFAULT_LOGGING_LEVEL = HttpLoggingInterceptor.Level.BASIC;
    private static final HttpLoggingInterceptor sLogger =
            new HttpLoggingInterceptor(new TimberHttpLogger()).setLevel(DEFAULT_LOGGING_LEVEL);

    /**
     * Every builder from get() derives from this client, so all created clients share sLogger and
     * this client's connection pool and dispatcher.
     */
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .addInterceptor(sLogger)
            .build();

    private static Interceptor sExternalInterceptor;

    /**
     * sets the logging level of the interceptor
     */
    public static void setLoggingLevel(HttpLoggingInterceptor.Level level) {
        // Changes the level on the one shared interceptor, so it affects clients already built as
        // well as later ones.
        sLogger.setLevel(level);
    }

    /**
     * sets an interceptor that will be placed first in the interceptor list of created clients
     */
    public static void setExternalInterceptor(Interceptor httpRequestInterceptor) {
        sExternalInterceptor = httpRequestInterceptor;
    }

    /**
     * creates an http client builder
     *
     * @param context    application context
     * @param numRetries number of retries for failed requests
     */
    public static OkHttpClient.Builder get(final Context context,
                                           int numRetries) {
        Timber.d("creating http client with params {num_retries=%d}", numRetries);

        // create from shared client, but modify interceptors
        final OkHttpClient.Builder builder = sClient.newBuilder();
        // place retry interceptor ahead of the logging interceptor
        builder.interceptors().add(0, new RetryInterceptor(numRetries));
        if (sExternalInterceptor != null) {
            // Inserted ahead of the retry interceptor, so it runs once per call, outside the
            // retries. The logger stays last and sees every attempt.
            builder.interceptors().add(0, sExternalInterceptor);
        }
        return builder;
    }
}
