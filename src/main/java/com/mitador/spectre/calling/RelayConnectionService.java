package com.mitador.spectre.calling;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.mitador.spectre.calling.sdk.CallEndReason;
import com.mitador.spectre.events.EndCallEvent;
import com.mitador.spectre.util.CallUtils;
import com.mitador.spectre.util.NotificationUtils;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * The self-managed Telecom ConnectionService named by the app's phone account. Telecom binds it to
 * create the single RelayConnection of a call; the app's screens, the incoming call notification,
 * RelayConnection and CallManager start it with an action to move that call along. It registers
 * itself with CallManager while it exists and runs the call's RTCAudioManager.
 */
public class RelayConnectionService extends ConnectionService {

    private static final String TAG = "RelayConnectionService";

    // Actions the service is started with.
    private static final String ACTION_ANSWER = "answer";
    private static final String ACTION_DECLINE = "decline";
    private static final String ACTION_HANGUP = "hangup";
    private static final String ACTION_MISSED_CALL = "missed_call";
    private static final String ACTION_CONNECTED = "connected";
    private static final String ACTION_RINGBACK = "ringback";
    private static final String ACTION_SDP_EXCHANGED = "sdp_exchanged";

    /**
     * The connection of the current call, or null when there is none. It may already be
     * disconnected when RelayConnection ended it itself.
     */
    private RelayConnection mConnection;
    /**
     * Set once the current call is answered, so a repeated answer does nothing.
     */
    private boolean mAnswered = false;
    private RTCAudioManager mAudioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.tag(TAG).d("onCreate");
        CallManager.getInstance().setConnectionService(this);
    }

    @Override
    public void onDestroy() {
        Timber.tag(TAG).d("onDestroy");
        stopAudio();
        CallManager.getInstance().clearConnectionService();
        super.onDestroy();
    }

    /**
     * Telecom unbinds once it has no call left here; the super call ends any connection still
     * open. The service then stops, as nothing is left to do.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Timber.tag(TAG).d("onUnbind");
        boolean result = super.onUnbind(intent);
        stopAudio();
        mConnection = null;
        stopSelf();
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Timber.tag(TAG).d("onStartCommand action: %s", action);

        if (action == null) {
            stopSelfIfIdle();
            return START_NOT_STICKY;
        }

        switch (action) {
            case ACTION_ANSWER:
                handleAnswer(intent);
                break;

            case ACTION_DECLINE:
                handleDecline();
                break;

            case ACTION_HANGUP:
                handleHangup();
                break;

            case ACTION_MISSED_CALL:
                handleMissedCall();
                break;

            case ACTION_CONNECTED:
                handleConnected();
                break;

            case ACTION_RINGBACK:
                handleRingback();
                break;

            case ACTION_SDP_EXCHANGED:
                handleSdpExchanged();
                break;

            default:
                Timber.tag(TAG).w("Ignoring unknown action: %s", action);
                stopSelfIfIdle();
                break;
        }

        return START_NOT_STICKY;
    }

    /**
     * Outgoing calls start initializing; the "ringback" action moves them to dialing (which plays
     * the ringback tone) and "connected" makes them active. Call audio starts now.
     */
    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Timber.tag(TAG).i("onCreateOutgoingConnection: %s", request);

        if (request.getAddress() == null) {
            Timber.tag(TAG).e("Unable to create outgoing connection. No address.");
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
        }

        RelayConnection connection = createConnection(request, false);
        connection.setInitializing();
        startAudio();
        return connection;
    }

    /**
     * Incoming calls ring; Telecom then calls RelayConnection.onShowIncomingCallUi, which posts
     * the incoming call notification. Call audio starts when the call is answered. A call coming
     * in while another is in progress is refused as busy.
     */
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Timber.tag(TAG).i("onCreateIncomingConnection: %s", request);

        if (isCallInProgress()) {
            Timber.tag(TAG).w("Refusing incoming connection. Call already in progress.");
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.BUSY));
        }

        ConnectionRequest incomingRequest = getRequestWithAddress(request);
        if (incomingRequest.getAddress() == null) {
            Timber.tag(TAG).e("Unable to create incoming connection. No address.");
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
        }

        RelayConnection connection = createConnection(incomingRequest, true);
        connection.setRinging();
        return connection;
    }

    /**
     * The user is told, and the call is ended on the Bot side unless another call is in progress
     * (CallManager has a single peer connection, which would then be that call's).
     */
    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
        Timber.tag(TAG).e("onCreateOutgoingConnectionFailed: %s", request);

        NotificationUtils.showCreateOutgoingConnectionFailedNotification(this);

        if (!isCallInProgress()) {
            CallManager.getInstance().hangup();
            EventBus.getDefault().post(new EndCallEvent(CallEndReason.FAILED));
        }
        stopSelfIfIdle();
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
        Timber.tag(TAG).e("onCreateIncomingConnectionFailed: %s", request);

        NotificationUtils.showCreateIncomingConnectionFailedNotification(this);

        if (!isCallInProgress()) {
            // Forced, as no peer connection exists yet for the caller to be told through.
            CallManager.getInstance().decline(true);
        }
        stopSelfIfIdle();
    }

    /**
     * The connection of the current call, or null. Read by CallManager.
     */
    public Connection getConnection() {
        return mConnection;
    }

    /**
     * Sent with extra_call_direction "inbound" when the user answers from InboundCallActivity or
     * the notification, and without it by RelayConnection.onAnswer when Telecom answered (the
     * connection is then active already). Either way the device is told, call audio starts and
     * the in-call screen opens.
     */
    private void handleAnswer(Intent intent) {
        String direction = intent.getStringExtra(CallUtils.EXTRA_CALL_DIRECTION);
        Timber.tag(TAG).i("handleAnswer direction: %s", direction);

        NotificationUtils.dismissIncomingCallNotification(this);

        RelayConnection connection = mConnection;
        if (connection == null || !connection.isIncoming() ||
                connection.getState() == Connection.STATE_DISCONNECTED) {
            Timber.tag(TAG).w("Unable to answer. No incoming call in progress.");
            stopSelfIfIdle();
            return;
        }

        if (mAnswered) {
            Timber.tag(TAG).d("Ignoring answer. Call already answered.");
            return;
        }
        mAnswered = true;

        if (connection.getState() != Connection.STATE_ACTIVE) {
            connection.setActive();
        }

        startAudio();
        // CallManager does not use the call id.
        CallManager.getInstance().answer(null);

        String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        if (phoneNumber == null) {
            phoneNumber = connection.getAddress().toString();
        }

        Long callStarted = intent.hasExtra(CallUtils.EXTRA_CALL_STARTED)
                ? intent.getLongExtra(CallUtils.EXTRA_CALL_STARTED, 0)
                : connection.getCallStartTime();

        startActivity(CallUtils.getInCallActivityIntent(this, phoneNumber, callStarted));
    }

    /**
     * RelayConnection.onReject disconnects the call as rejected and makes CallManager decline.
     */
    private void handleDecline() {
        Timber.tag(TAG).i("handleDecline");

        NotificationUtils.dismissIncomingCallNotification(this);

        RelayConnection connection = takeConnection();
        if (connection != null) {
            connection.onReject();
        } else {
            CallManager.getInstance().decline();
        }

        stopAudio();
        stopSelfIfIdle();
    }

    /**
     * Sent by InCallActivity when the user ends the call.
     */
    private void handleHangup() {
        Timber.tag(TAG).i("handleHangup");

        RelayConnection connection = takeConnection();
        if (connection != null) {
            connection.onDisconnect();
        }
        CallManager.getInstance().hangup();

        stopAudio();
        stopSelfIfIdle();
    }

    /**
     * Sent by CallManager once the other side nacked the SDP exchange; the peer connection is
     * closed and EndCallEvent posted by then.
     */
    private void handleMissedCall() {
        Timber.tag(TAG).i("handleMissedCall");

        NotificationUtils.dismissIncomingCallNotification(this);

        RelayConnection connection = takeConnection();
        if (connection != null) {
            connection.handleDisconnect(new DisconnectCause(DisconnectCause.MISSED));
        }

        stopAudio();
        stopSelfIfIdle();
    }

    /**
     * Sent by CallManager when the callee of an outgoing call picked up.
     */
    private void handleConnected() {
        Timber.tag(TAG).i("handleConnected");

        RelayConnection connection = getLiveConnection();
        if (connection == null) {
            Timber.tag(TAG).w("Unable to set call active. No call in progress.");
            stopSelfIfIdle();
            return;
        }

        connection.setActive();
        startAudio();
    }

    /**
     * Sent by CallManager when the callee's device rings. Dialing plays the ringback tone until
     * the connection leaves that state; a call that is already active stays so.
     */
    private void handleRingback() {
        Timber.tag(TAG).i("handleRingback");

        RelayConnection connection = getLiveConnection();
        if (connection == null) {
            Timber.tag(TAG).w("Unable to play ringback. No call in progress.");
            stopSelfIfIdle();
            return;
        }

        int state = connection.getState();
        if (state == Connection.STATE_INITIALIZING || state == Connection.STATE_NEW) {
            connection.setDialing();
        } else {
            Timber.tag(TAG).d("Ignoring ringback in state %s", CallUtils.getConnectionStateDesc(state));
        }
    }

    /**
     * Sent by CallManager after it sent its SDP to the other side. If the call cannot go on (no
     * peer connection, or the Bot socket closed so the SDP was lost), it is ended as failed;
     * otherwise the connection's state is left to the answer and call state events.
     */
    private void handleSdpExchanged() {
        RelayConnection connection = getLiveConnection();
        if (connection == null) {
            Timber.tag(TAG).w("SDP exchanged with no call in progress.");
            stopSelfIfIdle();
            return;
        }

        Timber.tag(TAG).i("handleSdpExchanged in state %s",
                CallUtils.getConnectionStateDesc(connection.getState()));

        if (CallManager.getInstance().hasCallFailed()) {
            Timber.tag(TAG).w("Call failed after SDP exchange. Ending call.");
            takeConnection();
            connection.handleDisconnect(new DisconnectCause(DisconnectCause.ERROR));
            CallManager.getInstance().hangup();
            EventBus.getDefault().post(new EndCallEvent(CallEndReason.FAILED));

            stopAudio();
            stopSelfIfIdle();
        }
    }

    private RelayConnection createConnection(ConnectionRequest request, boolean isIncoming) {
        RelayConnection connection = new RelayConnection(getApplicationContext(), request, isIncoming);
        mConnection = connection;
        mAnswered = false;
        // Supplied again in case CallManager's reference was cleared.
        CallManager.getInstance().setConnectionService(this);
        return connection;
    }

    /**
     * Some incoming requests carry the caller's address only in the extras given to
     * TelecomManager.addNewIncomingCall.
     */
    private static ConnectionRequest getRequestWithAddress(ConnectionRequest request) {
        Bundle extras = request.getExtras();
        if (request.getAddress() == null && extras != null) {
            Uri address = extras.getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS);
            if (address != null) {
                return new ConnectionRequest(request.getAccountHandle(), address, extras, request.getVideoState());
            }
        }
        return request;
    }

    /**
     * The current connection unless it is missing or disconnected.
     */
    private RelayConnection getLiveConnection() {
        RelayConnection connection = mConnection;
        if (connection != null && connection.getState() != Connection.STATE_DISCONNECTED) {
            return connection;
        }
        return null;
    }

    /**
     * Clears the current call and returns its connection, or null if none is live.
     */
    private RelayConnection takeConnection() {
        RelayConnection connection = getLiveConnection();
        mConnection = null;
        return connection;
    }

    private boolean isCallInProgress() {
        return getLiveConnection() != null;
    }

    /**
     * While Telecom is bound the service keeps running; it is destroyed once Telecom unbinds.
     */
    private void stopSelfIfIdle() {
        if (!isCallInProgress()) {
            Timber.tag(TAG).d("No call in progress. Stopping service.");
            stopAudio();
            stopSelf();
        }
    }

    private void startAudio() {
        if (mAudioManager == null) {
            mAudioManager = new RTCAudioManager(this);
            mAudioManager.start();
        }
    }

    private void stopAudio() {
        if (mAudioManager != null) {
            mAudioManager.stop();
            mAudioManager = null;
        }
    }
}
