/*
 * Plays mono 16-bit PCM packets through an Android AudioTrack in streaming mode. play and close
 * put packets into a bounded queue, dropping the oldest entry when it is full; close adds an empty
 * array as the end marker. Both then call flush, which starts one playback loop on the handler
 * thread. That loop creates a track and polls the queue with a timeout equal to the audio still
 * buffered. It writes real packets and fills gaps with noise or a substitute packet, then drops
 * later packets to catch up. It ends on the end marker, a short write, an interrupt or more than
 * 2000 ms of fill, then stop drains and releases the track.
 */
package com.mitador.spectre.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Low latency audio track implementation. Buffers in units of frames.
 */
class LowLatencyAudioTrack implements RepublicAudioTrack {
    private static final String TAG = LowLatencyAudioTrack.class.getSimpleName();
    /**
     * Capacity in packets, not samples; once full, the oldest packet is discarded to make room.
     */
    private static final int DEFAULT_PLAYBACK_QUEUE_SIZE = 512;
    private static final int MAX_SILENCE_DURATION_MS = 2000;
    private static final boolean DBG = false;
    private static final boolean DBG_JITTER = false;
    private static final boolean OPUS_FEC_ENABLED = true;
    private static final boolean DBG_AUDIO = false;
    private static final int WHITENOISE_MAX = 128;
    private static final String RAW_FILE_PREFIX = Environment.getExternalStorageDirectory() + "/relay_audio_playback";
    private static final String RAW_FILE_SUFFIX = ".raw";

    // stuff getting played over here
    private AudioTrack mAudioTrack;

    private final Handler mPlaybackHandler;
    private int mTrackBufferSize;
    /**
     * Samples written to the current track; it stays comparable to the playback head because both
     * restart at zero with each new track.
     */
    private int mFramesWritten;
    private boolean mIsSystemAudio;
    private boolean mSentPlayNotification;
    /**
     * Each entry holds a sample array and its length; an empty array marks the end of the stream.
     */
    private final BlockingQueue<Pair<short[], Integer>> mPlaybackQueue = new ArrayBlockingQueue<>(DEFAULT_PLAYBACK_QUEUE_SIZE);
    private boolean mDecodeAudioAsOpus = false;

    private JitterTracker mJitterTracker;
    /**
     * True while a playback loop is posted or running, so at most one loop drains the queue at a
     * time.
     */
    private AtomicBoolean mPlaying = new AtomicBoolean(false);

    private FileOutputStream mDebugFileOutputStream;
    private int mSamplesPerFrame;
    private int mPtime;
    private int mSampleRate;
    private AudioPlayer.StreamPlaybackListener mListener;

    /**
     * The handler's thread runs the playback loop and owns the AudioTrack for its lifetime.
     */
    LowLatencyAudioTrack(final Handler handler, final int sampleRate, final boolean isSystemAudio, final int pTime, AudioPlayer.StreamPlaybackListener listener) {
        mPlaybackHandler = handler;
        mIsSystemAudio = isSystemAudio;
        mSampleRate = sampleRate;
        mPtime = pTime;
        // Samples per packet, e.g. 16000 Hz with 40 ms packets gives 16000 * 40 / 1000 = 640.
        mSamplesPerFrame = sampleRate * pTime / 1000;
        mListener = listener;
    }

    /**
     * Marks the incoming payload as opus, so missing frames are concealed by the opus decoder.
     */
    public void setOpusEncoding() {
        mDecodeAudioAsOpus = true;
    }

    @Override
    public void close() {
        // If the queue is full, one oldest entry is removed and the offer is retried, so the end
        // marker always gets in unless the thread is interrupted.
        for (; ; ) {
            if (mPlaybackQueue.offer(new Pair<short[], Integer>(new short[0], 0))) {
                break;
            }
            try {
                mPlaybackQueue.take();
            } catch (final InterruptedException e) {
                Timber.tag(TAG).w(e, "interrupted trying to queue close");
                break;
            }
        }
        // Playback must be running for the end marker to be consumed, so the loop is started here
        // if idle.
        flush();
    }

    @Override
    public void play(final short[] audio) {

        // Read once, since the handler thread's stop may clear the field meanwhile.
        JitterTracker jitterTracker = mJitterTracker;
        if (jitterTracker == null) {
            jitterTracker = mJitterTracker = new JitterTracker(TAG, false);
        }
        jitterTracker.mark();

        // Same drop-oldest policy as close: new audio is preferred over stale audio when the
        // consumer lags.
        for (; ; ) {
            if (mPlaybackQueue.offer(new Pair<>(audio, audio.length))) {
                break;
            }
            try {
                mPlaybackQueue.take();
            } catch (final InterruptedException e) {
                Timber.tag(TAG).w(e, "interrupted trying to queue audio data");
                break;
            }
        }
        flush();
    }

