/*
 * Gson maps a JSON response into this class, with path, bucket and location required and gzip,
 * timestamp and id optional. isValid relies on getInvalidReason and logs the reason for the first
 * missing required field, checked in the order path, bucket, location.
 */
package com.mitador.spectre.auth;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import timber.log.Timber;

/**
 * POJO representation of the token vending machine's JSON response.
 */
public class TokenResponse {
  /**
   * Fields that are valid always have the keys:
   * - path
   * - bucket
   * - location
   * [gzip], [timestamp] and [id] are not required.
   */

  @SerializedName("path") private String path;
  @SerializedName("bucket") private String bucket;
  @SerializedName("location") private String location;

  /**
   * When the key is absent, gzip keeps the Java default, false.
   */
  @SerializedName("gzip") private boolean gzip;
  @SerializedName("timestamp") private String timestamp;
  @SerializedName("id") private String id;

  /**
   * Returns null when all three fields are present, and a null or empty string counts as missing.
   * If both path and bucket are missing, only path is reported.
   */
  public String getInvalidReason() {
    if (TextUtils.isEmpty(path)) {
      return "invalid token vending machine response: path missing";
    }
    if (TextUtils.isEmpty(bucket)) {
      return "invalid token vending machine response: bucket missing";
    }
    if (TextUtils.isEmpty(location)) {
      return "invalid token vending machine response: location missing";
    }
    return null;
  }

  public boolean isValid() {
    String invalidReason = getInvalidReason();
    if (null != invalidReason) {
      Timber.e(invalidReason);
      return false;
    } else {
      return true;
    }
  }

  /**
   * When id is absent or empty, a fixed placeholder is returned instead of null.
   */
  public String getId() {
    if(TextUtils.isEmpty(id)) {
      return "empty_reference_id";
    }else{
      return id;
    }
  }
  public String getPath() {
    return path;
  }
  public String getBucket() {
    return bucket;
  }
  public String getTimestamp() {
    return timestamp;
  }
  public String getLocation() {
      return location;
  }
}
