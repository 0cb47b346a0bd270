/*
 * Downloads media by cache id into files under the app cache directory and plays them through
 * AudioPlayer.FilePlayer, reporting the end of each playback to the bot. init must run first,
 * since it stores the application context that getCacheFile needs and registers a
 * process-lifecycle observer that pauses playback when the app stops. playMedia records the
 * request id; the playback listener, or a matching stop call, then sends PLAY_MEDIA_END with that
 * id and clears it, so one request is tracked at a time.
 */
package com.mitador.spectre.virtual;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mitador.spectre.analytics.AnalyticsUtils;
import com.mitador.spectre.analytics.events.AnalyticsEvent;
import com.mitador.spectre.audio.AudioCommon;
import com.mitador.spectre.audio.AudioPlayer;
import com.mitador.spectre.ibot.Bot;
import com.mitador.spectre.ibot.api.BotMessage;
import com.mitador.spectre.ibot.api.Ibot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Hashtable;

import timber.log.Timber;

public class CacheMediaPlayer {

    private static final String TAG = CacheMediaPlayer.class.getSimpleName();
    private static final CacheMediaPlayer instance = new CacheMediaPlayer();
    private HandlerThread messageHandlerThread = new HandlerThread("MediaPlayer");
    private Handler messageHandler;
    private boolean hasInit = false;

    private static final Hashtable<String, File> sMessageCache= new Hashtable<>();
    private static final Object lock = new Object();

