/*
 * Checks that the calling blacklist matches this device only when the server lists this device's
 * own manufacturer and model. An entry for some other device must leave the answer false.
 */
package com.mitador.spectre.bridge;

import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.assertEquals;

import android.os.Build;
import com.mitador.spectre.AppHarness.JsPromise;
import com.mitador.spectre.ibotserver.IbotServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** I8: the calling blacklist names this device or not. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {
    @Test
    public void blacklistedOnlyWhenListed() throws Exception {
        IbotServer server = server();
        launch();
        BotController bot = module(BotController.class);
        // This entry matches neither Build value, so the device must not count as listed.
        server.addBlacklistedDevice("other", "phone");
        JsPromise notListed = new JsPromise();
        bot.isDeviceBlacklistedForCalling(notListed);
        assertEquals(false, notListed.await());

        // These are the manufacturer and model Robolectric reports, so this entry names this
        // device.
        server.addBlacklistedDevice(Build.MANUFACTURER, Build.MODEL);
        JsPromise listed = new JsPromise();
        bot.isDeviceBlacklistedForCalling(listed);
        assertEquals(true, listed.await());
    }
}
