/*
 * Calls the app's small native modules the way JS does, each through a JsPromise that is awaited
 * for its value, its error or its rejection code. In turn it checks the SOS contact form intent
 * and its saved and cancelled results, Wi-Fi scanning and state from Robolectric's WifiManager,
 * config values per environment and feature flags, the encrypt and decrypt round trip with its
 * failures, and the widget link that a tap delivers. The modules are fetched after launch(), and
 * the widget step runs after initAuth.
 */
package com.mitador.spectre.bridge;

import static com.mitador.spectre.AppHarness.awaitEvent;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.module;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Intents.Insert;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import com.facebook.react.bridge.ReadableMap;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.AppHarness.JsPromise;
import com.mitador.spectre.companion.MainActivity;
import com.mitador.spectre.util.RelayConfig;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;

/** I3–I7 and L1: the small native modules as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class JsModulesTest {
    /**
     * The Robolectric application, used to reach system services such as WifiManager and to aim
     * intents at MainActivity.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void contactWifiConfigCryptoWidgetUrlAndUtils() {
        launch();
        // Only needs the utils module to be registered with the React context once the app has
        // launched.
        assertNotNull("L1", AppHarness.reactContext().getNativeModule("RNCompanionUtils"));

        // I3: the SOS contact form, saved then cancelled.
        ContactController contacts = module(ContactController.class);
        // Shadow of the current activity, so the form started for result can be read and a result
        // returned to it without any contacts app.
        ShadowActivity shadow = shadowOf(AppHarness.reactContext().getCurrentActivity());
        JsPromise created = new JsPromise();
        contacts.openContactForm(created);
        // The form is the next activity started for result; its Insert.DATA rows are name, phone
        // and photo, in that order.
        Intent form = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Insert.ACTION, form.getAction());
        List<ContentValues> rows = form.getParcelableArrayListExtra(Insert.DATA);
        assertEquals("Relay SOS", rows.get(0).getAsString(StructuredName.DISPLAY_NAME));
        assertEquals("+15555550100", rows.get(1).getAsString(Phone.NUMBER));
        assertTrue(rows.get(2).getAsByteArray(Photo.PHOTO).length > 0);
        // Answers the form as a saved contact would, RESULT_OK with a contact URI, which must
        // resolve the promise with contact-created.
        shadow.receiveResult(form, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
        assertEquals("contact-created", created.await());
        JsPromise cancelled = new JsPromise();
        contacts.openContactForm(cancelled);
        // A cancelled result with no data must reject; await() returns once the promise is settled
        // and the rejection code is read off it.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        cancelled.await();
        assertEquals("did-not-create-contact", cancelled.code);

        // I4: a scan gives the host's results; with Wi-Fi off it rejects.
        WifiController wifi = module(WifiController.class);
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        // The host's scan list holds one network, which scan must return as the first entry of
        // results.
        shadowOf(wifiManager).setScanResults(List.of(ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:ff", "[WPA2]", -48, 2412)));
        ReadableMap found = ((ReadableMap) call(wifi::scan)).getArray("results").getMap(0);
        assertEquals("Home", found.getString("ssid"));
        assertEquals("aa:bb:cc:dd:ee:ff", found.getString("bssid"));
        assertEquals(-48, found.getInt("rssi"));
        assertEquals(2412, found.getInt("frequency"));
        assertEquals(true, call(wifi::isWifiEnabled));
        // Turned off through the manager itself, which both isWifiEnabled and the next scan read.
        wifiManager.setWifiEnabled(false);
        assertEquals(false, call(wifi::isWifiEnabled));
        JsPromise off = new JsPromise();
        wifi.scan(off);
        // A rejected promise awaits to null, and its error field holds the rejection.
        assertNull(off.await());
        assertNotNull(off.error);

        // I5: config values per environment, feature flags.
        ReactRelayConfig config = module(ReactRelayConfig.class);
        // With no environment set, ENV is pro; QA gives qa, and an environment it does not map,
        // such as staging, gives pro again.
        assertEquals("pro", ((ReadableMap) call(config::getValues)).getString("ENV"));
        config.setEnvironment("QA");
        assertEquals("qa", ((ReadableMap) call(config::getValues)).getString("ENV"));
        config.setEnvironment("staging");
        assertEquals("pro", ((ReadableMap) call(config::getValues)).getString("ENV"));
        // The feature map mixes types: only the Boolean true enables a feature, while the string
        // true for background_audio reads as disabled.
        RelayConfig.setFeatures(Map.of("location", true, "background_audio", "true"));
        assertEquals(true, call(p -> config.isFeatureEnabled("location", p)));
        assertEquals(false, call(p -> config.isFeatureEnabled("background_audio", p)));

        // I6: round trip; wrong key, altered or malformed text fail.
        BotController bot = module(BotController.class);
        String cryptic = (String) call(p -> bot.encrypt("meet at 5", "key-1", p));
        assertEquals("meet at 5", call(p -> bot.decrypt(cryptic, "key-1", p)));
        // Changes only the first character, to whichever of A and B differs, so the rest of the
        // ciphertext is intact and decryption fails on that change alone.
        String altered = (cryptic.charAt(0) == 'A' ? 'B' : 'A') + cryptic.substring(1);
        // Each pair is a text and a key; every one must reject with decryption_failed rather than
        // resolve with some wrong plaintext.
        for (String[] bad : new String[][] {{cryptic, "key-2"}, {altered, "key-1"}, {"a.b.c", "key-1"}, {"A.A.A.A", "key-1"}}) {
            JsPromise failed = new JsPromise();
            bot.decrypt(bad[0], bad[1], failed);
            failed.await();
            assertEquals("decryption_failed", failed.code);
        }
        JsPromise noKey = new JsPromise();
        bot.encrypt("meet at 5", "", noKey);
        noKey.await();
        assertEquals("encryption_failed", noKey.code);

        // I7: a widget tap (logged in) leaves its link for JS to read once.
        bot.initAuth("access", "refresh", new JsPromise());
        String url = "relay://widget/map?id=dev-1";
        // A VIEW intent for the link, aimed at MainActivity, is how the widget tap reaches the app
        // here; it must emit widget-clicked carrying the same URL.
        ActivityScenario.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity.class));
        assertEquals(url, ((ReadableMap) awaitEvent("widget-clicked").data).getString("url"));
        // The first getWidgetUrl hands the link over and the second must return an empty string,
        // so JS reads each tap only once.
        assertEquals(url, call(bot::getWidgetUrl));
        assertEquals("", call(bot::getWidgetUrl));
    }

    /**
     * Turns a promise-taking module method into a plain call: gives it a fresh JsPromise and
     * blocks in await() for the resolved value, which is null if the method rejected.
     */
    private static Object call(Consumer<JsPromise> method) {
        JsPromise promise = new JsPromise();
        method.accept(promise);
        return promise.await();
    }
}
