/*
 * Foreground service that keeps the Bot alive, driven by start and stop intent actions sent from
 * its static helpers. onCreate posts an ongoing notification and sets a static running flag. A
 * start intent registers the service for EventBus events and requires a saved host preference. It
 * then initialises services, opens the Bot and either arms BotLifeCycleManager's disconnect alarm
 * or, for background audio, a 3 s shutdown timer. PlaybackEvents cancel that timer while audio
 * plays and re-arm it for 15 s when playback stops. A stop request removes the notification,
 * cancels the alarm, clears the flag, and closes the Bot unless the app is in the foreground or a
 * call is active. It then stops the service.
 */
package com.mitador.spectre.ibot;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.mitador.spectre.bridge.BotController;
import com.mitador.spectre.calling.CallManager;
import com.mitador.spectre.companion.MainActivity;
import com.mitador.spectre.companion.R;
import com.mitador.spectre.events.PlaybackEvent;
import com.mitador.spectre.util.Constants;
import com.mitador.spectre.virtual.VirtualRelayController;

import io.invertase.firebase.common.SharedUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class BotService extends Service {
    private static final String TAG = "BotService";

    private Timer mTimer;
    /**
     * Static so the static helpers can check it without a service instance; set once the
     * notification is posted and cleared by handleStopSelfRequest.
     */
    private static boolean hasForegroundServiceRunning;

    public static void startForegroundService(Context context) {
        Intent intent = new Intent(context, BotService.class);
        intent.setAction("com.mitador.spectre.virtual.startForeground");
        // From Android O on, a service started this way must call startForeground soon, which
        // onCreate does for a new instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * A special case for audio playback in the background.
     */
    public static void startForegroundServiceForBackgroundAudio(Context context) {
        Intent intent = new Intent(context, BotService.class);
        intent.setAction("com.mitador.spectre.virtual.startForeground");
        // Schedules a delayed shutdown instead of the disconnect alarm
        intent.putExtra("background_audio", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopForegroundService(Context context) {
        // Skipped when no foreground service is recorded, so a stop request never creates an
        // instance just to stop it.
        if (isForegroundServiceRunning()) {
            Intent intent = new Intent(context, BotService.class);
            intent.setAction("com.mitador.spectre.virtual.stopForeground");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.tag(TAG).i("Starting foreground service...");
        // Runs once per instance, before the first onStartCommand.
        startAsForegroundService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ("com.mitador.spectre.virtual.startForeground".equals(intent.getAction())) {
            // The same instance receives every start intent, and EventBus rejects registering a
            // subscriber twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            boolean shouldScheduleClose = intent.getBooleanExtra("background_audio", false);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Returns before the Bot is opened, so no alarm or timer is set and the notification
            // from onCreate stays up.
            if (sharedPreferences.getString("ibot_host_all", null) == null) {
                Timber.tag(TAG).w("Cannot start foreground service, no host set.");
                return START_REDELIVER_INTENT;
            }

            BotController.initServices(getApplicationContext());
            Bot.open();
            if (shouldScheduleClose) {
                Timber.tag(TAG).i("Scheduling audio start timer for background audio.");
                // Unless a PlaybackEvent reporting audio playing cancels it within 3000 ms, the
                // service stops itself.
                delayShutdown(3000);
            } else {
                // Passes the service as context, so the alarm works even if setContext was never
                // called.
                BotLifeCycleManager.setupDisconnectAlarm(this);
            }
            VirtualRelayController.stopRecording();
        } else if ("com.mitador.spectre.virtual.stopForeground".equals(intent.getAction())) {
            handleStopSelfRequest();
        }
        // If the process is killed, the system restarts the service and re-delivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        cancelTimer();
    }

    /**
     * Delivered on an EventBus background thread, so the timer methods it calls are synchronized.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlaybackEvent(PlaybackEvent playbackEvent) {
        if (playbackEvent.isAudioPlaying()) {
            cancelTimer();
        } else {
            // Each non-playing event restarts the 15000 ms countdown from zero.
            delayShutdown(15000);
        }
    }

    /**
     * Synchronized because it runs on the main thread for stop intents and on the Timer thread for
     * delayed shutdowns.
     */
    private synchronized void handleStopSelfRequest() {
        Timber.tag(TAG).i("Stopping foreground service...");
        stopForeground(true);
        BotLifeCycleManager.cancelDisconnectAlarm(this);
        hasForegroundServiceRunning = false;

        // The service stops either way; the Bot stays open while the app is visible or a call is
        // in progress.
        if (!SharedUtils.isAppInForeground(getApplicationContext()) && !CallManager.getInstance().isCallActive()) {
            Timber.tag(TAG).i("Closing bot");
            Bot.close();
        }
        stopSelf();
    }

    private synchronized void cancelTimer() {
        if (mTimer != null) {
            Timber.tag(TAG).i("Cancelled timer");
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * Cancels any pending timer and schedules the service to stop after the given delay.
     */
    private synchronized void delayShutdown(final long millisecondsToStop) {
        Timber.tag(TAG).i("Delaying shutdown by %s milliseconds", millisecondsToStop);
        // Cancelling first keeps at most one shutdown timer pending.
        cancelTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread.
                handleStopSelfRequest();
            }
        }, millisecondsToStop);
    }

    private void startAsForegroundService() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE
        );
        // Ongoing and silent, so the user cannot swipe it away and it makes no sound.
        Notification notification = new NotificationCompat.Builder(this, "virtual-persist")
                .setSmallIcon(R.drawable.relay)
                .setContentTitle(getString(R.string.bot_service_notification_title))
                .setContentText(getString(R.string.bot_service_notification_text))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .setSound(null) // Setting null allows for no sounds
                .build();
        startForeground(Constants.NOTIFICATION.FOREGROUND_VIRTUAL_PERSIST_ID, notification);
        hasForegroundServiceRunning = true;
    }

    /**
     * Read by stopForegroundService to decide whether a stop intent is needed.
     */
    protected static synchronized boolean isForegroundServiceRunning() {
        return hasForegroundServiceRunning;
    }
}
