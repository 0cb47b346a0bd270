/*
 * Keeps one process-wide owner of a WebRTC PeerConnectionFactory. The native factory is created
 * lazily when the first RwPeerConnection is requested and disposed once the last one reports that
 * it has closed. A dedicated HandlerThread supplies the looper for every connection's Handler, and
 * audio-record error callbacks and voice activity detector creation run on it. mFactoryLock ties
 * factory creation to the remove-and-dispose path, while the copy-on-write connection list lets
 * error callbacks iterate without that lock. Config fixes the global audio and field-trial
 * settings that are applied each time the native factory is built.
 */
package com.mitador.spectre.calling.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VoiceActivityDetector;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioUtils;

import timber.log.Timber;

/**
 * Registers itself as WebRtcAudioRecord's error callback in createFactoryIfNecessary, so recorder
 * failures are routed to this instance.
 */
public class RwPeerConnectionFactory implements WebRtcAudioRecord.WebRtcAudioRecordErrorCallback {
    private static final String TAG = "RwPeerConnectionFactory";
    static final boolean DBG = false;
    private static final boolean V_DBG = false;
    /**
     * Set once by getInstance and never cleared, so the HandlerThread started in the constructor
     * lives as long as the process.
     */
    private static RwPeerConnectionFactory sInstance;
    private static final String ENABLED_FIELD_TRIALS = "";
    private static final boolean ENABLE_AEC_DUMP = false;
    private static final boolean ENABLE_WEBRTC_SDCARD_TRACING = false;
    private static final Logging.Severity NODBG_SEVERITY = Logging.Severity.LS_WARNING;
    private static final Logging.Severity DBG_SEVERITY = Logging.Severity.LS_VERBOSE;
    private static final Logging.TraceLevel TRACE_SEVERITY = Logging.TraceLevel.TRACE_DEFAULT;
    private static final Logging.TraceLevel TRACE_SEVERITY_VERBOSE = Logging.TraceLevel.TRACE_ALL;
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private Context mContext;
    /**
     * Null until the first createPeerConnection and again after the last connection closes; it is
     * written only under mFactoryLock, but getFactory reads it without the lock.
     */
    private PeerConnectionFactory mFactory;
    private Config mConfig;
    private final Object mFactoryLock = new Object();
    /**
     * Copy-on-write, so the error callbacks can loop over it on the handler thread while
     * connections are added or removed under the lock.
     */
    private List<RwPeerConnection> mConnections = new CopyOnWriteArrayList<>();
    private RwPeerConnection.Listener mPeerConnectionListener = new RwPeerConnection.Listener() {
        @Override
        public void onPeerConnectionClosed(RwPeerConnection pc) {
            // Holding the lock makes removal and disposal atomic with respect to
            // createPeerConnection, so a new connection is never registered against a factory that
            // is being disposed.
            synchronized (mFactoryLock) {
                mConnections.remove(pc);
                // The factory is disposed only when no connections remain; a later
                // createPeerConnection then sees null and builds a fresh one, which reruns all
                // global initialisation.
                if (mConnections.isEmpty()) {
                    Timber.tag(TAG).i("disposing of PeerConnectionFactory");
                    mFactory.dispose();
                    mFactory = null;
                    PeerConnectionFactory.shutdownInternalTracer();
                }
            }
        }
    };

    private RwPeerConnectionFactory(Context context, Config config) {
        mHandlerThread = new HandlerThread(RwPeerConnectionFactory.class.getSimpleName());
        mContext = context;
        mConfig = config;
        Timber.tag(TAG).d("constructing %s with %s", RwPeerConnectionFactory.class.getSimpleName(), mConfig);
        // The thread must be started before getLooper is called, because HandlerThread only has a
        // looper once it is running.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    synchronized public static RwPeerConnectionFactory getInstance(Context context) {
        return getInstance(context, null);
    }

    /**
     * Only the first call constructs the singleton, and any config passed on a later call is
     * ignored. The application context is stored rather than the caller's context, and a null
     * config means the Config.Builder defaults.
     */
    synchronized public static RwPeerConnectionFactory getInstance(Context context, Config config) {
        if (sInstance == null) {
            sInstance = new RwPeerConnectionFactory(context.getApplicationContext(),
                    config == null ? new Config.Builder().build() : config);
        }
        return sInstance;
    }

