package com.mitador.spectre.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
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
        for (int i = 0; i < n; i++) s[i] = (short) (8000 * Math.sin(i * step));
        return s;
    }

    @Test
    public void opusRoundTripThroughTheLibrary() {
        OpusAudioEncoder enc = new OpusAudioEncoder(OpusAudioEncoder.OpusMode.ENCODE);
        OpusAudioEncoder dec = new OpusAudioEncoder(OpusAudioEncoder.OpusMode.DECODE);
        enc.init(40, 16000, 1);
        dec.init(40, 16000, 1);
        byte[] out = new byte[1280];
        int n = enc.encode(tone(640, 0.2), out, out.length);
        assertTrue("packet bytes " + n, n > 0 && n < 1280);
        assertEquals(640, dec.decode(out, n, new short[640]));
        assertEquals(640, dec.decodeAudio(null).length); // a lost packet, concealed
    }

    @Test
    public void bufferedTrackStartsEachLoopWithTheAudio() throws Exception {
        Map<AudioTrack, ByteArrayOutputStream> written = new LinkedHashMap<>();
        ShadowAudioTrack.addAudioDataListener((t, b, f) -> {
            synchronized (written) { written.computeIfAbsent(t, k -> new ByteArrayOutputStream()).write(b, 0, b.length); }
        });
        CountDownLatch stops = new CountDownLatch(2);
        HandlerThread thread = new HandlerThread("playback");
        thread.start();
        LinearBufferedAudioTrack track = new LinearBufferedAudioTrack(new Handler(thread.getLooper()), 16000, false,
                new AudioPlayer.StreamPlaybackListener() {
                    @Override public void onAudioStart() {}
                    @Override public void onAudioStop() { stops.countDown(); }
                });
        short[] first = tone(320, 0.2), second = tone(320, 0.3);
        track.play(first.clone());
        track.close();
        track.play(second.clone()); // queued while the first loop ends: a second loop, on a new track, plays it
        track.close();
        assertTrue(stops.await(AppHarness.WAIT_MS, TimeUnit.MILLISECONDS));
        List<ByteArrayOutputStream> tracks;
        synchronized (written) { tracks = new ArrayList<>(written.values()); }
        assertEquals(2, tracks.size());
        for (int i = 0; i < 2; i++) {
            short[] s = new short[tracks.get(i).size() / 2];
            ByteBuffer.wrap(tracks.get(i).toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
            assertArrayEquals(i == 0 ? first : second, s);
        }
    }
}
