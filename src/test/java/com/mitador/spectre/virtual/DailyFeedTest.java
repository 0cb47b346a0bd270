/*
 * Checks that a feed channel makes the app read the feed's RSS and play its articles through the
 * bridge's current and random calls. The test builds an RSS document with an article from two days
 * ago, one from a minute ago and one dated tomorrow, and serves each article file. It then sends a
 * stream description naming the feed and waits until the RSS was requested and no RssParser thread
 * is left. playPath() runs one bridge call, expects a playback change to playing and, a second
 * later, to stopped, and returns the URL MediaPlayer was given. A second feed then replaces the
 * first, and only its single article can play.
 */
package com.mitador.spectre.virtual;

import static com.mitador.spectre.AppHarness.EVENTS;
import static com.mitador.spectre.AppHarness.awaitEvent;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static com.mitador.spectre.virtual.PushToTalkTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.facebook.react.bridge.ReadableMap;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.bridge.BotController;
import com.mitador.spectre.ibotserver.IbotServer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** C5 daily feed: the channel names a feed, the app reads its RSS and plays signed articles. */
@RunWith(RobolectricTestRunner.class)
public class DailyFeedTest {
    /**
     * URLs MediaPlayer was given, in order; playPath() reads the one its own call added.
     */
    private final List<String> played = new CopyOnWriteArrayList<>();

    /**
     * The media info provider gives 1000 ms, so one second of looper time plays the article to its
     * end. The query is cut off from the first "?" on, so a URL such as ".../today.ogg?x=1" comes
     * back as ".../today.ogg".
     */
    private String playPath(Runnable jsCall) {
        EVENTS.clear();
        int before = played.size();
        jsCall.run();
        assertEquals(true, ((ReadableMap) awaitEvent("rn-audio-streams-playback-change").data).getBoolean("playing"));
        // Cleared again so the next awaitEvent can't match the "playing: true" event already seen.
        EVENTS.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(false, ((ReadableMap) awaitEvent("rn-audio-streams-playback-change").data).getBoolean("playing"));
        // Exactly one new source per call; the entry at the old size is the one this call
        // produced.
        assertEquals(before + 1, played.size());
        return played.get(before).replaceFirst("\\?.*", "");
    }

    @Test
    public void playsTheCurrentAndAPastArticle() throws Exception {
        IbotServer server = server();
        launch();
        login(server);
        BotController bot = module(BotController.class);
        // The RSS pubDate form, with an English locale so day and month names don't depend on the
        // default locale.
        SimpleDateFormat rssDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        long now = System.currentTimeMillis(), day = 86_400_000L;
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Daily</title>");
        // Three articles: old, today (one minute ago) and tomorrow (one day ahead); the assertions
        // below show the future one is never played.
        for (Object[] item : new Object[][] {{"old.ogg", now - 2 * day}, {"today.ogg", now - 60_000}, {"tomorrow.ogg", now + day}}) {
            rss.append("<item><link>").append(item[0]).append("</link><pubDate>").append(rssDate.format(new Date((Long) item[1])))
                    .append("</pubDate></item>");
            // The article bytes are never decoded: MediaPlayer's length comes from the media info
            // provider.
            server.addFeedFile("feed-1", (String) item[0], new byte[] {1, 2, 3});
        }
        server.addFeed("feed-1", rss.append("</channel></rss>").toString());
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(ReflectionHelpers.getField(source, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });

        server.sendEvent("stream_description_event", json("{encoding:'opus',rate:16000,channel_id:'ch-1',type:'feed',channel_params:{feed_id:'feed-1'}}"));
        // Both conditions are needed: the request alone doesn't mean the RSS has been parsed, and
        // the parser thread being gone means the article list is ready before anything is played.
        AppHarness.await("the RSS read", () -> server.requests().stream().anyMatch(r -> r.getPath().startsWith("/files/feed-1/feed.rss"))
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("RssParser")));

        // The current article is the latest one not in the future, so today.ogg rather than
        // tomorrow.ogg.
        assertEquals("https://127.0.0.1/files/feed-1/today.ogg", playPath(bot::feedPlayCurrent));
        String random = playPath(bot::feedPlayRandom);
        // A random pick may land on either past article, but never on the one dated tomorrow.
        assertTrue(random, Arrays.asList("https://127.0.0.1/files/feed-1/today.ogg", "https://127.0.0.1/files/feed-1/old.ogg").contains(random));

        // Another feed replaces the first one's articles.
        server.addFeedFile("feed-2", "news.ogg", new byte[] {1, 2, 3});
        server.addFeed("feed-2", "<rss version=\"2.0\"><channel><title>News</title><item><link>news.ogg</link><pubDate>"
                + rssDate.format(new Date(now - day)) + "</pubDate></item></channel></rss>");
        server.sendEvent("stream_description_event", json("{encoding:'opus',rate:16000,channel_id:'ch-2',type:'feed',channel_params:{feed_id:'feed-2'}}"));
        AppHarness.await("the second RSS read", () -> server.requests().stream().anyMatch(r -> r.getPath().startsWith("/files/feed-2/feed.rss"))
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("RssParser")));
        // After the switch the static previousArticles list holds only feed-2's single article, so
        // none of feed-1's remain.
        assertEquals(1, ((List<?>) ReflectionHelpers.getStaticField(DailyFeedController.class, "previousArticles")).size());
        // With one article left, a random pick can only return news.ogg.
        assertEquals("https://127.0.0.1/files/feed-2/news.ogg", playPath(bot::feedPlayRandom));
    }
}
