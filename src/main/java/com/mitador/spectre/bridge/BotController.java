/*
 * Exposes native connection, audio, token, notification, logging and analytics operations to React
 * Native JavaScript, mostly by handing each call to a static helper and settling a promise with
 * the result. Connection setup goes through initBotConnection. It compares the incoming host,
 * device, cookie and service-line values with the copies held in default SharedPreferences and
 * RelayAppUtils. On any change it stores the new values, fetches a session ID and reconnects;
 * otherwise it just opens the connection. logout closes the connection and clears the same keys.
 * initServices is static and initializes the native helpers in a fixed order, sending a device
 * capability report to analytics once, guarded by a preference flag.
 */
package com.mitador.spectre.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.mitador.spectre.analytics.AnalyticsListener;
import com.mitador.spectre.analytics.AnalyticsManager;
import com.mitador.spectre.analytics.events.AnalyticsEvent;
import com.mitador.spectre.audio.AudioCommon;
import com.mitador.spectre.audio.AudioRecorder;
import com.mitador.spectre.auth.HTTPException;
import com.mitador.spectre.auth.TokenVendingMachine;
import com.mitador.spectre.bridge.events.JSEventManager;
import com.mitador.spectre.events.StartCallEvent;
import com.mitador.spectre.events.UserLoginComplete;
import com.mitador.spectre.ibot.Bot;
import com.mitador.spectre.ibot.BotAppListener;
import com.mitador.spectre.ibot.BotLifeCycleManager;
import com.mitador.spectre.ibot.api.BotMessage;
import com.mitador.spectre.ibot.api.Ibot;
import com.mitador.spectre.services.CriticalNotificationService;
import com.mitador.spectre.util.CallUtils;
import com.mitador.spectre.util.Constants;
import com.mitador.spectre.util.DeviceUtils;
import com.mitador.spectre.util.EncryptionUtils;
import com.mitador.spectre.util.NotificationUtils;
import com.mitador.spectre.util.RelayAppUtils;
import com.mitador.spectre.util.RelayConfig;
import com.mitador.spectre.virtual.DailyFeedController;
import com.mitador.spectre.virtual.VirtualRelayController;
import com.mitador.spectre.widgets.DeviceAppWidgetProvider;
import com.mitador.spectre.widgets.WidgetLocationWorker;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Java bridge to Bot server interaction
 */
public class BotController extends ReactContextBaseJavaModule {
    /**
     * Name JavaScript uses to look this module up; getName returns it.
     */
    private static final String NAME = "BotController";
    /**
     * Default shared preferences, read and written by the connection, stay-alive and logout
     * methods; initServices opens the same store through its own context.
     */
    private final SharedPreferences prefs;

