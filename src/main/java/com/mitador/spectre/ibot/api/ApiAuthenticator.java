/*
 * Answers OkHttp's 401 challenges by fetching a fresh token from TokenVendingMachine and resending
 * the request with a new Bearer header. Attempts are counted in a RetryCount header that travels
 * on each resent request, so the count lasts across calls without any field state.
 */
package com.mitador.spectre.ibot.api;

import android.text.TextUtils;

import com.mitador.spectre.auth.TokenVendingMachine;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;

import timber.log.Timber;

public class ApiAuthenticator implements Authenticator {

    private static final String TAG = "ApiAuthenticator";
    private static final int NUM_RETRIES = 3;

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        String retryCountStr = response.request().header("RetryCount");
        // An absent or empty header counts as zero, so a first challenge becomes attempt 1 and a
        // request marked "2" becomes attempt 3.
        int retryCount = (!TextUtils.isEmpty(retryCountStr)) ? Integer.valueOf(retryCountStr) : 0;
        retryCount++;
        // A request already marked "3" reaches 4 here and fails with "Too many retries: 3" instead
        // of being resent.
        if (retryCount > NUM_RETRIES) {
            throw new IOException("Too many retries: " + (retryCount - 1));
        }

        Timber.tag(TAG).d("Requesting authentication try %s: %s returned %s", retryCount,
                response.request().url(), response.code());

        // Requests to paths under /oauth are not retried, so their 401 goes back to the caller.
        if (response.request().url().encodedPath().startsWith("/oauth")) {
            Timber.tag(TAG).d("Ignoring request to authenticate oauth request.");
            return null;
        }
        String authToken = null;
        try {
            authToken = TokenVendingMachine.refreshToken();
        } catch (JSONException e) {
            Timber.tag(TAG).e(e, "Unable to refresh auth token");
        }
        if (authToken != null) {
            return response.request().newBuilder()
                    .header("Authorization", "Bearer " + authToken)
                    .header("RetryCount", String.format("%s", retryCount))
                    .build();
        } else {
            Timber.tag(TAG).w("auth token could not be retrieved");
        }
        Timber.tag(TAG).d("Authenticate returning default value.");
        // Returning null makes OkHttp stop retrying and hand the 401 response back to the caller.
        return null;
    }
}