    private void createFactoryIfNecessary() {
        Timber.tag(TAG).d("createFactoryIfNecessary");
        if (mFactory != null) {
            return;
        }
        Timber.tag(TAG).d("createFactoryIfNecessary creating new factory");
        // The tracer, field trials and audio settings are applied before the PeerConnectionFactory
        // is constructed, and this whole sequence repeats each time the factory is rebuilt after
        // disposal.
        PeerConnectionFactory.initializeInternalTracer();

        PeerConnectionFactory.initializeFieldTrials(mConfig.enabledFieldTrials);
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(mConfig.setBlacklistDeviceForOpenSLESUsage);
        // A null Boolean means the WebRTC setter is not called at all, so only options set
        // explicitly through the builder change WebRTC's own defaults.
        if (mConfig.setWebRtcBasedAcousticEchoCanceler != null) {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(mConfig.setWebRtcBasedAcousticEchoCanceler);
        }
        if (mConfig.setWebRtcBasedAutomaticGainControl != null) {
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(mConfig.setWebRtcBasedAutomaticGainControl);
        }
        if (mConfig.setWebRtcBasedNoiseSuppressor != null) {
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(mConfig.setWebRtcBasedNoiseSuppressor);
        }
        WebRtcAudioRecord.setErrorCallback(this);

        PeerConnectionFactory.initializeAndroidGlobals(mContext, ENABLE_AEC_DUMP);
        mFactory = new PeerConnectionFactory(null);
        Logging.enableLogToDebugOutput(NODBG_SEVERITY);
        Timber.tag(TAG).d("PeerConnectionFactory created");
    }

    /**
     * Factory creation and registration of the connection happen under one lock, so the close
     * listener cannot dispose the factory between them. Each connection gets its own Handler on
     * the shared thread's looper.
     */
    public RwPeerConnection createPeerConnection(RwPeerConnection.Config config) {
        RwPeerConnection peerConnection;
        synchronized (mFactoryLock) {
            createFactoryIfNecessary();
            peerConnection = new RwPeerConnection(mContext, new Handler(mHandlerThread.getLooper()), config);
            mConnections.add(peerConnection);
        }
        // The listener is attached after the lock is released; when the connection reports
        // closing, the listener removes it and may dispose the factory.
        peerConnection.addListener(mPeerConnectionListener);
        Timber.tag(TAG).d("Created new WebRTC peer connection");
        return peerConnection;
    }

    public RwPeerConnection createPeerConnection() {
        return createPeerConnection(new RwPeerConnection.Config.Builder().build());
    }

    /**
     * Returns null while no connection is open, because the factory is disposed with the last one.
     */
    PeerConnectionFactory getFactory() {
        return mFactory;
    }

    /**
     * Builds the detector on the handler thread. If the caller is already on that thread it builds
     * it directly, because posting and then waiting would block the very looper that must run the
     * task. Otherwise it posts the task and blocks the caller for up to 5 seconds, returning null
     * if the task has not run by the time the wait ends or is interrupted.
     */
    public VoiceActivityDetector createVoiceActivityDetector(final VoiceActivityDetector.Aggressiveness aggressiveness) {
        if (Looper.myLooper() == mHandler.getLooper()) {
            return new VoiceActivityDetector(aggressiveness);
        }
        // A one-element array lets the lambda hand its result back, since a captured local must be
        // effectively final.
        final VoiceActivityDetector[] vad = new VoiceActivityDetector[1];
        CountDownLatch serializeLock = new CountDownLatch(1);
        mHandler.post(() -> {
            vad[0] = new VoiceActivityDetector(aggressiveness);
            serializeLock.countDown();
        });

        try {
            serializeLock.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Timber.tag(TAG).e("unable to initialize VAD module");
        }

        return vad[0];
    }

    @Override
    public void onWebRtcAudioRecordInitError(final String errorMessage) {
        // Each callback is re-posted to the handler thread, so every open connection gets
        // onFatalDeviceError on that thread rather than on the thread that reported the error.
        mHandler.post(() -> {
            Timber.tag(TAG).w("WebRTC encountered audio record init error: %s", errorMessage);
            for (RwPeerConnection connection : mConnections) {
                connection.onFatalDeviceError(WebrtcError.WEBRTC_AUDIO_RECORD_INIT_ERROR);
            }
        });
    }

    @Override
    public void onWebRtcAudioRecordStartError(final WebRtcAudioRecord.AudioRecordStartErrorCode audioRecordStartErrorCode, final String errorMessage) {
        mHandler.post(() -> {
            Timber.tag(TAG).w("WebRTC encountered audio record start error: %s %s", audioRecordStartErrorCode, errorMessage);
            WebrtcError error;
            // Maps the two known start-error codes to matching WebrtcError values; any other code
            // becomes WEBRTC_AUDIO_RECORD_UNKNOWN_ERROR.
            switch (audioRecordStartErrorCode) {
                case AUDIO_RECORD_START_EXCEPTION:
                    error = WebrtcError.WEBRTC_AUDIO_RECORD_START_EXCEPTION;
                    break;
                case AUDIO_RECORD_START_STATE_MISMATCH:
                    error = WebrtcError.WEBRTC_AUDIO_RECORD_START_STATE_MISMATCH;
                    break;
                default:
                    error = WebrtcError.WEBRTC_AUDIO_RECORD_UNKNOWN_ERROR;
                    break;
            }
            for (RwPeerConnection connection : mConnections) {
                connection.onFatalDeviceError(error);
            }
        });
    }

