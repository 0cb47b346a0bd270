/*
 * Plays bot speech from stub server events and captures what is written to each AudioTrack through
 * a ShadowAudioTrack listener, keeping tracks in the order of their first write. First, an Opus
 * stream of 25 encoded 40 ms frames with an ack requested must play loud, send the ack, report
 * playback true then false, and release its buffered track. Then, linear PCM on the low-latency
 * track must come out sample for sample, with no ack sent.
 */
package com.mitador.spectre.virtual;

import static com.mitador.spectre.AppHarness.EVENTS;
import static com.mitador.spectre.AppHarness.awaitEvent;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static com.mitador.spectre.virtual.PushToTalkTest.call;
import static com.mitador.spectre.virtual.PushToTalkTest.json;
import static com.mitador.spectre.virtual.PushToTalkTest.tone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonObject;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.audio.OpusAudioEncoder;
import com.mitador.spectre.audio.PcmAudioTrackShadow;
import com.mitador.spectre.bridge.BotController;
import com.mitador.spectre.ibotserver.IbotServer;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

/** C2 speech from the bot: what the replacement streams is played on the host's speaker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmAudioTrackShadow.class)
public class BotSpeechTest {
    /**
     * A LinkedHashMap keeps tracks in the order of their first write, so index 0 is the first
     * track. The listener fills the map on the playback thread while the test reads it, so every
     * access locks on the map.
     */
    private final Map<AudioTrack, ByteArrayOutputStream> written = new LinkedHashMap<>();

    private short[] played(int track) {
        List<ByteArrayOutputStream> tracks;
        // The values are copied under the lock; each stream is read after it is released.
        synchronized (written) { tracks = new ArrayList<>(written.values()); }
        // A track not yet seen gives no samples. Bytes are read as little-endian 16-bit samples,
        // and an odd trailing byte is dropped by length / 2.
        byte[] b = tracks.size() > track ? tracks.get(track).toByteArray() : new byte[0];
        short[] s = new short[b.length / 2];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    private static void audio(IbotServer server, byte[] bytes) throws InterruptedException {
        JsonObject a = new JsonObject();
        // The bytes travel base64-encoded under "audio".
        a.addProperty("audio", Base64.getEncoder().encodeToString(bytes));
        server.sendEvent("speech_audio_event", a);
        // The 40 ms pause matches one frame's length.
        Thread.sleep(40); // as a stream arrives
    }

    /**
     * Collects the playing flag of every playback-change event, in order.
     */
    private static List<Boolean> playing() {
        List<Boolean> l = new ArrayList<>();
        for (AppHarness.JsEvent e : EVENTS) {
            if (e.name.equals("rn-audio-streams-playback-change")) l.add(((ReadableMap) e.data).getBoolean("playing"));
        }
        return l;
    }

    @Test
    public void playsOpusAndLinearSpeechOnBothTracks() throws Exception {
        IbotServer server = server();
        launch();
        login(server);
        BotController bot = module(BotController.class);
        ShadowAudioTrack.addAudioDataListener((t, b, f) -> {
            synchronized (written) { written.computeIfAbsent(t, k -> new ByteArrayOutputStream()).write(b, 0, b.length); }
        });
        // 640 samples at 16,000 Hz last 40 ms, the ptime announced below.
        short[] frame = new short[640];
        for (int i = 0; i < frame.length; i++) frame[i] = tone(i);

        // Opus, 1 s of it, on the buffered track; the start asks for an ack
        server.sendEvent("stream_description_event", json("{encoding:'opus',rate:16000,channel_id:'ch-1',type:'voice',channel_params:{}}"));
        server.sendEvent("speech_start_event", json("{type:'voice',rate:16000,encoding:'opus',ptime:40,ack:true}"));
        awaitEvent("speech_start_event");
        assertEquals(true, call(bot::hasAudioIncoming));
        OpusAudioEncoder encoder = new OpusAudioEncoder(OpusAudioEncoder.OpusMode.ENCODE);
        // 40 ms frames, 16,000 Hz, one channel, matching the stream description.
        encoder.init(40, 16000, 1);
        for (int n = 0; n < 25; n++) {
            byte[] out = new byte[1280];
            // encode returns the encoded length, and copyOf trims the 1280-byte buffer to it.
            audio(server, Arrays.copyOf(out, encoder.encode(frame, out, out.length)));
        }
        server.sendEvent("speech_end_event", null);
        // The ack is a frame the app sends back to the server, because the start event asked for
        // it.
        assertNotNull(server.awaitFrame("speech_ack_event", AppHarness.WAIT_MS));
        awaitEvent("speech_end_event");
        assertEquals(false, call(bot::hasAudioIncoming));
        // 25 frames × 640 samples = 16,000 samples, or 1 s at 16 kHz.
        AppHarness.await("1 s played", () -> played(0).length >= 25 * 640);
        int loud = 0;
        for (short s : played(0)) if (Math.abs(s) > 2000) loud++;
        // More than half of the 16,000 samples must exceed 2000 in magnitude, which leaves room
        // for codec loss.
        assertTrue("loud samples " + loud, loud > 25 * 640 / 2);
        assertEquals(Arrays.asList(true, false), playing());
        AudioTrack buffered;
        synchronized (written) { buffered = written.keySet().iterator().next(); }
        // The first-written track is the buffered one, and its state becomes UNINITIALIZED once it
        // is released.
        AppHarness.await("the buffered track's end", () -> buffered.getState() == AudioTrack.STATE_UNINITIALIZED);

        // Linear on the low-latency track, a start without ptime nor ack
        EVENTS.clear();
        server.sendEvent("stream_description_event", json("{encoding:'linear',rate:16000,channel_id:'ch-1',type:'voice',channel_params:{},low_latency_audio:true}"));
        server.sendEvent("speech_start_event", json("{type:'voice',rate:16000,encoding:'linear'}"));
        byte[] pcm = new byte[frame.length * 2];
        // The same frame as little-endian 16-bit PCM, 1280 bytes.
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(frame);
        audio(server, pcm);
        awaitEvent("rn-audio-streams-playback-change");
        server.sendEvent("speech_end_event", null);
        awaitEvent("speech_end_event");
        AppHarness.await("a second track", () -> played(1).length >= frame.length);
        // Linear audio must be played unchanged; only the first frame.length samples are compared.
        assertArrayEquals(frame, Arrays.copyOf(played(1), frame.length));
        assertEquals(Arrays.asList(true, false), playing());
        // No ack may arrive within 1 s, since this start asked for none.
        assertNull(server.awaitFrame("speech_ack_event", 1000));
    }
}
