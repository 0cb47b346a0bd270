/*
 * Robolectric shadow for AudioTrack that handles 16-bit writes. Each write is converted into the
 * byte write that ShadowAudioTrack reports to its listeners, and the calling thread then sleeps
 * for the real playing time of the samples.
 */
package com.mitador.spectre.audio;

import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's speaker for 16-bit writes, which Robolectric's ShadowAudioTrack leaves out: the
 * samples go to its audio data listeners as little-endian bytes, and the write lasts as long as
 * they play, as a device's blocking write does.
 */
@Implements(AudioTrack.class)
public class PcmAudioTrackShadow extends ShadowAudioTrack {
    @RealObject private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        byte[] bytes = new byte[size * 2];
        // Each sample becomes two little-endian bytes, so size samples fill exactly size * 2
        // bytes.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data, offset, size);
        int written = native_write_byte(bytes, 0, bytes.length, format, blocking);
        try {
            // For example, 320 samples at 16000 Hz sleep for 20 ms.
            Thread.sleep(size * 1000L / track.getSampleRate());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Negative error codes pass through unchanged. A byte count is halved back into samples.
        return written < 0 ? written : written / 2;
    }
}