    @Override
    public void onWebRtcAudioRecordError(final String errorMessage) {
        mHandler.post(() -> {
            Timber.tag(TAG).w("WebRTC encountered audio record error: %s", errorMessage);
            for (RwPeerConnection connection : mConnections) {
                connection.onFatalDeviceError(WebrtcError.WEBRTC_AUDIO_RECORD_ERROR);
            }
        });
    }

    /**
     * Settings applied globally each time the native factory is created. The three Boolean fields
     * are tri-state: null means the matching WebRTC setter is skipped.
     */
    public static class Config {
        private static final String DEFAULT_ENABLED_FIELD_TRIALS = "";
        private static final boolean DEFAULT_SET_BLACKLIST_DEVICE_FOR_OPENSLES_USAGE = false;
        private static final Boolean DEFAULT_SET_WEBRTC_BASED_ACOUSTIC_ECHO_CANCELER = null;
        private static final Boolean DEFAULT_SET_WEBRTC_BASED_AUTOMATIC_GAIN_CONTROL = null;
        private static final Boolean DEFAULT_SET_WEBRTC_BASED_NOISE_SUPPRESSOR = null;

        public static class Builder {
            private Config config;

            public Builder() {
                config = new Config();
            }

            /**
             * Returns the same instance the builder keeps mutating, so setters called after build
             * still change the returned Config.
             */
            public Config build() {
                return config;
            }

            public Builder setEnabledFieldTrials(String v) {
                config.enabledFieldTrials = v;
                return this;
            }

            public Builder setSetBlacklistDeviceForOpenSLESUsage(boolean v) {
                config.setBlacklistDeviceForOpenSLESUsage = v;
                return this;
            }

            public Builder setSetWebRtcBasedAcousticEchoCanceler(boolean v) {
                config.setWebRtcBasedAcousticEchoCanceler = v;
                return this;
            }

            public Builder setSetWebRtcBasedAutomaticGainControl(boolean v) {
                config.setWebRtcBasedAutomaticGainControl = v;
                return this;
            }

            public Builder setSetWebRtcBasedNoiseSuppressor(boolean v) {
                config.setWebRtcBasedNoiseSuppressor = v;
                return this;
            }
        }

        private String enabledFieldTrials;
        private boolean setBlacklistDeviceForOpenSLESUsage;
        private Boolean setWebRtcBasedAcousticEchoCanceler;
        private Boolean setWebRtcBasedAutomaticGainControl;
        private Boolean setWebRtcBasedNoiseSuppressor;

        public Config() {
            enabledFieldTrials = DEFAULT_ENABLED_FIELD_TRIALS;
            setBlacklistDeviceForOpenSLESUsage = DEFAULT_SET_BLACKLIST_DEVICE_FOR_OPENSLES_USAGE;
            setWebRtcBasedAcousticEchoCanceler = DEFAULT_SET_WEBRTC_BASED_ACOUSTIC_ECHO_CANCELER;
            setWebRtcBasedAutomaticGainControl = DEFAULT_SET_WEBRTC_BASED_AUTOMATIC_GAIN_CONTROL;
            setWebRtcBasedNoiseSuppressor = DEFAULT_SET_WEBRTC_BASED_NOISE_SUPPRESSOR;
        }

        /**
         * Used by the constructor's debug log to record the settings in force.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(Config.class.getSimpleName());
            sb.append("{");
            sb.append("enabledFieldTrials='").append(enabledFieldTrials).append('\'');
            sb.append(", setBlacklistDeviceForOpenSLESUsage=").append(setBlacklistDeviceForOpenSLESUsage);
            sb.append(", setWebRtcBasedAcousticEchoCanceler=").append(setWebRtcBasedAcousticEchoCanceler);
            sb.append(", setWebRtcBasedAutomaticGainControl=").append(setWebRtcBasedAutomaticGainControl);
            sb.append(", setWebRtcBasedNoiseSuppressor=").append(setWebRtcBasedNoiseSuppressor);
            sb.append('}');
            return sb.toString();
        }
    }
}
