/*
 * Holds process-wide configuration in the single shared instance: key/value pairs loaded from a
 * per-environment asset file, feature and capability flag maps, debug-logging and log-analytics
 * switches kept in default SharedPreferences, and a widget URI. configureEnvironment must run
 * first, because it sets the weakly held context that persisting, restoring and both logging
 * switches read. It picks the environment, loads its asset, replants the logging trees and
 * restores the saved flags. Setting either flag map replaces its contents, writes both maps back
 * as JSON and posts an EventBus event so listeners can read them again.
 */
package com.mitador.spectre.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mitador.spectre.events.CapabilityFlagsUpdatedEvent;
import com.mitador.spectre.events.FeatureFlagsUpdatedEvent;
import com.mitador.spectre.logging.TreePlanter;
import com.mitador.spectre.workers.DebugLoggingWorker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class RelayConfig {

    private static final String TAG = RelayConfig.class.getSimpleName();

    private static final String LOG_ANALYTICS_KEY = "log_analytics_key";
    private static final String DEBUG_LOGGING_KEY = "debug_logging_key";
    private static final String FEATURE_HASH_KEY = "feature_hash_key";
    private static final String CAPABILITY_HASH_KEY = "capability_hash_key";
    /**
     * Eagerly created singleton that the static methods work on; the private constructor stops any
     * second instance.
     */
    public static final RelayConfig shared = new RelayConfig();

    /**
     * getEnv gives the lowercase string stored under the ENV preference and matched by parseEnv,
     * while the constant name (QA, PRO) is what isQa compares against.
     */
    public enum Env {
        QA("qa"),
        PRO("pro");

        private String env;

        Env(String env) {
            this.env = env;
        }

        public String getEnv() {
            return this.env;
        }
    }

    /**
     * Pairs from the current environment's asset, replaced on each load; Hashtable synchronizes
     * single get and put calls.
     */
    private Hashtable<String,String> map = new Hashtable<>();
    /**
     * Set only by configureEnvironment and held weakly so the singleton does not keep the context
     * alive; readers check get() for null.
     */
    private WeakReference<Context> weakContext;
    /**
     * Values are whatever the caller or Gson supplied, so after a restore JSON booleans come back
     * as Boolean and numbers as Double.
     */
    private HashMap<String, Object> featureMap = new HashMap<>();
    private HashMap<String, Object> capabilityMap = new HashMap<>();
    /**
     * Kept in memory only, so it is null after a process restart until setWidgetUrl runs.
     */
    private Uri widgetUrl;

    private RelayConfig() { }

    private void setContext(Context context) {
        weakContext = new WeakReference<>(context);
    }

    /**
     * Writes both maps, not just the changed one, so a call from setFeatures also rewrites the
     * capability JSON; apply() saves asynchronously. With no live context the maps stay in memory
     * only.
     */
    private void persistFeatures() {
        Context context = weakContext.get();
        if (context != null) {
            Gson gson = new Gson();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String flags = gson.toJson(shared.featureMap);
            prefs.edit().putString(FEATURE_HASH_KEY, flags).apply();

            flags = gson.toJson(shared.capabilityMap);
            prefs.edit().putString(CAPABILITY_HASH_KEY, flags).apply();
        } else {
            Log.e(TAG, "Unable to persist flags.");
        }
    }

    /**
     * Feeds the saved JSON back through setFeatures and setCapabilities, so a restore re-persists
     * and posts both update events; an empty or missing string skips that map.
     */
    private void restoreFeatures() {
        Context context = weakContext.get();
        if (context != null) {
            Gson gson = new Gson();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String flagsJson = prefs.getString(FEATURE_HASH_KEY, "");
            // Read both before restoring, since restoring persists both maps again.
            String capabilitiesJson = prefs.getString(CAPABILITY_HASH_KEY, "");

            if (!TextUtils.isEmpty(flagsJson)) {
                java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                HashMap<String, Object> flags = gson.fromJson(flagsJson, type);
                Log.i(TAG, "Restoring feature flags.");
                setFeatures(flags);
            }

            if (!TextUtils.isEmpty(capabilitiesJson)) {
                java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                HashMap<String, Object> flags = gson.fromJson(capabilitiesJson, type);
                Log.i(TAG, "Restoring capability flags.");
                setCapabilities(flags);
            }
        } else {
            Log.e(TAG, "Unable to restore flags.");
        }
    }

    /**
     * One key=value pair per trimmed line, split on the first '=' only: 'K=a=b' stores K as 'a=b',
     * while 'A = b' stores key 'A ' with value ' b' because the parts are not trimmed. Blank lines
     * and lines without '=' are skipped, and a later duplicate key overwrites an earlier one. Any
     * failure, including a missing asset, leaves the map empty rather than half filled.
     */
    private static void load(Context context, String name) {
        Log.i(TAG, String.format("Loading variables from: %s", name));

        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(name)))) {
            shared.map.clear();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                String[] pair = line.split("=", 2);

                if (pair.length == 2) {
                    shared.map.put(pair[0], pair[1]);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("Unable to load parameters for %s", name));
            shared.map.clear();
        }
    }

    /**
     * Returns null when the key is absent or no environment has loaded.
     */
    public static String env(String key) {
        return shared.map.get(key);
    }

    /**
     * Copies every loaded pair into a React Native map, all as strings.
     */
    public static WritableMap getValues() {
        WritableMap values = new WritableNativeMap();

        for(String key : shared.map.keySet()) {
            values.putString(key, shared.map.get(key));
        }

        return values;
    }

    public static void configureEnvironment(Context context) {
        configureEnvironment(context, null);
    }

    /**
     * An explicit env wins; otherwise the stored ENV preference is used, defaulting to pro on
     * first run. A stored string that matches no Env gives null, and the method returns before
     * loading, replanting or restoring. On success the choice is saved with commit(), which writes
     * synchronously before the flags are restored.
     */
    public static void configureEnvironment(Context context, @Nullable Env env) {
        shared.setContext(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String envStored = prefs.getString("ENV", Env.PRO.getEnv());
        Env storedEnvironment = parseEnv(envStored);
        env = env != null ? env : storedEnvironment;

        if (env == null) {
            Log.e(TAG, "Unable to change environment");
            return;
        } else if (env == Env.QA) {
            Log.i(TAG, "Setting environment to qa");
            RelayConfig.load(context, "env-qa.config");
        } else {
            Log.i(TAG, "Setting environment to pro");
            RelayConfig.load(context, "env-pro.config");
        }

        TreePlanter.plant(context);

        prefs.edit().putString("ENV", env.getEnv()).commit();

        // Restore persisted flags.
        shared.restoreFeatures();
    }

    /**
     * Matches getEnv strings exactly, so 'qa' gives QA while 'QA' or null gives null.
     */
    private static @Nullable Env parseEnv(String envString) {
        for(Env env : Env.values()) {
            if(env.getEnv().equals(envString)) return env;
        }

        return null;
    }

    /**
     * A null map changes nothing; otherwise old entries are cleared first, so keys absent from the
     * new map disappear instead of lingering.
     */
    public static void setCapabilities(@Nullable Map<String, Object> flags) {
        if (flags != null) {
            Log.i(TAG, String.format("Setting capabilities. Storing %s values.", flags.size()));
            shared.capabilityMap.clear();
            for (String key : flags.keySet()) {
                Object val = flags.get(key);
                Log.i(TAG, String.format("Key: %s, value: %s", key, val));
                shared.capabilityMap.put(key, val);
            }
            shared.persistFeatures();

            EventBus.getDefault().post(new CapabilityFlagsUpdatedEvent());
        }
    }

    /**
     * True only for a stored Boolean true; a missing key, a null value, or a non-Boolean such as
     * the string "true" or the number 1.0 gives false.
     */
    public static boolean isCapabilityEnabled(String featureName) {
        boolean isEnabled = false;
        try {
            Object flagObj = shared.capabilityMap.get(featureName);
            if (flagObj instanceof Boolean) {
                isEnabled = (Boolean) flagObj;
            }
        } catch (NullPointerException e) {}

        Log.v(TAG, String.format("Checking if capability '%s' is enabled (%s).", featureName, isEnabled));

        return isEnabled;
    }

    /**
     * Same clear, copy, persist and notify sequence as setCapabilities, applied to the feature
     * map.
     */
    public static void setFeatures(@Nullable Map<String, Object> flags) {
        if (flags != null) {
            Log.i(TAG, String.format("Setting features. Storing %s values.", flags.size()));
            shared.featureMap.clear();
            for (String key : flags.keySet()) {
                Object val = flags.get(key);
                Log.i(TAG, String.format("Key: %s, value: %s", key, val));
                shared.featureMap.put(key, val);
            }
            shared.persistFeatures();

            EventBus.getDefault().post(new FeatureFlagsUpdatedEvent());
        }
    }

    public static boolean isFeatureEnabled(String featureName) {
        boolean isEnabled = false;
        try {
            Object flagObj = shared.featureMap.get(featureName);
            if (flagObj instanceof Boolean) {
                isEnabled = (Boolean) flagObj;
            }
        } catch (NullPointerException e) {}

        Log.v(TAG, String.format("Checking if feature '%s' is enabled (%s).", featureName, isEnabled));

        return isEnabled;
    }

    /**
     * Raw value for flags that are not plain booleans, or null when the key is absent.
     */
    public static Object getFeature(String featureName) {
        Object flag = null;
        try {
            flag = shared.featureMap.get(featureName);
        } catch (NullPointerException e) {}

        return flag;
    }

    /**
     * Needs configureEnvironment to have run, since weakContext is only set there. Enabling stores
     * the current time in milliseconds as the marker and schedules DebugLoggingWorker with 4
     * hours; disabling removes the key. A call matching the current state changes nothing, not
     * even the trees.
     */
    public void enableDebugLogging(boolean enabled) {
        Context context = weakContext.get();

        if (context != null) {
            if (shared.isDebugLoggingEnabled() != enabled) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (enabled) {
                    Log.i(TAG, "Enabling debug logging");
                    prefs.edit().putLong(DEBUG_LOGGING_KEY, new Date().getTime()).apply();
                    DebugLoggingWorker.schedule(context, 4L, TimeUnit.HOURS, false);
                } else {
                    Log.i(TAG, "Disabling debug logging");
                    prefs.edit().remove(DEBUG_LOGGING_KEY).apply();
                }
                Timber.uprootAll(); // plant alone keeps trees while ENV is unchanged
                TreePlanter.plant(context);
            } else {
                Log.i(TAG, "Ignoring call to enableDebugLogging. Flag already set to: " + enabled);
            }
        } else {
            Log.w(TAG, "Unable to update debug logging.  Context is null.");
        }
    }

    /**
     * Enabled exactly when a timestamp is stored; with no live context this reads false.
     */
    public boolean isDebugLoggingEnabled() {
        return whenWasDebugLoggingEnabled() != null;
    }

    /**
     * Only flips the preference and leaves the logging trees alone; disabling removes the key
     * instead of storing false.
     */
    public void enableLogAnalytics(boolean enabled) {
        Context context = weakContext.get();

        if (context != null) {
            if (shared.isLogAnalyticsEnabled() != enabled) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (enabled) {
                    Log.i(TAG, "Enabling log analytics");
                    prefs.edit().putBoolean(LOG_ANALYTICS_KEY, true).apply();
                } else {
                    Log.i(TAG, "Disabling log analytics");
                    prefs.edit().remove(LOG_ANALYTICS_KEY).apply();
                }
            } else {
                Log.i(TAG, "Ignoring call to enableLogAnalytics. Flag already set to: " + enabled);
            }
        } else {
            Log.w(TAG, "Unable to update log analytics.  Context is null.");
        }
    }

    public boolean isLogAnalyticsEnabled() {
        Context context = weakContext.get();
        return context != null ? PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(LOG_ANALYTICS_KEY, false) : false;
    }

    /**
     * -1 stands for no stored timestamp; also returns null when the context is gone.
     */
    private Date whenWasDebugLoggingEnabled() {
        Date enabled = null;
        Context context = weakContext.get();

        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long debugEnabled = prefs.getLong(DEBUG_LOGGING_KEY,-1);

            if (debugEnabled != -1) {
                enabled = new Date(debugEnabled);
            }
        }

        return enabled;
    }

    /**
     * Compares the enum name 'QA' case-insensitively with the ENV entry of the loaded asset, not
     * the ENV preference, so it is true only when that file sets ENV to some casing of qa.
     */
    public static boolean isQa() {
        return Env.QA.toString().equalsIgnoreCase(RelayConfig.env("ENV"));
    }

    public static void setWidgetUrl(Uri widgetUrl) {
        RelayConfig.shared.widgetUrl = widgetUrl;
    }

    public static Uri getWidgetUrl() {
        return shared.widgetUrl;
    }
}
