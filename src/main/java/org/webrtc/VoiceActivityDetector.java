package org.webrtc;

/**
 * Java wrapper for a native voice activity detector.
 */

public class VoiceActivityDetector {
    private static final String TAG = "VoiceActivityDetector";

    public enum Aggressiveness {
        /**
         * Integer values are the aggressiveness levels passed to the native detector.
         */
        CONVENTIONAL(0), LOW(1), MID(2), HIGH(3);

        private int mNativeLevel;

        Aggressiveness(int mNativeLevel) {
            this.mNativeLevel = mNativeLevel;
        }

        int toNativeLevel() {
            return mNativeLevel;
        }
    }

    public enum Activity {PASSIVE, ACTIVE, ERROR}

    private boolean disposed;
    private final long nativeVadInstance;


    /**
     * Creates the native voice activity detector with the given aggressiveness level.
     *
     * @param aggressiveness The aggressiveness level when detecting voice activity, see {@link
     *                       Aggressiveness}. If aggressiveness is null, by default
     *                       {@link Aggressiveness#CONVENTIONAL} is selected.
     */
    public VoiceActivityDetector(Aggressiveness aggressiveness) {
        // Null is accepted and mapped to CONVENTIONAL, native level 0.
        if (aggressiveness == null) {
            aggressiveness = Aggressiveness.CONVENTIONAL;
        }
        this.nativeVadInstance = nativeCreateVad(aggressiveness.toNativeLevel());
    }

    /**
     * Runs the voice activity detector against an input waveform. The length must be 10, 20 or
     * 30 ms of samples at one of the supported sample rates (8, 16, 32 or 48 kHz), otherwise an
     * {@link IllegalArgumentException} is thrown.
     *
     * @param audio      the input waveform
     * @param offset     the offset within the input waveform at which to start the voice activity
     *                   detection
     * @param length     the length (in shorts) of data to perform the detection upon. Thus, the
     *                   waveform from which the voice activity is detected is within the interval
     *                   [offset, offset + length)
     * @param sampleRate the sample rate in Hz of the signal for which the voice activity is
     *                   detected
     * @return the detected voice activity. See {@link VoiceActivityDetector.Activity}.
     */
    public Activity calculateVoiceActivity(
            short[] audio, int offset, int length, int sampleRate) {
        // Each rate accepts exactly 10, 20 or 30 ms of samples, i.e. rate / 100 times 1, 2 or 3;
        // for example 16000 Hz allows 160, 320 or 480.
        if (sampleRate == 8000) {
            if (length != 80 && length != 160 && length != 240) {
                throw new IllegalArgumentException("invalid sample size for 8kHz");
            }
        } else if (sampleRate == 16000) {
            if (length != 160 && length != 320 && length != 480) {
                throw new IllegalArgumentException("invalid sample size for 16kHz");
            }
        } else if (sampleRate == 32000) {
            if (length != 320 && length != 640 && length != 960) {
                throw new IllegalArgumentException("invalid sample size for 32kHz");
            }
        } else if (sampleRate == 48000) {
            if (length != 480 && length != 960 && length != 1440) {
                throw new IllegalArgumentException("invalid sample size for 48kHz");
            }
        } else {
            throw new IllegalArgumentException("invalid sample rate");
        }
        // Slice bounds are checked in Java so a bad offset or length throws here instead of
        // reaching native code; a null array throws NullPointerException at audio.length.
        if (offset < 0) {
            throw new ArrayIndexOutOfBoundsException("offset < 0: " + offset);
        }
        if (offset + length > audio.length) {
            throw new ArrayIndexOutOfBoundsException("offset " + offset + " + length "
                    + length + " > " + audio.length);
        }
        int status =
                nativeVoiceActivity(nativeVadInstance, audio, offset, length, sampleRate);

        // Native status maps as zero for no voice, positive for voice, negative for an error.
        if (status == 0) {
            return Activity.PASSIVE;
        } else if (status > 0) {
            return Activity.ACTIVE;
        }
        return Activity.ERROR;
    }

    /**
     * Safe to call twice: the flag stops the native handle from being freed a second time.
     */
    public void dispose() {
        if (!disposed) {
            nativeFreeVad(nativeVadInstance);
        }
        disposed = true;
    }

    /**
     * Fallback cleanup for instances never disposed; the log line flags the missed dispose() call.
     */
    @Override
    protected void finalize() throws Throwable {
        if (!disposed) {
            Logging.e(TAG, "dispose() not called - memory potentially leaked");
            dispose();
        }
    }

    private native long nativeCreateVad(int aggressiveness);

    private native void nativeFreeVad(long nativeVadInstance);

    private native int nativeVoiceActivity(long nativeVadInstance, short[] audio, int offset,
                                           int length, int sampleRate);

    static {
        // Runs once when the class is initialised, so the native methods are bound before any
        // constructor call.
        System.loadLibrary("jingle_peerconnection_so");
    }
}
