/*
 * Represents one VoIP call to the Android telecom framework and turns its callbacks into app call
 * control, tones and UI. The constructor fills in address, display name, capabilities and audio
 * mode, marking the call self-managed on API 26 and up. Every state change passes through
 * onStateChanged: entering DIALING starts a looping ringback tone on a background handler thread,
 * and any other state stops it and releases the tone on that same thread. Answer, reject, hold and
 * unhold are passed to the CallManager singleton, with hold changes also posted as HoldEvent on
 * EventBus. All disconnect paths end in handleDisconnect, which also shuts down the ringback
 * thread.
 */
package com.mitador.spectre.calling;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import com.mitador.spectre.events.HoldEvent;
import com.mitador.spectre.util.CallUtils;
import com.mitador.spectre.util.NotificationUtils;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class RelayConnection extends Connection {
    /**
     * One ringback cycle plays the tone for 2000 ms, then the runnable reposts itself after 2000 +
     * 4000 = 6000 ms, leaving 4 s of silence between tones.
     */
    private static final int RINGBACK_TONE_TIME_MILLIS = 2000;
    private static final long RINGBACK_PAUSE_TIME_MILLIS = 4000;

    private static final String TAG = "RelayConnection";

    private Context mContext;
    private boolean mIsIncoming;
    private ConnectionRequest mConnectionRequest;

    /**
     * Set by playRingback on the caller's thread and read by mRingingRunnable on the handler
     * thread; when it is false, the next scheduled run stops the loop.
     */
    private boolean mRingingBack;
    private ToneGenerator mTone;
    private Handler mHandler;

    /**
     * Becomes true once the incoming-call notification has been shown; onAnswer only starts the
     * answer service when this is still false.
     */
    private boolean mUiShown = false;

    /**
     * Epoch milliseconds of the first entry into ACTIVE; -1 means the call has not been active
     * yet.
     */
    private long mCallStartTime = -1;

    RelayConnection(Context context, ConnectionRequest connectionRequest, boolean isIncoming) {
        mContext = context;
        mConnectionRequest = connectionRequest;
        mIsIncoming = isIncoming;

        Uri address = connectionRequest.getAddress();

        setConnectionCapabilities(getMyConnectionCapabilities());
        setAudioModeIsVoip(true);
        setAddress(address);
        // The display name is derived from the full address string, including its URI scheme.
        setCallerDisplayName(CallUtils.getDisplayName(address.toString()), TelecomManager.PRESENTATION_ALLOWED);
        setVideoState(VideoProfile.STATE_AUDIO_ONLY);
        // PROPERTY_SELF_MANAGED only exists from API 26, so older devices keep the default
        // properties.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        super.onCallAudioStateChanged(state);
        Timber.tag(TAG).d("onCallAudioStateChanged. state: %s", state);
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        String desc = "Unknown";
        boolean unsetRingback = false;
        // Only DIALING starts ringback; every other state, including unlisted ones, requests a
        // stop, which playRingback ignores unless a ringback is running.
        switch (state) {
            case STATE_INITIALIZING:
                desc = "Initializing";
                unsetRingback = true;
                break;
            case STATE_NEW:
                desc = "New";
                unsetRingback = true;
                break;
            case STATE_RINGING:
                desc = "Ringing";
                unsetRingback = true;
                break;
            case STATE_DIALING:
                desc = "Dialing";
                playRingback(true);
                break;
            case STATE_ACTIVE:
                desc = "Active";
                // Only the first entry into ACTIVE sets the start time, so unholding through
                // setActive() keeps it.
                if (mCallStartTime == -1) {
                    setCallStartToNow();
                }
                unsetRingback = true;
                break;
            case STATE_HOLDING:
                desc = "Holding";
                unsetRingback = true;
                break;
            case STATE_DISCONNECTED:
                desc = "Disconnected";
                unsetRingback = true;
                break;
            default:
                unsetRingback = true;
                break;
        }
        Timber.tag(TAG).d("onStateChanged: %s (%s)", desc, state);
        if (unsetRingback) {
            playRingback(false);
        }
    }

    @Override
    public void onAnswer() {
        super.onAnswer();
        Timber.tag(TAG).d("onAnswer");
        // setActive drives onStateChanged(STATE_ACTIVE), which records the call start time on the
        // first answer.
        setActive();

        // If UI has not yet been shown for a notification, present the UI.
        if (!mUiShown && mIsIncoming) {
            Timber.tag(TAG).d("UI has not been shown for this call. Presenting in call UI.");
            Intent intent = new Intent(mContext, RelayConnectionService.class);
            intent.setAction("answer");
            intent.putExtra("extra_call_started", new Date().getTime());
            intent.putExtra(Intent.EXTRA_PHONE_NUMBER, mConnectionRequest.getAddress().toString());
            mContext.startService(intent);
        }
    }

    @Override
    public void onAbort() {
        super.onAbort();
        Timber.tag(TAG).d("onAbort");
    }

    @Override
    public void onReject() {
        super.onReject();
        Timber.tag(TAG).d("onReject");
        // The call is marked REJECTED and destroyed before CallManager declines; the reply-message
        // overload below does the same and only logs the message.
        handleDisconnect(new DisconnectCause(DisconnectCause.REJECTED));
        CallManager.getInstance().decline();
    }

    @Override
    public void onReject(String replyMessage) {
        super.onReject(replyMessage);
        Timber.tag(TAG).d("onReject: %s", replyMessage);
        handleDisconnect(new DisconnectCause(DisconnectCause.REJECTED));
        CallManager.getInstance().decline();
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        Timber.tag(TAG).d("onDisconnect");
        // A local hang-up only ends the telecom side; unlike reject, CallManager is not called
        // here.
        handleDisconnect(new DisconnectCause(DisconnectCause.LOCAL));
    }

    @Override
    public void onHold() {
        super.onHold();
        Timber.tag(TAG).d("onHold");
        // CallManager is put on hold first, then setOnHold moves the state to HOLDING, which also
        // stops any ringback, and only then are listeners told.
        CallManager.getInstance().hold(true);
        setOnHold();
        EventBus.getDefault().post(new HoldEvent(true));
    }

    @Override
    public void onUnhold() {
        super.onUnhold();
        Timber.tag(TAG).d("onUnhold");
        CallManager.getInstance().hold(false);
        setActive();
        EventBus.getDefault().post(new HoldEvent(false));
    }

    @Override
    public void onPlayDtmfTone(char c) {
        super.onPlayDtmfTone(c);
        Timber.tag(TAG).d("onPlayDtmfTone: %s", c);
    }

    @Override
    public void onStopDtmfTone() {
        super.onStopDtmfTone();
        Timber.tag(TAG).d("onStopDtmfTone");
    }

    @Override
    public void onSeparate() {
        super.onSeparate();
        Timber.tag(TAG).d("onSeparate");
    }

    @Override
    public void onPostDialContinue(boolean proceed) {
        super.onPostDialContinue(proceed);
        Timber.tag(TAG).d("onPostDialContinue: %s", proceed);
    }

    @Override
    public void onPullExternalCall() {
        super.onPullExternalCall();
        Timber.tag(TAG).d("onPullExternalCall");
    }

    @Override
    public void onCallEvent(String event, Bundle extras) {
        super.onCallEvent(event, extras);
        Timber.tag(TAG).d("onCallEvent: %s, extras: %s", event, extras);
    }

    @Override
    public void onExtrasChanged(Bundle extras) {
        super.onExtrasChanged(extras);
        Timber.tag(TAG).d("onExtrasChanged: %s", extras);
    }

    @Override
    public void onShowIncomingCallUi() {
        super.onShowIncomingCallUi();
        Timber.tag(TAG).d("onShowIncomingCallUi (incoming: %s) from '%s'", mIsIncoming, getAddress().toString());
        // For outgoing calls this callback is only logged, so mUiShown stays false.
        if (mIsIncoming) {
            NotificationUtils.showIncomingCallNotification(mContext, getAddress().toString());
            mUiShown = true;
        }
    }

    @Override
    public void sendConnectionEvent(String event, Bundle extras) {
        super.sendConnectionEvent(event, extras);
        Timber.tag(TAG).d("sendConnectionEvent: %s, extras: %s", event, extras);
    }

    /**
     * Returns -1 until the call has first become active.
     */
    public long getCallStartTime() {
        Timber.tag(TAG).d("getCallStartTime: %s", new Date(mCallStartTime).toString());
        return mCallStartTime;
    }

    boolean isIncoming() {
        return mIsIncoming;
    }

    /**
     * setDisconnected runs onStateChanged(DISCONNECTED) first, which queues the tone release
     * before quitSafely, so the release still runs; synchronized keeps concurrent disconnects on
     * this call in sequence.
     */
    synchronized void handleDisconnect(DisconnectCause disconnectCause) {
        Timber.tag(TAG).d("handleDisconnected: %s", disconnectCause);
        setDisconnected(disconnectCause);
        destroy();
        // The ringback thread ends once its pending work, such as the tone's release, is done.
        if (mHandler != null) {
            mHandler.getLooper().quitSafely();
        }
    }

    private void playRingback(boolean enabled) {
        Timber.tag(TAG).d("playRingback called (play: %s)", enabled);
        // The thread is created on the first call of any kind, even one that only stops ringback,
        // and is reused until handleDisconnect quits its looper.
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread("RelayConnection Handler Thread");
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }

        if (enabled) {
            Timber.tag(TAG).d("Playing ringback");
            mRingingBack = true;
            mHandler.post(mRingingRunnable);
        }

        // Cleanup happens only on a running-to-stopped change; stopping when nothing plays leaves
        // the handler queue untouched.
        if (mRingingBack && !enabled) {
            Timber.tag(TAG).d("Removing ringback");
            mHandler.removeCallbacks(mRingingRunnable);
            // Released on the handler thread, so a ringback run in progress never uses it after.
            mHandler.post(() -> {
                if (mTone != null) {
                    mTone.stopTone();
                    mTone.release();
                    mTone = null;
                }
            });
        }

        // Applies to both branches: true keeps the loop going and false makes any run that is
        // already queued return at once.
        mRingingBack = enabled;
    }

    /**
     * Runs on the handler thread: it creates the ToneGenerator lazily at full volume (100 is
     * ToneGenerator's maximum), plays one 2 s ringback and schedules its next run, until
     * mRingingBack is cleared.
     */
    private final Runnable mRingingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mRingingBack) {
                Timber.tag(TAG).d("mRingingRunnable ending due to !mRingingBack");
                return;
            }

            if (mTone == null) {
                mTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
                Timber.tag(TAG).d("mRingingRunnable allocated new mTone %s", mTone);
            }
            Timber.tag(TAG).d("mRingingRunnable starting a ringback tone with %s", mTone);
            mTone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, RINGBACK_TONE_TIME_MILLIS);
            mHandler.postDelayed(this, RINGBACK_TONE_TIME_MILLIS + RINGBACK_PAUSE_TIME_MILLIS);
        }
    };

    /**
     * A null address leaves the framework address unset; "tel:restricted", compared
     * case-insensitively, is shown as a restricted number and any other address as allowed.
     */
    private void setAddress(Uri address) {
        if (address != null) {
            boolean isPrivate = address.toString().equalsIgnoreCase("tel:restricted");
            if (isPrivate) {
                setAddress(address, TelecomManager.PRESENTATION_RESTRICTED);
            } else {
                setAddress(address, TelecomManager.PRESENTATION_ALLOWED);
            }
        }
    }

    private void setCallStartToNow() {
        mCallStartTime = new Date().getTime();
    }

    /**
     * Advertising hold support lets telecom call onHold and onUnhold, which forward to
     * CallManager; mute is advertised as well.
     */
    private int getMyConnectionCapabilities() {
        return Connection.CAPABILITY_MUTE |
                Connection.CAPABILITY_HOLD |
                Connection.CAPABILITY_SUPPORT_HOLD;
    }
}
