/*
 * Helpers for OkHttp responses: one checks whether the Content-Type header names JSON, the other
 * reads the whole body and converts it into a React Native WritableMap.
 */
package com.mitador.spectre.util;

import com.facebook.react.bridge.WritableMap;
import com.mitador.spectre.bridge.Convertinator;

import okhttp3.Response;

import timber.log.Timber;

public class HttpUtils {

  private static final String TAG = "HttpUtils";

  /**
   * Method names and content types as string constants; ContentType.NONE is null, meaning no
   * content type.
   */
  public interface Method {
    String GET = "GET";
    String POST = "POST";
    String PUT = "PUT";
    String DELETE = "DELETE";
  }

  public interface ContentType {
    String JSON = "application/json";
    String FORM = "application/x-www-form-urlencoded";
    String NONE = null;
  }

  public static boolean isJSONResponse(Response response) {
    // The media type, ignoring case and any parameters such as a charset. A missing header gives
    // false.
    String contentType = response.headers().get("content-type");
    return contentType != null && ContentType.JSON.equalsIgnoreCase(contentType.split(";")[0].trim());
  }

  /**
   * Reads the full body as a string and closes the response once parsing succeeds. Any exception
   * is logged and gives null.
   */
  public static WritableMap parseJSONResponse(Response response) {
    try {
      WritableMap body = Convertinator.fromString(response.body().string());
      response.close();
      return body;
    } catch (Exception e) {
      Timber.tag(TAG).e(e, "Error parsing JSON content.");
      return null;
    }
  }

}
