/*
 * Keeps the auth and refresh tokens in the default SharedPreferences and renews the auth token by
 * posting a refresh_token grant to the OAuth2 token endpoint. init must supply a Context before
 * any other method runs; only initAuth checks for it. refreshToken is synchronized, so concurrent
 * refreshes run one at a time, and it stores a new token only from a successful JSON response.
 */
package com.mitador.spectre.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.mitador.spectre.bridge.Convertinator;
import com.mitador.spectre.util.HttpUtils;
import com.mitador.spectre.util.RelayConfig;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

import timber.log.Timber;

/**
 * Stores the auth and refresh tokens and refreshes the auth token
 * through the OAuth2 token endpoint.
 */
public class TokenVendingMachine {
  private static final String TAG = TokenVendingMachine.class.getSimpleName();
  private static Context sContext = null;

  public static void init(Context context) {
    sContext = context;
  }

  /**
   * Both tokens are written in one apply(), so later reads in this process see them at once.
   */
  public static void initAuth(String authToken, String refreshToken) {
    if (sContext == null) {
      throw new IllegalStateException("No context given!");
    }
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sContext);
    pref.edit().putString("auth_token", authToken).putString("refresh_token", refreshToken).apply();
  }

  public static String getAuthToken() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sContext);
    // Returns an empty string, not null, when nothing is stored, and isLoggedIn treats that as
    // logged out.
    return pref.getString("auth_token", "");
  }

  public static String getRefreshToken() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sContext);
    return pref.getString("refresh_token", "");
  }

  /**
   * Returns the new access token, or null for a non-2xx or non-JSON response. It throws
   * IOException on network failure and JSONException when the body lacks access_token.
   */
  public static synchronized String refreshToken() throws IOException, JSONException {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sContext);
    String refreshToken = pref.getString("refresh_token", "");
    String accessToken = null;
    // The cluster hint is optional, and no method here writes it.
    String clusterHint = pref.getString("cluster_hint", null);

    // Build Auth Header
    String creds = RelayConfig.env("AUTH_CLIENT_ID") + ":" + RelayConfig.env("AUTH_CLIENT_SECRET");
    // The client id and secret, joined by a colon, are Base64-encoded for the HTTP Basic header.
    // NO_WRAP keeps line breaks out of the header value.
    byte[] b = creds.getBytes();
    String base64creds = Base64.encodeToString(b, 0, b.length, Base64.NO_WRAP );

    // A separate client and a plain Request.Builder are used, so this request carries no Bearer
    // header.
    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

    FormBody formBody = new FormBody.Builder()
        .add("grant_type", "refresh_token")
        .add("refresh_token", refreshToken)
        .build();

    Headers.Builder headers = new Headers.Builder()
        .add("Accept", "application/json")
        .add("Content-Type", "application/x-www-form-urlencoded")
        .add("Authorization", String.format("Basic %s", base64creds));

    if (!TextUtils.isEmpty(clusterHint)) {
      headers.add("X-Relay-Clustering-Hint", clusterHint);
    }

    // HttpUrl.parse returns null for a malformed AUTH_URL, in which case newBuilder throws
    // NullPointerException.
    HttpUrl.Builder urlBuilder = HttpUrl.parse(String.format("%s/oauth2/token", RelayConfig.env("AUTH_URL"))).newBuilder();

    Request request = new Request.Builder()
        .url(urlBuilder.build())
        .post(formBody)
        .headers(headers.build())
        .build();

    OkHttpClient client = clientBuilder.build();
    Response response = client.newCall(request).execute();

    if(response.isSuccessful()){
      // The body is read before the media-type check because string() consumes it.
      String bodyString = response.body().string();
      // The token is stored only when the media type is "application/json", with or without
      // parameters such as a charset. Any other value leaves accessToken null.
      if(HttpUtils.isJSONResponse(response)){
        accessToken = Convertinator.fromString(bodyString).getString("access_token");
        // Only access_token is stored, and the stored refresh token stays unchanged.
        pref.edit().putString("auth_token", accessToken).apply();
      }
    }else{
      Timber.tag(TAG).d("Token refresh failed (%s). %s", response.code(), response.message());
    }

    response.close();
    // The new token, or null if it couldn't be refreshed
    return accessToken;
  }

  /**
   * Being logged in means only that a non-empty auth token is stored; its expiry is not checked.
   */
  public static boolean isLoggedIn() {
    return !TextUtils.isEmpty(TokenVendingMachine.getAuthToken());
  }
}
