package com.mitador.spectre.audio;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.ogg.OggPacket;
import org.gagravarr.ogg.OggPacketReader;

import timber.log.Timber;

/**
 * Shared codec state, defaults and byte conversions for recording and playback. The encoder and
 * decoder are single static instances, so their settings are whatever the last init call set.
 */
public class AudioCommon {

    /**
     * Supported audio codecs
     */
    public enum Codec {
        OPUS,
        LINEAR
    }

    // We only use an opus encoder
    protected static OpusAudioEncoder opusEncoder = new OpusAudioEncoder(OpusAudioEncoder.OpusMode.ENCODE);
    /**
     * Used both for streaming playback and for oggOpusToWavPCM, and each of them re-inits it with
     * its own parameters.
     */
    protected static OpusAudioEncoder opusDecoder = new OpusAudioEncoder(OpusAudioEncoder.OpusMode.DECODE);

    public static final int DEFAULT_SAMPLE_RATE = 16000; // 16kHz sampling rate
    public static final int DEFAULT_PTIME = 40; // Packets are 40 milliseconds long
    public static final int DEFAULT_CHANNELS = 1; // Mono audio

    public static final Codec DEFAULT_RECORDING_CODEC = Codec.OPUS;

    private static final String TAG = AudioCommon.class.getSimpleName();

    /**
     * Must be called on the application context before using audio.
     * @param context Application context
     */
    public static void initAudio(Context context) {
        AudioRecorder.init();
        AudioPlayer.init();
        Focusifier.init(context);
    }

    /**
     * Encode shorts as a base64 array of little-endian bytes.
     */
    static String base64Encode(short[] samples) {
        // Two bytes per sample: 640 samples (40 ms at 16 kHz) become 1280 bytes.
        byte[] view = new byte[samples.length * 2];
        ByteBuffer.wrap(view).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        // Base64.DEFAULT adds line breaks to the output, and base64Decode with the same flag
        // accepts them.
        return Base64.encodeToString(view, 0, view.length, Base64.DEFAULT);
    }

    /**
     * Turn a base64 string of little-endian bytes into samples.
     */
    static short[] base64DecodeAsShorts(String string) {
        byte[] bytes = base64Decode(string);
        // An odd trailing byte is dropped.
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }

    /**
     * Turn a base64 string into a byte array.
     */
    static byte[] base64Decode(String string) {
        return Base64.decode(string, Base64.DEFAULT);
    }

    /**
     * Get a Codec from a string.
     */
    public static Codec parseCodec(String codec) {
        // A null string throws NullPointerException, and any unknown string falls back to LINEAR.
        switch(codec) {
            case "opus":
                return Codec.OPUS;
            // Both spellings map to LINEAR, but stringFromCodec always gives back "linear".
            case "linear16":
            case "linear":
                return Codec.LINEAR;
            default:
                Timber.tag(TAG).w("Unable to get codec for given string! Defaulting to LINEAR...");
                return Codec.LINEAR;
        }
    }

    /**
     * Get a string from a codec.
     */
    public static String stringFromCodec(Codec codec) {
        switch(codec) {
            case OPUS:
                return "opus";
            case LINEAR:
                return "linear";
            default:
                Timber.tag(TAG).w("Unable to get string for given codec! Defaulting to LINEAR...");
                return "linear";
        }
    }

    public static boolean isOpus(Codec codec) {
        return codec == Codec.OPUS;
    }

    public static boolean isLinear(Codec codec) {
        return codec == Codec.LINEAR;
    }

    /*
    HACK
    Takes an OGG Opus file and converts it to a WAV PCM (LINEAR 16-int) datastream File in java
     */
    public static byte[] oggOpusToWavPCM(byte[] oggOpusData) {
        // Resets the shared decoder to the defaults, replacing any parameters that
        // AudioPlayer.StreamPlayer.startStreaming set for a running stream.
        opusDecoder.init(DEFAULT_PTIME, DEFAULT_SAMPLE_RATE, DEFAULT_CHANNELS); // default params - doesn't get saved here though

        OggFile readFile = new OggFile(new ByteArrayInputStream(oggOpusData));
        OggPacketReader reader = readFile.getPacketReader();
        ByteArrayOutputStream readBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream header = new ByteArrayOutputStream();

        try {
            OggPacket packet = reader.getNextPacket();

            int count = 0;
            while (packet != null) {
                //first two packets are the ogg header
                count++;
                if (count >= 3) {
                    byte[] audioPacket = packet.getData();
                    short[] samples = opusDecoder.decodeAudio(audioPacket);
                    // Samples are written little-endian, the byte order WAV expects.
                    ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                    bytes.asShortBuffer().put(samples);
                    readBytes.write(bytes.array());
                }
                packet = reader.getNextPacket();
            }

            Timber.tag(TAG).d("OGG Read in %d bytes", readBytes.size());

            // Set up the wav header
            int dataLength = readBytes.size();
            // The header always declares 16 kHz mono 16-bit, whatever rate the Ogg stream used.
            // Byte rate is 16000 * 2 * 1 = 32000, and block align is 2.
            byte[] fmtChunkSize = bytesForInt(16);
            byte[] shortbyte = bytesForShort((short)1);
            byte[] sampleRate = bytesForInt(DEFAULT_SAMPLE_RATE);
            byte[] bytesPerSecond = bytesForInt(DEFAULT_SAMPLE_RATE * 2 * DEFAULT_CHANNELS /* bytes per sample * num channels */);
            short bitsPerSample = 16;
            short blockAlign = (short)(DEFAULT_CHANNELS * 2 /* channels * bytes */);
            // RIFF size counts everything after its first 8 bytes: "WAVE" (4) + fmt chunk (8 + 16)
            // + data chunk header (8) = 36, plus the samples. One second of audio gives 32036.
            int fileSize = 36 + dataLength;

            header.write(bytesUTF8ForString("RIFF"));
            header.write(bytesForInt(fileSize));
            header.write(bytesUTF8ForString("WAVE"));
            header.write(bytesUTF8ForString("fmt "));
            header.write(fmtChunkSize); // fmt chunk size
            header.write(shortbyte); // uncompressed
            header.write(shortbyte); // 1 channel (mono)
            header.write(sampleRate); //16,000hz
            header.write(bytesPerSecond); // bytes per second
            header.write(bytesForShort(blockAlign)); // channels * bytes
            header.write(bytesForShort(bitsPerSample)); // bits per sample
            header.write(bytesUTF8ForString("data"));
            header.write(bytesForInt(dataLength));

            // The result is the 44-byte header followed by the samples.
            return ByteBuffer.allocate(header.size() + readBytes.size()).put(header.toByteArray()).put(readBytes.toByteArray()).array();
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
        }  finally {
            try {
                header.close();
                readBytes.close();
            } catch (Exception e) {
                Timber.tag(TAG).e(e);
            }
        }
        // Reached only after an exception, so callers must handle null.
        return null;
    }

    private static byte[] bytesForInt(int i) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array();
    }

    private static byte[] bytesForShort(short s) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(s).array();
    }

    private static byte[] bytesUTF8ForString(String str) {
        return str.getBytes(Charset.forName("UTF-8"));
    }

}