    /**
     * Converts unplayed samples into whole packets times the packet length. For example, at 16000
     * Hz with 40 ms packets, 1920 written and a head of 640 gives 1280 / 640 * 40 = 80 ms. A
     * partial packet truncates to zero, and if the track throws, two packet durations are assumed.
     */
    private int getMsPlaybackRemaining() {
        int playbackRemaining;
        try {
            playbackRemaining = (mFramesWritten - mAudioTrack.getPlaybackHeadPosition()) / mSamplesPerFrame * mPtime;
        } catch (Exception ex) {
            playbackRemaining = mPtime * 2;
        }
        return playbackRemaining;
    }

    @Override
    public void flush() {
        // A second caller returns at once; the running loop will pick up whatever it queued.
        if (!mPlaying.compareAndSet(false, true)) {
            return;
        }

        mPlaybackHandler.post(() -> {
            int totalPacketsDropped = 0;
            int bufferUnderruns = 0;
            // A fresh track is built on each run, which also resets the written-sample count.
            initAudioTrack(mSampleRate);

            short[] prevData = null;
            int durationWritten = 0;
            // number of queued packets still to drop to catch up after substituted frames
            int skipCount = 0;

            while (true) {
                Pair<short[], Integer> entry;
                long tick;

                try {
                    while (true) {
                        // The poll waits only as long as the track can keep playing, so a gap is
                        // detected before the track underruns; a negative estimate becomes a zero
                        // wait.
                        int timeOut = Math.max(getMsPlaybackRemaining(), 0);
                        tick = SystemClock.elapsedRealtime();
                        entry = mPlaybackQueue.poll(timeOut, TimeUnit.MILLISECONDS);

                        // After gaps were filled, the same number of later real packets are
                        // discarded to recover latency. They still become prevData so the next
                        // substitute is recent. The end marker is never skipped.
                        if (entry != null && skipCount > 0 && entry.first.length != 0) {
                            skipCount--;
                            totalPacketsDropped++;
                            prevData = entry.first;
                            continue;
                        }
                        break;
                    }
                } catch (final InterruptedException e) {
                    break;
                }

                tick = SystemClock.elapsedRealtime();
                if (entry == null) {
                    // No packet has played yet in this run, so there is nothing to repeat and
                    // low-level noise is written instead.
                    if (prevData == null) {
                        Timber.tag(TAG).d("writing a silence frame of duration %d due to lack of incoming audio", mSamplesPerFrame);
                        final int writeReturn = writeAudioFrame(generateWhiteNoise(mSamplesPerFrame), mSamplesPerFrame);

                        durationWritten += mSamplesPerFrame;

                        if (writeReturn != mSamplesPerFrame) {
                            Timber.tag(TAG).d("closing out stream due to write return %d, expected %d", writeReturn, mSamplesPerFrame);
                            break;
                        }

                        // Samples become milliseconds via samples per millisecond. At 16000 Hz
                        // each 640-sample frame adds 40 ms, so the 51st consecutive frame reaches
                        // 2040 ms and ends the loop.
                        int msWritten = durationWritten / (mSampleRate / 1000);
                        if (msWritten > MAX_SILENCE_DURATION_MS) {
                            Timber.tag(TAG).w("passed threshold with whitenoise packets, timing out");
                            break;
                        }

                    } else {
                        // With opus, the shared decoder is asked to decode a null packet, which
                        // passes length 0 to the native decode; otherwise the last real packet is
                        // replayed.
                        if (mDecodeAudioAsOpus) {
                            short[] prevAudioPCM = AudioCommon.opusDecoder.decodeAudio(null);
                            writeAudioFrame(prevAudioPCM, prevAudioPCM.length);
                        } else {
                            writeAudioFrame(prevData, prevData.length);
                        }
                        // Substitutes count as fill too, so a sender that pauses without the end
                        // marker ends the loop after the same 2000 ms.
                        durationWritten += mSamplesPerFrame;
                        if (durationWritten / (mSampleRate / 1000) > MAX_SILENCE_DURATION_MS) {
                            Timber.tag(TAG).w("passed threshold with substituted packets, timing out");
                            break;
                        }
                    }
                    // Each filled gap owes one dropped packet later.
                    skipCount++;
                } else {
                    if (entry.first.length == 0) { // close the playback as the stream is end
                        Timber.tag(TAG).d("closing out stream with final write and exiting handleMessage()");
                        break;
                    }

                    final int writeReturn = writeAudioFrame(entry.first, entry.first.length);
                    if (writeReturn != entry.first.length) {
                        Timber.tag(TAG).d("closing out stream due to write return %d, expected %d", writeReturn, entry.first.length);
                        break;
                    }
                    // reset stuff since we actually just got some real payload
                    durationWritten = 0;
                    prevData = entry.first;
                }

                tick = SystemClock.elapsedRealtime() - tick;
            }
            Timber.tag(TAG).d("flush logic buffer underruns %d", bufferUnderruns);
            Timber.tag(TAG).d("total packets dropped %d", totalPacketsDropped);

            // A value other than -1 makes stop pad and wait until written audio has played before
            // releasing the track.
            stop(mFramesWritten);
            mSentPlayNotification = false;
            // Packets queued after the loop left were accepted while mPlaying was still true, so
            // their flush calls did nothing; the check below restarts the loop for them.
            mPlaying.lazySet(false);

            if (!mPlaybackQueue.isEmpty()) {
                flush();
            }
        });
    }

