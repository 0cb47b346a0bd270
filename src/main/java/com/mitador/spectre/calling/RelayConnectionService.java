/*
 * Drives one self-managed call at a time. Telecom's create callbacks build the connection and
 * store it in mConnection. Start commands then carry the next step from the UI or CallManager and
 * act on that connection; every ending step goes through endCall, which clears it, stops audio and
 * stops the service. startAudio creates at most one RTCAudioManager per call and stopAudio tears
 * it down, so both can be called repeatedly.
 */
package com.mitador.spectre.calling;

import android.content.Intent;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;

import com.mitador.spectre.calling.sdk.CallEndReason;
import com.mitador.spectre.events.EndCallEvent;
import com.mitador.spectre.util.CallUtils;
import com.mitador.spectre.util.NotificationUtils;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * The self-managed Telecom ConnectionService named by the app's phone account. Telecom binds it to
 * create the RelayConnection of a call; the call screens, the incoming call notification,
 * RelayConnection and CallManager start it with an action that moves the call along. CallManager
 * knows it while it exists. The call's audio is routed by an RTCAudioManager from the moment the
 * call is placed or answered until it ends.
 */
public class RelayConnectionService extends ConnectionService {

    private static final String TAG = "RelayConnectionService";

    /**
     * The connection of the current call, or null when there is none.
     */
    private RelayConnection mConnection;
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
        // Audio is also stopped here, in case the service is destroyed without an ending action.
        stopAudio();
        CallManager.getInstance().clearConnectionService();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Timber.tag(TAG).d("onStartCommand action: %s", action);
        // Read once so every branch works on the same connection, even though endCall clears the
        // field.
        RelayConnection connection = mConnection;

        // answer and the three ending actions are tested before the null check. answer handles a
        // missing connection itself, and decline, hangup and missed_call still dismiss the
        // notification, hang up or stop the service without one.
        if ("answer".equals(action)) {
            answer(connection, intent);
        } else if ("decline".equals(action)) {
            NotificationUtils.dismissIncomingCallNotification(this);
            if (connection != null) {
                // Disconnects the call as rejected and makes CallManager decline it.
                connection.onReject();
            }
            endCall();
        } else if ("hangup".equals(action)) {
            if (connection != null) {
                connection.onDisconnect();
            }
            CallManager.getInstance().hangup();
            endCall();
        } else if ("missed_call".equals(action)) {
            // The other side ended the call; CallManager has closed the peer connection.
            NotificationUtils.dismissIncomingCallNotification(this);
            if (connection != null) {
                // A call still ringing when the other side ends it is reported as missed; any
                // other state is reported as a remote disconnect.
                connection.handleDisconnect(new DisconnectCause(
                        connection.getState() == Connection.STATE_RINGING ? DisconnectCause.MISSED : DisconnectCause.REMOTE));
            }
            endCall();
        } else if (connection == null) {
            Timber.tag(TAG).w("Ignoring %s. No call in progress.", action);
        } else if ("connected".equals(action)) {
            connection.setActive();
        } else if ("ringback".equals(action)) {
            // Dialing plays the ringback tone until the call leaves that state.
            connection.setDialing();
        } else if ("sdp_exchanged".equals(action) && CallManager.getInstance().hasCallFailed()) {
            Timber.tag(TAG).w("Call failed after the SDP exchange. Ending call.");
            connection.handleDisconnect(new DisconnectCause(DisconnectCause.ERROR));
            CallManager.getInstance().hangup();
            EventBus.getDefault().post(new EndCallEvent(CallEndReason.FAILED));
            endCall();
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Timber.tag(TAG).i("onCreateOutgoingConnection: %s", request);
        // Any earlier connection is replaced. Audio starts as soon as the call is placed, whereas
        // an incoming call waits for the answer.
        mConnection = new RelayConnection(getApplicationContext(), request, false);
        startAudio();
        return mConnection;
    }

    /**
     * Telecom then calls RelayConnection.onShowIncomingCallUi, which posts the incoming call
     * notification. Call audio starts when the call is answered.
     */
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Timber.tag(TAG).i("onCreateIncomingConnection: %s", request);
        mConnection = new RelayConnection(getApplicationContext(), request, true);
        // Set before returning, so Telecom receives the connection already ringing.
        mConnection.setRinging();
        return mConnection;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Timber.tag(TAG).e("onCreateOutgoingConnectionFailed: %s", request);
        NotificationUtils.showCreateOutgoingConnectionFailedNotification(this);
        // No connection was stored, so nothing needs ending here; the event tells the rest of the
        // app that the call failed.
        EventBus.getDefault().post(new EndCallEvent(CallEndReason.FAILED));
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Timber.tag(TAG).e("onCreateIncomingConnectionFailed: %s", request);
        NotificationUtils.showCreateIncomingConnectionFailedNotification(this);
        // Forced, as no peer connection exists yet for the caller to be told through.
        CallManager.getInstance().decline(true);
    }

    /**
     * The connection of the current call, or null. Read by CallManager.
     */
    public Connection getConnection() {
        return mConnection;
    }

    /**
     * Sent with extra_call_direction "inbound" when the user answers in the app's own UI, and
     * without it by RelayConnection.onAnswer once Telecom has answered. The device is told, and
     * the in-call screen opens.
     */
    private void answer(RelayConnection connection, Intent intent) {
        NotificationUtils.dismissIncomingCallNotification(this);
        if (connection == null) {
            Timber.tag(TAG).w("Unable to answer. No call in progress.");
            return;
        }
        // Only the in-app answer, marked inbound, sets the connection active here; the path from
        // RelayConnection.onAnswer leaves its state as it is.
        if (CallUtils.DIRECTION_INBOUND.equals(intent.getStringExtra(CallUtils.EXTRA_CALL_DIRECTION))) {
            connection.setActive();
        }
        startAudio();
        CallManager.getInstance().answer(null);
        // A start time in the intent wins; otherwise the connection's own start time is used.
        long callStarted = intent.getLongExtra(CallUtils.EXTRA_CALL_STARTED, connection.getCallStartTime());
        startActivity(CallUtils.getInCallActivityIntent(this, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER), callStarted));
    }

    /**
     * Telecom keeps the service bound until it has removed the disconnected call.
     */
    private void endCall() {
        // Cleared first, so start commands that arrive later see no call in progress.
        mConnection = null;
        stopAudio();
        // stopSelf() without an id stops the service even if newer start commands have arrived.
        stopSelf();
    }

    private void startAudio() {
        // Repeated calls are ignored until stopAudio clears the field.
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
