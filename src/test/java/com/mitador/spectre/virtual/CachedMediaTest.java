/*
 * Checks that the app fetches media for a cache id from the test server once, keeps it as
 * clip-1.ogg in the cache dir, and plays it from there. The test runs in order: a request the
 * server can't answer, then a first play that fetches, then a cache hit, then a refreshed play
 * that is cancelled. fetches() counts the server's requests for the clip, and that count only
 * grows over the test. play() drives one request to its end. The media info provider records every
 * source MediaPlayer is given, so the last check proves that every playback read the cached file.
 */
package com.mitador.spectre.virtual;

import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.server;
import static com.mitador.spectre.virtual.PushToTalkTest.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.test.core.app.ApplicationProvider;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.audio.AudioPlayer;
import com.mitador.spectre.ibotserver.IbotServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** C4 cached media: the bot asks for media by cache id, the app fetches it once and plays it. */
@RunWith(RobolectricTestRunner.class)
public class CachedMediaTest {
    /**
     * Set at the start of the test; fetches() and play() both read it.
     */
    private IbotServer server;

    /**
     * Counts every recorded request for clip-1's path, the failed one included, so the count rises
     * through the test: 1 after r0, 2 after r1, still 2 after r2, 3 after r3.
     */
    private long fetches() {
        return server.requests().stream().filter(r -> r.getRequestUrl().encodedPath().equals("/ibot/media/clip-1")).count();
    }

    /** Sends the request, waits until it plays, ends or cancels it, and checks the end the app reports. */
    private void play(String requestId, boolean refresh, boolean cancel) throws Exception {
        server.sendEvent("play_media_request_event", json("{cache_id:'clip-1',request_id:'" + requestId + "',refresh:" + refresh + "}"));
        AppHarness.await("playing " + requestId, AudioPlayer.FilePlayer::isPlaying);
        if (cancel) {
            server.sendEvent("play_media_cancel_event", json("{request_id:'" + requestId + "'}"));
        } else {
            // Two seconds of main-looper time cover the 2000 ms length the media info provider
            // reports, so playback ends by itself rather than by a cancel.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // Whether the clip ran out or was cancelled, the app must send play_media_end_event
        // carrying the same request id.
        assertEquals(requestId, server.awaitFrame("play_media_end_event", AppHarness.WAIT_MS).get("request_id").getAsString());
    }

    @Test
    public void fetchesOncePlaysAndReportsTheEnd() throws Exception {
        server = server();
        launch();
        login(server);
        Set<DataSource> sources = ConcurrentHashMap.newKeySet();
        // Every source reports a 2000 ms length with no preparation delay, and is added to sources
        // so the test can later see what was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        File cached = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "clip-1.ogg");
        byte[] first = "OggS first".getBytes(StandardCharsets.UTF_8), second = "OggS second".getBytes(StandardCharsets.UTF_8);
        // Media the server hasn't got leaves no cache file behind, so it is fetched once it has.
        server.sendEvent("play_media_request_event", json("{cache_id:'clip-1',request_id:'r0',refresh:false}"));
        // r0 is never played, so play() isn't used for it; the test only waits for the failed
        // request and then checks that no file was left behind.
        AppHarness.await("the failed fetch", () -> fetches() == 1);
        AppHarness.await("no cache file", () -> !cached.exists());
        server.addMedia("clip-1", first);

        play("r1", false, false);
        assertEquals(2, fetches());
        assertArrayEquals(first, Files.readAllBytes(cached.toPath()));

        // The server now holds different bytes, but r2 has refresh false, so the cached file must
        // be played as is: the fetch count stays at 2 and the file still holds the first bytes.
        server.addMedia("clip-1", second);
        play("r2", false, false);
        assertEquals("a cache hit", 2, fetches());
        assertArrayEquals(first, Files.readAllBytes(cached.toPath()));

        // refresh true forces a third fetch that overwrites the cache file with the second bytes;
        // cancel true ends this play with play_media_cancel_event.
        play("r3", true, true);
        assertEquals("refreshed", 3, fetches());
        assertArrayEquals(second, Files.readAllBytes(cached.toPath()));
        // Exactly one distinct source across all three plays: the cached file's path, never a
        // server URL.
        assertEquals(Collections.singleton(DataSource.toDataSource(cached.getPath())), sources);
    }
}
