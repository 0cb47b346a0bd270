/*
 * Runs the bot link end to end as JS would use it, through the BotController native module against
 * a local IbotServer: a server event must surface as a JS event, a frame sent from JS must reach
 * the server, and isOpen and getState must report the live link. It then drops the socket and
 * expects a close, a reopen and exactly one new session. It also checks native handlers for
 * JS-published events and that excluded server events stay out of JS, and ends with close and
 * open. Each phase relies on the link the phase before left open, so the order of steps matters.
 */
package com.mitador.spectre.bridge;

import static com.mitador.spectre.AppHarness.awaitEvent;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.AppHarness.JsPromise;
import com.mitador.spectre.ibotserver.IbotServer;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.mitador.spectre.bridge.events.JSEventManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B1 and B3: the bot link as JS drives it, against the iBot replacement, and events both ways. */
@RunWith(RobolectricTestRunner.class)
public class BotLinkTest {
    @Test
    public void sessionSocketEventsBothWaysStateAndReconnect() throws Exception {
        IbotServer server = server();
        launch();
        login(server);
        // Fetched after launch and login, so the module works on the running, logged-in app.
        BotController bot = module(BotController.class);

        JsonObject payload = new JsonObject();
        payload.addProperty("text", "hello");
        server.sendEvent("custom_server_event", payload);
        ReadableMap data = (ReadableMap) awaitEvent("custom_server_event").data;
        assertEquals("hello", data.getString("text"));

        bot.send("{\"name\":\"js_sent_event\",\"value\":1}");
        assertNotNull(server.awaitFrame("js_sent_event", AppHarness.WAIT_MS));

        JsPromise open = new JsPromise();
        bot.isOpen(open);
        assertEquals(true, open.await());
        JsPromise state = new JsPromise();
        bot.getState(state);
        assertEquals("ONLINE", state.await());

        // Copied into a new set, so the later removeAll on the current ids cannot alter this
        // snapshot of the sessions that existed before the drop.
        Set<String> sessions = new HashSet<>(server.sessionIds());
        // Empties the harness's event record so the close and open awaited next belong to the
        // reconnect, not to the first connection.
        AppHarness.EVENTS.clear();
        server.dropSocket();
        awaitEvent("virtual_spectre_socket_closed");
        awaitEvent("virtual_spectre_socket_opened");
        assertTrue(server.awaitSocket(AppHarness.WAIT_MS));
        // For example, with {s1} before and {s1, s2} after, removing the snapshot leaves {s2},
        // size 1; a reconnect that kept s1 would leave an empty set and fail.
        Set<String> now = server.sessionIds();
        now.removeAll(sessions);
        assertEquals("a new session after the drop", 1, now.size());

        // B3: events published from JS reach the native handlers registered for them; events the
        // manager excludes never reach JS.
        List<ReadableArray> handled = new ArrayList<>();
        JSEventManager.on("js_published_event", handled::add);
        bot.publishEvent("js_published_event", Arguments.createArray());
        // No handler is registered for this name, so it must not reach the handler above; the
        // count staying at 1 shows that.
        bot.publishEvent("unhandled_event", Arguments.createArray());
        assertEquals(1, handled.size());
        // Sent before custom_after_event, so once the later one has reached JS the earlier one had
        // its turn; a null last() then means it was excluded rather than still in flight.
        server.sendEvent("speech_audio_event", new JsonObject());
        server.sendEvent("custom_after_event", new JsonObject());
        awaitEvent("custom_after_event");
        assertNull(AppHarness.last("speech_audio_event"));

        bot.close();
        // Waits on both sides, the app's Bot closed and the server holding no sockets, before
        // asking for the state.
        AppHarness.await("closed", () -> !com.mitador.spectre.ibot.Bot.isOpen() && server.openSockets() == 0);
        JsPromise closed = new JsPromise();
        bot.getState(closed);
        assertEquals("OFFLINE", closed.await());
        // A later open() must bring up a new socket on the same server, seen from both the app and
        // the server.
        bot.open();
        AppHarness.await("reopened", com.mitador.spectre.ibot.Bot::isOpen);
        assertTrue(server.awaitSocket(AppHarness.WAIT_MS));
        assertNotEquals(0, server.openSockets());
    }
}