    public BotController(ReactApplicationContext reactContext) {
        super(reactContext);
        prefs = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Resolves with a new session ID when any of hosts, device ID, cookie or service-line ID
     * differs from the stored value, and with null when all four match. clusterHint is saved on a
     * change but is not compared. Example: stored hosts "a" and incoming hosts "b" take the change
     * branch even if everything else matches.
     */
    @ReactMethod
    public void initBotConnection(String hosts, String newDeviceId, String cookie, String newServiceLineId, String clusterHint, Promise promise) {
        // Stored values default to empty strings, so the receivers of compareTo are never null.
        // The incoming arguments must be non-null, because String.compareTo throws
        // NullPointerException on a null argument.
        String currentHosts = prefs.getString("ibot_host_all", "");
        String currentCookie = prefs.getString("cookie", "");
        String deviceId = RelayAppUtils.getDeviceId(getReactApplicationContext(), "");
        String serviceLineId = RelayAppUtils.getServiceLineId(getReactApplicationContext(), "");

        // Check parameters.
        if (currentHosts.compareTo(hosts) != 0 || deviceId.compareTo(newDeviceId) != 0 || currentCookie.compareTo(cookie) != 0 || serviceLineId.compareTo(newServiceLineId) != 0) {
            Timber.tag("BotController").v("Bot parameters changed.");

            // Store tokens in persistent prefs so they can be used to refresh
            // the Bot session id if it is changed.
            prefs.edit()
                    .putString("ibot_host_all", hosts)
                    .putString("cookie", cookie)
                    .putString("cluster_hint", clusterHint)
                    .apply();
            // The new parameters are saved before the session fetch. If the fetch then fails, a
            // retry with the same values finds nothing changed and only opens the connection.
            RelayAppUtils.setDeviceId(getReactApplicationContext(), newDeviceId);
            RelayAppUtils.setServiceLineId(getReactApplicationContext(), newServiceLineId);

            // Analytics account data follows every parameter change; logout resets it to
            // "unknown".
            AnalyticsManager.updateAccountData(newServiceLineId, newDeviceId);

            // Get a new session ID.
            String sessionId = null;
            try {
                sessionId = Ibot.getSessionId();
            } catch (HTTPException e) {
                Timber.tag("BotController").e(e, "Failed to get new session.");
                // HTTP 400 is reported under the fixed code failed-session-id so JavaScript can
                // tell it apart; other statuses reject with the exception itself.
                if (e.getCode() == 400) {
                    promise.reject("failed-session-id", "Unable to fetch a session ID.");
                } else {
                    promise.reject(e);
                }
                // The promise is already settled here, and returning keeps the login event and the
                // reconnect below from running.
                return;
            }

            // Session fetch may have failed silently.
            if (sessionId == null) {
                promise.reject(new Exception("Unable to fetch a session ID."));
                return;
            }

            Timber.tag("BotController").i("Sending user login complete event.");
            // UserLoginComplete is posted only on this change branch; a login with unchanged
            // parameters posts nothing.
            EventBus.getDefault().post(new UserLoginComplete());

            // Send the session ID back to the JS.
            promise.resolve(sessionId);

            // The promise is resolved before Bot.reconnect, so JavaScript gets the session ID
            // without waiting for the reconnect call.
            Bot.reconnect();
        } else {
            // Nothing changed.
            promise.resolve(null);
            Timber.tag("BotController").v("No Bot parameters changed, opening as normal.");
            // Unlike the change branch, this path opens the connection instead of reconnecting,
            // and it resolves null before doing so.
            Bot.open();
        }
    }

    @ReactMethod
    public void open() {
        Bot.open();
    }

    @ReactMethod
    public void close() {
        Bot.close();
    }

    @ReactMethod
    public void isOpen(Promise promise) {
        boolean isOpen = Bot.isOpen();
        promise.resolve(isOpen);
    }

    @ReactMethod
    public void getState(Promise promise) {
        String state;

        boolean isOpen = Bot.isOpen();

        // Incoming audio takes precedence over connection state, so the result is BUSY even when
        // the connection is closed.
        if (VirtualRelayController.hasAudioIncoming()) {
            state = "BUSY";
        } else if (isOpen) {
            state = "ONLINE";
        } else {
            state = "OFFLINE";
        }

        promise.resolve(state);
    }

    @ReactMethod
    public void isCallActive(Promise promise) {
        boolean isCallActive = Bot.isCallActive();
        promise.resolve(isCallActive);
    }

    @ReactMethod
    public void send(String msg) {
        Bot.send(msg);
    }

    @ReactMethod
    public void toggleDelayDisconnect(Promise promise) {
        // The flag defaults to true when unset, so the first toggle stores false and resolves
        // false.
        boolean stayAlive = prefs.getBoolean("PREF_STAY_ALIVE", true);
        stayAlive = !stayAlive; // Toggle disconnect.

        prefs.edit()
                .putBoolean("PREF_STAY_ALIVE", stayAlive)
                .apply();

        promise.resolve(stayAlive);
    }

    @ReactMethod
    public void getDelayDisconnect(Promise promise) {
        // Uses the same true default as the toggle, so the two methods agree before anything has
        // been written.
        boolean stayAlive = prefs.getBoolean("PREF_STAY_ALIVE", true);
        promise.resolve(stayAlive);
    }

    @ReactMethod
    public void feedPlayCurrent() {
        DailyFeedController.playCurrent();
    }

    @ReactMethod
    public void feedPlayRandom() {
        DailyFeedController.playRandom();
    }

    @ReactMethod
    public void startRecording() {
        int requestCode = 0;
        String permission = Manifest.permission.RECORD_AUDIO;

        int checkPermissionResult = ContextCompat.checkSelfPermission(getReactApplicationContext(), permission);

        // When the permission is not yet granted, this call only asks for it and does not start
        // recording.
        if (checkPermissionResult == PackageManager.PERMISSION_GRANTED) {
            VirtualRelayController.startRecording();
        } else {
            Activity activity = getCurrentActivity();

            // The permission request is made only from a PermissionAwareActivity. Otherwise,
            // including when there is no current activity, JavaScript is notified by an event
            // whose payload reason is no-record-permission.
            if (activity instanceof PermissionAwareActivity) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            } else {
                Timber.tag("BotController").e("Error getting activity to request record audio permission!");
                WritableMap errorPayload = new WritableNativeMap();
                errorPayload.putString("reason", "no-record-permission");
                JSEventManager.sendEvent("message-too-long", errorPayload);
            }
        }
    }

