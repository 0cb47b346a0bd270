package com.mitador.spectre.audio;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Records on a dedicated thread and forwards its events to all listeners on one handler thread.
 * init() must run before recording starts.
 */
public class AudioRecorder {

    /**
     * Interface to receive various events from generic audio recorder
     */
    public interface RecordingListener {
        /**
         * Called once typically at the start of incoming recorded audio from mic.
         * @param encoding audio encoding used for packets
         * @param sessionUUID unique identifier for the session
         */
        void onRecordStart(AudioCommon.Codec encoding, String sessionUUID);

        /**
         * Called as often as ptime for every packet of audio.
         * @param audioPacket audio packet for encoding in requested format
         */
        void onAudioRecorded(String audioPacket);

        /**
         * Called once typically when incoming audio from mic stops
         */
        void onRecordStop();
    }

    // Human readable tag for logs
    private static final String TAG = "AudioRecorder";

    // Recording audio. Copy-on-write, since the handler thread iterates it while others add.
    private static List<RecordingListener> sRecordingListeners = new CopyOnWriteArrayList<>();
    private static Thread sAudioThread;
    private static AudioRecorderRunnable sAudioRunnable;

    private static Handler sAudioRecorderHandler;
    private static HandlerThread sAudioRecorderHandlerThread;

    // Audio params / config
    private static AudioCommon.Codec sCodec = AudioCommon.DEFAULT_RECORDING_CODEC;
    private static int sRate = AudioCommon.DEFAULT_SAMPLE_RATE;

    // handler listener that notifies all listeners on the handler background thread
    private static final RecordingListener mHandlerListener = new RecordingListener() {
        @Override
        public void onRecordStart(final AudioCommon.Codec encoding, final String sessionUUID) {
            sAudioRecorderHandler.post(() -> {
                for (final RecordingListener listener : sRecordingListeners) {
                    listener.onRecordStart(encoding, sessionUUID);
                }
            });
        }

        @Override
        public void onAudioRecorded(final String audioPacket) {
            sAudioRecorderHandler.post(() -> {
                for (final RecordingListener listener : sRecordingListeners) {
                    listener.onAudioRecorded(audioPacket);
                }
            });
        }

        @Override
        public void onRecordStop() {
            sAudioRecorderHandler.post(() -> {
                for (final RecordingListener listener : sRecordingListeners) {
                    listener.onRecordStop();
                }
            });
        }
    };

    public static void init() {
        // Idempotent, since the handler thread is created only once.
        if (sAudioRecorderHandlerThread == null) {
            sAudioRecorderHandlerThread = new HandlerThread(TAG);
            sAudioRecorderHandlerThread.start();
            sAudioRecorderHandler = new Handler(sAudioRecorderHandlerThread.getLooper());
        }
    }

    /**
     *
     * @param codec Encoding used for recorded audio (OPUS, LINEAR)
     * @param rate Sample rate used for recorded audio
     */
    public static void setRecordingParams(AudioCommon.Codec codec, int rate) {
        // Codec and rate take effect on the next startRecording. The shared encoder is
        // re-initialised at once, always at 40 ms ptime and mono.
        sCodec = codec;
        sRate = rate;
        AudioCommon.opusEncoder.init(AudioCommon.DEFAULT_PTIME, sRate, AudioCommon.DEFAULT_CHANNELS);
    }

    /**
     * Add an audio recording listener
     * @param listener called on recorded audio. See {@link RecordingListener}
     */
    public static synchronized void addListener(RecordingListener listener) {
        sRecordingListeners.add(listener);
    }

    /**
     * Start recording audio
     */
    public static synchronized void startRecording() {
        // Without listeners nothing would receive audio, so recording does not start.
        if (sRecordingListeners.isEmpty()) {
            return;
        }

        // A running recording is stopped, and its thread has let go of the mic, before a new
        // thread replaces it.
        if (isRecording()) {
            Thread previous = sAudioThread;
            stopRecording();
            try {
                previous.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Uses the guarded pause, so a failure goes to the file listener instead of aborting the
        // recording start.
        AudioPlayer.FilePlayer.pause();
        Timber.tag(TAG).i("Starting audio recorder thread...");
        sAudioRunnable = new AudioRecorderRunnable(mHandlerListener, sCodec, AudioCommon.DEFAULT_PTIME, sRate);
        sAudioThread = new Thread(sAudioRunnable);
        sAudioThread.setPriority(Thread.MAX_PRIORITY);
        sAudioThread.start();
    }

    /**
     * Stop recording audio
     */
    public static synchronized void stopRecording() {
        if (!isRecording()) {
            return;
        }
        Timber.tag(TAG).d("Sending stop message to AudioRecorder handler...");
        if (sAudioThread != null) {
            Timber.tag(TAG).i("Stopping audio recorder thread...");
            // Interrupting is the only stop signal, and nothing waits for the thread to exit, so
            // isRecording() turns false at once.
            sAudioThread.interrupt();
            sAudioThread = null;
            sAudioRunnable = null;
        } else {
            Timber.tag(TAG).d("Not recording audio. No thread to stop.");
        }
    }

    /**
     * Let's you know if audio is being recorded
     * @return true if audio is being recorded; false otherwise
     */
    public static boolean isRecording() {
        // Tracks the runnable reference, not whether the thread is still alive.
        return sAudioRunnable != null;
    }

    /**
     * Retrieve sample rate used for recording audio
     */
    public static int getRate() {
        return sRate;
    }
}
