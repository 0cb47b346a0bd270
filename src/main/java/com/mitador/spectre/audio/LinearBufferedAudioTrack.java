/*
 * Plays 16-bit mono PCM frames through a streaming AudioTrack. play and close only queue frames
 * and call flush, which posts a playback task on the given Handler; the mPlaying flag keeps a
 * second task from starting while one runs. The task builds a fresh AudioTrack and batches queued
 * frames into large writes. It fills gaps in the input with low-level noise, and ends on an empty
 * end-of-stream frame or after too much continuous fill, then stops and releases the track.
 */
package com.mitador.spectre.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

class LinearBufferedAudioTrack implements RepublicAudioTrack {

    private static final boolean DBG = false;
    private static final String TAG = LinearBufferedAudioTrack.class.getSimpleName();
    private static final int DEFAULT_PLAYBACK_QUEUE_SIZE = 512;
    private static final int DEFAULT_PROMPT_PAD_BUFFER_SIZE_MS = 100;
    private static final int DEFAULT_PLAYBACK_BUFFER_SIZE_MS = 800;
    private static final int MAX_SILENCE_DURATION_MS = 2000;
    private static final int WHITENOISE_MAX = 128;
    private static final int PLAYBACK_GAIN = 0;

    /**
     * Holds at most 512 frames; play drops a frame when the queue is full.
     */
    private BlockingQueue<short[]> mPlaybackQueue = new ArrayBlockingQueue<>(DEFAULT_PLAYBACK_QUEUE_SIZE);
    /**
     * True from the moment flush claims playback until the task ends; only the caller that
     * switches it from false to true posts a task.
     */
    private AtomicBoolean mPlaying = new AtomicBoolean(false);

    private AudioTrack mAudioTrack;
    private Handler mPlaybackHandler;
    private int mTrackBufferSize;
    private int mSampleRate;
    private boolean mIsSystemAudio;
    private AudioPlayer.StreamPlaybackListener mListener;

    LinearBufferedAudioTrack(Handler handler, int sampleRate, boolean isSystem, AudioPlayer.StreamPlaybackListener listener) {
        this.mPlaybackHandler = handler;
        this.mSampleRate = sampleRate;
        this.mIsSystemAudio = isSystem;
        this.mListener = listener;
    }

    @Override
    public void play(short[] frame) {
        if (!mPlaybackQueue.offer(frame)) {
            Timber.tag(TAG).w("playback buffer is full, discarding incoming audio packet");
        }
        flush();
    }

    @Override
    public void setOpusEncoding() {
        // No-op, this is a linear audio form.
    }

    @Override
    public void close() {
        // An empty array is the end-of-stream marker. Unlike offer, put waits for room when the
        // queue is full, so the marker is never dropped.
        try {
            mPlaybackQueue.put(new short[0]);
        } catch (InterruptedException e) {
            Timber.tag(TAG).w(e, "interrupted trying to queue close");
        }
        flush();
    }

    /**
     * Appends a short silent frame when playing system audio.
     */
    private void playPaddingIfSystem() {
        if (mIsSystemAudio) {
            // 100 ms of zero samples; at 16000 Hz that is 16 * 100 = 1600 samples.
            play(new short[mSampleRate / 1000 * DEFAULT_PROMPT_PAD_BUFFER_SIZE_MS]);
        }
    }

