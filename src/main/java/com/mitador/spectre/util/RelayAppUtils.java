/*
 * Parses millisecond-precision UTC timestamps and keeps a device id and a service line id in
 * static fields, backed by default SharedPreferences under "device_id" and "subscriber_id".
 */
package com.mitador.spectre.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import timber.log.Timber;

public class RelayAppUtils {

  private static String sDeviceId;
  private static String sServiceLineId;

  /**
   * The pattern has no zone, so the parser is set to UTC before every parse. Unparseable input
   * returns null. The parser is shared, so parses take turns.
   */
  private static DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

  /**
   * DateFormat.parse(String) accepts trailing text after the pattern and ignores it. Failures are
   * logged and give null.
   */
  public static synchronized Date parseUTCTimestamp(String ts) {
    Date result = null;

    try {
      sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      result = sDateFormat.parse(ts);
    } catch (Exception e) {
      Timber.e(e, "Unable to parse timestamp: '%s'", ts);
    }

    return result;
  }

  public static String getDeviceId(Context context, String defVal) {
    // The first read caches its result, including defVal when nothing is stored. Later calls
    // ignore their own defVal until setDeviceId replaces the cache.
    if (sDeviceId == null) {
      sDeviceId = PreferenceManager.getDefaultSharedPreferences(context)
          .getString("device_id", defVal);
    }

    return sDeviceId;
  }

  /**
   * The cache changes at once, while apply() writes to preferences in the background.
   */
  public static void setDeviceId(Context context, String deviceId) {
    sDeviceId = deviceId;
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString("device_id", deviceId)
        .apply();
  }


  public static String getServiceLineId(Context context, String defVal) {
    // Same caching as getDeviceId: a missing stored value caches the first defVal.
    if (sServiceLineId == null) {
      sServiceLineId = PreferenceManager.getDefaultSharedPreferences(context)
          .getString("subscriber_id", defVal);
    }

    return sServiceLineId;
  }

  public static void setServiceLineId(Context context, String serviceLineId) {
    sServiceLineId = serviceLineId;
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString("subscriber_id", serviceLineId)
        .apply();
  }
}
