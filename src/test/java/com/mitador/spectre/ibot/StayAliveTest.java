package com.mitador.spectre.ibot;

import static com.mitador.spectre.AppHarness.WAIT_MS;
import static com.mitador.spectre.AppHarness.await;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import androidx.lifecycle.Lifecycle;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import com.google.gson.JsonParser;
import com.mitador.spectre.AppHarness.JsPromise;
import com.mitador.spectre.bridge.BotController;
import com.mitador.spectre.companion.MainActivity;
import com.mitador.spectre.ibotserver.IbotServer;
import com.mitador.spectre.virtual.VirtualRelayController;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** H3: with stay-alive on, the app in the background keeps the Bot open until the disconnect alarm. */
@RunWith(RobolectricTestRunner.class)
public class StayAliveTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private ActivityScenario<MainActivity> scenario;

    @Test
    public void stayAliveKeepsTheBotOpenInTheBackgroundUntilTheAlarm() throws Exception {
        IbotServer server = server();
        scenario = launch();
        login(server);
        BotController bot = module(BotController.class);
        assertEquals(true, call(bot::getDelayDisconnect));
        assertEquals(false, call(bot::toggleDelayDisconnect));

        // The server's side follows each close and open, so none of its sockets is stale when the
        // speech below is sent.
        moveTo(Lifecycle.State.CREATED);
        await("Bot closed at once", () -> !Bot.isOpen() && server.openSockets() == 0);
        assertNull(shadowOf(app).getNextStartedService());
        moveTo(Lifecycle.State.RESUMED);
        await("Bot open", Bot::isOpen);
        assertTrue(server.awaitSocket(WAIT_MS));

        assertEquals(true, call(bot::toggleDelayDisconnect));
        moveTo(Lifecycle.State.CREATED);
        ServiceController<BotService> service = startService();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(60_000, alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 3000);
        Thread.sleep(500);
        assertTrue(Bot.isOpen());

        // Back in the foreground the service stops, its alarm goes and the Bot stays open.
        moveTo(Lifecycle.State.RESUMED);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(Bot.isOpen());

        moveTo(Lifecycle.State.CREATED);
        service = startService();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        await("Bot closed by the alarm", () -> !Bot.isOpen() && server.openSockets() == 0);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.mitador.spectre.virtual.stopForeground", stop.getAction());

        // The alarm during bot speech: the Bot closes when the relay turns idle, and its thread lives on.
        service.withIntent(stop).startCommand(0, 2);
        service.destroy();
        moveTo(Lifecycle.State.RESUMED);
        await("Bot open", Bot::isOpen);
        moveTo(Lifecycle.State.CREATED);
        service = startService();
        assertTrue(server.awaitSocket(WAIT_MS));
        server.sendEvent("speech_start_event", JsonParser.parseString("{type:'voice',rate:16000,encoding:'linear'}").getAsJsonObject());
        await("speech playing", () -> VirtualRelayController.getState() == VirtualRelayController.VRState.PLAYING);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Thread.sleep(500);
        assertTrue(Bot.isOpen());
        server.sendEvent("speech_end_event", null);
        await("Bot closed after the speech", () -> !Bot.isOpen());
        assertEquals("com.mitador.spectre.virtual.stopForeground", shadowOf(app).getNextStartedService().getAction());
        moveTo(Lifecycle.State.RESUMED);
        await("Bot open again", Bot::isOpen);
    }

    private static Object call(Consumer<JsPromise> method) {
        JsPromise promise = new JsPromise();
        method.accept(promise);
        return promise.await();
    }

    /** Moves the activity and the process importance; the process lifecycle follows 700 ms later. */
    private void moveTo(Lifecycle.State state) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = state == Lifecycle.State.RESUMED
                ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        scenario.moveToState(state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ServiceController<BotService> startService() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BotService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(BotService.class, start).create().startCommand(0, 1);
    }
}
