/*
 * Counts resumed-minus-paused process lifecycle events to say whether the app is in the
 * foreground, and on process stop and start decides what happens to the Bot connection. init
 * builds one instance and registers it both as a ProcessLifecycleOwner observer and as a Bot
 * message listener; the latter only takes effect if Bot.init has already run. Later init calls
 * just replace the stored context and preferences. The context is held weakly, and each use checks
 * it for null and skips that step when it is gone.
 */
package com.mitador.spectre.ibot;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mitador.spectre.calling.CallManager;
import com.mitador.spectre.ibot.api.BotMessage;
import com.mitador.spectre.location.LocationUpdatesService;
import com.mitador.spectre.virtual.VirtualRelayController;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class BotAppListener implements LifecycleObserver, Bot.BotMessageListener {

    private static final String TAG = "BotAppListener";

    private static BotAppListener listenerInst;

    private WeakReference<Context> mWeakContext;
    private SharedPreferences mPrefs;

    /**
     * Incremented on ON_RESUME and decremented on ON_PAUSE by onAny; any value above zero counts
     * as foreground.
     */
    private int mActivityCount = 0;

    private BotAppListener(Context context) {
        setContext(context);
    }

    public static void init(final Context context) {
        if (listenerInst == null) {
            listenerInst = new BotAppListener(context);

            ProcessLifecycleOwner.get().getLifecycle().addObserver(listenerInst);
            Bot.addListener(listenerInst);
        } else {
            listenerInst.setContext(context);
        }
    }

    public static BotAppListener getInstance() {
        return listenerInst;
    }

    private void setContext(Context context) {
        mWeakContext = new WeakReference<>(context);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isApplicationInForeground() {
        BotAppListener listener = getInstance();
        if (listener != null) {
            Timber.tag(TAG).d("isApplicationInForeground: %s", (listener.mActivityCount > 0) ? "true" : "false");
            return (listener.mActivityCount > 0);
        } else {
            Timber.tag(TAG).w("isApplicationInForeground is returning false. Missing instance.");
            return false;
        }
    }

    /**
     * ON_ANY delivers every event here as well, including the stop and start that onStop and
     * onStart also receive.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    public void onAny(LifecycleOwner source, Lifecycle.Event event){
        Timber.tag(TAG).d("onAny: %s %s", source, event);
        switch (event) {
            case ON_RESUME:
                mActivityCount++;
                break;
            case ON_PAUSE:
                mActivityCount--;
                break;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        Timber.tag(TAG).i("On stop...");

        // An active call returns before any other step, so neither the service start nor Bot.close
        // is reached.
        if (CallManager.getInstance().isCallActive()) {
            Timber.tag(TAG).i("Call is active, leaving Bot open.");
            return;
        }

        // With stay-alive on, the foreground service keeps the Bot open until its disconnect alarm.
        final Context context = mWeakContext.get();
        // PREF_STAY_ALIVE defaults to true when unset, so unless it was turned off the service
        // path is taken and the Bot is not closed here; a collected context skips this and falls
        // through to the idle check.
        if (context != null && mPrefs.getBoolean("PREF_STAY_ALIVE", true)) {
            Timber.tag(TAG).d("Stay-alive is on, starting the foreground service");
            BotService.startForegroundService(context);
            return;
        }

        // With stay-alive off, the Bot closes only while the relay controller is idle; otherwise a
        // listener from BotLifeCycleManager is attached instead of closing.
        if (VirtualRelayController.getState() == VirtualRelayController.VRState.IDLE) {
            Timber.tag(TAG).d("Closing Bot due to ON_STOP");
            Bot.close();
        } else {
            Timber.tag(TAG).d("Cannot close Bot yet, VirtualRelayController is not idle.\nAdding listener...");
            VirtualRelayController.addStateListener(BotLifeCycleManager.closeOnFinishListener);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Timber.tag(TAG).i("On start...");

        final Context context = mWeakContext.get();
        if (context != null) {
            // The service is stopped first, then Bot.open queues a reopen only if the socket is
            // not already open; both are skipped when the context is gone.
            BotService.stopForegroundService(context);
            Bot.open();
        } else {
            Timber.tag(TAG).e("ON_START; context is null");
        }
    }

    @Override
    public void onMessage(@NonNull BotMessage message, @NonNull String rawMessage) {
        switch (message.getEventName()) {
            case STREAM_DESCRIPTION_EVENT:
                Timber.tag(TAG).i("Stream changed to: %s", message.getStreamName());
                if (mPrefs != null) {
                    Timber.tag(TAG).d("Storing channel type (Type: %s)", message.getChannelType());
                    // The two values go through two separate editors and applies, one key each.
                    mPrefs.edit().putString("CHANNEL_TYPE", message.getChannelType()).apply();
                    mPrefs.edit().putBoolean("LOW_LATENCY_AUDIO_ENABLED", message.isLowLatencyAudioEnabled()).apply();
                } else {
                    Timber.tag(TAG).w("Unable to store channel type (Type: %s)", message.getChannelType());
                }
                break;
            case DEVICEINFO_REQUEST_EVENT:
                // Pull location of device
                Timber.tag(TAG).i("Received a device info request event to pull location.");
                final Context context = mWeakContext.get();
                if (context != null) {
                    // A device info request only starts the location service; this method sends
                    // nothing back to the bot.
                    LocationUpdatesService.launchLocationUpdateService(context);
                } else {
                    Timber.tag(TAG).e("onMessage:deviceinfo_request_event; context is null");
                }
                break;
        }
    }
}