    @ReactMethod
    public void stopRecording() {
        VirtualRelayController.stopRecording();
    }

    @ReactMethod
    public void hasAudioIncoming(Promise promise) {
        Boolean result = VirtualRelayController.hasAudioIncoming();
        promise.resolve(result);
    }

    @ReactMethod
    public void isRecording(Promise promise) {
        Boolean result = AudioRecorder.isRecording();
        promise.resolve(result);
    }

    @ReactMethod
    public void getCurrentChannel(Promise promise) {
        // The stream description supplies the type and the logged ID, while the payload's
        // channel_id comes from getChannelId.
        BotMessage msg = VirtualRelayController.getStreamDesc();

        if (msg != null) {
            Timber.tag("BotController").i("Got current channel ID: %s", msg.getChannelId());

            WritableMap payload = new WritableNativeMap();
            payload.putString("channel_id", VirtualRelayController.getChannelId());
            payload.putString("type", msg.getChannelType());

            promise.resolve(payload);
        } else {
            Timber.tag("BotController").i("Unable to get current channel");
            // Resolves an empty map rather than null, so JavaScript can read fields without a null
            // check and finds them absent.
            promise.resolve(new WritableNativeMap());
        }
    }

    @ReactMethod
    public void publishEvent(String eventName, ReadableArray args) {
        // A null name or null args means nothing is published and no error is raised.
        if (eventName == null || args == null) {
            return;
        }

        JSEventManager.publishJSEvent(eventName, args);
    }

    /**
     * Runs the numbered steps in order. It takes no promise, so JavaScript gets no completion
     * signal.
     */
    @ReactMethod
    public void logout() {
        final Context context = getReactApplicationContext();

        // 1. Disconnect from Bot
        Bot.close();

        // 2. Clear device and user id
        RelayAppUtils.setDeviceId(context, null);
        // The preference reset that follows sets PREF_STAY_ALIVE back to true and the delay
        // duration to its default. Writing null removes each string key, so later reads fall back
        // to their defaults. For example, ibot_host_all reads "" afterwards, and the next
        // initBotConnection with real hosts takes the change branch.
        RelayAppUtils.setServiceLineId(context, null);

        // 2b. Reset stored session prefs.
        prefs.edit()
                .putLong("PREF_DELAY_DISCONNECT_DURATION", Constants.PREF_DEFAULTS.PREF_DELAY_DISCONNECT_DURATION)
                .putBoolean("PREF_STAY_ALIVE", true)
                .putString("session_id", null)
                .putString("auth_token", null)
                .putString("refresh_token", null)
                .putString("ibot_host_all", null)
                .putString("cluster_hint", null)
                .putBoolean("calling_initialized", false)
                .apply();

        // Reset analytics account data.
        AnalyticsManager.updateAccountData("unknown", "unknown");

        if (context != null) {
            // 3. Clear stored device data.
            DeviceUtils.clearAll(context);

            // 4. Clear all device manager notifications
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only those tied to the
            // connection.
            notificationManager.cancelAll();

            // 5. Clear previous device and user info from widgets.
            DeviceAppWidgetProvider.onLogout(context);

            // 6. Remove widget work request
            WidgetLocationWorker.cancel(context);
        }
    }

