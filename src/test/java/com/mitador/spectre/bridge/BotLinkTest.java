package com.mitador.spectre.bridge;

import static com.mitador.spectre.AppHarness.awaitEvent;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.AppHarness.JsPromise;
import com.mitador.spectre.ibotserver.IbotServer;
import com.facebook.react.bridge.ReadableMap;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B1: the bot link as JS drives it, against the iBot replacement. */
@RunWith(RobolectricTestRunner.class)
public class BotLinkTest {
    @Test
    public void sessionSocketEventsSendStateAndReconnect() throws Exception {
        IbotServer server = server();
        launch();
        login(server);
        BotController bot = module(BotController.class);

        JsonObject payload = new JsonObject();
        payload.addProperty("text", "hello");
        server.sendEvent("custom_server_event", payload);
        ReadableMap data = (ReadableMap) awaitEvent("custom_server_event").data;
        assertEquals("hello", data.getString("text"));

        bot.send("{\"name\":\"js_sent_event\",\"value\":1}");
        assertNotNull(server.awaitFrame("js_sent_event", 5000));

        JsPromise open = new JsPromise();
        bot.isOpen(open);
        assertEquals(true, open.await());
        JsPromise state = new JsPromise();
        bot.getState(state);
        assertEquals("ONLINE", state.await());

        Set<String> sessions = new HashSet<>(server.sessionIds());
        AppHarness.EVENTS.clear();
        server.dropSocket();
        awaitEvent("virtual_spectre_socket_closed");
        awaitEvent("virtual_spectre_socket_opened");
        Set<String> now = server.sessionIds();
        now.removeAll(sessions);
        assertEquals("a new session after the drop", 1, now.size());

        bot.close();
        AppHarness.await("closed", () -> !com.mitador.spectre.ibot.Bot.isOpen());
        JsPromise closed = new JsPromise();
        bot.getState(closed);
        assertEquals("OFFLINE", closed.await());
        bot.open();
        AppHarness.await("reopened", com.mitador.spectre.ibot.Bot::isOpen);
        assertNotEquals(0, server.openSockets());
    }
}
