package com.mitador.spectre.audio;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;

import com.mitador.spectre.virtual.VirtualRelayController;

import java.io.File;

import timber.log.Timber;

/**
 * Static audio output with two paths: streamed relay audio through sAudioTrack and local files
 * through sMediaPlayer. init() must run first, since async loading, streaming tracks and the
 * progress updater all use sHandler.
 */
public class AudioPlayer {
    // Human readable tag for logs
    private static final String TAG = "AudioPlayer";

    // Audio track for streaming audio from a virtual relay
    private static RepublicAudioTrack sAudioTrack;

    // Handles audio playback for both streaming and pre-recorded audio
    private static Handler sHandler;

    // Playback listeners
    private static FilePlaybackListener sFilePlayerListener;
    private static StreamPlaybackListener sStreamingListener;

    // Native Android media player for playing audio files
    private static MediaPlayer sMediaPlayer = new MediaPlayer();

    // Handler thread for audio playback
    private static HandlerThread sHandlerThread = new HandlerThread("RNAudioPlayer");
    /**
     * Guards init(), because a HandlerThread can be started only once.
     */
    private static boolean sHandlerIsRunning = false;

    // Streaming audio parameters (set when starting a new stream)
    private static AudioCommon.Codec sCurrentStreamingCodec = AudioCommon.DEFAULT_RECORDING_CODEC;
    private static int sCurrentStreamingRate = AudioCommon.DEFAULT_SAMPLE_RATE;
    private static int sCurrentStreamingPtime = AudioCommon.DEFAULT_PTIME;

    // Runs every half second - updates position of audio file
    private static final int FILEPLAYER_UPDATE_INTERVAL_MS = 500;

    /**
     * Interface for receiving various audio file player status updates.
     */
    public interface FilePlaybackListener {
        /**
         * Called when a call to play is made
         */
        void onPlay();

        /**
         * Called when a call to pause is made
         */
        void onPause();

        /**
         * Called when the current audio stops playing
         */
        void onFinish();

        /**
         * Called when an error occurs
         * @param error error thrown by audio player
         */
        void onError(Throwable error);

        /**
         * Called while playing at given interval. Progress is a value from 0 to 1
         * @param progress fractional time into audio where 0 is start and 1 is the end
         */
        void onPlaybackUpdate(double progress);
    }

    /**
     * Interface for receiving updates from the streaming relay/("virtual" relay) audio player.
     */
    public interface StreamPlaybackListener {
        void onAudioStart();
        void onAudioStop();
    }

    /**
     * Interface to access the virtual relay streaming player
     */
    public interface StreamPlayer {
        /**
         * Set the audio parameters and gain audio focus.
         *
         * @param lowLatencyAudio If true, use a LowLatencyAudioTrack instead of a LinearBufferedAudioTrack.
         * @param codec The audio codec to use. Defaults to OPUS.
         * @param ptime How many milliseconds will most packets be. Defaults to 40.
         * @param rate Sample rate of expected audio. Defaults to 16000.
         * @param isSystemAudio Is this system audio?
         * @param listener Streaming playback updates
         */
        static void startStreaming(boolean lowLatencyAudio, AudioCommon.Codec codec, Integer ptime, Integer rate, boolean isSystemAudio, StreamPlaybackListener listener) {
            // Restarting closes the old track first. The old listener is replaced without
            // receiving onAudioStop.
            if (isStreaming()) {
                sAudioTrack.close();
            }
            // File playback is paused, releasing its focus, before this stream requests focus
            // below.
            FilePlayer._pause();
            sCurrentStreamingCodec = codec != null ? codec : AudioCommon.DEFAULT_RECORDING_CODEC;
            sCurrentStreamingPtime = ptime != null ? ptime : AudioCommon.DEFAULT_PTIME;
            sCurrentStreamingRate = rate != null ? rate : AudioCommon.DEFAULT_SAMPLE_RATE;
            sStreamingListener = listener;
            // The shared decoder is re-initialised for every stream with its ptime and rate,
            // always mono.
            AudioCommon.opusDecoder.init(sCurrentStreamingPtime, sCurrentStreamingRate, AudioCommon.DEFAULT_CHANNELS);
            if (lowLatencyAudio) {
                sAudioTrack = new LowLatencyAudioTrack(sHandler, sCurrentStreamingRate, isSystemAudio, sCurrentStreamingPtime, sStreamingFocusListener);
            } else {
                sAudioTrack = new LinearBufferedAudioTrack(sHandler, sCurrentStreamingRate, isSystemAudio, sStreamingFocusListener);
            }
            // Requested after the track exists. playStreamingAudio drops packets while focus is
            // missing.
            Focusifier.requestFocus(false);
        }

