package com.mitador.spectre.companion;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mitador.spectre.ibot.BotService;
import com.mitador.spectre.location.LocationUpdatesService;
import com.mitador.spectre.util.CallUtils;
import com.mitador.spectre.util.RelayConfig;
import com.mitador.spectre.virtual.VirtualRelayController;

import io.invertase.firebase.common.SharedUtils;

import java.util.Map;

import timber.log.Timber;

/**
 * Firebase messaging entry point. It rebroadcasts token refreshes and messages over
 * LocalBroadcastManager, and handles some data messages itself when the app is not in the
 * foreground.
 */
public class RelayFCMService extends FirebaseMessagingService {
    private static final String TAG = "RelayFCMService";
    public static final String MESSAGE_EVENT = "messaging-message";
    public static final String REMOTE_NOTIFICATION_EVENT = "notifications-remote-notification";
    public static final String NEW_TOKEN_EVENT = "messaging-token-refresh";

    @Override
    public void onNewToken(String token) {
        Timber.tag(TAG).d("onNewToken event received");
        // The new token string is not attached, so receivers only learn that a refresh happened.
        Intent intent = new Intent(NEW_TOKEN_EVENT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.tag(TAG).i("Received notification (P:%s,OP:%s) %s", getPriority(remoteMessage.getPriority()),
            getPriority(remoteMessage.getOriginalPriority()), remoteMessage.getData().toString());
        rnFirebaseHandler(remoteMessage);
    }

    /**
     * Branch order matters. Notification payloads and any message arriving while in the foreground
     * are rebroadcast first, so the type checks below only see background data messages. A
     * call_start received in the foreground is rebroadcast, not injected.
     */
    private void rnFirebaseHandler(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // type may be null when the key is absent; the literal-first equalsIgnoreCase calls below
        // then simply return false.
        String type = data.get("type");

        if (remoteMessage.getNotification() != null) {
            // Notification message payload
            Intent intent = new Intent(REMOTE_NOTIFICATION_EVENT);
            intent.putExtra("notification", remoteMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (SharedUtils.isAppInForeground(this.getApplicationContext())) {
            // Data message payload
            Intent intent = new Intent(MESSAGE_EVENT);
            intent.putExtra("message", remoteMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if ("deviceinfo_request_event".equalsIgnoreCase(type)) {
            Timber.tag(TAG).i("Received device info request notification.");
            LocationUpdatesService.launchLocationUpdateService(this);
        } else if (data.containsValue("call_start")) {
            Timber.tag(TAG).i("Received call start notification.");
            if (RelayConfig.isFeatureEnabled("calling")) {
                // Inbound calls are only injected on API 26 (O) and above; older devices log and
                // drop the event.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VirtualRelayController.stopAudioFunctionality();
                    BotService.startForegroundServiceForBackgroundAudio(getApplicationContext());
                    Uri address = new Uri.Builder()
                                  .scheme("relay")
                                  .authority(data.get("user_id"))
                                  .appendEncodedPath(data.get("device_name"))
                                  .build();
                    CallUtils.injectInboundCall(getApplicationContext(), address);
                } else {
                    Timber.tag(TAG).w("Ignoring incoming call. Minimum API level not met.");
                }
            } else {
                Timber.tag(TAG).i("The calling feature is not enabled for this account. Ignoring call start event.");
            }
        } else if ("background_audio".equalsIgnoreCase(type) && RelayConfig.isFeatureEnabled("background_audio")) {
            Timber.tag(TAG).i("Received background audio push notification.");
            Context context = getApplicationContext();
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            // The permission is checked first because TelecomManager.isInCall requires
            // READ_PHONE_STATE.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Timber.tag(TAG).w("User has denied permission to read phone state. Skipping playback of live audio.");
            } else if (!telecomManager.isInCall()) {
                Timber.tag(TAG).d("Received background audio push notification. Starting service.");
                BotService.startForegroundServiceForBackgroundAudio(context);
            } else {
                Timber.tag(TAG).i("Call is active, skipping background audio.");
            }
        } else {
            Timber.tag(TAG).d("dropping message", remoteMessage);
        }
    }

    /**
     * Maps FCM priority constants to log labels; any other value yields "UNKNOWN".
     */
    private String getPriority(int priority) {
        if (priority == RemoteMessage.PRIORITY_HIGH) {
            return "HIGH";
        } else if (priority == RemoteMessage.PRIORITY_NORMAL) {
            return "NORMAL";
        }
        return "UNKNOWN";
    }
}
