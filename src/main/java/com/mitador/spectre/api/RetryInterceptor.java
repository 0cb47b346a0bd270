package com.mitador.spectre.api;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

/**
 * interceptor that retries a failed request if possible with a delay
 */
public class RetryInterceptor implements Interceptor {

    private static final long BACKOFF_TIME = TimeUnit.SECONDS.toMillis(1);

    private int mNumRetries;

    public RetryInterceptor(int numRetries) {
        // Zero is allowed and means a single attempt with no retry.
        if (numRetries < 0) {
            throw new IllegalArgumentException("num retires must be >= 0");
        }
        mNumRetries = numRetries;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        final Request request = chain.request();

        Response response = null;
        try {
            response = chain.proceed(request);
        } catch (final IOException e) {
            // if no retries specified then rethrow
            if (mNumRetries == 0) {
                throw e;
            }
        }

        // Responses that arrive but are not successful are retried too. With numRetries = 2 there
        // are at most 3 attempts and about 2 s of backoff.
        for (int i = 1; (response == null || !response.isSuccessful()) && i <= mNumRetries; i++) {
            Timber.d("network request (%s) not successful - retrying (%d/%d)",
                    request.url(), i, mNumRetries);

            // if running on worker thread, then backoff before retrying
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Timber.e("running on main thread - not able to backoff!");
            } else {
                try {
                    Thread.sleep(BACKOFF_TIME);
                } catch (final InterruptedException e) {
                    // The retry still goes ahead, just without the delay.
                    Timber.e(e, "unable to backoff for network request");
                }
            }

            // The unsuccessful response is closed before the next attempt replaces it.
            if (response != null) {
                response.close();
            }
            try {
                response = chain.proceed(request);
            } catch (final IOException e) {
                // ignore exceptions while retries remain; rethrow on the last one
                if (mNumRetries == i) {
                    throw e;
                }
            }
        }
        // Never null here, because a null response can only remain if the final attempt threw, and
        // that rethrows. It may still be an unsuccessful response.
        return response;
    }
}
