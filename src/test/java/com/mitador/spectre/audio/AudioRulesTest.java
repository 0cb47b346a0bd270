/*
 * Tests the audio classes on a plain Application, so the app's startup does not run.
 * PcmAudioTrackShadow makes every 16-bit track write reach a listener and take as long as the
 * samples would play. record() captures those bytes per AudioTrack in creation order. Each
 * playback Handler is held behind a latch, so frames can be queued before the track's loop starts.
 * A semaphore counts onAudioStop calls to tell when a loop has ended.
 */
package com.mitador.spectre.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import com.mitador.spectre.AppHarness;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

/** Rules the relay audio jobs rest on, without the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PcmAudioTrackShadow.class)
public class AudioRulesTest {
    private static short[] tone(int n, double step) {
        short[] s = new short[n];
        // Amplitude 8000 stays well inside the 16-bit range. step is the phase advance per sample,
        // in radians.
        for (int i = 0; i < n; i++) s[i] = (short) (8000 * Math.sin(i * step));
        return s;
    }

    @Test
    public void opusRoundTripThroughTheLibrary() {
        OpusAudioEncoder enc = new OpusAudioEncoder(OpusAudioEncoder.OpusMode.ENCODE);
        OpusAudioEncoder dec = new OpusAudioEncoder(OpusAudioEncoder.OpusMode.DECODE);
        // Both sides get the same settings. The tone is 640 samples, which is 40 ms at 16000 Hz.
        enc.init(40, 16000, 1);
        dec.init(40, 16000, 1);
        byte[] out = new byte[1280];
        int n = enc.encode(tone(640, 0.2), out, out.length);
        // 1280 bytes is the size of the raw 640 16-bit samples, so a packet smaller than that
        // shows the encoder compressed them.
        assertTrue("packet bytes " + n, n > 0 && n < 1280);
        assertEquals(640, dec.decode(out, n, new short[640]));
        // A null packet makes the decoder conceal the loss with a full frame of 640 samples.
        assertEquals(640, dec.decodeAudio(null).length); // a lost packet, concealed
    }

    /**
     * LinkedHashMap keeps tracks in creation order. The map is guarded by itself because the
     * listener runs on playback threads.
     */
    private final Map<AudioTrack, ByteArrayOutputStream> written = new LinkedHashMap<>();

    /** What each track played, in the order the tracks were made. */
    private List<short[]> played() {
        List<short[]> tracks = new ArrayList<>();
        synchronized (written) {
            for (ByteArrayOutputStream b : written.values()) {
                short[] s = new short[b.size() / 2];
                // Little-endian order matches what the shadow wrote.
                ByteBuffer.wrap(b.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
                tracks.add(s);
            }
        }
        return tracks;
    }

    /** A playback thread that starts on the latch, so frames can be queued before any loop runs. */
    private static Handler playbackAfter(CountDownLatch start) {
        HandlerThread thread = new HandlerThread("playback");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // The first task blocks the looper thread until the latch opens, so everything the track
        // posts later waits behind it.
        handler.post(() -> {
            try { start.await(); } catch (InterruptedException ignored) {}
        });
        return handler;
    }

    private void record() {
        ShadowAudioTrack.addAudioDataListener((t, b, f) -> {
            synchronized (written) { written.computeIfAbsent(t, k -> new ByteArrayOutputStream()).write(b, 0, b.length); }
        });
    }

    private static AudioPlayer.StreamPlaybackListener stops(Semaphore stopped) {
        return new AudioPlayer.StreamPlaybackListener() {
            @Override public void onAudioStart() {}
            // Releases one permit per stopped loop, so a test waits for as many permits as the
            // loops it expects.
            @Override public void onAudioStop() { stopped.release(); }
        };
    }

    @Test
    public void bufferedTrackKeepsBatchedAudioInOrderAndAlwaysTakesTheEnd() throws Exception {
        record();
        CountDownLatch start = new CountDownLatch(1);
        Semaphore stopped = new Semaphore(0);
        LinearBufferedAudioTrack track = new LinearBufferedAudioTrack(playbackAfter(start), 16000, false, stops(stopped));
        // A frame larger than the track's buffer comes between batched ones, and the stream pauses
        // with no end marker: all of it plays, in order, before the fill.
        short[] small = tone(320, 0.2), big = tone(3000, 0.3), last = tone(320, 0.4);
        track.play(small.clone());
        track.play(big.clone());
        track.play(last.clone());
        start.countDown();
        assertTrue(stopped.tryAcquire(AppHarness.WAIT_MS, TimeUnit.MILLISECONDS));
        // 320 + 3000 + 320 = 3640 samples. copyOf cuts the recording to that length, so any fill
        // played after the audio is ignored.
        short[] expected = new short[3640];
        System.arraycopy(small, 0, expected, 0, 320);
        System.arraycopy(big, 0, expected, 320, 3000);
        System.arraycopy(last, 0, expected, 3320, 320);
        assertArrayEquals(expected, Arrays.copyOf(played().get(0), 3640));

        // A full queue still takes the end marker: close waits for room.
        CountDownLatch next = new CountDownLatch(1);
        track = new LinearBufferedAudioTrack(playbackAfter(next), 16000, false, stops(stopped));
        // The 512 frames of 16 samples are queued while the loop is still blocked on its latch.
        for (int i = 0; i < 512; i++) track.play(tone(16, 0.1));
        Throwable[] thrown = new Throwable[1];
        LinearBufferedAudioTrack full = track;
        // close() runs on its own thread because it may block until the loop frees room. Releasing
        // the latch afterwards is what lets it finish.
        Thread closer = new Thread(() -> {
            try { full.close(); } catch (Throwable t) { thrown[0] = t; }
        });
        closer.start();
        next.countDown();
        closer.join(AppHarness.WAIT_MS);
        // close() must return without throwing, and all 512 × 16 = 8192 samples must reach the
        // second track.
        assertNull(thrown[0]);
        assertTrue(stopped.tryAcquire(AppHarness.WAIT_MS, TimeUnit.MILLISECONDS));
        assertEquals(512 * 16, played().get(1).length);
    }

    @Test
    public void lowLatencyTrackPadsOneBufferAndEndsAPausedStream() throws Exception {
        record();
        CountDownLatch start = new CountDownLatch(1);
        Semaphore stopped = new Semaphore(0);
        LowLatencyAudioTrack track = new LowLatencyAudioTrack(playbackAfter(start), 16000, false, 20, stops(stopped));
        short[] frame = tone(100, 0.2);
        track.play(frame.clone());
        track.close();
        start.countDown();
        // One 20 ms packet is 320 samples at 16 kHz. 100 + 320 = 420 frames is short of 512, while
        // 740 passes it, so exactly two packets of silence follow.
        assertTrue(stopped.tryAcquire(AppHarness.WAIT_MS, TimeUnit.MILLISECONDS));
        // 100 samples, then 20 ms packets of silence until the 1024-byte buffer's 512 frames are out
        assertEquals(100 + 2 * 320, played().get(0).length);

        // The sender pauses after a packet and never sends the end: the loop fills for 2 s, then stops.
        track.play(frame.clone());
        // The permit comes from the loop ending on its own after the 2 s fill, because close() is
        // never called.
        assertTrue(stopped.tryAcquire(AppHarness.WAIT_MS, TimeUnit.MILLISECONDS));
    }

    @Test
    public void bufferedTrackStartsEachLoopWithTheAudio() throws Exception {
        record();
        Semaphore stopped = new Semaphore(0);
        // A latch at zero lets playback start at once.
        LinearBufferedAudioTrack track = new LinearBufferedAudioTrack(playbackAfter(new CountDownLatch(0)), 16000, false, stops(stopped));
        short[] first = tone(320, 0.2), second = tone(320, 0.3);
        track.play(first.clone());
        track.close();
        track.play(second.clone()); // queued while the first loop ends: a second loop, on a new track, plays it
        track.close();
        // Both loops must stop, one permit each.
        assertTrue(stopped.tryAcquire(2, AppHarness.WAIT_MS, TimeUnit.MILLISECONDS));
        List<short[]> tracks = played();
        assertEquals(2, tracks.size());
        for (int i = 0; i < 2; i++) {
            // Each track holds exactly its frame, so the buffered track adds nothing before or
            // after the audio here.
            assertArrayEquals(i == 0 ? first : second, tracks.get(i));
        }
    }
}
