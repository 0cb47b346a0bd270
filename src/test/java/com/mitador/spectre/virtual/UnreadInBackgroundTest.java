/*
 * Checks the background path for unread messages while JS isn't listening. Removing the JS
 * listener sends conversation_changed_event to BackgroundEventService, which keeps BotService in
 * the foreground while playAllUnread plays and marks each message. Robolectric only records
 * started services, so runStartedServices() delivers each new intent for these two services to a
 * ServiceController, building a fresh one when there is none or the last one stopped itself. The
 * delivered counter is the cursor into that list of started intents. The test plays m1, then m2
 * and m3, adds m4 while m2 plays, and checks the order of fetches and the number of read marks.
 */
package com.mitador.spectre.virtual;

import static com.mitador.spectre.AppHarness.DEVICE;
import static com.mitador.spectre.AppHarness.await;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import androidx.test.core.app.ApplicationProvider;
import com.facebook.react.bridge.JSEventListeners;
import com.google.gson.JsonObject;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.bridge.events.BackgroundEventService;
import com.mitador.spectre.ibot.BotService;
import com.mitador.spectre.ibotserver.IbotServer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * D1b: a conversation_changed_event that JS can't take (JS isn't running) goes to
 * BackgroundEventService, which keeps BotService up while the unread messages play oldest first,
 * each marked read on the replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreadInBackgroundTest {
    private static final String C = "conv-1";
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * One live controller per service class, reused until that service stops itself.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * How many of the app's started-service intents have been handled; it is also passed as each
     * start id.
     */
    private int delivered;
    private IbotServer server;

    /** Runs, as Android would, this job's services the app started since the last call (a stopped one anew). */
    private void runStartedServices() throws Exception {
        // Intents for other services are skipped but still counted, so they are never looked at
        // again.
        for (List<Intent> started; delivered < (started = shadowOf(app).getAllStartedServices()).size(); delivered++) {
            Intent intent = started.get(delivered);
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type != BackgroundEventService.class && type != BotService.class) continue;
            ServiceController<?> running = services.get(type);
            // A service that stopped itself is destroyed and built again, as Android would create
            // it anew for its next start.
            if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                if (running != null) running.destroy();
                services.put(type, running = Robolectric.buildService(type.asSubclass(Service.class), intent).create());
            }
            running.withIntent(intent).startCommand(0, delivered);
        }
    }

    /**
     * Returns the action of the most recent intent sent to BotService, or null if none has been
     * sent.
     */
    private String lastBotServiceAction() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent().getClassName().equals(BotService.class.getName())) return started.get(i).getAction();
        }
        return null;
    }

    /** The replacement tells the app the conversation changed; the app's background path takes it. */
    private void conversationChanged() throws Exception {
        // The count before the event lets the wait below require a new service start, not one from
        // an earlier round.
        int before = shadowOf(app).getAllStartedServices().size();
        JsonObject event = new JsonObject();
        event.addProperty("conversation_id", C);
        server.sendEvent("conversation_changed_event", event);
        await("BackgroundEventService started", () -> shadowOf(app).getAllStartedServices().size() > before);
        runStartedServices();
        // Work the app posts on its MessageHistory looper only runs when that looper is idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("MessageHistory")) shadowOf(looper).idle();
        }
    }

    /** Plays until the message is marked read and playAllUnread, finding nothing more, stops BotService. */
    private void playUntilDone(String lastMessageId) throws Exception {
        // Done once the server's last read message for this conversation and device is the
        // expected id.
        MessageAudio.playUntil(lastMessageId + " read", () -> lastMessageId.equals(server.lastReadMessageId(C, DEVICE)));
        // A stopForeground action as BotService's latest intent means playAllUnread found nothing
        // more, and runStartedServices() then delivers that stop.
        await("BotService stopped", () -> "com.mitador.spectre.virtual.stopForeground".equals(lastBotServiceAction()));
        runStartedServices();
    }

    @Test
    public void unreadMessagesPlayOldestFirstAndAreMarkedRead() throws Exception {
        server = server();
        launch();
        login(server);
        // Messages are cached in the app's cache directory, where the provider measures each Ogg
        // file; 5 packets of 40 ms make each message 200 ms long.
        MessageAudio.playOggOpusFrom(app.getCacheDir());
        byte[] ogg = MessageAudio.ogg(5);
        server.addMessage(C, "m1", ogg);
        // Without a JS listener, the event can only go to the background path.
        JSEventListeners.remove(AppHarness.JS);

        conversationChanged();
        playUntilDone("m1");
        server.addMessage(C, "m2", ogg);
        server.addMessage(C, "m3", ogg);
        conversationChanged();
        // The second event came while BotService was still in the foreground, so its latest action
        // is still the start.
        assertEquals("kept running while m2 plays", "com.mitador.spectre.virtual.startForeground", lastBotServiceAction());
        // A message arriving while m2 plays joins the queue after m3.
        server.addMessage(C, "m4", ogg);
        conversationChanged();
        playUntilDone("m4");

        // Message fetches are paths with five segments and "messages" as the fourth; the fifth
        // segment is the message id, kept in request order.
        List<String> fetched = server.requests().stream().map(r -> r.getRequestUrl().pathSegments())
                .filter(s -> s.size() == 5 && s.get(3).equals("messages")).map(s -> s.get(4)).collect(Collectors.toList());
        assertEquals("each unread message fetched once, oldest first", Arrays.asList("m1", "m2", "m3", "m4"), fetched);
        long reads = server.requests().stream().filter(r -> r.getMethod().equals("PUT")).count();
        assertEquals("m1 at its end and again as the next round starts; m2, m3, m4 once each", 5, reads);
    }
}
