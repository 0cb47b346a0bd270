package com.mitador.spectre.analytics;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.mitador.spectre.bridge.RNSpectreCompanionPackage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;

import timber.log.Timber;

public class AnalyticsUtils {
    private static final String TAG = "AnalyticsUtils";

    /**
     * Get device's carrier information.
     *
     * @return The name of the mobile carrier (e.g. AT&T), if available.
     */
    public static String getCarrier() {
        // Returns null when no application context is available.
        Context context = RNSpectreCompanionPackage.getRNApplicationContext();

        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // May be an empty string when there is no registered network operator.
            return telephonyManager.getNetworkOperatorName();
        }
        return null;
    }

    /**
     * Get device's timezone information.
     *
     * @return The ID of the default timezone.
     */
    public static String getTimezone() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * Empty or null input gives "". Bytes use the platform default charset. An MD5 digest is 16
     * bytes, which Base64 encodes as 24 characters including "==" padding. The result is therefore
     * always cut to 20, dropping the padding and the last two data characters.
     */
    public static String hash(String forHashing) {
        if (TextUtils.isEmpty(forHashing)) return "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(forHashing.getBytes());
            String result = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            // cut the encoded digest to at most 20 characters
            if (result.length() > 20) {
                return result.substring(0, 20);
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            Timber.tag(TAG).w(e, "couldn't get MD5 algorithm");
        }
        // Also "" when MD5 is unavailable, which callers cannot tell apart from empty input.
        return "";
    }
}
