/*
 * Fetches an RSS feed chosen by id and plays an article's link as audio. setFeed, playCurrent and
 * playRandom post message codes to one background handler thread, which init creates. That thread
 * either fetches and parses the feed or signs an article link and hands it to one shared
 * MediaPlayer. Parsing sets the current article and the list of past articles that later play
 * requests read. Playback start and finish are sent to JavaScript as playback-change events.
 * Requests made before init are dropped, because feedHandler is still null.
 */
package com.mitador.spectre.virtual;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.prof.rssparser.Article;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;
import com.mitador.spectre.bridge.events.JSEventManager;
import com.mitador.spectre.ibot.api.Ibot;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import timber.log.Timber;

public class DailyFeedController {
    private static final String TAG = "DailyFeedController";
    /**
     * One player serves every request; each play resets it, so a new request stops whatever is
     * playing.
     */
    private static MediaPlayer mediaPlayer = new MediaPlayer();
    private static String currentFeedId;
    private static Handler feedHandler;
    private static HandlerThread feedHandlerThread;
    private static Random rand = new Random();

    private static ArrayList<Article> previousArticles = new ArrayList<>();
    private static Article currentArticle;

    /**
     * The RSS pubDate form, e.g. "Tue, 10 Jun 2003 04:00:00 GMT". Locale.ENGLISH keeps day and
     * month names parseable in any device language. A pubDate in any other shape throws
     * ParseException, and that article is skipped.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    /**
     * Message codes read by feedHandlerCallback; all handling runs in order on the single
     * DailyFeedHandler thread.
     */
    private static final int PARSE_FEED = 0;
    private static final int PLAY_CURRENT = 1;
    private static final int PLAY_RANDOM = 2;

    protected static void setFeed(String feed) {
        // The id is stored even when no handler exists yet, so a later playCurrent or playRandom
        // still signs links for this feed.
        currentFeedId = feed;
        if (feedHandler != null) {
            feedHandler.sendEmptyMessage(PARSE_FEED);
        }
    }

    public static void playCurrent() {
        if (feedHandler != null) feedHandler.sendEmptyMessage(PLAY_CURRENT);
    }

    public static void playRandom() {
        if (feedHandler != null) feedHandler.sendEmptyMessage(PLAY_RANDOM);
    }

    protected static void playAudioFile(String filepath) {
        if (filepath == null)
            return;
        // reset returns the player to idle, which setDataSource requires, even while audio is
        // playing; a failing source is logged and leaves the player idle.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(filepath);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error preparing feed audio file to play.");
            return;
        }
        // Returns at once; playback begins in mediaPreparedListener once preparation finishes.
        mediaPlayer.prepareAsync();
    }

    private static final Handler.Callback feedHandlerCallback = message -> {
        switch (message.what) {
            case PARSE_FEED:
                String feedURL = Ibot.DailyFeed.getFeedURL(currentFeedId);
                // When signing yields null, parseRSS returns without touching the stored articles.
                parseRSS(Ibot.DailyFeed.signFeedURL(currentFeedId, feedURL));
                break;
            case PLAY_CURRENT:
                if (currentArticle != null) {
                    String articleURL = currentArticle.getLink();
                    String feedFilePath = Ibot.DailyFeed.signFeedURL(currentFeedId, articleURL);
                    if (feedFilePath != null) {
                        playAudioFile(feedFilePath);
                    }
                }
                break;
            case PLAY_RANDOM:
                if (currentArticle != null) {
                    String articleURL;
                    if (!previousArticles.isEmpty()) {
                        // With 5 past articles, nextInt(5) picks an index from 0 to 4; with none,
                        // the current article is replayed.
                        articleURL = previousArticles.get(rand.nextInt(previousArticles.size())).getLink();
                    } else {
                        articleURL = currentArticle.getLink();
                    }
                    String feedFilePath = Ibot.DailyFeed.signFeedURL(currentFeedId, articleURL);
                    // playAudioFile itself returns early when the signed path is null.
                    if (articleURL != null) {
                        playAudioFile(feedFilePath);
                    }
                }
                break;
        }
        // Returning true marks every message as handled, including unknown codes, which do
        // nothing.
        return true;
    };

    private static final MediaPlayer.OnPreparedListener mediaPreparedListener = mp -> {
        Timber.tag(TAG).d("Media prepared. Playing...");
        mediaPlayer.start();
        WritableMap map = new WritableNativeMap();
        map.putBoolean("playing", true);
        JSEventManager.sendEvent("rn-audio-streams-playback-change", map);
    };

    private static final MediaPlayer.OnCompletionListener mediaCompletedListener = mp -> {
        Timber.tag(TAG).d("Media finished playing.");
        WritableMap map = new WritableNativeMap();
        map.putBoolean("playing", false);
        JSEventManager.sendEvent("rn-audio-streams-playback-change", map);
    };

    public static void init() {
        // The null check makes repeated init calls harmless, so listeners are attached and the
        // thread started only once.
        if (feedHandlerThread == null) {
            feedHandlerThread = new HandlerThread("DailyFeedHandler");
            feedHandlerThread.start();
            feedHandler = new Handler(feedHandlerThread.getLooper(), feedHandlerCallback);

            mediaPlayer.setOnPreparedListener(mediaPreparedListener);
            mediaPlayer.setOnCompletionListener(mediaCompletedListener);
        }
    }

    private static void parseRSS(String rssFeedUrl) {
        if (rssFeedUrl == null)
            return;
        Timber.tag(TAG).d("Parsing RSS feed...");
        Parser parser = new Parser();
        parser.execute(rssFeedUrl);
        // The two listener methods are the only places that write previousArticles and
        // currentArticle.
        parser.onFinish(new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(List<Article> list) {
                Date now = new Date();
                long minDiff = Long.MAX_VALUE;
                // Each parse starts afresh, so articles of an earlier feed or parse don't linger.
                previousArticles.clear();
                currentArticle = null;
                // The newest article not dated in the future becomes current; past ones are kept for random play.
                for (Article a : list) {
                    try {
                        Date d = formatter.parse(a.getPubDate());
                        // Age in milliseconds: an article published 2 hours ago gives diff
                        // 7,200,000, and a future article gives a negative diff and is skipped.
                        long diff = now.getTime() - d.getTime();
                        if (diff >= 0) {
                            // The smallest non-negative age wins; for articles 1 hour and 3 hours
                            // old, the 1-hour one becomes current.
                            if (diff < minDiff) {
                                currentArticle = a;
                                minDiff = diff;
                            }
                            // An article dated exactly now can become current but is not added, so
                            // previousArticles holds only strictly past articles.
                            if (d.before(now)) {
                                previousArticles.add(a);
                            }
                        }
                    } catch (ParseException e) {
                        Timber.tag(TAG).d("Skipped article with malformed date: %s", a.getPubDate());
                    }
                }
                Timber.tag(TAG).d("Done parsing RSS feed. Number of articles: %d, Date current article: %s",
                        previousArticles.size(), currentArticle != null ? currentArticle.getPubDate() : null);
            }

            @Override
            public void onError(Exception e) {
                // A failed parse leaves the articles from the last successful parse in place,
                // since clearing happens only on completion.
                Timber.tag(TAG).e("Error parsing RSS feed.");
            }
        });
    }
}
