/*
 * Sends OkHttp requests with a bearer token taken from TokenVendingMachine, and retries once after
 * a token refresh when the server answers 401. fetch throws HTTPException for any status that is
 * still unsuccessful, and returns null if the refresh or the retry throws. safeFetch and
 * safeFetchJSON wrap fetch, turn exceptions into a logged null, and safeFetchJSON also parses JSON
 * bodies and closes the response itself. A single static OkHttpClient serves every call, and the
 * nested Builder gathers headers on the side and copies them in at build time.
 */
package com.mitador.spectre.auth;

import com.facebook.react.bridge.WritableMap;
import com.mitador.spectre.util.HttpUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class AuthenticatedFetch {

  private static final String TAG = AuthenticatedFetch.class.getSimpleName();
  private static OkHttpClient client = new OkHttpClient();

  private AuthenticatedFetch() {
    // Can't instantiate! Call static methods.
  }

  /**
   * On success, fetch returns an open response that the caller must close. For a 401 it closes the
   * first response, refreshes the token and sends the request exactly once more.
   */
  public static Response fetch(Request request) throws HTTPException, IOException {
    Timber.tag(TAG).d("--> %s %s", request.method(), request.url().toString());
    // Step 1: Send request with an auth token.
    Call call = client.newCall(authRequest(request));
    Response response = call.execute();
    Timber.tag(TAG).d("<-- %d %s", response.code(), request.url().toString());

    // Step 2: If we're logged out, we need to refresh the token and try it again.
    if (!response.isSuccessful() && response.code() == 401) {
      try {
        response.close();
        // refreshToken returns null without throwing when the endpoint rejects the refresh, so the
        // retry goes out with the unchanged stored token and any failure is reported in step 3.
        TokenVendingMachine.refreshToken();
        Timber.tag(TAG).d("--> %s %s", request.method(), request.url().toString());
        // authRequest reads the stored token again, so the retry carries the token written by
        // refreshToken.
        call = client.newCall(authRequest(request));
        response = call.execute();
        Timber.tag(TAG).d("<-- %d %s", response.code(), request.url().toString());
      } catch (Exception e) {
        Timber.tag(TAG).e(e, "Error fetching new token!");
        return null;
      }
    }

    // Step 3: If we're still not happy, that's an exception!
    if (!response.isSuccessful()) {
      // The code and message are read before close, so the response is released before the
      // exception leaves; a 403, for example, becomes HTTPException(403, message).
      int code = response.code();
      String message = response.message();
      response.close();
      throw new HTTPException(code, message);
    }

    return response;
  }

  /**
   * Every exception from fetch, including HTTPException, becomes a logged warning and null. A
   * non-null result is an open, successful response that the caller must close.
   */
  public static Response safeFetch(Request request) {
    try {
      return AuthenticatedFetch.fetch(request);
    } catch (Exception e) {
      Timber.tag(TAG).w(e, "Error with request: %s %s", request.method(), request.url());
    }
    return null;
  }

  /**
   * The parsed map is returned only for a successful JSON response; every other case gives null,
   * and finally closes the response on every path, including after parsing.
   */
  public static WritableMap safeFetchJSON(Request request) {
    Response response = null;
    try {
      response = AuthenticatedFetch.fetch(request);
      if (HttpUtils.isJSONResponse(response)) {
        return HttpUtils.parseJSONResponse(response);
      } else {
        return null;
      }
    } catch (Exception e) {
      Timber.tag(TAG).w(e, "Error with request: %s %s", request.method(), request.url());
      return null;
    } finally {
      if(response != null){
        Timber.tag(TAG).d("Closing out response...");
        response.close();
      }
    }
  }

  /**
   * addHeader appends rather than replaces, so a request that already has an Authorization header
   * is sent with both.
   */
  private static Request authRequest(Request request) {
    return request.newBuilder()
        .addHeader("Authorization", String.format("Bearer %s", TokenVendingMachine.getAuthToken()))
        .build();
  }

  /**
   * headers(), accept() and contentType() append to mHeaders instead of to the request, and
   * build() copies them over. Unlike Request.Builder.headers, calling headers() twice keeps both
   * sets.
   */
  public static class Builder extends Request.Builder {
    private Headers.Builder mHeaders;

    public Builder() {
      mHeaders = new Headers.Builder();
    }

    @Override
    public Builder headers(Headers headers) {
      for (Map.Entry<String, List<String>> entries : headers.toMultimap().entrySet()) {
        for (String value : entries.getValue()) {
          mHeaders.add(entries.getKey(), value);
        }
      }
      return this;
    }

    /**
     * A null type is ignored and leaves Accept unset; the same holds for contentType.
     */
    public Builder accept(String type) {
      if (type != null)
        mHeaders.add("Accept", type);
      return this;
    }

    public Builder contentType(String type) {
      if (type != null)
        mHeaders.add("Content-Type", type);
      return this;
    }

    @Override
    public Request build() {
      // Each collected header is appended with addHeader, so headers added directly before build()
      // are kept alongside them.
      Headers headers = mHeaders.build();
      for (int i = 0; i < headers.size(); i++) {
        addHeader(headers.name(i), headers.value(i));
      }
      return super.build();
    }
  }
}
