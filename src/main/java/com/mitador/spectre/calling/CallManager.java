/*
 * Coordinates relay audio calls between the Android telecom connection service, the app's event
 * bus, a bot message channel and a peer connection that carries the audio. A single lazily created
 * instance is wired up by initialize, which keeps only weak references to the application context
 * and registers for both event bus and bot messages. Outgoing calls start from a StartCallEvent on
 * a background thread, while incoming ones arrive as bot call-start messages and are handed to the
 * telecom system. Bot SDP messages then create the peer connection and swap offers and answers,
 * state messages drive the connection service through intents with named actions, and decline or
 * hangup close the peer connection and send a nack with a reason.
 */
package com.mitador.spectre.calling;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.telecom.Connection;

import com.mitador.spectre.calling.sdk.CallEndReason;
import com.mitador.spectre.calling.sdk.RwPeerConnection;
import com.mitador.spectre.calling.sdk.RwPeerConnectionFactory;
import com.mitador.spectre.companion.R;
import com.mitador.spectre.events.CallConnectedEvent;
import com.mitador.spectre.events.EndCallEvent;
import com.mitador.spectre.events.StartCallEvent;
import com.mitador.spectre.ibot.Bot;
import com.mitador.spectre.ibot.api.BotMessage;
import com.mitador.spectre.util.CallUtils;
import com.mitador.spectre.util.RelayConfig;
import com.mitador.spectre.virtual.VirtualRelayController;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.SessionDescription;

import timber.log.Timber;

/**
 * Receives bot traffic through onMessage; the peer connection field is the only per-call state,
 * set during the first SDP exchange and cleared by closePeerConnection.
 */
public class CallManager implements Bot.BotMessageListener {

    private static String TAG = "CallManager";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CallManager sInstance;

    /**
     * Weak references keep this singleton from holding the context or service alive; the getters
     * return null before they are set or after collection, so every caller checks for null.
     */
    private WeakReference<Context> mWeakContext;
    private WeakReference<RelayConnectionService> mWeakConnectionService;

    /**
     * Read from bot callbacks and the event bus background thread, so methods copy it to a local
     * before use; decline and hangup rely on its presence to decide whether a nack is sent, and
     * hasCallFailed treats null as failure.
     */
    private RwPeerConnection peerConnection;

    private CallManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CallManager getInstance() {
        if (sInstance == null) {
            Timber.tag(TAG).d("Creating instance of CallManager");
            sInstance = new CallManager();
        }

        return sInstance;
    }

    /**
     * Can be called more than once: the registration checks stop duplicate event bus and bot
     * listeners, and a null context leaves any earlier stored context in place.
     */
    public synchronized void initialize(Context context) {

        if (context != null) {
            // The application context is stored rather than the one passed in, so an activity
            // given here is not the context that is kept.
            mWeakContext = new WeakReference<>(context.getApplicationContext());
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            Timber.tag(TAG).d("Adding EventBus listener.");
            EventBus.getDefault().register(this);
        } else {
            Timber.tag(TAG).v("EventBus listener already registered.");
        }

        if (!Bot.isListenerRegistered(this)) {
            Timber.tag(TAG).d("Adding Bot listener.");
            Bot.addListener(this);
        } else {
            Timber.tag(TAG).v("Bot listener already registered.");
        }
    }

