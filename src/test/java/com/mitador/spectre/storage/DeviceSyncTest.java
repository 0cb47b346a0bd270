/*
 * Sends devmon events from the stub server after login and checks three places: the deviceIds JS
 * gets in DEVMON_UPDATE, the JSON kept in AsyncStorage under device/<id>, and the Room row. A
 * status event replaces the stored device; an update merges into it, and is skipped for an id
 * never stored. A status event for this device's own id with the calling feature must set calling
 * up: the bot listener, RelayConfig flags, a preference, a phone account and notification
 * channels.
 */
package com.mitador.spectre.storage;

import static com.mitador.spectre.AppHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import androidx.test.core.app.ApplicationProvider;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.calling.CallManager;
import com.mitador.spectre.database.RelayDatabase;
import com.mitador.spectre.database.RelayDevice;
import com.mitador.spectre.ibot.Bot;
import com.mitador.spectre.ibotserver.IbotServer;
import com.mitador.spectre.util.RelayConfig;
import com.reactnativecommunity.asyncstorage.next.Entry;
import com.reactnativecommunity.asyncstorage.next.StorageModule;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G1 device status sync and G2 calling enablement, from the devmon events the server sends. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest {
    /**
     * Single-threaded, so Room queries run off the main thread, which Room refuses.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * Set at the start of the test, before any devmon call uses it.
     */
    private IbotServer server;

    /** Sends one event, waits until it is handled and returns the deviceIds JS got. */
    private List<Object> devmon(String name, String data) {
        // Cleared first so awaitEvent cannot match a DEVMON_UPDATE left from an earlier event.
        AppHarness.EVENTS.clear();
        // The server sends the payload wrapped as {"data": ...}.
        server.sendEvent(name, JsonParser.parseString("{\"data\":" + data + "}").getAsJsonObject());
        return ((ReadableMap) AppHarness.awaitEvent("DEVMON_UPDATE").data).getArray("deviceIds").toArrayList();
    }

    private JsonObject stored(String id) {
        List<Entry> e = StorageModule.getStorageInstance(ctx).getValues(Collections.singletonList("device/" + id));
        // An absent key gives an empty list and so null; a stored value is parsed as a JSON
        // object.
        return e.isEmpty() ? null : JsonParser.parseString(e.get(0).getValue()).getAsJsonObject();
    }

    /** Waits for the device's Room row to pass the check (Room is read off the main thread). */
    private void room(String id, Predicate<RelayDevice> check) {
        await("Room row of " + id, () -> {
            try {
                // The lookup runs on the IO thread, and get blocks the test until it returns.
                RelayDevice d = IO.submit(() -> RelayDatabase.Companion.getDatabase(ctx).relayDeviceDao().getDevice(id)).get();
                return d != null && check.test(d);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void devmonEventsSyncDevicesAndEnableCalling() throws Exception {
        server = AppHarness.server();
        AppHarness.launch();
        AppHarness.login(server);

        assertEquals(List.of("dev-2"), devmon("devmon_status_event",
                "{\"device_id\":\"dev-2\",\"device_name\":\"relay:one\",\"mode\":\"normal\",\"color\":\"mint\"}"));
        room("dev-2", d -> "relay:one".equals(d.getDeviceName()) && "mint".equals(d.getColor()) && "normal".equals(d.getMode()));

        // An update merges into the stored device ...
        devmon("devmon_status_update_event", "{\"device_id\":\"dev-2\",\"device_label\":\"Desk\"}");
        // The merge keeps the name from the earlier status event.
        assertEquals("relay:one", stored("dev-2").get("device_name").getAsString());
        room("dev-2", d -> "Desk".equals(d.getDeviceLabel()) && "mint".equals(d.getColor()));

        // ... a full event replaces it ...
        devmon("devmon_status_event", "{\"device_id\":\"dev-2\",\"device_name\":\"relay:two\"}");
        // After a replacement, only the two keys sent remain.
        assertEquals(Set.of("device_id", "device_name"), stored("dev-2").keySet());
        room("dev-2", d -> d.getDeviceLabel() == null && d.getColor() == null && "relay:two".equals(d.getDeviceName()));

        // ... and an update of a device never stored is skipped, and not reported as updated.
        assertEquals(List.of(), devmon("devmon_status_update_event", "{\"device_id\":\"dev-9\",\"mode\":\"x\"}"));
        assertNull(stored("dev-9"));

        // A new device's full status and an update to it, back to back, in one batch: both stay.
        server.sendEvent("devmon_status_event", JsonParser.parseString("{\"data\":{\"device_id\":\"dev-3\",\"device_name\":\"relay:three\"}}").getAsJsonObject());
        devmon("devmon_status_update_event", "{\"device_id\":\"dev-3\",\"device_label\":\"Shelf\"}");
        await("dev-3 with its update", () -> stored("dev-3") != null && stored("dev-3").has("device_label") && stored("dev-3").has("device_name"));

        // This device's own flags; the calling feature sets calling up (G2).
        assertFalse(RelayConfig.isFeatureEnabled("calling"));
        devmon("devmon_status_event", "{\"device_id\":\"" + AppHarness.DEVICE + "\",\"features\":{\"calling\":true},"
                + "\"capabilities\":{\"virtual_device_location_reporting\":true}}");
        // Waits for the registration before the next event; the calling setup runs asynchronously.
        await("CallManager listens to the bot", () -> Bot.isListenerRegistered(CallManager.getInstance()));
        // CallManager starts within the features, before the capabilities: a later event's update
        // comes once that batch is handled in full.
        devmon("devmon_status_update_event", "{\"device_id\":\"dev-9\"}");
        assertTrue(RelayConfig.isFeatureEnabled("calling"));
        assertTrue(RelayConfig.isCapabilityEnabled("virtual_device_location_reporting"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("calling_initialized", false));
        // Exactly one phone account must have been registered with Telecom.
        assertEquals(1, shadowOf(ctx.getSystemService(TelecomManager.class)).getAllPhoneAccountsCount());
        NotificationManager notifications = ctx.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("incoming-call-channel-id"));
        assertNotNull(notifications.getNotificationChannelGroup("calling-group-channel-id"));
    }
}