    /**
     * Observes the whole process, not one activity, so playback pauses only when the app as a
     * whole stops.
     */
    private static final LifecycleObserver sAppWatcher = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onPause() {
            // Pause playback whenever the app stops
            CacheMediaPlayer.pause();
        }
    };

    /**
     * Pause, error and finish all end the request the same way, so the bot hears PLAY_MEDIA_END
     * however playback stops.
     */
    private static final AudioPlayer.FilePlaybackListener sPlaybackListener = new AudioPlayer.FilePlaybackListener() {
        @Override
        public void onPlay() {
            Timber.tag(TAG).d("onPlay: playing media cache for request: %s", instance.currentRequestId);
        }

        @Override
        public void onPause() {
            Timber.tag(TAG).d("onPause: finished playing media cache");
            endPlayMediaEvent();
        }

        @Override
        public void onError(Throwable throwable) {
            Timber.tag(TAG).e(throwable, "error playing media cache");
            endPlayMediaEvent();
        }

        @Override
        public void onFinish() {
            Timber.tag(TAG).d("onFinish: finished playing media cache");
            endPlayMediaEvent();
        }

        @Override
        public void onPlaybackUpdate(double progress) {
        }
    };

    private WeakReference<Context> weakContext;
    /**
     * Id of the request now playing, or null once it has ended.
     */
    private String currentRequestId;

    /**
     * Repeat calls refresh the context, but the thread is started and the observer added only
     * once; the guard matters because a HandlerThread cannot be started twice.
     */
    public static void init(Context context) {
        instance.weakContext = new WeakReference<>(context.getApplicationContext());

        if (!instance.hasInit) {
            instance.messageHandlerThread.start();
            instance.messageHandler = new Handler(instance.messageHandlerThread.getLooper());

            ProcessLifecycleOwner.get().getLifecycle().addObserver(sAppWatcher);

            instance.hasInit = true;
        }
    }

    /**
     * Replaces any earlier request id without ending it, then plays only if the file is already
     * cached; a missing file is logged and sends no end event.
     */
    public static void playMedia(String cacheUrl, String requestId) {
        instance.currentRequestId = requestId;

        play(cacheUrl);
    }

    /**
     * A null current id or a different one leaves playback running; the match ignores case.
     */
    public static void stop(String requestId) {
        if (instance.currentRequestId != null &&
            instance.currentRequestId.equalsIgnoreCase(requestId)) {
            AudioPlayer.FilePlayer.pause();

            endPlayMediaEvent();
        } else {
            Timber.tag(TAG).d("PLAY_MEDIA_CANCEL with mismatched request_id");
        }
    }

    /**
     * False when the context is gone or the file has not been written.
     */
    public static boolean isMediaCached(String cacheId) {
        File file = CacheMediaPlayer.getCacheFile(cacheId);
        return file != null ? file.exists() : false;
    }

    /**
     * Request media from the server by cacheId.
     * @param cacheId
     * @param refresh - When set to true, the local cache is ignored and these bytes
     *                  will be fetched from the server and overwrite the local cache.
     * @return Whether the file was downloaded or has already been cached or not
     */
    public static boolean cacheMedia(String cacheId, boolean refresh) {
        Timber.tag(TAG).d("cacheMedia: %s", cacheId);

        File file = CacheMediaPlayer.getCacheFile(cacheId);
        if (file == null) {
            Timber.tag(TAG).e("No cache file for media: %s", cacheId);
            return false;
        }
        // An existing file counts as cached with no network call unless refresh is set, in which
        // case it is deleted and fetched again.
        if (file.exists()) {
            if (refresh) {
                Timber.tag(TAG).d("Refreshing media found at: %s", file.getAbsolutePath());
                try {
                    file.delete();
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Unable to remove media at: %s", file.getAbsolutePath());
                }
            } else {
                return true;
            }
        } else {
            try {
                file.createNewFile();
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Unable to create cache file at: %s", file.getAbsolutePath());
            }
        }

        byte[] message = Ibot.getMedia(cacheId);

        if (message == null) {
            Timber.tag(TAG).e("Error fetching media!");
            // The empty file would otherwise count as cached.
            file.delete();
            return false;
        }

        OutputStream out;
        boolean supportPlayingOgg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        boolean mediaCached = true;

        try {
            out = new FileOutputStream(file);
            Timber.tag(TAG).d("Writing file: %s", file.getName());

            // On SDK 24 and up the OGG bytes are written as they are;
            // older versions get them decoded to WAV PCM first.
            if (supportPlayingOgg) {
                out.write(message);
            } else {
                byte[] wavBytes = AudioCommon.oggOpusToWavPCM(message);

                // A failed decode removes the file instead of leaving it empty.
                if (wavBytes != null) {
                    out.write(wavBytes);
                } else {
                    Timber.tag(TAG).e("Failed to decode message!");
                    mediaCached = false;
                }
            }

            out.flush();
            out.close();
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Unable to write file: %s", file.getName());

            // Only write failures reach analytics; fetch and decode failures are just logged.
            new AnalyticsEvent("cached_media_playback_error")
                    .addAttribute("cache_id", AnalyticsUtils.hash(cacheId))
                    .addAttribute("reason", "Failed to fetch media to cache.")
                    .send();
            mediaCached = false;
        }

        // Media that could not be written in full is not kept, so it never counts as cached.
        if (!mediaCached) {
            file.delete();
        }
        return mediaCached;
    }

    /**
     * Loads the file with the shared listener before starting it.
     */
    private static void play(String cacheId) {
        File file = CacheMediaPlayer.getCacheFile(cacheId);

        if (file != null && file.exists()) {
            AudioPlayer.FilePlayer.load(file, sPlaybackListener);
            AudioPlayer.FilePlayer.play();
        } else {
            Timber.tag(TAG).e("Unable to play media: %s", cacheId);
        }
    }

    /**
     * The name is the URL-encoded id plus .ogg, so "a b/c" maps to "a+b%2Fc.ogg" and a slash in
     * the id makes no subdirectory; the suffix stays .ogg even when WAV bytes were written.
     * Returns null when the context is gone or no cache directory is available.
     */
    private static File getCacheFile(String cacheId) {
        Context context = instance.weakContext.get();

        if (context == null) {
            Timber.tag(TAG).w("getCacheFile: Context was null. Unable to get cache file for %s.", cacheId);
            return null;
        } else {
            File file = null;
            try {
                String cacheFileName = URLEncoder.encode(cacheId, "UTF-8") + ".ogg";
                File baseCacheDir = context.getCacheDir();
                if (baseCacheDir != null) {
                    baseCacheDir.mkdirs();
                    file = new File(baseCacheDir, cacheFileName);
                }
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Caught exception getting cache file for cacheId: %s", cacheId);
            }

            return file;
        }
    }

    /**
     * Unlike stop, this neither checks nor clears the request id itself.
     */
    public static void pause() {
        AudioPlayer.FilePlayer.pause();
    }

    public static void replay() {
        AudioPlayer.FilePlayer.replay();
    }

    private static boolean isPlaying() {
        return AudioPlayer.FilePlayer.isPlaying();
    }

    /**
     * Sends whatever id is current, possibly null, then clears it so a later stop with the old id
     * no longer matches.
     */
    private static void endPlayMediaEvent() {
        Bot.send(
                new BotMessage.Builder(BotMessage.EventName.PLAY_MEDIA_END)
                .setRequestId(instance.currentRequestId)
                .build()
        );
        instance.currentRequestId = null;
    }
}