    /**
     * Counts are in samples, which equal frames for this mono track. The method returns -1 when
     * the track is unusable, or the write result. Only positive results advance mFramesWritten, so
     * errors do not skew the remaining-time estimate.
     */
    private int writeAudioFrame(short[] audioFrame, int numFrames) {
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Timber.tag(TAG).w("flush(): AudioTrack not initialized");
            return -1;
        }

        // Called on every write, but it starts the track only while it is stopped.
        startPlayIfNeeded();

        // just got and processed the stop command, bail out
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
            return -1;
        }

        // remember that playback of non-system audio has started
        if (!mSentPlayNotification && !mIsSystemAudio) {
            mSentPlayNotification = true;
        }

        int frameWriteReturn = 0;
        try {
            frameWriteReturn = mAudioTrack.write(audioFrame, 0, numFrames);
            if (frameWriteReturn < numFrames) {
                Timber.tag(TAG).e("error writing to audio track num frames %d error %d ", numFrames, frameWriteReturn);
            }
        } catch (IllegalStateException e) {
            Timber.tag(TAG).e(e, "Unable to write to track. State: %s, PlayState: %s", mAudioTrack.getState(), mAudioTrack.getPlayState());
        }

        if (frameWriteReturn > 0) {
            mFramesWritten += frameWriteReturn;
        }

        return frameWriteReturn;
    }
    @Override
    public void stop() {
        stop(-1);
    }
    /**
     * -1 means stop without waiting: waitForCompletion then receives -1 and returns at once. Any
     * other value waits for mFramesWritten instead.
     */
    public void stop(int framesWritten) {
        if (mAudioTrack == null) {
            Timber.tag(TAG).w("mAudioTrack is null. stop ignored.");
            return;
        }
        Timber.tag(TAG).d("stopping audio track. State: %s, PlayState: %s", mAudioTrack.getState(), mAudioTrack.getPlayState());
        // A track that is uninitialized or already stopped is left as is, including not released.
        if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED &&
                mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED
        ) {
            try {
                waitForCompletion(-1 != framesWritten ? mFramesWritten : framesWritten);
                mAudioTrack.stop();
                mListener.onAudioStop();
                mAudioTrack.release();
                // The released track is discarded at the next run, so the count restarts with it.
                mFramesWritten = 0;

                if (mJitterTracker != null) {
                    Timber.tag(TAG).d("%s", mJitterTracker);
                    // Clearing the tracker makes the next play create a new one for the next
                    // stream.
                    mJitterTracker = null;
                }

                Timber.tag(TAG).d("stopped and released audio track");
            } catch (IllegalStateException e) {
                Timber.tag(TAG).w("Unable to stop track. State: %s, PlayState: %s", mAudioTrack.getState(), mAudioTrack.getPlayState());
            }
        }
    }

    /**
     * mTrackBufferSize is in bytes and two bytes make one sample. Silence is written until at
     * least a full buffer's worth has gone in, so short streams still start playing. The sleeps
     * then cover the remaining whole packets plus one more. For example, 1920 samples with the
     * head at 640 and 640-sample, 40 ms packets give 2 * 40 + 40 = 120 ms. At most two sleeps are
     * taken and exceptions are ignored.
     */
    private void waitForCompletion(int framesWritten) {
        if (framesWritten <= 0) {
            return;
        }
        // pad with silence until at least a full track buffer (two bytes a frame) has been written,
        // unless the track takes no more
        while (mFramesWritten < mTrackBufferSize / 2) {
            short[] silence = generateSilence(mSamplesPerFrame);
            if (writeAudioFrame(silence, silence.length) <= 0) {
                break;
            }
        }

        long start = SystemClock.elapsedRealtime();
        /* Wait at most twice */
        for (int attempt = 0; attempt < 2; ++attempt) {
            try {
                int currentFrame = mAudioTrack.getPlaybackHeadPosition();
                if (currentFrame >= framesWritten) {
                    break;
                }
                int wait = Math.max(((framesWritten - currentFrame) / mSamplesPerFrame) * mPtime + mPtime, mPtime);
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ignore) {
                }
            } catch (Exception ignore) {
            }
        }
        Timber.tag(TAG).d("done waiting for completion of %d frames, took %d ms", framesWritten, SystemClock.elapsedRealtime() - start);
    }

    /**
     * The minimum buffer size for mono 16-bit at this rate is used, so the track holds little
     * audio ahead of the head.
     */
    private void initAudioTrack(int sampleRate) {
        mFramesWritten = 0;
        mTrackBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        Timber.d("EST: new AudioTrack(AudioManager.STREAM_MUSIC, %s AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, %s, AudioTrack.MODE_STREAM", sampleRate, mTrackBufferSize);
        AudioAttributes attrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        AudioFormat format = new AudioFormat.Builder()
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setSampleRate(mSampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();
        mAudioTrack = new AudioTrack(
                attrib,
                format,
                mTrackBufferSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    /**
     * The start callback fires only when the track moves out of the stopped state. If play throws,
     * the track is released and the listener is told playback stopped.
     */
    private void startPlayIfNeeded() {
        if ((mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) && (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)) {
            Timber.d("starting audio track");
            try {
                mAudioTrack.play();
                mListener.onAudioStart();
            } catch (IllegalStateException e) {
                mAudioTrack.release();
                mListener.onAudioStop();
                Timber.tag(TAG).w(e, "audio track play failed due to an illegal state exception AudioTrack State: %s, play state: %s", mAudioTrack.getState(), mAudioTrack.getPlayState());
            }
        }
    }

    /**
     * Static caches shared by all instances, rebuilt only when the requested size changes.
     */
    private static short[] sCachedWhitenoiseData;
    private static int sCachedWhitenoiseSize;
    private static short[] sCachedSilenceData;
    private static int sCachedSilenceSize;

    /**
     * Gaussian values scaled by WHITENOISE_MAX keep the noise quiet. The cached array is returned
     * again for the same size, so every noise frame of that size is identical.
     */
    private static short[] generateWhiteNoise(int numSamples) {
        if (numSamples == sCachedWhitenoiseSize) {
            return sCachedWhitenoiseData;
        }

        short[] noise = new short[numSamples];
        Random r = new Random();
        for (int i = 0; i < numSamples; i++) {
            noise[i] = (short) (r.nextGaussian() * WHITENOISE_MAX);
        }
        sCachedWhitenoiseSize = numSamples;
        sCachedWhitenoiseData = noise;

        return noise;
    }

    /**
     * Zero-filled array reused for every padding write of the same size.
     */
    private static short[] generateSilence(int numSamples) {
        if (numSamples == sCachedSilenceSize) {
            return sCachedSilenceData;
        }

        sCachedSilenceSize = numSamples;
        sCachedSilenceData = new short[numSamples];
        return sCachedSilenceData;
    }

    /**
     * Packs samples as little-endian pairs of bytes; for example, 3 samples give a 6-byte array.
     */
    private static byte[] toBytes(final short[] shortBuffer, final int shortsToCopy) {
        final ByteBuffer byteBuffer = ByteBuffer.allocate(shortsToCopy * 2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i != shortsToCopy; ++i) {
            byteBuffer.putShort(shortBuffer[i]);
        }
        return byteBuffer.array();
    }

    private void openDebugFile() {
    }

    private void appendDebugFile(short[] audioShorts, int len) {
    }

    private void closeDebugFile() {
    }

    /**
     * Class name and identity hash in hex, so separate instances can be told apart in logs.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }
}