    /**
     * Runs on an event bus background thread, so the sleeping wait below does not block the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onStartCallEvent(StartCallEvent event) {
        Context context = getContext();

        if (context == null) {
            Timber.tag(TAG).e("Unable to place call. Context not initialized.");
            return;
        }

        if (!CallUtils.hasRecordPermission(context)) {
            Timber.tag(TAG).w("Unable to place call. Missing AUDIO_RECORD permission.");
            return;
        }

        Uri uri = new Uri.Builder()
                .scheme("relay")
                .authority(event.getDeviceId())
                .appendEncodedPath(Uri.encode(event.getDeviceName()))
                .build();

        if (uri != null) {
            CallUtils.placeOutboundCall(context, uri);
            Intent intent = new Intent(context, InCallActivity.class);
            intent.putExtra(Intent.EXTRA_PHONE_NUMBER, event.getDeviceName());
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // Give the bot socket up to about two seconds to open before sending the request
            int count = 0;
            // Eight tries of 250 ms each give at most about two seconds; after that the start
            // request is sent whether or not the socket has opened.
            while (!Bot.isOpen() && count < 8) {
                Timber.tag(TAG).i("onStartCallEvent: Waiting for WS connection...");
                count++;

                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                    Timber.tag(TAG).w(ie, "Caught sleep interrupted exception.");
                }
            }

            sendCallStartRequestEvent(event.getDeviceId());

            VirtualRelayController.stopAudioFunctionality();
        } else {
            Timber.tag(TAG).e("Unable to inject call.");
        }
    }

    @Override
    public void onMessage(BotMessage botMessage, String json) {
        // Events not listed here are ignored; the call start case logs its own details inside its
        // handler.
        switch (botMessage.getEventName()) {
            case STREAM_DESCRIPTION_EVENT:
                Timber.tag(TAG).d("handling STREAM_DESCRIPTION_EVENT");
                handleStreamDescriptionEvent(botMessage);
                break;

            case SDP_EXCHANGE_EVENT:
                Timber.tag(TAG).d("handling SDP_EXCHANGE_EVENT");
                handleSdpExchangeEvent(botMessage);
                break;

            case SDP_EXCHANGE_ACK_EVENT:
                Timber.tag(TAG).d("handling SDP_EXCHANGE_ACK_EVENT");
                handleSdpExchangeAckEvent(botMessage);
                break;

            case SDP_EXCHANGE_NACK_EVENT:
                Timber.tag(TAG).d("handling SDP_EXCHANGE_NACK_EVENT");
                handleSdpExchangeNackEvent(botMessage);
                break;

            case CALL_STATE_EVENT:
                Timber.tag(TAG).d("handling CALL_STATE_EVENT");
                handleCallStateEvent(botMessage);
                break;

            case CALL_START_EVENT:
                handleCallStartEvent(botMessage);
                break;

            case CALL_END_EVENT:
                Timber.tag(TAG).d("handling CALL_END_EVENT");
                handleCallEndEvent(botMessage);
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing beyond logging.
     */
    public void start() {
        Timber.tag(TAG).d("start");
    }

    /**
     * Either cause alone is enough for failure, and each cause present is logged separately.
     */
    public boolean hasCallFailed() {
        boolean missingPeer = peerConnection == null;
        boolean socketClosed = !Bot.isOpen();
        boolean failed = missingPeer || socketClosed;

        if (missingPeer) {
            Timber.tag(TAG).d("hasCallFailed: peerConnection is null");
        }

        if (socketClosed) {
            Timber.tag(TAG).d("hasCallFailed: bot socket is closed");
        }

        return failed;
    }

    /**
     * Defaults to true when there is no service or its connection is not a RelayConnection, so
     * handleCallStateEvent only acts when a known outgoing RelayConnection exists.
     */
    private boolean isCallIncoming() {
        boolean incoming = true;

        RelayConnectionService connectionService = getConnectionService();
        if (connectionService != null) {
            Connection connection = connectionService.getConnection();

            if (connection instanceof RelayConnection) {
                incoming = ((RelayConnection) connection).isIncoming();
            }
        }

        return incoming;
    }

    /**
     * True when any RelayConnection of the service is in a state other than disconnected; below
     * API level 23 it always returns false because the connection list is not read.
     */
    public boolean isCallActive() {
        boolean active = false;

        RelayConnectionService service = null;
        if (mWeakConnectionService != null) {
            service = mWeakConnectionService.get();
        }

        if (service != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Collection<Connection> connections = service.getAllConnections();
            for (Connection conn : connections) {
                if (conn instanceof RelayConnection) {
                    if (((RelayConnection) conn).getState() != Connection.STATE_DISCONNECTED) {
                        active = true;
                    }
                }
            }
        }

        Timber.tag(TAG).v("isCallActive: %s", active);
        return active;
    }

    /**
     * Stores only a weak reference; clearConnectionService drops it so getConnectionService
     * returns null afterwards.
     */
    public void setConnectionService(RelayConnectionService service) {
        mWeakConnectionService = new WeakReference<>(service);
    }

    public void clearConnectionService() {
        if (mWeakConnectionService != null) {
            mWeakConnectionService.clear();
            mWeakConnectionService = null;
        }
    }

    public RelayConnectionService getConnectionService() {
        RelayConnectionService service = null;

        if (mWeakConnectionService != null) {
            service = mWeakConnectionService.get();
        }

        return service;
    }

    private Context getContext() {
        Context context = null;

        if (mWeakContext != null) {
            context = mWeakContext.get();
        }

        return context;
    }

    /**
     * Returns true only when a connection was actually open, so a second close returns false and
     * callers send at most one nack per call; the end sound plays only on a real close.
     */
    private boolean closePeerConnection() {
        boolean success = false;

        if (peerConnection != null) {
            Timber.tag(TAG).d("closePeerConnection");

            peerConnection.close();
            peerConnection = null;
            playCallEndSound();
            success = true;
        }

        return success;
    }

