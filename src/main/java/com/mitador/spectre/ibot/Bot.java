/*
 * Keeps one process-wide websocket to an ibot session host and passes its incoming messages to
 * registered listeners. The static methods act on a single instance built by init; open, reconnect
 * and close only post codes to a private HandlerThread whose callback runs reOpenBotSocket or
 * _close, and sends are posted to that same thread. Each BotSocket reports through mListener,
 * which closes and ignores any socket that is no longer current, sets the open flag, starts
 * pinging, and on close refreshes the token for 401/403 and queues a reconnect with backoff. An
 * internal listener, added first, answers ping requests and schedules the next ping.
 */
package com.mitador.spectre.ibot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mitador.spectre.auth.HTTPException;
import com.mitador.spectre.auth.TokenVendingMachine;
import com.mitador.spectre.bridge.events.JSEventManager;
import com.mitador.spectre.ibot.api.BotMessage;
import com.mitador.spectre.ibot.api.Ibot;
import com.mitador.spectre.virtual.VirtualRelayController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONException;

import timber.log.Timber;

public class Bot {
    private static final String TAG = "Bot";

    /**
     * The two codes are 0x1000 and 0x1001, so removeMessages(MSG_REOPEN) never drops a queued
     * close.
     */
    private static final int MSG_REOPEN = 0x1000;
    private static final int MSG_CLOSE = (MSG_REOPEN | (1 << 0));
    /**
     * 240 seconds (240000 ms): the least gap handlePing allows between pings, and the delay before
     * the next ping after each ping response.
     */
    private static final int PING_TIMEOUT_SECONDS = 240;

    private BotSocket mBotSocket;
    private SharedPreferences mPrefs;
    private Handler mHandler;
    private AtomicBoolean isOpen = new AtomicBoolean(false);
    /**
     * Backoff delay in milliseconds for the next reconnect; -1 means none is in progress, so the
     * first close after an open retries with a delay of 0.
     */
    private AtomicLong lastRetryDelta = new AtomicLong(-1L);
    /**
     * Epoch millis of the last ping sent; starting at 0 lets the first handlePing pass its
     * 240-second check.
     */
    private AtomicLong lastPingTime = new AtomicLong(0L);
    private ArrayList<BotMessageListener> mListeners;
    private TelephonyManager telephonyManager; // Used to check if call active.

    private static Bot sInst;

    private Bot() {
        Timber.tag(TAG).v("Creating Bot...");
        HandlerThread handlerThread = new HandlerThread("Botinator");
        handlerThread.start();
        Handler.Callback cb = msg -> {
            switch (msg.what) {
                case MSG_REOPEN:
                    reOpenBotSocket();
                    break;
                case MSG_CLOSE:
                    _close();
                    break;
            }
            return true;
        };
        mHandler = new Handler(handlerThread.getLooper(), cb);
        // Instance field initializers, including mBotMessageListener declared further down, all
        // run before this body, so the list starts with that non-null ping listener.
        mListeners = new ArrayList<>(Collections.singletonList(mBotMessageListener));
    }