    @Override
    public void flush() {
        // A task that is already running will take the new frame from the queue, so nothing more
        // is needed here.
        if (!mPlaying.compareAndSet(false, true)) {
            return;
        }

        mPlaybackHandler.post(() -> {
            // At 16000 Hz the batch buffer holds 16 * 800 = 12800 samples.
            int flushThreshold = getFlushThreshold(mSampleRate);

            short[] frameBuffer = new short[flushThreshold];
            int totalSamples = 0;
            initAudioTrack(mSampleRate);
            // Each fill write is mTrackBufferSize samples long, the value set by initAudioTrack
            // just above, so the track must be built before this line.
            int silenceSamples = mTrackBufferSize;
            int totalSilenceSamples = 0;
            // The first wait is 800 ms; after any frame or fill it shrinks to the time one track
            // buffer lasts.
            int timeout = DEFAULT_PLAYBACK_BUFFER_SIZE_MS;

            while (true) {
                short[] buf;
                try {
                    buf = mPlaybackQueue.poll(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    break;
                }

                // ensure that we don't starve out
                if (buf == null) {
                    // The batched samples go out before any fill, so no real audio waits behind
                    // the noise or is lost when the loop times out.
                    if (totalSamples > 0) {
                        writeAudioFrame(frameBuffer, totalSamples);
                        frameBuffer = new short[flushThreshold];
                        totalSamples = 0;
                    }
                    Timber.tag(TAG).i("writing a silence frame of duration %d due to lack of incoming audio", silenceSamples);
                    short[] silence = generateWhiteNoise(silenceSamples);
                    totalSilenceSamples += silenceSamples;
                    writeAudioFrame(silence, silence.length);

                    // Fill time is counted in ms. At 16000 Hz the session ends once the count
                    // divided by 16 passes 2000, that is, past 32000 noise samples in a row. A
                    // real frame resets the count below.
                    if ((totalSilenceSamples / (mSampleRate / 1000)) > MAX_SILENCE_DURATION_MS) {
                        Timber.tag(TAG).w("timing out writing silence packets");
                        break;
                    }
                    // Example: if mTrackBufferSize is 4096 at 16000 Hz, the next poll gives up
                    // after 4096 / 16 = 256 ms.
                    timeout = mTrackBufferSize / (mSampleRate / 1000);
                    continue;
                }

                totalSilenceSamples = 0;
                // Shutdown/cleanup + stop.
                if (buf.length == 0) {
                    // The last partial batch is written before the track stops; with nothing
                    // batched this writes zero samples.
                    writeAudioFrame(frameBuffer, totalSamples);
                    Timber.tag(TAG).d("closing out stream with final write and exiting");
                    break;
                }

                timeout = mTrackBufferSize / (mSampleRate / 1000);

                // If the frame is larger than the entire buffer size, we write what is batched, then
                // the frame, and move on.
                if (buf.length > mTrackBufferSize) {
                    if (totalSamples > 0) {
                        writeAudioFrame(frameBuffer, totalSamples);
                        frameBuffer = new short[flushThreshold];
                        totalSamples = 0;
                    }
                    writeAudioFrame(buf, buf.length);
                    continue;
                }

                // Flush because there was not enough room
                if (!(buf.length + totalSamples < frameBuffer.length)) {
                    // Reached when the new frame would reach or pass the batch end, so a batch is
                    // never filled exactly full. Example: 12000 samples batched plus an 800-sample
                    // frame make 12800, which is not below 12800, so the 12000 go out first.
                    Timber.tag(TAG).d("flushing frame buffer of size %d", frameBuffer.length);
                    if (DBG) {
                        Timber.tag(TAG).e("degBytes: %d goldenBuff: %d trackBuffSize: %d", buf.length, totalSamples, mTrackBufferSize);
                    }
                    // Flush the buffer and keep going
                    writeAudioFrame(frameBuffer, totalSamples);
                    frameBuffer = new short[flushThreshold];
                    totalSamples = 0;
                }

                // Gain is applied in place, so the queued array itself is changed before it is
                // copied.
                short[] amplifiedBuffer = adjustGain(buf, buf.length);

                System.arraycopy(amplifiedBuffer, 0, frameBuffer, totalSamples, amplifiedBuffer.length);
                totalSamples += amplifiedBuffer.length;
            }

            // stop releases this session's track; the next task builds a new one in
            // initAudioTrack.
            stop();
            mPlaying.lazySet(false);

            // A frame queued while this task was ending found mPlaying still set and posted
            // nothing, so a new task is started for it here.
            if (!mPlaybackQueue.isEmpty()) {
                flush();
            }
        });
    }

    private int writeAudioFrame(short[] audioSamples, int samplesToWrite) {
        // Returns -1 without writing when the track failed to initialize or could not be started;
        // the callers in flush ignore the result.
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Timber.tag(TAG).w("flush(): AudioTrack not initialized.");
            return -1;
        }

        // The track starts lazily on the first write of a session, so onAudioStart fires only once
        // audio is actually going out.
        startPlayIfNeeded();

        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
            return -1;
        }
        // In streaming mode this write blocks until the samples fit in the track buffer, which
        // paces the playback loop.
        int ret = mAudioTrack.write(audioSamples, 0, samplesToWrite);
        if (ret < samplesToWrite) {
            Timber.tag(TAG).e("error writing to audio track num bytes %d error %d", samplesToWrite, ret);
        }
        return ret;
    }

    @Override
    public void stop() {
        Timber.tag(TAG).d("stopping audio track. State: %d, PlayState: %d", mAudioTrack.getState(), mAudioTrack.getPlayState());
        // The track is stopped only if it was still playing, and released in any case. onAudioStop
        // fires between stop and release.
        if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            try {
                mAudioTrack.stop();
                mListener.onAudioStop();
                Timber.tag(TAG).i("stopped audio track");
            } catch (IllegalStateException e) {
                // Ignore any exceptions encountered calling stop;
                Timber.tag(TAG).w("Unable to stop track. State: %d, PlayState: %d", mAudioTrack.getState(), mAudioTrack.getPlayState());
            }
        }
        mAudioTrack.release();
    }

    private void initAudioTrack(int sampleRate) {
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // If the minimum-size query fails for the requested rate, the track is built at
        // AudioCommon.DEFAULT_SAMPLE_RATE instead. mSampleRate, which sizes batches and timeouts,
        // keeps the requested value.
        if (minBufferSize == AudioTrack.ERROR || minBufferSize == AudioTrack.ERROR_BAD_VALUE) {
            Timber.tag(TAG).w("Encountered error allocating track buffer.  Using default sample rate of %s", AudioCommon.DEFAULT_SAMPLE_RATE);
            sampleRate = AudioCommon.DEFAULT_SAMPLE_RATE;
            minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }
        // The track buffer is twice the reported minimum; the same number also sizes fill writes
        // and poll timeouts in flush.
        mTrackBufferSize = 2 * minBufferSize;

        Timber.tag(TAG).d("EST: new AudioTrack(AudioRecorder.STREAM_MUSIC, %d AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, %d, AudioTrack.MODE_STREAM", sampleRate, mTrackBufferSize);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, mTrackBufferSize, AudioTrack.MODE_STREAM);
    }

    private void startPlayIfNeeded() {
        if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
            Timber.tag(TAG).i("starting audio track");
            try {
                mAudioTrack.play();
                mListener.onAudioStart();
            } catch (IllegalStateException e) {
                // A track that cannot start is released and reported as stopped; later writes find
                // it uninitialized and return -1.
                mAudioTrack.release();
                mListener.onAudioStop();
                Timber.tag(TAG).w(e,
                        "audio track play failed due to an illegal state exception AudioTrack State: %d, play state: %d",
                        mAudioTrack.getState(), mAudioTrack.getPlayState());
            }
        }
    }

    /**
     * Determine how much buffer we have to fill in order to flush the buffer to the audio device.
     */
    private static int getFlushThreshold(int sampleRate) {
        // Batch size in samples for 800 ms of audio. Integer division of the rate means 44100 Hz
        // gives 44 * 800 = 35200.
        return sampleRate / 1000 * DEFAULT_PLAYBACK_BUFFER_SIZE_MS;

    }

    private static short[] generateWhiteNoise(int n) {
        short[] whiteNoise = new short[n];
        Random rand = new Random();
        for (int i = 0; i < n; i++) {

            // Gaussian values scaled by 128 keep most fill samples within a few hundred of zero,
            // giving a faint hiss rather than loud noise.
            whiteNoise[i] = (short) (rand.nextGaussian() * WHITENOISE_MAX);
        }
        return whiteNoise;
    }

    private static byte[] toBytes(short[] shorts, int n) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(n * 2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        int i = 0;
        while (i != n) {
            byteBuffer.putShort(shorts[i]);
            i++;
        }

        return byteBuffer.array();
    }

    private static short[] adjustGain(short[] pcms, int n) {
        int i = 0;

        while (i < n) {
            // With PLAYBACK_GAIN at 0 the shift leaves samples unchanged. A larger shift
            // multiplies by a power of two and clamps to the 16-bit range, e.g. 20000 << 1 = 40000
            // becomes 32767.
            int amp = pcms[i] << PLAYBACK_GAIN;
            if (amp > 32767) {
                pcms[i] = 32767;
            } else if (amp < -32768) {
                pcms[i] = -32768;
            } else {
                pcms[i] = (short) amp;
            }
            i++;
        }

        return pcms;
    }
}
