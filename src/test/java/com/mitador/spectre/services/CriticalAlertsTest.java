/*
 * Exercises BotController's notification calls and CriticalNotificationService inside one launched
 * MainActivity. It first clears one conversation's direct-chat notifications and opens
 * notification settings pages, checked through the intents Robolectric records. Next it reads the
 * policy-access permission before and after granting it on the shadow NotificationManager. Then it
 * posts critical alerts; for each one, the helper runs by hand the service the alert starts. Last,
 * resuming the activity must cancel the alerts and restore the silent ringer and ring volume 2
 * that were set before the first alert.
 */
package com.mitador.spectre.services;

import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.module;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.provider.Settings;
import androidx.lifecycle.Lifecycle;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import com.facebook.react.bridge.WritableNativeMap;
import com.mitador.spectre.AppHarness.JsPromise;
import com.mitador.spectre.bridge.BotController;
import com.mitador.spectre.companion.MainActivity;
import com.mitador.spectre.companion.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** I1 critical alerts (ringer raised, alerts posted, all undone on resume) and I2 notification settings. */
@RunWith(RobolectricTestRunner.class)
public class CriticalAlertsTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Test
    public void settingsPermissionAlertsAndRestoreOnResume() {
        ActivityScenario<MainActivity> scenario = launch();
        BotController bot = module(BotController.class);
        // Auth is initialised with a promise nobody awaits, so the test doesn't wait for its
        // answer.
        bot.initAuth("access", "refresh", new JsPromise());

        // I2: direct-chat notifications of one conversation, plus feature and activity alerts.
        Notification plain = new Notification.Builder(app, "x").setSmallIcon(R.drawable.relay).build();
        // Three notifications share id 7 and differ only by tag; the shadow looks them up by tag
        // and id.
        for (String tag : new String[] {"direct-chat-c1", "direct-chat-c2", "feature-alert-1"}) nm.notify(tag, 7, plain);
        // Clearing c1 also removes the feature alert, while the other conversation's notification
        // stays.
        bot.clearDirectChatNotifications("c1");
        assertNull(shadowOf(nm).getNotification("direct-chat-c1", 7));
        assertNull(shadowOf(nm).getNotification("feature-alert-1", 7));
        assertNotNull(shadowOf(nm).getNotification("direct-chat-c2", 7));

        JsPromise shown = new JsPromise();
        bot.showNotificationSettings("relay-sos", shown);
        assertEquals(true, shown.await());
        // getNextStartedActivity pops recorded intents in the order they were started, so each
        // call consumes one.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("relay-sos", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // With no channel id, the app-level settings page opens instead.
        bot.showNotificationSettings(null, new JsPromise());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        assertEquals(false, granted(bot));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = settingsApp.activityInfo.name = "settings";
        // Registers an activity for the policy-access intent, so that intent resolves to something
        // before showAccessNotificationPolicySettings starts it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), settingsApp);
        bot.showAccessNotificationPolicySettings();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        assertEquals(true, granted(bot));

        // I1: the first alert raises the ringer, the second adds the summary; no string id, no alert.
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // These are the values the resume at the end must put back.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        alert(bot, "a1");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        // An alert with a string id is posted under that string's hashCode.
        Notification first = shadowOf(nm).getNotification("a1".hashCode());
        assertEquals("Alert a1", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_notification, first.getSmallIcon().getResId());
        assertEquals("high importance, high priority", Notification.PRIORITY_HIGH, first.priority);
        // The fixed id is absent after one alert and present after the second, the summary the
        // comment above speaks of.
        assertNull(shadowOf(nm).getNotification(239875692));
        alert(bot, "a2");
        assertNotNull(shadowOf(nm).getNotification("a2".hashCode()));
        assertNotNull(shadowOf(nm).getNotification(239875692));
        // With an int id, no alert may be posted. The helper's checks still pass, so the service
        // is still started and goes to the foreground.
        alert(bot, null);
        assertTrue(shadowOf(nm).getAllNotifications().stream()
                .noneMatch(n -> "Alert null".equals(n.extras.getString(Notification.EXTRA_TITLE))));

        // Moving through STARTED to RESUMED triggers the activity's resume, where the alerts are
        // undone.
        scenario.moveToState(Lifecycle.State.STARTED);
        scenario.moveToState(Lifecycle.State.RESUMED);
        assertNull(shadowOf(nm).getNotification("a1".hashCode()));
        assertNull(shadowOf(nm).getNotification("a2".hashCode()));
        assertNull(shadowOf(nm).getNotification(239875692));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    /**
     * Returns Object, so assertEquals compares the boxed Boolean with true or false.
     */
    private static Object granted(BotController bot) {
        JsPromise promise = new JsPromise();
        bot.isCriticalAlertPermissionGranted(promise);
        return promise.await();
    }

    /** Shows an alert as JS does and runs the service Android starts for it. */
    private void alert(BotController bot, String id) {
        WritableNativeMap android = new WritableNativeMap();
        android.putString("channelId", "relay-sos");
        android.putString("smallIcon", "ic_notification");
        // 4 is the value of NotificationManager.IMPORTANCE_HIGH.
        android.putInt("importance", 4);
        WritableNativeMap map = new WritableNativeMap();
        // The else branch gives a non-string id, to reach the path where no alert is shown.
        if (id != null) map.putString("id", id); else map.putInt("id", 5);
        map.putString("title", "Alert " + id);
        map.putMap("android", android);
        bot.showCriticalNotification(map);
        // Robolectric records started services but does not run them. The service is built from
        // the recorded intent, created, and given one start command with flags 0 and start id 1.
        ServiceController<CriticalNotificationService> service = Robolectric.buildService(
                CriticalNotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The service must go to the foreground with this fixed id and stop itself; destroy then
        // ends its lifecycle before the next alert.
        assertEquals(239875691, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
