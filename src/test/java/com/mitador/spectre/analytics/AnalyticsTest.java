/*
 * Drives the app through a channel change, speech received from the bot, a recording the server
 * acknowledges, system speech, and tracking switched off and on. After each step it checks what
 * reached analytics. Stored events are read straight from the SQLite database that Pinpoint keeps,
 * and each hashed attribute is compared with the test's own MD5 hash. At the end the debug log is
 * checked to contain every event, tracked or not, with one Pinpoint line and one Firebase line
 * each.
 */
package com.mitador.spectre.analytics;

import static com.mitador.spectre.AppHarness.EVENTS;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.test.core.app.ApplicationProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.bridge.BotController;
import com.mitador.spectre.ibotserver.IbotServer;
import com.mitador.spectre.logging.DebugLoggingTest;
import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** J3: analytics of the bot link and the microphone, as Pinpoint stores them and the log shows them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    /** Pinpoint's stored events of that name, oldest first. */
    private List<JsonObject> pinpoint(String name) {
        // The database is reopened read-only on every call, so repeated polling sees rows written
        // since the last read.
        List<JsonObject> l = new ArrayList<>();
        File db = app.getDatabasePath("awspinpoint.db");
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("select event_json from pinpointevent order by event_id", null)) {
            while (c.moveToNext()) {
                JsonObject e = JsonParser.parseString(c.getString(0)).getAsJsonObject();
                // Events with other names are skipped. Ordering by event_id keeps them in the
                // order they were stored.
                if (name.equals(e.get("event_type").getAsString())) l.add(e);
            }
        }
        return l;
    }

    /** The attributes of the n-th (1-based) stored event of that name, once there is one. */
    private JsonObject attributes(String name, int n) {
        // Polls the database until at least n events of that name exist. n is 1-based, so n = 2
        // reads index 1.
        AppHarness.await(n + " " + name, () -> pinpoint(name).size() >= n);
        return pinpoint(name).get(n - 1).getAsJsonObject("attributes");
    }

    private static long count(String s, String part) {
        // Pattern.quote makes the part literal. The limit of -1 keeps trailing empty strings, so a
        // match at the very end still counts: "a-b-" split on "-" gives three pieces, which is two
        // occurrences.
        return s.split(Pattern.quote(part), -1).length - 1;
    }

    /** Channel names are sent as the first 20 characters of their MD5 in base64. */
    private static String hash(String s) throws Exception {
        // The 16-byte digest encodes to 24 base64 characters ending in "==", and the first 20 of
        // them are compared.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(s.getBytes())).substring(0, 20);
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    private static String attr(JsonObject a, String key) {
        // A missing key makes get return null, so the test then fails with a NullPointerException
        // rather than an assertion message.
        return a.get(key).getAsString();
    }

    @Test
    public void botAndMicrophoneEventsReachPinpointAndTheLog() throws Exception {
        IbotServer server = server();
        // The permission is granted before launch, so the recording later in the test is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        // Each microphone read sleeps 20 ms and reports the full size as read. This paces capture
        // roughly like a device, and the buffer keeps whatever it already held.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        login(server);
        BotController bot = module(BotController.class);
        // Both flags send analytics events into the debug log that log() reads at the end.
        bot.enableDebugLogging(true);
        bot.enableLogAnalytics(true);

        // Gson's lenient parser accepts the single quotes and unquoted keys used in these
        // payloads.
        server.sendEvent("stream_description_event", json("{encoding:'linear',rate:8000,channel_id:'ch-1',stream_name:'Team',type:'voice',type_id:'t-1',channel_params:{}}"));
        JsonObject a = attributes("channel_changed", 1);
        // The first change has no earlier channel, so the previous name is the hash of "unknown".
        assertEquals(hash("unknown"), attr(a, "prev_channel_name"));
        assertEquals(hash("Team"), attr(a, "next_channel_name"));
        assertEquals(hash("voice"), attr(a, "next_channel_type"));
        assertEquals(hash("t-1"), attr(a, "next_channel_type_id"));
        assertEquals(AppHarness.SUBSCRIBER, attr(a, "service_line_id"));
        assertEquals(AppHarness.DEVICE, attr(a, "device_id"));

        // Speech from the bot: two 512-byte chunks
        server.sendEvent("speech_start_event", json("{type:'voice',rate:8000,encoding:'linear',event_id:'m-1'}"));
        // Each chunk is 512 zero bytes. Two chunks make 1024 bytes, which is exactly 1.0 KB, so
        // size_kb can be compared with a delta of 0.
        String chunk = Base64.getEncoder().encodeToString(new byte[512]);
        server.sendEvent("speech_audio_event", json("{audio:'" + chunk + "'}"));
        server.sendEvent("speech_audio_event", json("{audio:'" + chunk + "'}"));
        server.sendEvent("speech_end_event", null);
        a = attributes("msg_received", 1);
        assertEquals("m-1", attr(a, "message_uuid"));
        assertEquals(hash("Team"), attr(a, "channel_name"));
        assertEquals("success", attr(a, "response_code"));
        assertEquals("linear", attr(a, "encoding"));
        assertEquals(1.0, pinpoint("msg_received").get(0).getAsJsonObject("metrics").get("size_kb").getAsDouble(), 0);

        // A recording the server acknowledges
        bot.startRecording();
        // The server receives the app's start frame and at least one audio frame before it
        // acknowledges. The start frame's event_id must come back as message_uuid.
        JsonObject start = server.awaitFrame("speech_start_event", AppHarness.WAIT_MS);
        server.awaitFrame("speech_audio_event", AppHarness.WAIT_MS);
        server.sendEvent("speech_start_ack_event", null);
        server.sendEvent("marker_event", null); // the socket's events are handled in order
        // Once JS sees the marker, the acknowledgement ahead of it has been handled, so
        // stopRecording comes after the ack.
        AppHarness.awaitEvent("marker_event");
        bot.stopRecording();
        a = attributes("msg_sent", 1);
        assertEquals(attr(start, "event_id"), attr(a, "message_uuid"));
        assertEquals("success", attr(a, "response_code"));

        // System speech is not counted; with tracking off events are only logged
        server.sendEvent("speech_start_event", json("{type:'system',rate:8000,encoding:'linear',event_id:'m-2'}"));
        server.sendEvent("speech_end_event", null);
        // Speech of type system must not add a second msg_received. That is checked further down,
        // together with the channel change made while tracking is off.
        bot.disableTracking();
        server.sendEvent("stream_description_event", json("{encoding:'linear',rate:8000,channel_id:'ch-2',stream_name:'Other',type:'voice',channel_params:{}}"));
        server.sendEvent("marker_event", null); // handled once the Bot thread is done with ch-2
        // The second marker is counted, because awaitEvent would return at once on the first
        // marker.
        AppHarness.await("a second marker", () -> EVENTS.stream().filter(e -> e.name.equals("marker_event")).count() == 2);
        bot.enableTracking();
        server.sendEvent("stream_description_event", json("{encoding:'linear',rate:8000,channel_id:'ch-3',stream_name:'Third',type:'voice',channel_params:{}}"));
        // The stored change to ch-3 names Other as the previous channel. The change to ch-2
        // therefore still updated the current channel, although it was not stored.
        assertEquals(hash("Other"), attr(attributes("channel_changed", 2), "prev_channel_name"));
        // Only ch-1 and ch-3 are stored. The change to ch-2 happened with tracking off.
        assertEquals(2, pinpoint("channel_changed").size());
        assertEquals(1, pinpoint("msg_received").size());
        String log = log();
        // The log has all three channel changes, including the untracked one. It must also have
        // exactly one Pinpoint line and one Firebase line per logged event.
        assertEquals(3, count(log, "AE: Event: 'channel_changed'"));
        assertEquals(3, count(log, "AE:     -- attribute: 'next_channel_name' -> '"));
        long events = count(log, "AE: Event: '");
        assertEquals(events, count(log, "AE:   Pinpoint:"));
        assertEquals(events, count(log, "AE:   Firebase:"));
    }

    private String log() {
        try {
            // Checked exceptions become an AssertionError, so log() can be used inside
            // expressions.
            return DebugLoggingTest.log(app);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