        /**
         * Play base64 encoded audio.
         */
        static void playStreamingAudio(String base64Audio) {
            // Packets arriving before startStreaming or after stopStreaming are dropped.
            if (!isStreaming()) {
                Timber.tag(TAG).d("Audio track null. I'm not playing audio.");
                return;
            }
            short[] decodedAudio = null;
            if (AudioCommon.isOpus(sCurrentStreamingCodec)) {
                // TODO: avoid setting this on every packet
                sAudioTrack.setOpusEncoding();
                decodedAudio = AudioCommon.opusDecoder.decodeAudio(AudioCommon.base64Decode(base64Audio));
            } else {
                decodedAudio = AudioCommon.base64DecodeAsShorts(base64Audio);
            }

            // A null from the decoder skips the packet.
            if (decodedAudio == null) {
                return;
            }

            // Make sure we're allowed to play audio
            if (!Focusifier.hasFocus()) {
                Timber.tag(TAG).d("Unable to gain audio focus. I'm not playing audio.");
                return;
            }

            // Play the audio
            sAudioTrack.play(decodedAudio);
        }

        /**
         * Stop streaming audio.
         */
        static void stopStreaming() {
            // No-op when not streaming. The listener hears onAudioStop after the track is closed,
            // and is then cleared.
            if (isStreaming()) {
                sAudioTrack.close();
                if (sStreamingListener != null) {
                    sStreamingListener.onAudioStop();
                }
                sStreamingListener = null;
                // Clearing the track is what makes isStreaming() false.
                sAudioTrack = null;
            }
        }

        static boolean isStreaming() {
            return sAudioTrack != null;
        }

        static AudioCommon.Codec getCodec() {
            return sCurrentStreamingCodec;
        }

        static int getPtime() {
            return sCurrentStreamingPtime;
        }

        static int getRate() {
            return sCurrentStreamingRate;
        }
    }

    /**
     * Interface to access the public android audio player instance
     */
    public interface FilePlayer {
        static void setListener(FilePlaybackListener filePlaybackListener) {
            sFilePlayerListener = filePlaybackListener;
        }

        /**
         * Load the given file as the current audio track. Synchronous.
         */
        static void load(File audioFile, FilePlaybackListener listener) {
            // The listener is stored even if loading is refused below, so later play and pause
            // events go to it.
            sFilePlayerListener = listener;
            // Files are only loaded while the virtual relay is idle. The refusal goes to the
            // listener rather than being thrown.
            if (VirtualRelayController.getState() != VirtualRelayController.VRState.IDLE) {
                if (listener != null) {
                    listener.onError(new IllegalStateException("Cannot play audio while streaming or recording"));
                }
                return;
            }
            try {
                // Load the audio into the player
                sMediaPlayer.reset();
                sMediaPlayer.setDataSource(audioFile.getPath());
                // prepare() blocks until the file is ready, and loadAsync runs it on the handler
                // thread instead.
                sMediaPlayer.prepare();
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Error loading file");
                // Leaves the player idle so the next load can start cleanly.
                sMediaPlayer.reset();
                if (listener != null) {
                    listener.onError(e);
                }
            }
        }

        /**
         * Load the given file as the current audio track. Asynchronous.
         */
        static void loadAsync(File audioFile, FilePlaybackListener listener) {
            // Requires init(), because sHandler is null before that.
            sHandler.post(() -> AudioPlayer.FilePlayer.load(audioFile, listener));
        }

        static double getPosition() {
            double duration = (double)sMediaPlayer.getDuration();
            // Duration is unknown (0 or negative) until a file is prepared, which gives 0. A
            // position of 15000 ms in a 60000 ms file gives 0.25.
            return duration > 0 ? (double)sMediaPlayer.getCurrentPosition() / duration : 0;
        }

        static void play() {
            // Errors, including the IllegalStateException that _play throws when the relay is not
            // idle, reach the listener's onError instead of the caller.
            safeMediaPlayerControl(AudioPlayer.FilePlayer::_play);
        }

        static void pause() {
            safeMediaPlayerControl(AudioPlayer.FilePlayer::_pause);
        }

        /**
         * Replay the audio file from the beginning.
         * Note that the file will only be played if no other audio
         * is current being recorded or streamed.
         */
        static void replay() {
            safeMediaPlayerControl(() -> {
                sMediaPlayer.seekTo(0);
                AudioPlayer.FilePlayer._play();
            });
        }

        static boolean isPlaying() {
            return sMediaPlayer.isPlaying();
        }

