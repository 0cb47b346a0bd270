/*
 * Wraps one OkHttp WebSocket per instance. The constructor starts connecting at once through a
 * client shared by all instances, which has short timeouts, no pings and no retry on connection
 * failure. OkHttp delivers events on its own threads. Each incoming text frame is parsed by Gson
 * into a BotMessage, logged, and posted with its raw text to the Listener on the caller's Handler.
 * Open and close are posted the same way, and a failure is reported as onClosed with the HTTP
 * status or 0. Binary frames are ignored. Outgoing messages are serialised to JSON or sent as raw
 * strings.
 */
package com.mitador.spectre.ibot;

import android.os.Handler;

import com.google.gson.Gson;
import com.mitador.spectre.ibot.api.BotMessage;
import com.mitador.spectre.util.RelayConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import timber.log.Timber;

class BotSocket {
    private static final String TAG = "BotSocket";
    private static final boolean LOG_VERBOSE_MESSAGE_TYPES = false;
    private static final boolean LOG_VERBOSE_MESSAGE_CONTENT = false;
    /**
     * Event names whose log lines are suppressed unless the verbose flags are true.
     */
    private static final ArrayList<BotMessage.EventName> verboseEventNames =
            new ArrayList<>(Arrays.asList(BotMessage.EventName.SPEECH_AUDIO_ACK_EVENT, BotMessage.EventName.SPEECH_AUDIO_EVENT));
    /**
     * Evaluated once at class load; true only when the configured ENV equals the QA name, ignoring
     * case.
     */
    private static final boolean LOG_MESSAGE_CONTENT = RelayConfig.Env.QA.toString().equalsIgnoreCase(RelayConfig.env("ENV"));

    private Listener mListener;
    private Handler mHandler;
    private Gson mGson = new Gson();

    /**
     * Shared by every socket, so all of them use one connection pool and one set of threads.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.SECONDS)
            .pingInterval(0, TimeUnit.SECONDS) // will turn off pings
            .retryOnConnectionFailure(false)
            .build();
    private WebSocket mWebSocket;
    private WebSocketListener mWebSocketListener = new WebSocketListener() {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Moves the callback onto the Handler's thread; the null check runs there, so a
            // listener cleared with setListener(null) before the post runs is not called.
            mHandler.post(() -> {
                if(mListener != null)
                {
                    Timber.tag(TAG).i("WebSocket opened");
                    mListener.onOpen(BotSocket.this);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
               // Gson returns null for empty input, and malformed JSON throws into the catch
               // below; either way the frame is dropped with a log line.
               final BotMessage message = mGson.fromJson(text, BotMessage.class);
               if (message == null) {
                   Timber.tag(TAG).e("No message parsed. Ignoring...");
                   return;
               }
               logMessage(message.getEventName(),text, false);
               mHandler.post(() -> {
                  if (mListener != null) {
                      mListener.onMessage(BotSocket.this, message, text);
                  }
               });
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Error on message");
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Timber.tag(TAG).d("Received binary message. Ignoring...");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Echoes the peer's close code to finish the close handshake; onClosed follows.
            webSocket.close(code, null);
            Timber.tag(TAG).i("WebSocket closing code: %d  reason: %s", code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, final int code, String reason) {
            Timber.tag(TAG).i("WebSocket closed");
            mHandler.post(() -> {
                if(mListener != null)
                {
                    mListener.onClosed(BotSocket.this, code);
                }
            });
        }

        /**
         * Invoked when the web socket fails. Reports a close to the listener with the HTTP
         * status code of the response, or 0 if there is none.
         */
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Timber.tag(TAG).e(t, "Encountered error.");
            // A handshake rejected with 401 reports 401; a dropped connection with no response
            // reports 0.
            final int statusCode = response != null ? response.code() : 0;
            mHandler.post(() -> {
                if(mListener != null)
                {
                    mListener.onClosed(BotSocket.this, statusCode);
                }
            });

        }
    };

    BotSocket(Request request, Listener listener, Handler handler) {
        Timber.tag(TAG).i("Opening WebSocket with URL: %s", request.url());
        mListener = listener;
        mHandler = handler;
        // Connects asynchronously; onOpen or onFailure arrives later on the Handler.
        mWebSocket = client.newWebSocket(request, mWebSocketListener);
    }

    void close() {
        // 1000 is the WebSocket normal-closure code.
        mWebSocket.close(1000, null);
    }

    void setListener(Listener listener)
    {
        mListener = listener;
    }

    void write(BotMessage message) {
        try {
            final String content = mGson.toJson(message);
            Timber.tag(TAG).v("write message: %s", content);
            // No text is passed, so send logs carry the event name but no content.
            logMessage(message.getEventName(), null,true);
            mWebSocket.send(content);
        } catch (Exception e) {
            Timber.tag(TAG).e(e,"Error sending message.");
        }
    }

    void write(String message) {
        Timber.tag(TAG).d("Sent -->: unknown string message");
        if (LOG_MESSAGE_CONTENT)
            Timber.tag(TAG).d("Content: %s", message);
        mWebSocket.send(message);
    }

    private void logMessage(BotMessage.EventName eventName, String message, boolean isSending) {
        // With both flags false, SPEECH_AUDIO_EVENT logs nothing, while any other event logs its
        // direction and name, plus content when debug logging is enabled in RelayConfig.
        if (LOG_VERBOSE_MESSAGE_TYPES || !verboseEventNames.contains(eventName)) {
            final String direction = isSending ? "Sent -->: " : "Received <--: ";
            Timber.tag(TAG).i(direction + "%s", eventName);

            if ((LOG_VERBOSE_MESSAGE_CONTENT || !verboseEventNames.contains(eventName))
                    && RelayConfig.shared.isDebugLoggingEnabled()) {
                Timber.tag(TAG).i("Content: %s", message);
            }
        }
    }

    private boolean isAudioMessage(BotMessage.EventName eventName) {
        return BotMessage.EventName.SPEECH_AUDIO_EVENT.equals(eventName)
                || BotMessage.EventName.SPEECH_START_EVENT.equals(eventName)
                || BotMessage.EventName.SPEECH_END_EVENT.equals(eventName);
    }

    /**
     * Every callback is delivered on the Handler passed to the constructor.
     */
    public interface Listener{
        void onOpen(BotSocket botSocket);
        void onClosed(BotSocket botSocket, int statusCode);
        void onMessage(BotSocket botSocket, BotMessage message, String rawMessage);
    }
}
