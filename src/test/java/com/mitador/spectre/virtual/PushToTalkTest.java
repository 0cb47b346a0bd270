/*
 * Drives push-to-talk and channel changes through the BotController bridge against the test
 * server, checking the frames the app sends. A fake microphone returns a fixed tone. The test
 * first records on an Opus 16 kHz channel and decodes three audio packets. It then switches to
 * linear PCM at 8 kHz and checks one chunk sample by sample, hits the 30 s cap, has the server
 * refuse the speech, and finally records with no permission and no activity. frame() keeps a
 * cursor, seen, in the server's frame list, so each call returns a frame sent after the last one
 * it returned. json() is also used by the other tests in this package.
 */
package com.mitador.spectre.virtual;

import static com.mitador.spectre.AppHarness.awaitEvent;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import androidx.test.core.app.ApplicationProvider;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.AppHarness.JsPromise;
import com.mitador.spectre.audio.OpusAudioEncoder;
import com.mitador.spectre.bridge.BotController;
import com.mitador.spectre.ibotserver.IbotServer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** C1 push-to-talk and C3 channel, as JS drives them, against the iBot replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mitador.spectre.virtual") // its clock is Robolectric's: the 30 s cap comes by advancing it
public class PushToTalkTest {
    private IbotServer server;
    /**
     * Index in server.frames() just past the last frame frame() returned; it only grows over the
     * test.
     */
    private int seen;

    /**
     * Gson's JsonParser is lenient, so the tests can write single-quoted strings and unquoted
     * keys.
     */
    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /**
     * One definition of the microphone's samples, shared by the fake source and by the expected
     * PCM chunk.
     */
    static short tone(int i) {
        return (short) (8000 * Math.sin(i / 5.0));
    }

    /** The next frame of that name the app sent after those already looked at. */
    private JsonObject frame(String name) {
        // A one-element array, because the lambda can't assign a local variable.
        JsonObject[] found = new JsonObject[1];
        AppHarness.await(name, () -> {
            List<JsonObject> fs = server.frames();
            // The cursor jumps to just past the match, so frames of other names between the old
            // cursor and the match are skipped for good; a later call can't find them.
            for (int i = seen; i < fs.size() && found[0] == null; i++) {
                if (name.equals(fs.get(i).get("name").getAsString())) { seen = i + 1; found[0] = fs.get(i); }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Runs a bridge method that takes a promise and returns the value it settles with.
     */
    static Object call(java.util.function.Consumer<JsPromise> method) {
        JsPromise p = new JsPromise();
        method.accept(p);
        return p.await();
    }

    /**
     * The refusals below (the cap, the server's nack, the missing permission) all arrive as
     * message-too-long; only the reason tells them apart.
     */
    private String tooLong() {
        return ((ReadableMap) awaitEvent("message-too-long").data).getString("reason");
    }

    @Test
    public void recordsAsTheChannelSaysAndStops() throws Exception {
        server = server();
        var activity = launch();
        login(server);
        BotController bot = module(BotController.class);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // Each read fills the buffer with tone(0) through tone(size - 1), starting again
                // at 0, and the 20 ms sleep paces the reads.
                for (int i = 0; i < size; i++) buf[off + i] = tone(i);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });

        // C3: the channel, and Opus at 16 kHz for recording
        server.sendEvent("stream_description_event", json("{encoding:'opus',rate:16000,channel_id:'ch-1',type:'voice',channel_params:{}}"));
        awaitEvent("virtual_spectre_channel_changed");
        // Confirms the bridge reports the channel from the stream description just sent.
        ReadableMap channel = (ReadableMap) call(bot::getCurrentChannel);
        assertEquals("ch-1", channel.getString("channel_id"));
        assertEquals("voice", channel.getString("type"));

        bot.startRecording();
        JsonObject start = frame("speech_start_event");
        assertEquals("opus", start.get("encoding").getAsString());
        assertEquals(16000, start.get("rate").getAsInt());
        assertEquals(40, start.get("ptime").getAsInt());
        assertNotNull(start.get("event_id"));
        awaitEvent("rn-audio-streams-start-recording");
        assertEquals(true, call(bot::isRecording));
        OpusAudioEncoder decoder = new OpusAudioEncoder(OpusAudioEncoder.OpusMode.DECODE);
        // 40 ms at 16 kHz mono is 40 * 16 = 640 samples, so each of the next three packets must
        // decode to exactly 640.
        decoder.init(40, 16000, 1);
        for (int n = 0; n < 3; n++) {
            byte[] packet = Base64.getMimeDecoder().decode(frame("speech_audio_event").get("audio").getAsString());
            assertEquals(640, decoder.decode(packet, packet.length, new short[640]));
        }
        bot.stopRecording();
        frame("speech_end_event");
        awaitEvent("rn-audio-streams-stop-recording");
        assertEquals(false, call(bot::isRecording));

        // Linear PCM at 8 kHz: 100 ms chunks of the microphone's samples
        AppHarness.EVENTS.clear();
        server.sendEvent("stream_description_event", json("{encoding:'linear',rate:8000,channel_id:'ch-2',type:'voice',channel_params:{}}"));
        awaitEvent("virtual_spectre_channel_changed");
        bot.startRecording();
        start = frame("speech_start_event");
        assertEquals("linear", start.get("encoding").getAsString());
        assertEquals(8000, start.get("rate").getAsInt());
        assertFalse(start.has("ptime"));
        byte[] chunk = Base64.getMimeDecoder().decode(frame("speech_audio_event").get("audio").getAsString());
        // 100 ms at 8 kHz is 800 samples; the chunk holds 16-bit little-endian samples, so its
        // length / 2 shorts are compared with tone(0) through tone(799), and their count must be
        // 800 too.
        short[] expected = new short[800], got = new short[chunk.length / 2];
        for (int i = 0; i < expected.length; i++) expected[i] = tone(i);
        ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(got);
        assertArrayEquals(expected, got);

        // The 30 s cap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("message-too-long", tooLong());
        frame("speech_end_event");
        assertEquals(false, call(bot::isRecording));

        // The server refuses the speech
        AppHarness.EVENTS.clear();
        // Records again on the same linear channel, this time to be refused.
        bot.startRecording();
        frame("speech_start_event");
        // The server's nack reason, here "busy", is what the message-too-long event carries.
        server.sendEvent("speech_start_nack_event", json("{reason:'busy'}"));
        assertEquals("busy", tooLong());
        frame("speech_end_event");

        // Without the permission, and no activity to ask for it
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        activity.close();
        AppHarness.EVENTS.clear();
        bot.startRecording();
        assertEquals("no-record-permission", tooLong());
    }
}