    /**
     * Any exception from TokenVendingMachine.initAuth becomes a promise rejection instead of
     * propagating out of the bridge call.
     */
    @ReactMethod
    public void initAuth(String authToken, String refreshToken, Promise promise) {
        try {
            Timber.tag("BotController").d("Initializing native auth...");
            TokenVendingMachine.initAuth(authToken, refreshToken);
            promise.resolve(null);
        } catch (Exception e) {
            Timber.tag("BotController").e(e, "Unexpected error initializing TVM.");
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getTokens(Promise promise) {
        String token = TokenVendingMachine.getAuthToken();
        String refreshToken = TokenVendingMachine.getRefreshToken();

        try {
            // Both tokens must be non-empty to resolve. A null token makes length() throw
            // NullPointerException, and the catch below turns that into a rejection.
            if (token.length() > 0 && refreshToken.length() > 0) {
                WritableMap payload = new WritableNativeMap();
                payload.putString("access_token", token);
                payload.putString("refresh_token", refreshToken);
                promise.resolve(payload);
            } else {
                promise.reject(new IllegalStateException("Token not available."));
            }
        } catch (Exception e) {
            Timber.tag("BotController").e(e, "Unexpected error getting token.");
            promise.reject(e);
        }
    }

    @ReactMethod
    public void refreshToken(Promise promise) {
        try {
            Timber.tag("BotController").d("Refreshing token...");
            // On success the same promise is passed to getTokens, which settles it. If the refresh
            // throws, the promise is rejected here and getTokens never runs.
            TokenVendingMachine.refreshToken();

            // Get the latest tokens and reply to the promise.
            getTokens(promise);
        } catch (Exception e) {
            Timber.tag("BotController").e(e, "Error refreshing token.");
            promise.reject(e);
        }
    }

    public static void initServices(Context context) {
        Timber.tag("BotController").d("initServices...");
        Ibot.init(context);
        TokenVendingMachine.init(context);
        Bot.init(context);
        AudioCommon.initAudio(context);
        BotLifeCycleManager.setContext(context);
        BotAppListener.init(context);
        AnalyticsListener.init();
        SharedPreferences analyticsPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Report the location capabilities of this device only once.
        if (!analyticsPrefs.getBoolean("HAS_REPORTED_LOCATION_CAPABILITIES", false)) {
            AnalyticsEvent geocoderAnalytics = new AnalyticsEvent("android_geocoder_ispresent");
            geocoderAnalytics.addAttribute("geocoder_ispresent", Geocoder.isPresent());

            // Get helpful information for debugging.
            geocoderAnalytics.addAttribute("android_version", Build.VERSION.RELEASE);
            geocoderAnalytics.addAttribute("device_model", Build.MODEL);
            geocoderAnalytics.addAttribute("device_brand", Build.BRAND);
            geocoderAnalytics.addAttribute("device_manufacturer", Build.MANUFACTURER);

            geocoderAnalytics.send();
            // The flag is written only after send() returns, so an exception while building or
            // sending the event leaves it false and the report is attempted again on the next
            // initServices.
            analyticsPrefs.edit().putBoolean("HAS_REPORTED_LOCATION_CAPABILITIES", true).apply();
        }
    }

    @ReactMethod
    public void pushSubscriberId(String subscriberId, Promise promise) {
        Timber.tag("BotController").d("Storing new subscriberId: %s", subscriberId);
        Context ctx = getReactApplicationContext();
        // Writes the same service-line ID that initBotConnection compares, so a later
        // initBotConnection passing this ID sees no service-line change.
        RelayAppUtils.setServiceLineId(ctx, subscriberId);
        promise.resolve(true);
    }

    @ReactMethod
    public void pushDeviceId(String deviceId, Promise promise) {
        Timber.tag("BotController").d("Storing new deviceId: %s", deviceId);
        Context ctx = getReactApplicationContext();
        // Likewise stores the device ID that initBotConnection compares against.
        RelayAppUtils.setDeviceId(ctx, deviceId);
        promise.resolve(true);
    }

    // Remove direct chat notifications for a conversation.
    @ReactMethod
    public void clearDirectChatNotifications(String conversationId) {
        Context context = getReactApplicationContext();
        NotificationUtils.dismissNotifications(context, conversationId);
    }

    @ReactMethod
    public void call(String deviceId, String deviceName) {
        Timber.tag("BotController").i("call called");
        // Posts a StartCallEvent and returns; any further handling is left to EventBus
        // subscribers.
        EventBus.getDefault().post(new StartCallEvent(deviceId, deviceName));
    }

    @ReactMethod
    public void isDeviceBlacklistedForCalling(Promise promise) {
        boolean result = CallUtils.isDeviceBlacklisted();
        promise.resolve(result);
    }

    @ReactMethod
    public void encrypt(String clearText, String sharedKey, Promise promise) {
        Timber.tag("BotController").d("Encrypting input");
        // EncryptionUtils.encrypt reports failure by returning null, which becomes the
        // encryption_failed rejection; decrypt below follows the same pattern.
        String cryptic = EncryptionUtils.encrypt(clearText, sharedKey);

        if (cryptic != null) {
            promise.resolve(cryptic);
        } else {
            promise.reject("encryption_failed", "Unable to encrypt input");
        }
    }

    @ReactMethod
    public void decrypt(String cryptic, String sharedKey, Promise promise) {
        Timber.tag("BotController").d("Decrypting: %s", cryptic);
        String clearText = EncryptionUtils.decrypt(cryptic, sharedKey);

        if (clearText != null) {
            promise.resolve(clearText);
        } else {
            promise.reject("decryption_failed", "Unable to decrypt encrypted string");
        }
    }

    /**
     * Shows the notification settings for the provided channelId.
     */
    @ReactMethod
    public void showNotificationSettings(String channelId, Promise promise) {
        Timber.tag("BotController").d("showNotificationSettings");
        ReactApplicationContext reactContext = getReactApplicationContext();
        boolean wasSuccessful = NotificationUtils.showNotificationSettings(reactContext, channelId);
        promise.resolve(wasSuccessful);
    }

    @ReactMethod
    public void isCriticalAlertPermissionGranted(Promise promise) {
        Timber.tag("BotController").d("isCriticalAlertPermissionGranted");
        ReactApplicationContext reactContext = getReactApplicationContext();

        if (reactContext != null) {
            boolean hasPermission = NotificationUtils.hasAccessNotificationPolicyPermission(reactContext);
            promise.resolve(hasPermission);
        } else {
            promise.reject("context-null", "Unable to check permission. Context is null.");
        }

    }

    @ReactMethod
    public void showAccessNotificationPolicySettings() {
        Timber.tag("BotController").d("showAccessNotificationPolicySettings");
        ReactApplicationContext context = getReactApplicationContext();

        if (context != null) {
            // The policy settings screen is shown only on API 23 (M) and later; older devices only
            // log a warning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationUtils.showAccessNotificationPolicySettings(context);
            } else {
                Timber.tag("BotController").w("Unable to show AccessNotificationPolicySettings. API minimum not met.");
            }

        } else {
            Timber.tag("BotController").w("Unable to show AccessNotificationPolicySettings. Context is null.");
        }
    }

    @ReactMethod
    public void showCriticalNotification(ReadableMap data) {
        Timber.tag("BotController").d("showCriticalNotification");
        ReactApplicationContext context = getReactApplicationContext();

        if (context != null) {
            CriticalNotificationService.show(context, data);
        }
    }

    @ReactMethod
    public void enableDebugLogging(boolean value) {
        Timber.tag("BotController").d("enableDebugLogging: %s", value);
        RelayConfig.shared.enableDebugLogging(value);

        // Cancel job if we're disabling debug logs.
        if (!value) {
            // Disabling also cancels WorkManager jobs tagged DebugLoggingWorker; enabling
            // schedules nothing here.
            WorkManager.getInstance(getReactApplicationContext()).cancelAllWorkByTag("DebugLoggingWorker");
        }
    }

    @ReactMethod
    public void isDebugLoggingEnabled(Promise promise) {
        boolean isEnabled = RelayConfig.shared.isDebugLoggingEnabled();
        promise.resolve(isEnabled);
        Timber.tag("BotController").d("isDebugLoggingEnabled: %s", isEnabled);
    }

    @ReactMethod
    public void enableLogAnalytics(boolean value) {
        Timber.tag("BotController").d("enableLogAnalytics: %s", value);
        RelayConfig.shared.enableLogAnalytics(value);
    }

    @ReactMethod
    public void isLogAnalyticsEnabled(Promise promise) {
        boolean isEnabled = RelayConfig.shared.isLogAnalyticsEnabled();
        promise.resolve(isEnabled);
        Timber.tag("BotController").d("isLogAnalyticsEnabled: %s", isEnabled);
    }

    @ReactMethod
    public void getWidgetUrl(Promise promise) {
        final Uri widgetUri = RelayConfig.getWidgetUrl();

        // The URL is read once: it is cleared before resolving, so a second call resolves "".
        // JavaScript receives "" rather than null when no URL is set.
        if (widgetUri != null) {
            // Clear out the url so it only gets read once.
            RelayConfig.setWidgetUrl(null);

            promise.resolve(widgetUri.toString());
            Timber.tag("BotController").d("getWidgetUrl: '%s'", widgetUri.toString());
        } else {
            promise.resolve("");
            Timber.tag("BotController").d("getWidgetUrl: 'null'");
        }
    }

    @ReactMethod
    public void enableTracking() {
        AnalyticsManager.enableTracking();
    }

    @ReactMethod
    public void disableTracking() {
        AnalyticsManager.disableTracking();
    }
}
