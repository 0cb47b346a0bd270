/*
 * Shows critical alert notifications from a React Native payload through a short-lived foreground
 * service, and first switches the ringer to normal mode at full ring volume. show() turns the map
 * into a Bundle and starts the service. onStartCommand goes foreground, saves the prior ringer
 * state once, forces the ringer, appends the alert id to a comma-separated preference list, then
 * builds and posts the notification and stops itself. cancelAllNotifications reads that list to
 * cancel each posted alert and the group summary, and restoreState puts back the saved ringer mode
 * and volume, then deletes them.
 */
package com.mitador.spectre.services;

import android.app.Notification;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.mitador.spectre.auth.TokenVendingMachine;
import com.mitador.spectre.util.NotificationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class CriticalNotificationService extends Service {

    private static final String TAG = "CriticalNotifService";
    /**
     * Payload notifications are posted under the hashCode of their string id, so these fixed ids
     * for the placeholder and the group summary share one id space with them.
     */
    private static final Integer FOREGROUND_NOTIFICATION_ID = 239875691;
    private static final Integer GROUP_SUMMARY_NOTIFICATION_ID = 239875692;
    private static final String KEY_NOTIFICATION = "notification";
    /**
     * Group key given to every built notification except the foreground placeholder;
     * maybeShowGroupSummary also compares it against channel group names.
     */
    private static final String CRITICAL_NOTIFICATION_GROUP =
            "critical_notification_group";

    public CriticalNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started, as show() does.
        return null;
    }

    /**
     * Does nothing when the user is not logged in or the context is null. On API 26+ it must use
     * startForegroundService, which obliges onStartCommand to call startForeground promptly.
     */
    public static void show(final Context context, final ReadableMap notification) {
        if (!TokenVendingMachine.isLoggedIn()) {
            Timber.tag(TAG).d("Skipping launch of SOS notification service. User not logged in.");
            return;
        }
        if (context != null) {
            final Bundle notificationBundle = Arguments.toBundle(notification);
            Intent serviceIntent = new Intent(context, CriticalNotificationService.class);
            serviceIntent.putExtra(KEY_NOTIFICATION, notificationBundle);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }

    /**
     * Each stored id is hashed the same way as in onStartCommand, so the hash matches the id
     * passed to notify. With no stored list, split yields one empty string and cancel is called
     * with id 0. The list is cleared before cancelling.
     */
    public static void cancelAllNotifications(final Context context) {
        if (context != null) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            final String existingIds = pref.getString("critical_alerts_notification_ids", "");
            final String[] ids = existingIds.split(",");
            pref.edit()
                    .remove("critical_alerts_notification_ids")
                    .apply();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (String id : ids) {
                Timber.tag(TAG).d("cancelAllNotifications: stopped: %s", id);
                notificationManager.cancel(id.hashCode());
            }
            // The summary is cancelled whether or not one was ever posted.
            notificationManager.cancel(GROUP_SUMMARY_NOTIFICATION_ID);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.tag(TAG).i("Service started");
        // Called first, because a service started with startForegroundService must enter the
        // foreground quickly; the placeholder is built silent.
        startForeground(FOREGROUND_NOTIFICATION_ID, getForegroundNotification());
        // Save current audio state so it can be restored later
        saveCurrentState();
        // Without notification policy access, the alert is still posted but the ringer mode and
        // volume stay as they are.
        if (NotificationUtils.hasAccessNotificationPolicyPermission(this)) {
            // Set the ringer mode to normal
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                setRingerMode(this, AudioManager.RINGER_MODE_NORMAL);
            }
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            // Raises the ring stream to its maximum; FLAG_REMOVE_SOUND_AND_VIBRATE suppresses the
            // feedback sound or vibration of the change.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, max, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } else {
            Timber.tag(TAG).w("Unable to change volume levels. Missing notification policy permission.");
        }
        // The intent may be null, so it is checked before reading the payload.
        final Bundle notificationBundle = intent != null ? intent.getBundleExtra(KEY_NOTIFICATION) : null;
        if (notificationBundle == null) {
            Timber.tag(TAG).e("Service started without notification payload. Ignoring request.");
        } else {
            final String notificationIdStringValue = notificationBundle.getString("id");
            if (notificationIdStringValue == null) {
                Timber.tag(TAG).e("Service started without notification ID. Ignoring request.");
            } else {
                // The notification id is the string's hashCode; for example "abc" gives 97·961 +
                // 98·31 + 99 = 96354. cancelAllNotifications uses the same hash.
                final Integer id = notificationIdStringValue.hashCode();
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                final String existingIds = pref.getString("critical_alerts_notification_ids", "");
                // True only when no alert is recorded yet; maybeShowGroupSummary posts a summary
                // only when this is false, that is, from the second alert on.
                boolean addGroupSummary = TextUtils.isEmpty(existingIds);
                String newIds;
                if (!TextUtils.isEmpty(existingIds)) {
                    // The same id sent twice is appended twice; cancelling it twice does no harm.
                    newIds = existingIds + "," + notificationIdStringValue;
                } else {
                    newIds = notificationIdStringValue;
                }
                pref.edit()
                        .putString("critical_alerts_notification_ids", newIds)
                        .apply();
                final Notification notification = getNotification(notificationBundle);
                if (notification != null) {
                    showNotification(id, notification);
                    maybeShowGroupSummary(addGroupSummary);
                }
            }
        }
        // Stops right after posting. Posted alerts remain, while the foreground placeholder goes
        // away with the service.
        stopSelf();
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Timber.tag(TAG).i("onDestroy");
    }

    /**
     * Saves only when no state is stored yet. A second alert therefore cannot overwrite the user's
     * original settings with the forced normal mode and maximum volume. The stored values last
     * until restoreState removes them.
     */
    private void saveCurrentState() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (!pref.contains("critical_alerts_ringer_mode")) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            // Save the current ring stream volume level
            int ringerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            Timber.tag(TAG).d("Saving ringer mode...");
            printRingerMode(ringerMode);
            pref.edit()
                    .putInt("critical_alerts_ringer_mode", ringerMode)
                    .putInt("critical_alerts_volume_level", ringerVolume)
                    .apply();
        }
    }

    /**
     * A missing key reads as -1 and that setting is skipped. Volume is restored before mode. The
     * saved keys are removed even without policy access, which discards the saved state in that
     * case.
     */
    public static void restoreState(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (NotificationUtils.hasAccessNotificationPolicyPermission(context)) {
            int ringerMode = pref.getInt("critical_alerts_ringer_mode", -1);
            int ringerVolume = pref.getInt("critical_alerts_volume_level", -1);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (ringerVolume != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, ringerVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
            if (ringerMode != -1) {
                setRingerMode(context, ringerMode);
            }
        }
        pref.edit()
                .remove("critical_alerts_ringer_mode")
                .remove("critical_alerts_volume_level")
                .apply();
    }

    /**
     * Posting with an id already shown replaces that notification.
     */
    private void showNotification(Integer id, Notification notification) {
        // Get the system notification manager.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // Issue the notification.
        notificationManager.notify(id, notification);
    }

    /**
     * Applies only on API 26+ and only when an alert was already recorded. If a notification
     * channel group named like the group key exists, no summary is posted; otherwise the silent
     * summary is issued under its fixed id.
     */
    private void maybeShowGroupSummary(boolean newGroup) {
        if (!newGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            boolean shouldAddGroupSummary = true;
            List<NotificationChannelGroup> channelGroups = notificationManager.getNotificationChannelGroups();
            for (NotificationChannelGroup group : channelGroups) {
                if (CRITICAL_NOTIFICATION_GROUP.equalsIgnoreCase(group.getName().toString())) {
                    shouldAddGroupSummary = false;
                    break;
                }
            }
            if (shouldAddGroupSummary) {
                Timber.tag(TAG).d("maybeShowGroupSummary: adding group summary");
                notificationManager.notify(GROUP_SUMMARY_NOTIFICATION_ID, getGroupSummaryNotification());
            }
        }
    }

    private Notification getNotification(Bundle notification) {
        // Payload notifications are built non-silent so they make sound.
        return getNotification(notification, false);
    }

    /**
     * The placeholder uses the same bundle shape as a payload so it goes through the shared
     * builder. Its id equals the foreground id string, so it is left ungrouped. Importance 5
     * reaches the default branch and gets PRIORITY_DEFAULT.
     */
    private Notification getForegroundNotification() {
        // Display "configuring" notification
        Bundle configNotification = new Bundle();
        configNotification.putString("id", String.valueOf(FOREGROUND_NOTIFICATION_ID));
        configNotification.putString("title", "Critical Alert");
        configNotification.putString("body", "Configuring critical alert");
        Bundle android = new Bundle();
        android.putString("channelId", "virtual-persist");
        android.putString("color", "#e44e13");
        android.putInt("importance", 5);
        android.putString("category", "alarm");
        android.putString("smallIcon", "ic_notification");
        configNotification.putBundle("android", android);
        return getNotification(configNotification, true);
    }

    /**
     * Marked groupSummary and built with the critical group key, since its id differs from the
     * foreground one. It is built silent so the summary itself does not alert.
     */
    private Notification getGroupSummaryNotification() {
        Bundle groupSummaryNotification = new Bundle();
        groupSummaryNotification.putString("id", String.valueOf(GROUP_SUMMARY_NOTIFICATION_ID));
        groupSummaryNotification.putString("title", "Critical Alerts");
        groupSummaryNotification.putString("body", "There are multiple critical alerts active at this time.");
        Bundle android = new Bundle();
        android.putString("channelId", "relay-sos");
        android.putString("color", "#e44e13");
        android.putInt("importance", 5);
        android.putString("category", "alarm");
        android.putString("smallIcon", "ic_notification");
        android.putBoolean("groupSummary", true);
        groupSummaryNotification.putBundle("android", android);
        return getNotification(groupSummaryNotification, true);
    }

    /**
     * Expects a bundle holding a required "id", optional "title", "body" and "data", and an
     * optional "android" sub-bundle with display options. Returns null when the bundle or id is
     * missing, or when no launcher activity class is found.
     */
    private Notification getNotification(Bundle notification, boolean silent) {
        if (notification == null) {
            return null;
        }
        Bundle android = notification.getBundle("android");
        String idStringValue = notification.getString("id");
        if (idStringValue == null) {
            Timber.tag(TAG).e("notification id was null. Unable to create notification.");
            return null;
        }
        NotificationCompat.Builder builder;
        try {
            // If the "android" bundle is absent, this throws; the catch then falls back to the
            // builder without a channel id.
            String channelId = android.getString("channelId");
            builder = new NotificationCompat.Builder(this, channelId);
        } catch (Throwable t) {
            builder = new NotificationCompat.Builder(this);
        }
        if (!idStringValue.equalsIgnoreCase(String.valueOf(FOREGROUND_NOTIFICATION_ID))) {
            Timber.tag(TAG).d("SET %s to use critical notification group", idStringValue);
            // GROUP_ALERT_CHILDREN means that within the group only child notifications make
            // sound, not the summary.
            builder = builder.setGroup(CRITICAL_NOTIFICATION_GROUP)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        }
        if (notification.containsKey("title")) {
            CharSequence title = notification.getString("title");
            builder = builder.setContentTitle(title);
        }
        if (notification.containsKey("body")) {
            CharSequence body = notification.getString("body");
            builder = builder.setContentText(body);
        }
        if (notification.containsKey("data")) {
            Bundle data = notification.getBundle("data");
            builder = builder.setExtras(data);
        }
        if (android != null) {
            // An explicit groupId replaces the critical group key set above.
            if (android.containsKey("groupId")) {
                String groupKey = android.getString("groupId");
                builder = builder.setGroup(groupKey);
            }
            Integer defaults;
            if (android.containsKey("defaults")) {
                ArrayList<Integer> defaultsValues = android.getIntegerArrayList("defaults");
                defaults = null;
                // The listed default flags are ORed together; for example [1, 2] gives 3, sound
                // plus vibrate. If "defaults" is absent, DEFAULT_ALL is used.
                for (Integer addValue : Objects.requireNonNull(defaultsValues)) {
                    if (defaults == null) {
                        defaults = addValue;
                    } else {
                        defaults = defaults | addValue;
                    }
                }
            } else {
                defaults = NotificationCompat.DEFAULT_ALL;
            }
            builder = builder.setDefaults(defaults);
            if (android.containsKey("importance")) {
                // Maps numeric importance to a pre-O priority: 4 gives high, 1 gives low, 0 gives
                // min, and any other value, including 5, gives default.
                switch (getInt(android.get("importance"))) {
                    case 4:
                        // high importance
                        builder = builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        break;
                    case 1:
                        // min importance (no sound / no shade)
                        builder = builder.setPriority(NotificationCompat.PRIORITY_LOW);
                        break;
                    case 0:
                        // no importance
                        builder = builder.setPriority(NotificationCompat.PRIORITY_MIN);
                        break;
                    default:
                        builder = builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                }
            }
            if (android.containsKey("ticker")) {
                builder = builder.setTicker(android.getString("ticker"));
            }
            if (android.containsKey("groupSummary")) {
                builder = builder.setGroupSummary(android.getBoolean("groupSummary"));
            }
            if (android.containsKey("category")) {
                builder = builder.setCategory(android.getString("category"));
            }
            if (android.containsKey("color")) {
                String colorString = android.getString("color");
                // Color.parseColor throws IllegalArgumentException for an unparseable string such
                // as one without a leading '#'.
                builder = builder.setColor(Color.parseColor(colorString));
            }
            if (android.containsKey("autoCancel")) {
                boolean autoCancel = android.getBoolean("autoCancel");
                builder = builder.setAutoCancel(autoCancel);
            }
            if (android.containsKey("style")) {
                Bundle style = android.getBundle("style");
                if (style.containsKey("type")) {
                    // Only type 1, big text, is handled; the other types are logged and ignored.
                    if (getInt(style.get("type")) == 1) {
                        // BigTextStyle
                        NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
                        if (style.containsKey("text")) {
                            s = s.bigText(style.getString("text"));
                        }
                        if (style.containsKey("title")) {
                            s = s.setBigContentTitle(style.getString("title"));
                        }
                        if (style.containsKey("summary")) {
                            s = s.setSummaryText(style.getString("summary"));
                        }
                        builder = builder.setStyle(s);
                    } else {
                        Timber.tag(TAG).w("notification style not supported");
                    }
                }
            }
            if (android.containsKey("smallIcon")) {
                // Looks in mipmap first, then drawable; a result of 0 means neither has the name,
                // and no small icon is set.
                int resourceId = getIcon(this, android.getString("smallIcon"));
                if (resourceId != 0) {
                    builder = builder.setSmallIcon(resourceId);
                }
            }
        }
        // The tap target is the app's launcher activity; without it no notification is built.
        Class mainActivityClass = getMainActivityClass(this);
        if (mainActivityClass == null) {
            return null;
        }
        Intent i = new Intent(this, mainActivityClass);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Copies the whole payload into the intent extras so the opened activity can read the
        // alert's fields.
        i.putExtras(notification);
        if (android != null && android.containsKey("clickAction")) {
            i.setAction(android.getString("clickAction"));
        }
        // Using the id hash as request code gives each alert its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same alert is posted again.
        builder.setContentIntent(
                PendingIntent.getActivity(
                        this,
                        idStringValue.hashCode(),
                        i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Silent suppresses sound and vibration; used for the placeholder and the summary.
        builder.setSilent(silent);
        return builder.build();
    }


    /**
     * Sets the ringer mode for the user's device.
     *
     * @param context    The context to access the device audio service.
     * @param ringerMode The ringer mode to be assigned.
     */
    private static void setRingerMode(final Context context, final int ringerMode) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Changing the ringer mode requires notification policy access, so this checks it again
        // even though callers already gate on it.
        if (notificationManager.isNotificationPolicyAccessGranted()) {
            Timber.tag(TAG).d("Setting ringer mode to...");
            printRingerMode(ringerMode);
            // Only the three real modes reach AudioManager; -1, the "not saved" value from
            // restoreState, and unknown values are only logged.
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_SILENT:
                case AudioManager.RINGER_MODE_VIBRATE:
                case AudioManager.RINGER_MODE_NORMAL:
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setRingerMode(ringerMode);
                    break;
                case -1: {
                    Timber.tag(TAG).d("Mode value is not initialized. Skipping call to set ringer mode.");
                    break;
                }
                default: {
                    Timber.tag(TAG).d("Unknown mode (%s), skipping call to set ringer mode.", ringerMode);
                    break;
                }
            }
        } else {
            Timber.tag(TAG).w("Unable to set ringer mode.  Missing permission.");
        }
    }

    /**
     * Logging only; it changes no state.
     */
    private static void printRingerMode(final int ringerMode) {
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                Timber.tag(TAG).d("Ringer mode: Silent");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Timber.tag(TAG).d("Ringer mode: Vibrate");
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Timber.tag(TAG).d("Ringer mode: Normal");
                break;
            default:
                Timber.tag(TAG).d("?Ringer mode: Unknown mode (%s)", ringerMode);
        }
    }

    private Class getMainActivityClass(Context context) {
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Reads the launcher component's class name, so the package is expected to declare a
        // launch intent.
        String className = launchIntent.getComponent().getClassName();
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            Timber.tag(TAG).e(e, "Failed to get main activity class");
            return null;
        }
    }

    private int getIcon(Context context, String name) {
        int id = getResourceId(context, "mipmap", name);
        if (id == 0) {
            id = getResourceId(context, "drawable", name);
        }
        return id;
    }

    static int getResourceId(Context context, String type, String name) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no resource of that type and name exists in the app
        // package.
        return resources.getIdentifier(name, type, packageName);
    }

    /**
     * Numbers from a bridged map may arrive as Double; they are truncated, so 4.0 becomes 4. Any
     * type other than Double or Integer fails the cast.
     */
    static int getInt(Object object) {
        if (object instanceof Double) {
            return ((Double) object).intValue();
        }
        return ((Integer) object).intValue();
    }
}