    public static void init(Context context) {
        Timber.tag(TAG).v("Initializing Bot...");
        try {
            // Only the first call builds the instance; later calls are ignored, along with any new
            // context they pass.
            if (sInst == null) {
                sInst = new Bot();
                sInst.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                sInst.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                VirtualRelayController.init(context);
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error initializing Bot");
        }
    }

    public static void reconnect() {
        if (sInst != null) {
            sInst.mHandler.sendEmptyMessage(MSG_REOPEN);
        }
    }

    public static void send(@NonNull BotMessage message) {
        if (sInst != null) {
            sInst._send(message);
        } else {
            Timber.tag(TAG).w("Unable to send message. Instance not configured.");
        }
    }

    public static void send(@NonNull String message) {
        if (sInst != null) {
            sInst._send(message);
        }
    }

    public static void addListener(@NonNull BotMessageListener listener) {
        if (sInst != null) {
            sInst.mListeners.add(listener);
        } else {
            Timber.tag(TAG).w("Unable to add listener. Instance not configured.");
        }
    }

    public static void removeListener(@NonNull BotMessageListener listener) {
        if (sInst != null) {
            sInst.mListeners.remove(listener);
        }
    }

    public static boolean isListenerRegistered(@NonNull BotMessageListener listener) {
        if (sInst != null) {
            return sInst.mListeners.contains(listener);
        }
        return false;
    }

    public static boolean isOpen() {
        return sInst != null && sInst.isOpen.get();
    }

    /**
     * True while the phone is ringing or off hook, that is any state other than CALL_STATE_IDLE;
     * false with no instance or no telephony service.
     */
    public static boolean isCallActive() {
        return sInst != null && sInst.telephonyManager != null && sInst.telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public static void close() {
        if (sInst != null) {
            sInst.mHandler.sendEmptyMessage(MSG_CLOSE);
        }
    }

    /**
     * isOpen stays false while a socket is still connecting, so a call in that window queues
     * another reopen, which closes that socket and starts over.
     */
    public static void open() {
        if (sInst != null) {
            if (!isOpen()) {
                sInst.mHandler.sendEmptyMessage(MSG_REOPEN);
            }
        }
    }

    private static HttpUrl.Builder createBotURL() {
        String host = null;
        String sessionId = null;

        if (sInst != null) {
            host = sInst.mPrefs.getString("ibot_host_all", null);
            sessionId = sInst.mPrefs.getString("session_id", null);
        }

        if (host == null) {
            Timber.tag(TAG).w("No ibot host set");
            return null;
        }

        if (sessionId == null) {
            sessionId = Ibot.getSessionId();
            if (sessionId == null) {
                Timber.tag(TAG).w("Failed to get sessionID");
                return null;
            }
        }

        HttpUrl.Builder uri = new HttpUrl.Builder();
        uri.scheme("https")
                .host(host)
                .addPathSegments(String.format("ibot/session/%s", sessionId))
                .addQueryParameter("token", TokenVendingMachine.getAuthToken())
                .addQueryParameter("cache_media", "true");
        return uri;
    }

    private void reOpenBotSocket() {
        Timber.tag(TAG).v("Re-opening WebSocket...");
        try {
            // Cleanup old WebSocket, if any.
            if (mBotSocket != null) {
                // The old socket keeps mListener, so any callback it still delivers fails
                // killWrongSocket's check and is dropped instead of triggering a reconnect.
                mBotSocket.close();
                mBotSocket = null;
                // Not open until the new socket's onOpen, so open() can try again if it never comes.
                isOpen.set(false);
                // Drops any queued reopen, such as a pending backoff retry, that would otherwise
                // replace the socket being built here.
                mHandler.removeMessages(MSG_REOPEN);
            }

            // Open WebSocket.
            HttpUrl.Builder builder = createBotURL();
            if (builder == null) {
                Timber.tag(TAG).w("Unable to create bot URL.");
                // Leaves mBotSocket null and schedules nothing; only a later open or reconnect
                // tries again.
                return;
            }
            Request.Builder rb = new Request.Builder().url(builder.build());

            String clusterHint = sInst.mPrefs.getString("cluster_hint", null);
            if (!TextUtils.isEmpty(clusterHint)) {
                rb.addHeader("X-Relay-Clustering-Hint", clusterHint);
            }
            mBotSocket = new BotSocket(rb.build(), mListener, mHandler);

        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error re-opening BotWebSocket.");
        }
    }

    private void _close() {
        try {
            if (mBotSocket != null) {
                // Detaching first means this socket's onClosed never reaches mListener, so no
                // reconnect is queued; handleClose runs directly instead, and only when a socket
                // existed.
                mBotSocket.setListener(null); // Clear the listeners of this websocket.
                mBotSocket.close();
                mBotSocket = null;
                mHandler.removeMessages(MSG_REOPEN);
                handleClose();
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error closing BotWebSocket.");
        }
    }

    private void _send(@NonNull final BotMessage message) {
        // Checked here on the caller's thread and again inside the posted task, since the socket
        // may be cleared or replaced before the task runs.
        if (mBotSocket == null) {
            Timber.tag(TAG).e("Unable to send '%s', bot socket isn't initialized.", message.getEventName().toString());
            return;
        }
        mHandler.post(() -> {
            if (mBotSocket != null) {
                mBotSocket.write(message);
            } else {
                Timber.tag(TAG).e("Unable to send '%s', bot socket is null", message.getEventName().toString());
            }
        });
    }

    private void _send(@NonNull final String message) {
        mHandler.post(() -> {
            if (mBotSocket != null) {
                mBotSocket.write(message);
            } else {
                Timber.tag(TAG).e("Unable to send message, bot socket is null");
            }
        });
    }

    private void handleClose() {
        isOpen.set(false);
        Timber.tag(TAG).v("WebSocket closed!!");
        JSEventManager.sendEvent("virtual_spectre_socket_closed", null);
    }

    private void handlePing() {
        if (!isOpen.get()) {
            Timber.tag(TAG).w("WebSocket not open.");
            return;
        }
        // Example: a ping stamped at 100000 ms and a check at 250000 ms give a gap of 150000,
        // under 240000, so nothing is sent. lastPingTime is not reset on close.
        if (System.currentTimeMillis() - lastPingTime.get() < TimeUnit.SECONDS.toMillis(PING_TIMEOUT_SECONDS)) {
            // A ping was sent recently; skip this one.
            return;
        }

        try {
            // The static send only posts the write to the handler thread, so lastPingTime is
            // stamped when the ping is queued.
            send(new BotMessage.Builder(BotMessage.EventName.PING_REQUEST_EVENT).build());
            lastPingTime.set(System.currentTimeMillis());
        } catch (Throwable throwable) {
            Timber.tag(TAG).w(throwable, "failure pinging ibot");
        }
    }

    private boolean killWrongSocket(@NonNull BotSocket botSocket) {
        // kills the socket if the socket is not the current socket.
       if (mBotSocket == null || !mBotSocket.equals(botSocket)) {
           // socket is not the current socket. close it and return true.
           botSocket.close();
           return true;
       }
       return false;
    }

    private final BotSocket.Listener mListener = new BotSocket.Listener() {
        @Override
        public void onOpen(@NonNull final BotSocket botSocket) {
            if (!killWrongSocket(botSocket)) {
                Timber.tag(TAG).v("Bot received onOpen!");
                isOpen.set(true);

                // Signal open
                JSEventManager.sendEvent("virtual_spectre_socket_opened", null);

                handlePing();
                // A later close then retries at once rather than continuing an earlier backoff.
                lastRetryDelta.set(-1L);
            }
        }

        @Override
        public void onMessage(@NonNull BotSocket botSocket, @NonNull final BotMessage message, @NonNull final String rawMessage) {
            if (!killWrongSocket(botSocket)) {
                // Iterates over a copy so a listener can add or remove listeners from inside
                // onMessage without a ConcurrentModificationException.
                for (BotMessageListener listener : new ArrayList<>(mListeners)) {
                    listener.onMessage(message, rawMessage);
                }
            }
        }

        @Override
        public void onClosed(@NonNull BotSocket botSocket, final int code) {
            if (!killWrongSocket(botSocket)) {
                Timber.tag(TAG).w("Bot got closed. Code: %d", code);
                handleClose();

                // For 401 and 403 the token refresh runs before any reconnect is queued, so the
                // next createBotURL call comes after it; a failed refresh is only logged.
                if (code == 401 || code == 403) {
                    try {
                        TokenVendingMachine.refreshToken();
                    } catch (IOException | JSONException e) {
                        Timber.tag(TAG).e(e, "Error refreshing token.");
                    }
                }

                // Backoff steps: -1 becomes 0, 0 becomes 1000, then doubling through 2000 and 4000
                // up to 64000, which doubles to 128000; at or above MAX_RETRY_DELTA the value
                // stays, so 128000 ms is the longest wait.
                long delta = lastRetryDelta.get();
                if (delta < 0) {
                    delta = 0L;
                } else if (delta == 0) {
                    delta = TimeUnit.SECONDS.toMillis(1L);
                } else if (delta < MAX_RETRY_DELTA) {
                    delta *= 2L;
                }

                // Get latest sessionID, then reconnect
                String oldSessionId = mPrefs.getString("session_id", null);
                String sessionId;
                try {
                    sessionId = Ibot.getSessionId();
                } catch (HTTPException e) {
                    Timber.tag(TAG).e(e, "Failed to get new session.");
                    // A 400 sends the stolen event and returns without queuing any reconnect,
                    // leaving lastRetryDelta as it was.
                    if (e.getCode() == 400) {
                        // Signal to user that the socket was stolen
                        JSEventManager.sendEvent("virtual_spectre_socket_stolen", null);
                        return;
                    }
                    // Other lookup failures reuse the stored id, which counts as the same session
                    // and so takes the backoff path.
                    sessionId = oldSessionId;
                }
                // A null id is treated like an unchanged one; the computed delay is saved only on
                // this path.
                if (sessionId == null || sessionId.equals(oldSessionId)) {
                    // Same session, backoff and keep trying.
                    lastRetryDelta.set(delta);
                    mHandler.sendEmptyMessageDelayed(MSG_REOPEN, delta);
                } else {
                    // New session, reopen immediately and reset backoff.
                    lastRetryDelta.set(-1L);
                    mHandler.sendEmptyMessage(MSG_REOPEN);
                }
            }
        }
    };

    private static final long MAX_RETRY_DELTA = TimeUnit.MINUTES.toMillis(2L);

    private final BotMessageListener mBotMessageListener = new BotMessageListener() {
        @Override
        public void onMessage(@NonNull final BotMessage message, @NonNull final String rawMessage) {
            switch (message.getEventName()) {
                case PING_REQUEST_EVENT:
                    send(new BotMessage.Builder(BotMessage.EventName.PING_RESPONSE_EVENT).build());
                    break;
                case PING_RESPONSE_EVENT:
                    // Each response schedules one handlePing 240 s later; unless another ping was
                    // stamped in between, the gap check then passes and a new ping goes out.
                    mHandler.postDelayed(() -> handlePing(), TimeUnit.SECONDS.toMillis(PING_TIMEOUT_SECONDS));
                    break;
            }
        }
    };

    public interface BotMessageListener {
        void onMessage(@NonNull final BotMessage message, @NonNull final String rawMessage);
    }
}