    private void handleStreamDescriptionEvent(BotMessage botMessage) {
        Timber.tag(TAG).d("handleStreamDescriptionEvent");
    }

    /**
     * Only the "incoming" direction is handled, and the checks run in order: API level, calling
     * feature flag, context, no existing connection, then record permission.
     */
    private void handleCallStartEvent(BotMessage botMessage) {
        Timber.tag(TAG).d("handleCallStartEvent %s %s %s", botMessage.getUserId(), botMessage.getDeviceName(), botMessage.getDirection());

        if ("incoming".equalsIgnoreCase(botMessage.getDirection())) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Timber.tag(TAG).i("Ignoring call start event. Minimum API level not met.");
                return;
            }

            if (!RelayConfig.isFeatureEnabled("calling")) {
                Timber.tag(TAG).w("Ignoring call start event. The calling feature is not enabled for this account.");
                return;
            }

            Context context = getContext();
            if (context == null) {
                Timber.tag(TAG).e("Unable to handle call start event. Context is null.");
                return;
            }

            RelayConnectionService connectionService = getConnectionService();
            // Any connection the service holds, in whatever state, counts as a call in progress.
            if (connectionService != null && connectionService.getAllConnections().size() > 0) {
                Timber.tag(TAG).d("Ignoring call start event. Call already in progress.");
                return;
            }

