/*
 * Runs a delayed disconnect for the Bot. A wake-up alarm fires after a delay taken from default
 * shared preferences or passed in, and broadcasts a private action to a receiver registered with
 * the pending intent. If the virtual relay is IDLE when the broadcast arrives, the receiver stops
 * BotService and closes the Bot. Otherwise it adds a state listener that does the same at the
 * relay's next IDLE transition and then removes itself. The no-argument overloads use the static
 * context from setContext. The cached pending intent also records whether the receiver is
 * registered.
 */
package com.mitador.spectre.ibot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;

import com.mitador.spectre.util.Constants;
import com.mitador.spectre.virtual.VirtualRelayController;

import timber.log.Timber;

public class BotLifeCycleManager {
    private static final String TAG = "BotLifeCycleManager";
    /**
     * Used only by the no-argument overloads and the idle listener; while it is null they log a
     * warning and do nothing.
     */
    private static Context sContext;
    /**
     * Non-null exactly while the receiver is registered, because setup creates both together and
     * cancel clears both, which keeps the receiver from being registered or unregistered twice.
     */
    private static PendingIntent mDisconnectPendingIntent;

    public static void setContext(Context context){
        sContext = context;
    }


    // Closes the Bot and stops the foreground service once the virtual relay becomes idle
    protected static final VirtualRelayController.StateListener closeOnFinishListener =  new VirtualRelayController.StateListener() {
        @Override
        public void onStateChange(VirtualRelayController.VRState old, VirtualRelayController.VRState newState) {
            if (newState == VirtualRelayController.VRState.IDLE) {
                Timber.tag(TAG).i("Detected IDLE state. Removing listener and closing Bot...");
                // Removes itself before closing, so one IDLE transition triggers one close.
                VirtualRelayController.removeStateListener(closeOnFinishListener);
                Bot.close();
                // Unlike the receiver path, stopping the service here depends on setContext having
                // been called.
                if (hasContext())
                    BotService.stopForegroundService(sContext);
            }
        }
    };

    private static final BroadcastReceiver mDelayDisconnectBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.tag(TAG).i("Received disconnect broadcast");
            // The relay state is checked only at the moment the alarm fires; a busy relay defers
            // the close to the listener.
            if (VirtualRelayController.getState() == VirtualRelayController.VRState.IDLE) {
                BotService.stopForegroundService(context);
                Bot.close();
            } else {
                Timber.tag(TAG).d("Cannot close Bot yet, VirtualRelayController is not idle.\nAdding listener...");
                VirtualRelayController.addStateListener(closeOnFinishListener);
            }
        }
    };

    protected static void setupDisconnectAlarm(){
        if(hasContext()) {
            setupDisconnectAlarm(sContext);
        }
    }

    protected static void cancelDisconnectAlarm() {
        if(hasContext()){
            cancelDisconnectAlarm(sContext);
        }
    }

    protected static void setupDisconnectAlarm(Context context) {
        // Delay in milliseconds, falling back to the default in Constants when the preference is
        // unset.
        setupDisconnectAlarm(context, PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("PREF_DELAY_DISCONNECT_DURATION", Constants.PREF_DEFAULTS.PREF_DELAY_DISCONNECT_DURATION));
    }

    protected static void setupDisconnectAlarm(Context context, long disconnectAlarmDurationMs) {
        try {
            Timber.tag(TAG).d("Creating alarm");
            // Repeat calls reuse the existing intent and receiver, so only the alarm time moves;
            // AlarmManager replaces an earlier alarm set with the same PendingIntent.
            if (mDisconnectPendingIntent == null) {
                mDisconnectPendingIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent("com.mitador.spectre.ibot.delayedDisconnect"),
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                context.registerReceiver(mDelayDisconnectBroadcastReceiver,
                        new IntentFilter("com.mitador.spectre.ibot.delayedDisconnect"));
            }
            // Wall-clock deadline: a 60000 ms duration fires one minute from now, and RTC_WAKEUP
            // wakes the device for it.
            long atTimeMillis = System.currentTimeMillis() + disconnectAlarmDurationMs;
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                am.set(AlarmManager.RTC_WAKEUP, atTimeMillis, mDisconnectPendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, set() may be delivered late, so setExact keeps the deadline.
                am.setExact(AlarmManager.RTC_WAKEUP, atTimeMillis, mDisconnectPendingIntent);
            }
        } catch (Exception e) {
            // Failures are only logged, so callers carry on without an alarm.
            Timber.tag(TAG).e(e, "Failed to create disconnect alarm");
        }
    }

    protected static void cancelDisconnectAlarm(Context context) {
        try {
            // Nothing was set up or it was already cancelled, so there is no alarm or receiver to
            // release.
            if (mDisconnectPendingIntent == null) {
                return;
            }
            Timber.tag(TAG).d("Canceling alarm");
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mDisconnectPendingIntent);
            context.unregisterReceiver(mDelayDisconnectBroadcastReceiver);
            // Cleared last so the next setup creates a new intent and registers the receiver
            // again.
            mDisconnectPendingIntent = null;
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error cleaning up disconnect alarm");
        }
    }

    private static boolean hasContext() {
        if (sContext == null) {
            Timber.tag(TAG).w("No context given!");
            return false;
        }
        return true;
    }
}
