/*
 * Wraps one WebRTC PeerConnection for an audio-only call, built from a Config of audio-processing,
 * ICE and Opus settings. The constructor and nearly every public method post their work to the
 * given Handler, so WebRTC objects are created, used and torn down in one queue order. Listener
 * and SDP callbacks go out through a second Handler on the same looper. A local offer or answer is
 * created, its Opus parameters are rewritten, and it is set locally before the caller's Callback
 * sees it. A self-rescheduling runnable polls stats while ICE is connected or audio is enabled,
 * and close() blocks until the handler has disposed everything and notified listeners.
 */
package com.mitador.spectre.calling.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioRecord;

import timber.log.Timber;

/**
 * WebRTC fields are written only inside runnables run by mHandler; the two description getters
 * read them from the caller's thread through a local copy.
 */
public class RwPeerConnection {
    static final String TAG = RwPeerConnection.class.getSimpleName();

    /**
     * Constraint keys.
     */
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    /**
     * The four goog keys below are only ever added with value "false", when audio processing is
     * off; the other keys are only added with "true", when their flag is on.
     */
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String AUDIO_LEVEL_CONTROL_CONSTRAINT = "levelControl";
    private static final String INTELLIGIBILITY_ENHANCER_CONSTRAINT = "intelligibilityEnhancer";
    private static final String EXTENDED_FILTER_AEC_CONSTRAINT = "googEchoCancellation2";
    private static final String DELAY_AGNOSTIC_AEC_CONSTRAINT = "googDAEchoCancellation";

    /**
     * Every method has an empty body, so a subclass overrides only what it needs. Callbacks run on
     * the looper of the handler passed to the constructor.
     */
    public abstract static class Listener {
        /**
         * {@link PeerConnection.Observer#onIceConnectionChange(PeerConnection.IceConnectionState)}
         */
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}

        /**
         * If this callback fires then the associated peer connection should be considered dead,
         * it will have no further callbacks or interactions.
         */
        public void onPeerConnectionClosed(RwPeerConnection pc) {}

        /**
         * Sent for a missing factory or peer connection, SDP create or set failures, and fatal
         * device errors; the latest one is replayed to listeners added later.
         */
        public void onWebrtcError(RwPeerConnection rwPeerConnection, WebrtcError error) {}