            // With no peer connection yet, closePeerConnection returns false, so decline(true)
            // forces the IGNORED nack to reach the caller.
            if (!CallUtils.hasRecordPermission(context)) {
                Timber.tag(TAG).w("Ending call. Missing AUDIO_RECORD permission.");
                decline(true);
            } else {
                try {
                    // Same URI shape as outgoing calls, but the authority is the caller's user id
                    // instead of a device id.
                    Uri uri = new Uri.Builder()
                            .scheme("relay")
                            .authority(botMessage.getUserId())
                            .appendEncodedPath(Uri.encode(botMessage.getDeviceName()))
                            .build();

                    CallUtils.injectInboundCall(context, uri);
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Unable to create URI from incoming phone number.");
                }
            }
        }
    }

    private void handleCallEndEvent(BotMessage botMessage) {
        Timber.tag(TAG).d(String.format("handleCallEndEvent %s", botMessage.getCallId()));
    }

    /**
     * State events only drive outgoing calls; states other than "connected" and "ringing" fall
     * through with no action.
     */
    private void handleCallStateEvent(BotMessage botMessage) {
        Timber.tag(TAG).d("handleCallStateEvent %s %s", botMessage.getCallId(), botMessage.getState());

        if (isCallIncoming()) {
            Timber.tag(TAG).d("Ignoring call state event.  Call direction is incoming.");
            return;
        }

        switch(botMessage.getState()) {
            case "connected":
                handleOutgoingCallConnected(botMessage);
                break;

            case "ringing":
                handleOutgoingCallRingback(botMessage);
                break;
        }
    }

    /**
     * Three cases: both descriptions already set ignores the message; an existing connection with
     * an SDP sets it as remote and answers only if no local description exists yet; no connection
     * creates one and then answers a received SDP or makes an offer. An existing connection with
     * no SDP does nothing.
     */
    private void handleSdpExchangeEvent(BotMessage botMessage) {
        Timber.tag(TAG).d("handleSdpExchangeEvent");

        RwPeerConnection peerConnection = this.peerConnection;
        SessionDescription localSdp = null;
        SessionDescription remoteSdp = null;

        String sdp = botMessage.getSdp();

        if (peerConnection != null) {
            localSdp = peerConnection.getLocalDescription();
            remoteSdp = peerConnection.getRemoteDescription();
        }

        if (localSdp != null && remoteSdp != null) {
            Timber.tag(TAG).d("handleSdpExchangeEvent ignoring additional event, SDPs are set");
            return;
        }

        if (peerConnection != null && sdp != null) {
            // Captured before the asynchronous callback so the answer-or-not decision uses the
            // state at the time the message arrived; a local description already present means the
            // incoming SDP answers our own offer.
            final SessionDescription finalLocalSdp = localSdp;
            peerConnection.setRemoteDescription(sdp, (description) -> {
                Timber.tag(TAG).d("handleSdpExchangeEvent set remote description success");
                if (finalLocalSdp == null) {
                    peerConnection.createAnswer((answerSdp) -> {
                        Timber.tag(TAG).d("handleSdpExchangeEvent create answer success with sdp:\n%s", answerSdp.description);
                        sendSdpExchangeAckEvent(answerSdp.description);
                    });
                }
            });
        } else if (peerConnection == null) {
            Context context = getContext();
            if (context != null) {
                RwPeerConnection.Config config;
                // Multistreaming is off and the audio mode is forced to in-communication through
                // the config's set-mode options.
                RwPeerConnection.Config.Builder builder = new RwPeerConnection.Config.Builder()
                        .setEnableMultistreaming(false)
                        .setUseSetMode(true)
                        .setSetMode(AudioManager.MODE_IN_COMMUNICATION);
                // Pixel 2 devices need delay-agnostic echo cancellation
                if ("Google".equalsIgnoreCase(Build.MANUFACTURER) &&
                        Build.MODEL.toLowerCase().startsWith("pixel 2")) {
                    builder.setEnableDelayAgnosticAec(true);
                }

                config = builder.build();

                RwPeerConnection connection = RwPeerConnectionFactory.getInstance(context).createPeerConnection(config);
                // Stored before the asynchronous steps start so later messages find it; if the
                // factory returns null nothing is sent and the next SDP message tries again.
                this.peerConnection = connection;

                if (connection != null) {
                    if (sdp != null) {
                        connection.setRemoteDescription(sdp, (description) -> {
                            Timber.tag(TAG).d("handleSdpExchangeEvent set remote description success");
                            connection.createAnswer((answerSdp) -> {
                                Timber.tag(TAG).d("handleSdpExchangeEvent create answer success with sdp = %s", answerSdp);
                                sendSdpExchangeAckEvent(answerSdp.description);
                            });
                        });
                    } else {
                        // Without a remote SDP this side makes the offer and sends it in the ack;
                        // the peer's answer then arrives as an ack handled by
                        // handleSdpExchangeAckEvent.
                        connection.createOffer((offerSdp) -> {
                            Timber.tag(TAG).d("handleSdpExchangeEvent create offer success with sdp = %s", offerSdp.description);
                            sendSdpExchangeAckEvent(offerSdp.description);
                        });
                    }
                }
            }
        }
    }

    /**
     * The ack carries the peer's answer; audio is unmuted only after it is set as the remote
     * description. With no connection or no SDP, a FAILED nack is sent instead.
     */
    private void handleSdpExchangeAckEvent(BotMessage botMessage) {
        Timber.tag(TAG).d("handleSdpExchangeAckEvent");

        RwPeerConnection peerConnection = this.peerConnection;
        String sdp = botMessage.getSdp();

        if (peerConnection != null && sdp != null) {
            peerConnection.setRemoteDescription(botMessage.getSdp(), (description) -> {
                Timber.tag(TAG).d("handleSdpExchangeAckEvent set remote description success");

                peerConnection.setMuted(false);
            });
        } else {
            Timber.tag(TAG).w("handleSdpExchangeAckEvent unable to handle with nil peer connection");

            sendSdpExchangeNackEvent(CallEndReason.FAILED.getReason());
        }
    }

    /**
     * A nack from the peer ends the call: the connection closes with the end sound, an
     * EndCallEvent carries the parsed reason, and the service gets a "missed_call" action. A null
     * context returns before any of this, leaving the connection open.
     */
    private void handleSdpExchangeNackEvent(BotMessage botMessage) {
        Timber.tag(TAG).d("handleSdpExchangeNackEvent");

        Context context = getContext();

        if (context == null) {
            Timber.tag(TAG).e("Unable to handle SDP exchange nack event. Context is null.");
            return;
        }

        closePeerConnection();

        CallEndReason reason = CallEndReason.fromString(botMessage.getReason());

        EventBus.getDefault().post(new EndCallEvent(reason));

        Intent intent = new Intent(context, RelayConnectionService.class);
        intent.setAction("missed_call");
        context.startService(intent);
    }

    /**
     * Tells the connection service the outgoing call connected, then posts CallConnectedEvent for
     * other listeners.
     */
    private void handleOutgoingCallConnected(BotMessage botMessage) {
        Context context = getContext();

        if (context == null) {
            Timber.tag(TAG).e("Unable to handle outgoing call connected. Context is null.");
            return;
        }

        Intent intent = new Intent(context, RelayConnectionService.class);
        intent.setAction("connected");
        context.startService(intent);

        EventBus.getDefault().post(new CallConnectedEvent());
    }

    /**
     * Asks the connection service to play ringback while the outgoing call rings.
     */
    private void handleOutgoingCallRingback(BotMessage botMessage) {
        Context context = getContext();

        if (context == null) {
            Timber.tag(TAG).e("Unable to handle outgoing call ringback. Context is null.");
            return;
        }
        Intent intent = new Intent(context, RelayConnectionService.class);
        intent.setAction("ringback");
        context.startService(intent);
    }

    /**
     * Used for both offers and answers since both travel as an ack; a null SDP sends an ack
     * without one. With no context nothing is sent, not even the bot message.
     */
    private void sendSdpExchangeAckEvent(String sdp) {
        Context context = getContext();

        if (context == null) {
            Timber.tag(TAG).e("Unable to send SDP ack event. Context is null.");
            return;
        }

        BotMessage.Builder builder = new BotMessage.Builder(BotMessage.EventName.SDP_EXCHANGE_ACK_EVENT);

        if (sdp != null) {
            Timber.tag(TAG).d("sendSdpExchangeAckEvent sdp:\n%s", sdp);

            builder.setSdp(sdp);
        } else {
            Timber.tag(TAG).d("sendSdpExchangeAckEvent");
        }

        BotMessage message = builder.build();

        Bot.send(message);

        // The "sdp_exchanged" action goes to the service only after the ack has been handed to the
        // bot.
        Intent intent = new Intent(context, RelayConnectionService.class);
        intent.setAction("sdp_exchanged");
        context.startService(intent);
    }

    /**
     * Reason strings come from CallEndReason, so the peer can parse them back with
     * CallEndReason.fromString.
     */
    private void sendSdpExchangeNackEvent(String reason) {
        Timber.tag(TAG).d("sendSdpExchangeNackEvent reason = %s", reason);

        Bot.send(new BotMessage.Builder(BotMessage.EventName.SDP_EXCHANGE_NACK_EVENT)
                .setReason(reason)
                .build());
    }

    private void sendCallStartRequestEvent(String deviceId) {
        Timber.tag(TAG).d("sendCallStartRequestEvent userId = %s", deviceId);

        Bot.send(new BotMessage.Builder(BotMessage.EventName.CALL_START_REQUEST_EVENT)
                .setUserId(deviceId)
                .build());
    }

    /**
     * Sent as a single tap of the action button; answer uses it instead of sending any SDP itself.
     */
    private void sendActionButtonSingleTapEvent() {
        Timber.tag(TAG).d("sendActionButtonSingleTapEvent");

        Bot.send(new BotMessage.Builder(BotMessage.EventName.INPUT_EVENT)
                .setInputTypes("action_button_single_tap")
                .build());
    }

    /**
     * On hold, audio is disabled and it is enabled again when hold is released; with no peer
     * connection the call is a no-op.
     */
    void hold(boolean on) {
        Timber.tag(TAG).d("hold");

        RwPeerConnection peerConnection = this.peerConnection;
        if (peerConnection != null) {
            peerConnection.setAudioEnabled(!on);
        }
    }

    void answer(String callId) {
        Timber.tag(TAG).d("answer");
        sendActionButtonSingleTapEvent();
    }

    void decline() {
        decline(false);
    }
    /**
     * The IGNORED nack is sent when a connection was closed or when forced; plain decline() with
     * no connection sends nothing.
     */
    void decline(boolean forceNack) {
        Timber.tag(TAG).d("decline");

        if (closePeerConnection() || forceNack) {
            sendSdpExchangeNackEvent(CallEndReason.IGNORED.getReason());
        }
    }

    /**
     * The ENDED nack goes out only if a connection was open, so repeated hangups send a single
     * nack.
     */
    void hangup() {
        Timber.tag(TAG).d("hangup");

        if (closePeerConnection()) {
            sendSdpExchangeNackEvent(CallEndReason.ENDED.getReason());
        }
    }

    /**
     * Plays the raw call-ended sound once; the player is released on completion or right away when
     * setup throws IOException.
     */
    private void playCallEndSound() {
        Context context = mWeakContext.get();

        if (context != null) {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.call_ended);
            FileDescriptor fd = afd.getFileDescriptor();
            MediaPlayer mp = new MediaPlayer();

            try {
                // Offset and length are required because the raw resource sits inside the package
                // file and the descriptor spans that whole file.
                mp.setDataSource(fd, afd.getStartOffset(), afd.getLength());
                mp.setLooping(false);
                // The player is released once the sound has played.
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.prepare();
                mp.start();

                Timber.tag(TAG).d("Playing call end sound");
            } catch (IOException e) {
                mp.release();
                Timber.tag(TAG).w(e, "Failed to play call end sound.");
            }
        } else {
            Timber.tag(TAG).w("Failed to play call end sound. Context is null.");
        }
    }
}
