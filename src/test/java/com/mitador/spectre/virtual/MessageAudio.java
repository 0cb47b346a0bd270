/*
 * Builds real message audio for the tests and makes Robolectric's MediaPlayer play it for its true
 * length. ogg() encodes a tone into Ogg Opus bytes that the test server serves. playOggOpusFrom()
 * installs a media info provider that finds the file the app cached in a directory and reads its
 * length from the last granule position. playUntil() advances main-looper time in steps, so
 * playback progresses and ends as it would on a device.
 */
package com.mitador.spectre.virtual;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.audio.AudioCommon;
import com.mitador.spectre.audio.OpusAudioEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusInfo;
import org.gagravarr.opus.OpusTags;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Message audio for the tests: real Ogg Opus, and MediaPlayer playing it for its length. */
final class MessageAudio {
    private MessageAudio() {
    }

    /** Ogg Opus of a 440 Hz tone, packets of 40 ms encoded by the app's rwopus library. */
    static byte[] ogg(int packets) throws Exception {
        // Uses the app's default packet time, sample rate and channel count, so mFramesize is the
        // number of samples in one packet.
        OpusAudioEncoder encoder = new OpusAudioEncoder(OpusAudioEncoder.OpusMode.ENCODE);
        encoder.init(AudioCommon.DEFAULT_PTIME, AudioCommon.DEFAULT_SAMPLE_RATE, AudioCommon.DEFAULT_CHANNELS);
        OpusInfo info = new OpusInfo();
        info.setSampleRate(AudioCommon.DEFAULT_SAMPLE_RATE);
        info.setNumChannels(AudioCommon.DEFAULT_CHANNELS);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OpusFile file = new OpusFile(out, info, new OpusTags());
        short[] pcm = new short[encoder.mFramesize];
        byte[] packet = new byte[1000];
        for (int i = 0; i < packets; i++) {
            for (int j = 0; j < pcm.length; j++) {
                // The phase uses the running sample index i * pcm.length + j, so the tone carries
                // on without a break from one packet to the next.
                pcm[j] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i * pcm.length + j) / AudioCommon.DEFAULT_SAMPLE_RATE));
            }
            // encode returns the packet's byte count, and copyOf trims the 1000-byte buffer to
            // that.
            OpusAudioData data = new OpusAudioData(Arrays.copyOf(packet, encoder.encode(pcm, packet, packet.length)));
            // Ogg Opus granule positions count 48 kHz samples, that is 48 per millisecond; with 40
            // ms packets, packet i ends at (i + 1) * 1920, so 20 packets end at 38400.
            data.setGranulePosition((i + 1) * 48L * AudioCommon.DEFAULT_PTIME);
            file.writeAudioData(data);
        }
        file.close();
        return out.toByteArray();
    }

    /** Robolectric's MediaPlayer takes the files of dir that hold an Ogg Opus stream, for its length. */
    static void playOggOpusFrom(File dir) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Only a file whose path turns into the same DataSource as the one requested is
            // measured; any other source gets null.
            for (File f : dir.listFiles()) {
                if (!DataSource.toDataSource(f.getPath()).equals(source)) continue;
                try (OpusFile opus = new OpusFile(f)) {
                    long end = 0;
                    for (OpusAudioData d; (d = opus.getNextAudioPacket()) != null; ) end = d.getGranulePosition();
                    // Dividing by 48 turns the last granule position back into milliseconds: 38400
                    // / 48 gives 800 ms for 20 packets.
                    return new ShadowMediaPlayer.MediaInfo((int) (end / 48), 0);
                } catch (Exception e) {
                    // A matching file that can't be read as Ogg Opus also gets null.
                    return null;
                }
            }
            return null;
        });
    }

    /** Lets playing time pass, 50 ms at a time, until the condition holds. */
    static void playUntil(String what, BooleanSupplier condition) {
        AppHarness.await(what, () -> {
            // Each poll first advances the main looper by 50 ms, so the condition is tested after
            // time has passed rather than against a frozen clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }
}