        /**
         * Plays the currently loaded file if it is not currently playing.
         * Will be paused by any subsequent play/streaming requests.
         * Throws an exception if another audio channel is being currently used.
         */
        static void _play() {
            if (VirtualRelayController.getState() != VirtualRelayController.VRState.IDLE) {
                throw new IllegalStateException("Cannot play audio while streaming or recording");
            }
            // Calling play while already playing does nothing and requests no extra focus.
            if (!sMediaPlayer.isPlaying()) {
                Focusifier.requestFocus(false);
                sMediaPlayer.start();
                if (sFilePlayerListener != null) {
                    sFilePlayerListener.onPlay();
                    // Removing first keeps a single updater queued. Without a listener no updater
                    // starts.
                    sHandler.removeCallbacks(sPlaybackUpdater);
                    sHandler.postDelayed(sPlaybackUpdater, FILEPLAYER_UPDATE_INTERVAL_MS);
                }
            }
        }

        /**
         * Pauses the currently loaded audio file.
         */
        static void _pause() {
            // Focus is released only if playback was actually running.
            if (sMediaPlayer.isPlaying()) {
                sMediaPlayer.pause();
                Focusifier.releaseFocus();
                if (sFilePlayerListener != null) {
                    sFilePlayerListener.onPause();
                }
            }
        }
    }

    private interface SafeMediaPlayerControl {
        void action();
    }

    private static void safeMediaPlayerControl(SafeMediaPlayerControl action) {
        try {
            action.action();
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
            if (sFilePlayerListener != null) {
                sFilePlayerListener.onError(e);
            }
        }
    }

    /**
     * The updater needs no explicit stop, since it ends on its own once isPlaying() turns false.
     */
    private static MediaPlayer.OnCompletionListener sOnFileCompletionListener = mp -> {
        Focusifier.releaseFocus();
        if (sFilePlayerListener != null) {
            sFilePlayerListener.onFinish();
        }
    };

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    private static MediaPlayer.OnErrorListener sOnFileErrorListener = (mp, what, extra) -> {
        if (sFilePlayerListener != null) {
            String errStr = "";
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    errStr = "MediaPlayer: Error Server died. Code: " + what;
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                default:
                    errStr = "MediaPlayer: Unknown error. Code: " + what;
                    break;
            }
            errStr += " Extra: ";
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    errStr += "IO error. Code: " + extra;
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    errStr += "Error malformed. Code: " + extra;
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    errStr += "Error unsupported. Code: " + extra;
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    errStr += "Error timed out. Code: " + extra;
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                default:
                    errStr += "Unknown. Code: " + extra;
                    break;
            }
            Timber.tag(TAG).e(errStr);
            sFilePlayerListener.onError(new RuntimeException(errStr));
        }
        Focusifier.releaseFocus();
        // This puts the player back to idle, so a file must be loaded again before it can play.
        sMediaPlayer.reset();
        return true;
    };

    /**
     * Reposts itself every 500 ms and stops as soon as playback stops or the listener is cleared.
     */
    private static final Runnable sPlaybackUpdater = () -> {
        if (sMediaPlayer.isPlaying()) {
            if (sFilePlayerListener != null) {
                sFilePlayerListener.onPlaybackUpdate(FilePlayer.getPosition());
                sHandler.postDelayed(AudioPlayer.sPlaybackUpdater, FILEPLAYER_UPDATE_INTERVAL_MS);
            }
        }
    };

    /**
     * Sits between the track and the caller's listener so focus is released whenever streamed
     * audio stops, even with no caller listener.
     */
    private static final StreamPlaybackListener sStreamingFocusListener = new StreamPlaybackListener() {
        @Override
        public void onAudioStart() {
            Timber.tag(TAG).i("Audio started playing.");
            if (sStreamingListener != null) {
                sStreamingListener.onAudioStart();
            }
        }

        @Override
        public void onAudioStop() {
            Timber.tag(TAG).i("Audio stopped playing.");
            Focusifier.releaseFocus();
            if (sStreamingListener != null) {
                sStreamingListener.onAudioStop();
            }
        }
    };

    /**
     * Runs once, and later calls do nothing.
     */
    static void init() {
        if (!sHandlerIsRunning) {
            Timber.tag(TAG).d("Initializing AudioPlayer...");
            sHandlerThread.start();
            sHandler = new Handler(sHandlerThread.getLooper());
            sHandlerIsRunning = true;
            sMediaPlayer.setOnCompletionListener(sOnFileCompletionListener);
            sMediaPlayer.setOnErrorListener(sOnFileErrorListener);
        }
    }
}
