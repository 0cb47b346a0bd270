package com.mitador.spectre.ibot;

import static com.mitador.spectre.AppHarness.await;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.os.Process;
import androidx.test.core.app.ApplicationProvider;
import com.mitador.spectre.events.PlaybackEvent;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/** H2: the background-audio foreground service opens the Bot and stops on its timer. */
@RunWith(RobolectricTestRunner.class)
public class BotServiceTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void stopsThreeSecondsAfterStartUnlessAudioPlaysThenFifteenAfterItEnds() throws Exception {
        launch();
        login(server());
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));

        ServiceController<BotService> service = start();
        ShadowService shadow = shadowOf(service.get());
        assertEquals(1337, shadow.getLastForegroundNotificationId());
        assertTrue(Bot.isOpen());
        long started = System.currentTimeMillis();
        await("stop on the 3 s timer", shadow::isStoppedBySelf);
        assertTrue(System.currentTimeMillis() - started >= 2900);
        assertTrue(shadow.isForegroundStopped());
        await("Bot closed in the background", () -> !Bot.isOpen());
        service.destroy();

        service = start();
        shadow = shadowOf(service.get());
        await("Bot open", Bot::isOpen);
        EventBus.getDefault().post(new PlaybackEvent(true));
        Thread.sleep(4000);
        assertFalse("playing audio cancels the 3 s timer", shadow.isStoppedBySelf());
        EventBus.getDefault().post(new PlaybackEvent(false));
        started = System.currentTimeMillis();
        Thread.sleep(14000);
        assertFalse(shadow.isStoppedBySelf());
        await("stop 15 s after audio ended", shadow::isStoppedBySelf);
        assertTrue(System.currentTimeMillis() - started >= 14900);
        await("Bot closed", () -> !Bot.isOpen());
    }

    private ServiceController<BotService> start() {
        BotService.startForegroundServiceForBackgroundAudio(app);
        return Robolectric.buildService(BotService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }
}
