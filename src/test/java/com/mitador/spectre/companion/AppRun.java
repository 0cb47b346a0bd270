package com.mitador.spectre.companion;

import com.facebook.react.bridge.JSEventListeners;
import com.google.gson.JsonObject;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.ibotserver.IbotServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (`mvn -B verify -Pstart`): runs the iBot replacement on this machine, boots
 * the app as Android would (the manifest's MainApplication, then MainActivity created and
 * resumed), plays the JS side (prints every event the app emits to JS, logs in and opens the bot
 * link as JS does), lets the server send an event, prints what the app sent it, and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        JSEventListeners.add((name, data) -> System.out.println("JS <- " + name + " " + data));
        IbotServer server = AppHarness.server();
        AppHarness.launch();
        System.out.println("MainActivity resumed; logging in and opening the bot link");
        AppHarness.login(server);
        JsonObject status = new JsonObject();
        status.addProperty("device_id", AppHarness.DEVICE);
        server.sendEvent("server_hello_event", status);
        AppHarness.awaitEvent("server_hello_event");
        System.out.println("Frames the app sent the server: " + server.frames());
    }
}
