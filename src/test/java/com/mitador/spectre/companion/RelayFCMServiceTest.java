package com.mitador.spectre.companion;

import static com.mitador.spectre.AppHarness.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Process;
import android.telecom.TelecomManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import com.google.firebase.messaging.RemoteMessage;
import com.mitador.spectre.ibot.BotService;
import com.mitador.spectre.location.LocationUpdatesService;
import com.mitador.spectre.util.RelayConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** H1: pushes as Firebase hands them to the app's messaging service, in the foreground and background. */
@RunWith(RobolectricTestRunner.class)
public class RelayFCMServiceTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final List<Intent> broadcasts = new ArrayList<>();
    private RelayFCMService fcm;

    @Test
    public void pushesGoWhereTheirKindAndTheAppStateSay() {
        IntentFilter filter = new IntentFilter(RelayFCMService.NEW_TOKEN_EVENT);
        filter.addAction(RelayFCMService.REMOTE_NOTIFICATION_EVENT);
        filter.addAction(RelayFCMService.MESSAGE_EVENT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { broadcasts.add(i); }
        }, filter);
        fcm = Robolectric.buildService(RelayFCMService.class).create().get();

        fcm.onNewToken("token-2");
        assertEquals(RelayFCMService.NEW_TOKEN_EVENT, nextBroadcast().getAction());

        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "Hello");
        fcm.onMessageReceived(new RemoteMessage(notification));
        Intent shown = nextBroadcast();
        assertEquals(RelayFCMService.REMOTE_NOTIFICATION_EVENT, shown.getAction());
        assertEquals("Hello", ((RemoteMessage) shown.getParcelableExtra("notification")).getNotification().getTitle());

        // In the foreground every data message goes to JS, whatever its type.
        importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertEquals(RelayFCMService.MESSAGE_EVENT, push("type", "background_audio").getAction());
        assertNull(shadowOf(app).getNextStartedService());

        importance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        assertNull(push("type", "deviceinfo_request_event"));
        assertStarted(LocationUpdatesService.class, false);

        // Features off: call and background audio pushes are dropped.
        assertNull(push("type", "call_start", "user_id", "u-1", "device_name", "dev"));
        assertNull(push("type", "background_audio"));
        assertNull(shadowOf(app).getNextStartedService());

        RelayConfig.setFeatures(Map.of("calling", true, "background_audio", true));
        push("type", "call_start", "user_id", "u-1", "device_name", "dev");
        assertStarted(BotService.class, true);

        push("type", "background_audio");
        assertNull("no READ_PHONE_STATE", shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelecomManager.class)).setIsInCall(true);
        push("type", "background_audio");
        assertNull("in a call", shadowOf(app).getNextStartedService());
        shadowOf(app.getSystemService(TelecomManager.class)).setIsInCall(false);
        push("type", "background_audio");
        assertStarted(BotService.class, true);
    }

    private void importance(int importance) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    private Intent push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        fcm.onMessageReceived(message.build());
        return nextBroadcast();
    }

    private Intent nextBroadcast() {
        idle();
        return broadcasts.isEmpty() ? null : broadcasts.remove(0);
    }

    private void assertStarted(Class<?> service, boolean backgroundAudio) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        assertEquals(backgroundAudio, intent.getBooleanExtra("background_audio", false));
    }
}
