package com.mitador.spectre.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.UUID;

import timber.log.Timber;

/**
 * Recording audio bytes from the microphone
 */

public class AudioRecorderRunnable implements Runnable {

    private static final String TAG = AudioRecorderRunnable.class.getSimpleName();

    // Don't generate logs in verbose mode as it's spammy
    private static final boolean VERBOSE_LOG = false;

    static final int BITS_PER_SAMPLE = 16;
    private static final int BUFFERS_PER_SECOND = 10;


    // This is not a buffer size, it's how often the user-specified callback is fired.
    private static final int CALLBACK_BUFFER_SIZE_MS = 100;

    // Required. Set at construction time. Determines what samples we sent externally.
    private int linearBytesPerBuffer;

    // Required. Set at construction time. The sample rate is correlated with capture length.
    private int mRate;

    // Packet time in ms for opus
    private int mPtime;

    // Required. The listener which will consume the audio input.
    private AudioRecorder.RecordingListener mListener;

    // Required. The codec
    private AudioCommon.Codec mCodec;

    /**
     * The linear buffer holds 100 ms of 16-bit mono audio. For example, at 16000 Hz,
     * linearBytesPerBuffer is 16000 / 10 * 2 = 3200 bytes, which is 1600 samples.
     */
    public AudioRecorderRunnable(AudioRecorder.RecordingListener listener, AudioCommon.Codec codec, int ptime, int rate) {
        mListener = listener;
        mCodec = codec;
        mRate = rate;
        mPtime = ptime;

        // Must be an even number
        linearBytesPerBuffer = rate / BUFFERS_PER_SECOND * 2;
    }

    @Override
    public void run() {
        Timber.tag(TAG).d("Running audio record...");

        recordAudio();
    }

    /**
     * The actual code that captures, and writes the audio to the listener.
     */
    private void recordAudio() {
        Timber.tag(TAG).d("Recording in %s", AudioCommon.stringFromCodec(mCodec));

        // Directly translate microphone input into this format.
        // Short contains 2 bytes, a TWO byte Mono Audio stream, so to get the size in chars dived by 2
        short[] linearAudioRecordedBuffer;
        // An Opus buffer holds exactly ptime ms of samples, for example 16000 / 1000 * 20 = 320.
        // The integer division per ms truncates rates that are not whole kHz, so 44100 gives 44
        // samples per ms.
        if (AudioCommon.isOpus(mCodec)) {
            // The ptime specifies the number of miliseconds of audio encoded in a single RTP packet
            int inputSamplesSize = mRate / 1000 * mPtime * AudioCommon.DEFAULT_CHANNELS;
            if (VERBOSE_LOG) {
                Timber.tag(TAG).d("ptime: %s, samples: %s rate: %d", mPtime, inputSamplesSize, mRate);
            }
            linearAudioRecordedBuffer = new short[inputSamplesSize];
        } else {
            linearAudioRecordedBuffer = new short[linearBytesPerBuffer / 2];
        }

        // Start recording into a buffer
        AudioRecord audioInput = openAudioRecord(mRate);
        // The open fails on a bad configuration or on interruption. In that case no focus is
        // requested and neither onRecordStart nor onRecordStop is called.
        if (audioInput == null) {
            Timber.tag(TAG).d("could not open audio record for audio streaming");
            return;
        }

        // Request audio focus
        Focusifier.requestFocus(false);

        // Each recording session gets a fresh random id.
        mListener.onRecordStart(mCodec, UUID.randomUUID().toString());

        // Run forever until someone interrupts this thread
        while (!Thread.currentThread().isInterrupted()) {
            // blocking IO occurs on the next line
            int read = audioInput.read(linearAudioRecordedBuffer, 0, linearAudioRecordedBuffer.length);

            // A read of zero or a negative error code is skipped and the loop reads again. The
            // Opus path encodes only the first read samples, while the linear path passes the
            // whole buffer.
            if (read > 0) {
                long startTime = System.currentTimeMillis();
                if (AudioCommon.isOpus(mCodec)) {
                    short[] encoded = AudioCommon.opusEncoder.encodeAudio(linearAudioRecordedBuffer, read);
                    // A failed encode is skipped like a failed read.
                    if (encoded != null) {
                        sendEvent(encoded);
                    }
                } else {
                    sendEvent(linearAudioRecordedBuffer);
                }
                long endTime = System.currentTimeMillis();
                if (VERBOSE_LOG) {
                    Timber.tag(TAG).d("Sonar blasted... in %d ms", endTime - startTime);
                }
            }
        }

        // Cleanup goes stop, release, drop focus, then notify the listener. onRecordStop therefore
        // fires only after the microphone is freed.
        audioInput.stop();

        Timber.tag(TAG).d("recording: stopped");

        // Clean up
        audioInput.release();
        audioInput = null;

        Focusifier.releaseFocus();

        mListener.onRecordStop();
    }

    /**
     * Utility for creating AudioRecord objects.
     *
     * @param rate - The audio sampling frequency
     */
    private AudioRecord openAudioRecord(int rate) {
        // Keep trying until recording starts or the thread is interrupted
        while (!Thread.currentThread().isInterrupted()) {

            // Create AudioRecord instance
            Timber.tag(TAG).d("EST: new AudioRecorder(MediaRecorder.AudioSource.MIC, %d, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, %d", rate, linearBytesPerBuffer * 2);

            // The native buffer is twice one callback buffer, for example 6400 bytes at 16000 Hz.
            AudioRecord audioInput = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, linearBytesPerBuffer * 2);

            // Handle initialization errors.
            if (audioInput.getState() == AudioRecord.STATE_UNINITIALIZED) {
                Timber.tag(TAG).d("AudioRecord instance failed to initialize");
                audioInput.release();
                // An uninitialized instance returns null at once. Only a failed startRecording is
                // retried.
                return null;
            }

            audioInput.startRecording();
            if (audioInput.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                Timber.tag(TAG).d("recording: started");
                return audioInput;
            }

            // Release each failed attempt so retries do not pile up native recorders.
            audioInput.release();
            audioInput = null;
            Timber.tag(TAG).d("could not start audio recording");

            // Sleep here so we don't starve the CPU.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt during the 200 ms back-off ends the retries and returns null.
                break;
            }
        }
        return null;
    }

    /**
     * Encode the audio as base64 and hand it to the listener.
     */
    private void sendEvent(short[] audio) {
        // The audio goes to the listener as base64 text, not raw shorts.
        String audio64 = AudioCommon.base64Encode(audio);
        mListener.onAudioRecorded(audio64);
    }
}
