/*
 * Adds an Authorization Bearer header to each outgoing request, using the token given at
 * construction or, if that is empty, the auth_token value from the default shared preferences.
 */
package com.mitador.spectre.ibot.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class AuthTokenInterceptor implements Interceptor {

    private Context mContext;
    private String overrideToken;

    public AuthTokenInterceptor(Context context) {
        mContext = context;
    }

    public AuthTokenInterceptor(Context context, String overrideToken) {
        mContext = context;
        this.overrideToken = overrideToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Preferences are read on every request, so a token saved later is picked up; if none is
        // stored, the header is "Bearer " with nothing after it.
        String authToken = (!TextUtils.isEmpty(overrideToken)) ? overrideToken :
                pref.getString("auth_token", "");

        // header() replaces any Authorization value the request already had.
        return chain.proceed(
                chain.request().newBuilder()
                        .header("Authorization", "Bearer " + authToken)
                        .build());
    }
}