        /**
         * Periodic delivery of WebRTC stats.
         */
        public void onWebrtcStatsReady(RwPeerConnection rwPeerConnection,
                                       CallQualityStats stats) {}
    }

    /**
     * Local results arrive through the external callback handler, but a remote-description result
     * is called directly from the SDP observer.
     */
    public interface Callback {
        void onSuccess(SessionDescription sdp);
    }

    /**
     * Tells RwSdpObserver.onSetSuccess whether to read back the local or the remote description.
     */
    enum SdpType {
        LOCAL_OFFER,
        LOCAL_ANSWER,
        REMOTE_OFFER,
        REMOTE_ANSWER
    }

    /**
     * Read when the connection is initialized and on every SDP munge; setMaxBitrate writes
     * maxBitrateBPS after construction.
     */
    public static class Config {

        private static final boolean DEFAULT_ENABLE_MULTISTREAMING = true;
        private static final boolean DEFAULT_ENABLE_AUDIO_PROCESSING = false;
        private static final boolean DEFAULT_ENABLE_LEVEL_CONTROL = false;
        private static final boolean DEFAULT_ENABLE_INTELLIGIBILITY_ENHANCER = false;
        /**
         * Milliseconds between stats polls, used as the postDelayed delay.
         */
        private static final int DEFAULT_STATS_INTERVAL = 500;
        /**
         * Written into the Opus maxaveragebitrate parameter by mungeLocalSdp.
         */
        private static final int DEFAULT_MAX_BITRATE_BPS = 16000;

        /**
         * Both ICE values are copied into the RTCConfiguration in handleInitialize.
         */
        private static final int DEFAULT_ICE_CONNECTION_RECEIVING_TIMEOUT = 5000;
        private static final int DEFAULT_ICE_BACKUP_CANDIDATE_PAIR_PING_INTERVAL = 25000;

        /**
         * Handed to WebRtcAudioRecord.setAudioSource before the peer connection and track are
         * created.
         */
        private static final int DEFAULT_RECORDING_AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        /**
         * The usedtx parameter is written only when this is true; useDtx then chooses "1" or "0".
         */
        private static final boolean DEFAULT_SET_DTX_SDP_PARAM = false;
        private static final boolean DEFAULT_USE_DTX = false;
        private static final boolean DEFAULT_USE_SET_MODE = false;
        private static final int DEFAULT_SET_MODE = AudioManager.MODE_IN_COMMUNICATION;
        private static final boolean DEFAULT_ENABLE_EXTENDED_FILTER_AEC = false;
        private static final boolean DEFAULT_ENABLE_DELAY_AGNOSTIC_AEC = false;


        private boolean enableMultistreaming = DEFAULT_ENABLE_MULTISTREAMING;
        private boolean enableAudioProcessing = DEFAULT_ENABLE_AUDIO_PROCESSING;
        private boolean enableLevelControl = DEFAULT_ENABLE_LEVEL_CONTROL;
        private boolean enableIntelligibilityEnhancer = DEFAULT_ENABLE_INTELLIGIBILITY_ENHANCER;
        private int statsInterval = DEFAULT_STATS_INTERVAL;
        private int maxBitrateBPS = DEFAULT_MAX_BITRATE_BPS;
        private int iceConnectionReceivingTimeout = DEFAULT_ICE_CONNECTION_RECEIVING_TIMEOUT;
        private int iceBackupCandidatePairPingInterval = DEFAULT_ICE_BACKUP_CANDIDATE_PAIR_PING_INTERVAL;
        private int recordingAudioSource = DEFAULT_RECORDING_AUDIO_SOURCE;
        private boolean setDtxSdpParam = DEFAULT_SET_DTX_SDP_PARAM;
        private boolean useDtx = DEFAULT_USE_DTX;
        private boolean enableExtendedFilterAec = DEFAULT_ENABLE_EXTENDED_FILTER_AEC;
        private boolean enableDelayAgnosticAec = DEFAULT_ENABLE_DELAY_AGNOSTIC_AEC;

        private boolean useSetMode = DEFAULT_USE_SET_MODE;
        private int setMode = DEFAULT_SET_MODE;

        /**
         * build() returns the same Config object each time, so setter calls after build() still
         * change a Config already handed out.
         */
        public static class Builder {
            private Config config;

            public Builder() {
                config = new Config();
            }

            public Config build() {
                return config;
            }

            /**
             * Requests multistreaming. Default true
             */
            public Builder setEnableMultistreaming(boolean enableMultistreaming) {
                this.config.enableMultistreaming = enableMultistreaming;
                return this;
            }

            /**
             * When false, echo cancellation, auto gain control, high-pass filter and noise
             * suppression are disabled. Default false
             */
            public Builder setEnableAudioProcessing(boolean enableAudioProcessing) {
                this.config.enableAudioProcessing = enableAudioProcessing;
                return this;
            }

            public Builder setEnableLevelControl(boolean enableLevelControl) {
                this.config.enableLevelControl = enableLevelControl;
                return this;
            }

            public Builder setEnableIntelligibilityEnhancer(boolean enableIntelligibilityEnhancer) {
                this.config.enableIntelligibilityEnhancer = enableIntelligibilityEnhancer;
                return this;
            }

            /** How often to gather call quality stats information */
            public Builder setStatsInterval(int statsInterval) {
                this.config.statsInterval = statsInterval;
                return this;
            }

            /**
             * The value is written as a decimal string, for example 16000 becomes
             * maxaveragebitrate=16000 in the SDP.
             */
            public Builder setMaxBitrateBPS(int maxBitrateBPS) {
                this.config.maxBitrateBPS = maxBitrateBPS;
                return this;
            }

            public Builder setIceConnectionReceivingTimeout(int iceConnectionReceivingTimeout) {
                this.config.iceConnectionReceivingTimeout = iceConnectionReceivingTimeout;
                return this;
            }

            public Builder setIceBackupCandidatePairPingInterval(int iceBackupCandidatePairPingInterval) {
                this.config.iceBackupCandidatePairPingInterval = iceBackupCandidatePairPingInterval;
                return this;
            }

            public Builder setSetDtxSdpParam(boolean setDtxSdpParam) {
                this.config.setDtxSdpParam = setDtxSdpParam;
                return this;
            }

            public Builder setUseDtx(boolean useDtx) {
                this.config.useDtx = useDtx;
                return this;
            }

            public Builder setEnableExtendedFilterAec(boolean enableExtendedFilterAec) {
                this.config.enableExtendedFilterAec = enableExtendedFilterAec;
                return this;
            }

            public Builder setEnableDelayAgnosticAec(boolean enableDelayAgnosticAec) {
                this.config.enableDelayAgnosticAec = enableDelayAgnosticAec;
                return this;
            }

            /** Microphone input. Default {@link MediaRecorder.AudioSource#VOICE_COMMUNICATION}*/
            public Builder setRecordingAudioSource(int recordingAudioSource) {
                this.config.recordingAudioSource = recordingAudioSource;
                return this;
            }

            /** Whether we modify {@link android.media.AudioManager} mode */
            public Builder setUseSetMode(boolean useSetMode) {
                this.config.useSetMode = useSetMode;
                return this;
            }

            /** {@link android.media.AudioManager} mode. Default {@link AudioManager#MODE_IN_COMMUNICATION} */
            public Builder setSetMode(int setMode) {
                this.config.setMode = setMode;
                return this;
            }
        }

        /**
         * Printed in the constructor's log line, so every setting of a connection shows up once at
         * creation.
         */
        @Override
        public String toString() {
            return Config.class.getSimpleName() + "{" +
                    "enableMultistreaming=" + enableMultistreaming +
                    ", enableAudioProcessing=" + enableAudioProcessing +
                    ", enableLevelControl=" + enableLevelControl +
                    ", enableIntelligibilityEnhancer=" + enableIntelligibilityEnhancer +
                    ", statsInterval=" + statsInterval +
                    ", maxBitrateBPS=" + maxBitrateBPS +
                    ", iceConnectionReceivingTimeout=" + iceConnectionReceivingTimeout +
                    ", iceBackupCandidatePairPingInterval=" + iceBackupCandidatePairPingInterval +
                    ", recordingAudioSource=" + recordingAudioSource +
                    ", setDtxSdpParam=" + setDtxSdpParam +
                    ", useDtx=" + useDtx +
                    ", enableExtendedFilterAec=" + enableExtendedFilterAec +
                    ", enableDelayAgnosticAec=" + enableDelayAgnosticAec +
                    ", useSetMode=" + useSetMode +
                    ", setMode=" + setMode +
                    '}';
        }
    }

    /**
     * Duration of each DTMF tone in ms
     */
    private static final int DTMF_DURATION = 500;

    /**
     * WebRTC ID matching constants
     */
    private static final String MEDIA_STREAM_ID = "REPUBLIC";
    /**
     * Both IDs are fixed, so every instance uses the same stream and track IDs.
     */
    private static final String AUDIO_TRACK_ID = MEDIA_STREAM_ID + "a0";

    /**
     * Guards mClosed, so only the first of several close() calls, from any threads, runs the
     * teardown.
     */
    private final Object mClosedLock = new Object();
    /**
     * mMuted is written on the handler thread and read by isMuted from any thread, so both sides
     * hold this lock.
     */
    private final Object mMuteLock = new Object();
    private boolean mClosed = false;

    /**
     * Each run asks for stats asynchronously and reschedules itself after statsInterval while a
     * peer connection exists. The chain ends when close() nulls the connection or a
     * removeCallbacks call drops the pending run.
     */
    private Runnable mGetStatsRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPeerConnection != null) {
                mPeerConnection.getStats(stats -> {
                    // The conversion may return null; such a result is dropped and no listener is
                    // told.
                    CallQualityStats callQualityStats = CallQualityStats.from(mContext, stats, mRemoteId, mRemoteDeviceId);
                    if (callQualityStats != null) {
                        broadcastStats(callQualityStats);
                    }
                }, null);
                // The next poll is scheduled right after the request, not after the result, so
                // polls are spaced from request to request.
                mHandler.postDelayed(this, mConfig.statsInterval);
            }
        }
    };

    /**
     * Set on the external callback thread in onError and read back in addListener to replay the
     * error.
     */
    private WebrtcError mLastError;
    private Context mContext;
    private Handler mHandler;
    /**
     * Shares mHandler's looper, so listener work runs on the same thread, queued behind work
     * already posted.
     */
    private Handler mExternalCallbackHandler;
    private boolean mAudioInitialEnabled;
    private Config mConfig;
    private String mRemoteId;

    /** Identifier of the remote device, passed to the call quality stats. */
    private String mRemoteDeviceId;

    /* Webrtc structures */
    private PeerConnection mPeerConnection;
    private AudioSource mAudioSource;
    private AudioTrack mAudioTrack;
    private MediaStream mLocalMediaStream;
    /**
     * Copy-on-write, so a listener added during a notification loop does not disturb the loop in
     * progress.
     */
    List<RwPeerConnection.Listener> mListeners;

    /** These keep track of our program model for the local audio mute button state.
     * @see #setAudioEnabled */
    private boolean mAudioEnabled;
    private boolean mMuted;

    /**
     * Does no WebRTC work itself. Because initialization is posted first, calls posted later to
     * the same handler run after the peer connection exists or has failed to appear.
     */
    RwPeerConnection(final Context context, Handler handler, Config config) {
        mContext = context;
        mHandler = handler;
        mConfig = config;
        Timber.tag(TAG).d("constructing %s with %s", RwPeerConnection.class.getSimpleName(), mConfig);
        mExternalCallbackHandler = new Handler(mHandler.getLooper());
        mListeners = new CopyOnWriteArrayList<>();

        // The flag only produces this log line here; the peer connection setting comes from
        // setMultistreamingEnabled.
        if (config.enableMultistreaming) {
            Timber.tag(TAG).e("enable multistreaming requested but not implemented on platform");
        }

        mRemoteDeviceId = null;

        // If the factory is missing, initialization reports an error and leaves mPeerConnection
        // null, so every later posted operation takes its null branch.
        mHandler.post(() -> handleInitialize());
    }

    private void handleInitialize() {
        MediaConstraints sdpConstraints = new MediaConstraints();

        /* RTC peer connection and media configuration (constraints) */
        sdpConstraints.optional.add(
                new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));

        MediaConstraints audioConstraints = new MediaConstraints();
        // With a default Config this adds exactly four mandatory pairs, all "false", and none of
        // the flags below are set.
        if (!mConfig.enableAudioProcessing) {
            Timber.tag(TAG).d("disabling audio processing");
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
        }
        if (mConfig.enableLevelControl) {
            Timber.tag(TAG).d("enabling level control");
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_LEVEL_CONTROL_CONSTRAINT, "true"));
        }
        if (mConfig.enableIntelligibilityEnhancer) {
            Timber.tag(TAG).d("enabling intelligibility enhancer");
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(INTELLIGIBILITY_ENHANCER_CONSTRAINT, "true"));
        }
        if (mConfig.enableExtendedFilterAec) {
            Timber.tag(TAG).d("enabling extended filter aec");
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(EXTENDED_FILTER_AEC_CONSTRAINT, "true"));
        }
        if (mConfig.enableDelayAgnosticAec) {
            Timber.tag(TAG).d("enabling delay agnostic aec");
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(DELAY_AGNOSTIC_AEC_CONSTRAINT, "true"));
        }

        List<PeerConnection.IceServer> iceServers = new LinkedList<>(); // empty list required only for createPeerConnection() call

        PeerConnection.RTCConfiguration webrtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        // No TCP candidates are gathered, RTP and RTCP must share one port, and gathering keeps
        // running after the first candidates.
        webrtcConfiguration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        webrtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        webrtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        webrtcConfiguration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        webrtcConfiguration.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL;

        webrtcConfiguration.iceConnectionReceivingTimeout = mConfig.iceConnectionReceivingTimeout;
        webrtcConfiguration.iceBackupCandidatePairPingInterval = mConfig.iceBackupCandidatePairPingInterval;

        // Lets a relay-only candidate pair be treated as writable without waiting for a ping
        // response.
        webrtcConfiguration.presumeWritableWhenFullyRelayed = true;

        webrtcConfiguration.pruneTurnPorts = false;

        webrtcConfiguration.keyType = PeerConnection.KeyType.ECDSA;

        PeerConnectionFactory factory = RwPeerConnectionFactory.getInstance(mContext).getFactory();
        if (factory == null) {
            onError(WebrtcError.WEBRTC_FACTORY_UNAVAILABLE);
        } else {
            // Set here so the configured microphone source is in place before the track below is
            // created.
            WebRtcAudioRecord.setAudioSource(mConfig.recordingAudioSource);

            /** Set up WebRTC PeerConnection */
            mPeerConnection = factory.createPeerConnection(webrtcConfiguration,
                    sdpConstraints,
                    mPeerConnectionObserver);

            /** Create the audio track, enabled, and add it to the local media stream. */
            mLocalMediaStream = factory.createLocalMediaStream(MEDIA_STREAM_ID);
            mAudioSource = factory.createAudioSource(audioConstraints);
            mAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, mAudioSource);
            mAudioTrack.setEnabled(true);
            mLocalMediaStream.addTrack(mAudioTrack);
            // The stream, with its single audio track, is what goes into the offer or answer as
            // local media.
            mPeerConnection.addStream(mLocalMediaStream);
            Timber.tag(TAG).d("WebRTC peer connection created and media stream audio track added");

            // Matches the track just enabled, so a later setAudioEnabled(true) is treated as no
            // change.
            mAudioEnabled = true;
        }
    }

    /**
     * Posted so the listener is added after initialization has run. A listener added after a
     * factory failure gets the error and then onPeerConnectionClosed; one added after close() gets
     * onPeerConnectionClosed at once.
     */
    public void addListener(Listener listener) {
        mHandler.post(() -> {
            mListeners.add(listener);

            WebrtcError lastError = mLastError;
            if (lastError != null) {
                // replay the last error, e.g. the factory being unavailable
                listener.onWebrtcError(this, lastError);
            }
            if (mPeerConnection == null) {
                listener.onPeerConnectionClosed(this);
            }
        });
    }

    /**
     * The field is copied once so a close() on the handler thread cannot null it between the check
     * and the call; null means not created or already closed.
     */
    public SessionDescription getLocalDescription() {
        PeerConnection peerConnection = mPeerConnection;
        if (peerConnection == null) {
            return null;
        } else {
            return peerConnection.getLocalDescription();
        }
    }

    public SessionDescription getRemoteDescription() {
        PeerConnection peerConnection = mPeerConnection;
        if (peerConnection == null) {
            return null;
        } else {
            return peerConnection.getRemoteDescription();
        }
    }

    /**
     * Chain: createOffer, then the observer's onSuccess munges the text and calls
     * setLocalDescription, which posts again, and its observer sends the applied description to
     * callback. On any failure onError runs and callback is never invoked.
     */
    public void createOffer(final Callback callback) {
        mHandler.post(() -> {
            if (mPeerConnection == null) {
                onError(WebrtcError.WEBRTC_PEER_CONNECTION_UNAVAILABLE);
            } else {
                Timber.tag(TAG).d("creating SDP offer");
                mPeerConnection.createOffer(new RwSdpObserver(SdpType.LOCAL_OFFER) {
                    @Override
                    public void onSuccess(SessionDescription sessionDescription) {
                        Timber.tag(TAG).d("SDP offer created");
                        // Keeps the generated type and replaces only the SDP text with the munged
                        // version.
                        SessionDescription localSessionDescription = new SessionDescription(sessionDescription.type,
                                mungeLocalSdp(sessionDescription.description));
                        setLocalDescription(localSessionDescription, callback);
                    }
                }, getSdpMediaConstraints());
            }
        });
    }

    /**
     * Follows the same chain as createOffer, with the observer tagged LOCAL_ANSWER.
     */
    public void createAnswer(final Callback callback) {
        mHandler.post(() -> {
            if (mPeerConnection == null) {
                onError(WebrtcError.WEBRTC_PEER_CONNECTION_UNAVAILABLE);
            } else {
                Timber.tag(TAG).d("creating SDP answer");
                mPeerConnection.createAnswer(new RwSdpObserver(SdpType.LOCAL_ANSWER) {
                    @Override
                    public void onSuccess(SessionDescription sessionDescription) {
                        Timber.tag(TAG).d("SDP answer created");
                        SessionDescription localSessionDescription = new SessionDescription(sessionDescription.type,
                                mungeLocalSdp(sessionDescription.description));
                        setLocalDescription(localSessionDescription, callback);
                    }
                }, getSdpMediaConstraints());
            }
        });
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String remoteId) {
        Timber.tag(TAG).d("setRemoteId %s", remoteId);
        mRemoteId = remoteId;
    }

    /**
     * For a default Config the map holds maxaveragebitrate=16000, stereo=0 and sprop-stereo=0.
     * With setDtxSdpParam true and useDtx false it also holds usedtx=0. SdpEditor receives the map
     * and setAudioEnabled(true), and its built string is returned.
     */
    final String mungeLocalSdp(String sdp) {
        Timber.tag(TAG).d("munging the local SDP");

        Map<String, String> opusParams = new HashMap<>();

        opusParams.put("maxaveragebitrate", Integer.toString(mConfig.maxBitrateBPS));
        opusParams.put("stereo", "0");
        opusParams.put("sprop-stereo", "0");
        if (mConfig.setDtxSdpParam) {
            // set DTX setting (discontinuous transmission)
            opusParams.put("usedtx", mConfig.useDtx ? "1" : "0");
        }

        return new SdpEditor(mContext, sdp)
                .setCodecParameters(opusParams)
                .setAudioEnabled(true)
                .build();
    }

    /**
     * The observer type follows the description: OFFER maps to LOCAL_OFFER and any other type to
     * LOCAL_ANSWER. callback may be null, as setMaxBitrate passes; invokeCallback skips it then.
     */
    final void setLocalDescription(final SessionDescription localSessionDescription, final Callback callback) {
        mHandler.post(() -> {
            if (mPeerConnection == null) {
                onError(WebrtcError.WEBRTC_PEER_CONNECTION_UNAVAILABLE);
            } else {
                Timber.tag(TAG).d("set the local SDP");
                mPeerConnection.setLocalDescription(new RwSdpObserver(
                        SessionDescription.Type.OFFER == localSessionDescription.type ?
                                SdpType.LOCAL_OFFER : SdpType.LOCAL_ANSWER) {
                    @Override
                    public void onSuccess(SessionDescription sessionDescription) {
                        invokeCallback(callback, sessionDescription);
                    }
                }, localSessionDescription);
            }
        });
    }

    /**
     * Without a peer connection this only logs: no error goes to listeners and callback never
     * runs.
     */
    public void setRemoteDescription(final String remoteDescription, final Callback callback) {
        mHandler.post(() -> {
            if (mPeerConnection == null) {
                Timber.tag(TAG).w("unable to set sdp: peer connection is null");
            } else {
                Timber.tag(TAG).d("set the remote SDP");
                SessionDescription.Type type;
                // With no local description yet the remote SDP must be an offer to answer; after
                // our own offer it is the answer. For example createOffer followed by this call
                // yields ANSWER.
                if (mPeerConnection.getLocalDescription() == null) {
                    Timber.tag(TAG).d("remote SDP is type OFFER");
                    type = SessionDescription.Type.OFFER;
                } else {
                    Timber.tag(TAG).d("remote SDP is type ANSWER");
                    type = SessionDescription.Type.ANSWER;
                }

                // The remote text passes through the same munge before it is set.
                SessionDescription remoteSessionDescription = new SessionDescription(type, mungeLocalSdp(remoteDescription));

                mPeerConnection.setRemoteDescription(new RwSdpObserver(
                        SessionDescription.Type.OFFER == remoteSessionDescription.type ?
                                SdpType.REMOTE_OFFER : SdpType.REMOTE_ANSWER) {
                    @Override
                    public void onSuccess(SessionDescription sessionDescription) {
                        // Runs on the thread delivering onSetSuccess, not through the external
                        // callback handler, and callback must be non-null since it is not checked.
                        callback.onSuccess(sessionDescription);
                    }
                }, remoteSessionDescription);
            }
        });
    }

    /**
     * Repeated calls with the current value only log. Disabling, for example, mutes the microphone
     * and speaker, disables the track and takes it out of the stream, and stops the stats chain;
     * enabling reverses each step.
     */
    public void setAudioEnabled(final boolean enable) {
        mHandler.post(() -> {
            if (mPeerConnection == null) {
                Timber.tag(TAG).w("unable to set audio enabled=%s: peer connection is null", enable);
            } else {
                if (mAudioEnabled != enable) {
                    Timber.tag(TAG).d("setting audio enabled to %b", enable);

                    mPeerConnection.getLocalDescription();
                    mAudioEnabled = enable;

                    /**
                     * The microphone is muted while audio is disabled and unmuted when it is enabled,
                     * see {@link #setMuted(boolean)}.
                     */
                    setMuted(!enable);
                    // A static call on WebRtcAudioManager, so it affects audio output as a whole,
                    // not this connection alone.
                    WebRtcAudioManager.setSpeakerMute(!enable);

                    if (mAudioTrack != null) {
                        mAudioTrack.setEnabled(enable);

                        // keep the local stream's track list in line with the audio state
                        if (mLocalMediaStream != null) {
                            if (enable) {
                                mLocalMediaStream.addTrack(mAudioTrack);
                            } else {
                                mLocalMediaStream.removeTrack(mAudioTrack);
                            }
                        }
                    }

                    // Latches true on the first enable through this method and is never reset
                    // here.
                    if (mAudioEnabled && !mAudioInitialEnabled) {
                        mAudioInitialEnabled = true;
                    }

                    if (enable) {
                        // ensure we're now gathering stats on the audio
                        Timber.tag(TAG).d("starting stats service with interval %d ms", mConfig.statsInterval);
                        // One chain at a time: a pending poll is replaced, not doubled.
                        mHandler.removeCallbacks(mGetStatsRunnable);
                        mHandler.postDelayed(mGetStatsRunnable, mConfig.statsInterval);
                    } else {
                        Timber.tag(TAG).d("stopping stats service");
                        mHandler.removeCallbacks(mGetStatsRunnable);
                    }
                } else {
                    Timber.tag(TAG).d("audio is already %s", enable ? "enabled" : "disabled");
                }
            }
        });
    }

    /**
     * Ignored with a warning when there is no peer connection; otherwise passed straight to the
     * peer connection.
     */
    public void setMultistreamingEnabled(boolean enabled) {
        mHandler.post(() -> {
            if (mPeerConnection == null) {
                Timber.tag(TAG).w("unable to set multistreaming: peer connection is null");
            } else {
                Timber.tag(TAG).d("Enabling multistreaming (flow on any available network)");
                mPeerConnection.setMultistreaming(enabled);
            }
        });
    }

    /**
     * The tone goes out on every RTP sender, 500 ms long with a 100 ms gap, the char sent as a
     * one-character string.
     */
    public void sendTelephoneEvent(final char dtmf) {
        mHandler.post(() -> {
            if (mPeerConnection == null) {
                Timber.tag(TAG).w("unable to set send DTMF: peer connection is null");
            } else {
                for (RtpSender sender: mPeerConnection.getSenders()) {
                    Timber.tag(TAG).v("sending DTMF '%s' on %s", dtmf, sender);
                    sender.dtmf().insertDtmf(Character.toString(dtmf), DTMF_DURATION, 100);
                }
            }
        });
    }

    /**
     * Posted, so isMuted called right after this may still return the old value until the runnable
     * has run.
     */
    public void setMuted(final boolean mute) {
        mHandler.post(() -> {
            synchronized (mMuteLock) {
                // The microphone mute is a static WebRtcAudioManager setting, shared by every
                // connection.
                WebRtcAudioManager.setMicrophoneMute(mute);
                mMuted = mute;

                if (mute) {
                    Timber.tag(TAG).d("muted local microphone");
                } else {
                    Timber.tag(TAG).d("unmuted local microphone");
                }
            }
        });
    }

    public boolean isMuted() {
        synchronized (mMuteLock) {
            return mMuted;
        }
    }

    public void setMaxBitrate(final int bitrateBps) {
        mHandler.post(() -> {
            // The config is updated even with no connection, so any SDP munged later picks up the
            // new bitrate. When a local description exists, it is re-munged and applied again, as the
            // offer or answer it was, with no callback.
            mConfig.maxBitrateBPS = bitrateBps;
            if (mPeerConnection == null) {
                return;
            }

            Timber.tag(TAG).d("Modifying bitrate");

            SessionDescription localSdp = mPeerConnection.getLocalDescription();
            if(localSdp != null) {
                Timber.tag(TAG).i("updating local sdp to modify bitrate to %s", bitrateBps);
                // Goes through setLocalDescription, which posts once more, so the new SDP is
                // applied on a later turn. For example bitrateBps 24000 rewrites maxaveragebitrate
                // to 24000.
                setLocalDescription(new SessionDescription(localSdp.type, mungeLocalSdp(localSdp.description)), null);
            }
        });
    }

    /**
     * Called from the getStats callback thread; the post moves delivery onto the callback looper.
     */
    private void broadcastStats(final CallQualityStats stats) {
        mExternalCallbackHandler.post(() -> {
            for (Listener listener : mListeners) {
                listener.onWebrtcStatsReady(this, stats);
            }
        });
    }

    /**
     * The null check runs inside the posted runnable, so a null callback still costs one queued
     * message.
     */
    final void invokeCallback(final Callback callback, final SessionDescription sdp) {
        mExternalCallbackHandler.post(() -> {
            if (callback != null) {
                callback.onSuccess(sdp);
            }
        });
    }

    /**
     * The first call marks the connection closed, posts the teardown and blocks until it finishes.
     * It must run off the handler's looper thread, since it waits for a runnable that needs that
     * thread.
     */
    public void close() {
        synchronized (mClosedLock) {
            if (mClosed) {
                Timber.tag(TAG).d("ignoring duplicate call to close");
                return;
            } else {
                mClosed = true;
            }
        }

        Timber.tag(TAG).d("closing");

        final Object waitObject = new Object();
        // The lock is held while posting and released only inside wait(), so the handler's notify
        // cannot fire before this thread is waiting.
        synchronized (waitObject) {
            mHandler.post(() -> {
                Timber.tag(TAG).d("closing WebRTC PeerConnection");

                // Stopped first so no stats poll runs against a connection being disposed.
                mHandler.removeCallbacks(mGetStatsRunnable);

                if (mAudioTrack != null) {
                    mAudioTrack.setEnabled(false);
                    mAudioTrack = null;
                }
                if (mPeerConnection != null) {
                    mPeerConnection.close();
                    mPeerConnection.dispose();
                    mPeerConnection = null;
                }
                // The audio source is disposed after the peer connection that used it is closed
                // and disposed.
                if (mAudioSource != null) {
                    mAudioSource.dispose();
                    mAudioSource = null;
                }
                mLocalMediaStream = null;

                // Posted after the fields are nulled, so a listener reacting to the close already
                // sees no connection, and addListener from then on reports closed.
                mExternalCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (RwPeerConnection.Listener listener : mListeners) {
                            listener.onPeerConnectionClosed(RwPeerConnection.this);
                        }
                    }
                });

                Timber.tag(TAG).d("closed WebRTC PeerConnection");

                // Wakes the caller blocked in close(); listener notification may still be queued
                // at that point.
                synchronized (waitObject) {
                    waitObject.notify();
                }
            });

            try {
                waitObject.wait();
            } catch (InterruptedException e) {
            }
        }

        Timber.tag(TAG).d("closed");
    }

    /** Fatal device errors are propagated to the listeners through this function. */
    void onFatalDeviceError(final WebrtcError error) {
        mHandler.post(() -> {
            Timber.tag(TAG).w("received fatal device error: %s", error);
            onError(error);
        });
    }

    /**
     * mLastError is set on the same thread that addListener's runnable uses, before listeners are
     * told, so later listeners get the replay.
     */
    private void onError(final WebrtcError error) {
        mExternalCallbackHandler.post(() -> {
            Timber.tag(TAG).i("Error encountered, notifying listeners");
            mLastError = error;
            for (RwPeerConnection.Listener listener : mListeners) {
                listener.onWebrtcError(this, error);
            }
        });
    }

    /**
     * Only ICE connection changes act; every other callback logs and does nothing else.
     */
    private PeerConnection.Observer mPeerConnectionObserver = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Timber.tag(TAG).d("onSignalingChange(%s)", newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            Timber.tag(TAG).d("onIceConnectionChange(%s)", newState);
            // CONNECTED and COMPLETED start the stats chain; every other state stops it, so stats
            // run only while connected unless setAudioEnabled(true) starts them again.
            switch (newState) {
                case CONNECTED:
                case COMPLETED:
                    Timber.tag(TAG).d("starting stats service onIceConnectionChange(%s)", newState);
                    // CONNECTED then COMPLETED keeps one chain: a pending poll is replaced.
                    mHandler.removeCallbacks(mGetStatsRunnable);
                    mHandler.postDelayed(mGetStatsRunnable, mConfig.statsInterval);
                    break;
                default:
                    Timber.tag(TAG).d("stopping stats service onIceConnectionChange(%s)", newState);
                    mHandler.removeCallbacks(mGetStatsRunnable);
            }

            // Listeners get the new state after the stats chain has been adjusted.
            mExternalCallbackHandler.post(() -> {
                for (Listener listener : mListeners) {
                    listener.onIceConnectionChange(newState);
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Timber.tag(TAG).d("onIceConnectionReceivingChange(%s)", b);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Timber.tag(TAG).d("onIceGatheringChange(%s)", newState);
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            Timber.tag(TAG).d("onIceCandidate(%s)", iceCandidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Timber.tag(TAG).d("onIceCandidatesRemoved(%s)", Arrays.asList(iceCandidates));
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            Timber.tag(TAG).d("onAddStream(%s)", mediaStream);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Timber.tag(TAG).d("onRemoveStream(%s)", mediaStream);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            Timber.tag(TAG).d("onDataChannel(%s)", dataChannel);
        }

        @Override
        public void onRenegotiationNeeded() {
            Timber.tag(TAG).d("onRenegotiationNeeded()");
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream [] mediaStreams) {
            Timber.tag(TAG).d("onAddTrack( %s, %s )", receiver, mediaStreams);
        }
    };

    /**
     * Inner class, so it reads the outer mPeerConnection and calls the outer onError. Each
     * operation supplies onSuccess; create success passes the new description, set success reads
     * it back by sdpType.
     */
    abstract class RwSdpObserver implements SdpObserver {

        private SdpType sdpType;

        RwSdpObserver(SdpType sdpType) {
            this.sdpType = sdpType;
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Timber.tag(TAG).d("onCreateSuccess %s %s", this, sessionDescription);
            onSuccess(sessionDescription);
        }

        @Override
        public void onSetSuccess() {
            SessionDescription sessionDescription = null;

            switch (sdpType) {
                case LOCAL_ANSWER:
                case LOCAL_OFFER:
                    // Reads the field on the observer's thread; the description returned is the
                    // one WebRTC now holds, not the object passed in.
                    sessionDescription = mPeerConnection.getLocalDescription();
                    break;
                case REMOTE_ANSWER:
                case REMOTE_OFFER:
                    sessionDescription = mPeerConnection.getRemoteDescription();
                    break;
            }
            Timber.tag(TAG).d("onSetSuccess %s %s", this, sessionDescription);
            onSuccess(sessionDescription);
        }

        @Override
        public void onCreateFailure(String s) {
            Timber.tag(TAG).e("onCreateFailure %s %s", this, s);
            // Create and set failures map to two separate error codes; onSuccess is skipped, so
            // the caller's Callback never runs.
            onError(WebrtcError.WEBRTC_SDP_CREATE_ERROR);

        }

        @Override
        public void onSetFailure(String s) {
            Timber.tag(TAG).e("onSetFailure %s %s", this, s);
            onError(WebrtcError.WEBRTC_SDP_SET_ERROR);
        }

        public abstract void onSuccess(SessionDescription sessionDescription);

        @Override
        public String toString() {
            return "RwSdpObserver{" +
                    "sdpType=" + sdpType +
                    '}';
        }
    }

    /**
     * A fresh object each call, asking to receive audio and not video in offers and answers.
     */
    private MediaConstraints getSdpMediaConstraints() {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();

        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

        return sdpMediaConstraints;
    }

    /**
     * Uses the remote ID once one is set, otherwise the identity hash, so log lines tell instances
     * apart.
     */
    @Override
    public String toString() {
        if(mRemoteId != null) {
            return RwPeerConnection.class.getSimpleName() + "{" +
                    "mRemoteId=" + mRemoteId +
                    '}';
        } else {
            return RwPeerConnection.class.getSimpleName() + "{" +
                    "hashCode=" + hashCode() +
                    '}';
        }
    }
}
