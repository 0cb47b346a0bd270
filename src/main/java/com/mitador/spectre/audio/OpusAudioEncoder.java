package com.mitador.spectre.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

/**
 * JNI implementation of opus encoding
 */
@SuppressWarnings("ALL")
public class OpusAudioEncoder {
    public int mSampleRate = AudioCommon.DEFAULT_SAMPLE_RATE;
    /**
     * Samples per 40 ms frame at the default rate: 16 * 40 = 640.
     */
    public int mFramesize = (mSampleRate/1000)*AudioCommon.DEFAULT_PTIME;
    public int mPtime = AudioCommon.DEFAULT_PTIME;
    private int mChannels = AudioCommon.DEFAULT_CHANNELS;

    //this is used to load the 'librwopus' library when the class is initialized.
    static {
        // Loaded once when the class initializes. The native methods below fail if the library is
        // missing.
        System.loadLibrary("rwopus");
    }
    private static String TAG = OpusAudioEncoder.class.getSimpleName();
    private OpusMode mMode;
    public OpusAudioEncoder(OpusMode mode){
        mMode = mode;
    }
    public void init(int pTime, int sampleRate, int channels){

        Timber.tag(TAG).d("Initializing opus with pTime: %d, rate: %d, channels: %d, mode: %s", pTime, sampleRate, channels, mMode);
        mPtime = pTime;
        // Samples per frame across all channels, e.g. 16000 Hz, 20 ms and 2 channels gives 16 * 20
        // * 2 = 640.
        mFramesize = (sampleRate/1000)*pTime*channels;
        mSampleRate = sampleRate;
        mChannels = channels;
        // Only the native side for the chosen mode is initialized.
        switch(mMode){
            case ENCODE:
                initEncoder(sampleRate, channels, mFramesize);
                break;
            case DECODE:
                initDecoder(sampleRate, channels, mFramesize);
                break;
        }
    }

    private native void initEncoder(int sampleRate, int channels, int frameSize);
    private native void initDecoder(int sampleRate, int channels, int frameSize);

    public native int decode(byte[] bytes, int buflen, short[] pcm);
    /**
     * Encodes audio frame using OPUS
     * @param sampleBuffer Samples to be encoded in PCM format
     * @param encodedOutput buffer receiving the encoded bytes
     * @return number of encoded bytes written to encodedOutput
     */
    public native int encode(short[] sampleBuffer, byte[] encodedOutput, int frameSize);

    public short[] encodeAudio(short[] sampleData, int frameSize) {
        // Allows 2 bytes of output space per input sample.
        int byteBufferSize = frameSize * 2;
        byte[] opusOutput = new byte[byteBufferSize];
        int outputOpusSizeByte = encode(sampleData, opusOutput, byteBufferSize);
        // A negative native result is reported as null, as decodeAudio does.
        if (outputOpusSizeByte < 0) {
            return null;
        }
        // Rounds the byte count up to an even number so it packs into shorts. For example, 37
        // bytes becomes 38 with one zero pad byte, giving 19 shorts.
        int newSize = outputOpusSizeByte % 2 + outputOpusSizeByte;
        byte[] croppedBuffer = new byte[newSize];
        System.arraycopy(opusOutput, 0, croppedBuffer, 0, outputOpusSizeByte);
        short[] returnBuffer = new short[newSize / 2];
        ByteBuffer.wrap(croppedBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(returnBuffer);
        return returnBuffer;
    }
    public short[] decodeAudio(byte[] sampleData) {
        // The output holds one frame as set by init. sampleData may be null, in which case it is
        // passed with length 0.
        short pcmData[] = new short[mFramesize];
        int outputSize = decode(sampleData, (sampleData ==  null) ? 0 : sampleData.length, pcmData);
        // A negative native result is reported as null.
        if(outputSize < 0){
            return null;
        }
        return pcmData;
    }


    public enum OpusMode{
        ENCODE,
        DECODE
    }
}
