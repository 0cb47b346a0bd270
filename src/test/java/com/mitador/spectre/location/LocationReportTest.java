package com.mitador.spectre.location;

import static com.mitador.spectre.AppHarness.WAIT_MS;
import static com.mitador.spectre.AppHarness.await;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import androidx.test.core.app.ApplicationProvider;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.mitador.spectre.bridge.BotController;
import com.mitador.spectre.companion.RelayFCMService;
import com.mitador.spectre.ibot.Bot;
import com.mitador.spectre.ibotserver.IbotServer;
import com.mitador.spectre.util.RelayConfig;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** K1: the server asks for device info over the socket and by push; the app answers with its location and beacons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationReportTest.HostGeocoder.class)
public class LocationReportTest {
    /** The host's geocoder: every instance knows the same place. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation protected static boolean isPresent() { return true; }

        @Implementation protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St, Springfield");
            return List.of(address);
        }
    }

    /** Starts the service the app asked Android to start, as Android would. */
    static void runStartedService(Application app) {
        Intent[] started = new Intent[1];
        await("service start", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(LocationUpdatesService.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildService(LocationUpdatesService.class, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void answersDeviceInfoRequestsOverSocketAndPush() throws Exception {
        IbotServer server = server();
        launch();
        login(server);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        RelayConfig.setFeatures(Map.of("location_config", Map.of("bt_config", Map.of("scan_mode", "LOW_LATENCY"))));
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(-122.25);
        fix.setAccuracy(8);
        fix.setTime(1_700_000_000_000L);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);

        // Over the socket: the location, its address and the beacon the scanner saw.
        server.sendEvent("deviceinfo_request_event", new JsonObject());
        runStartedService(app);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        await("scan", () -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, BeaconRulesTest.sighting(
                    "AA:BB:CC:DD:EE:01", -60, BeaconRulesTest.IBEACON, SystemClock.elapsedRealtimeNanos()));
        }
        JsonObject reply = server.awaitFrame("deviceinfo_response_event", WAIT_MS);
        assertNotNull(reply);
        JsonObject location = reply.getAsJsonObject("location");
        JsonObject beacon = location.remove("ble_beacons").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("{\"lat\":47.5,\"lon\":-122.25,\"loc_accuracy\":8.0,\"address\":\"1 Main St, Springfield\","
                + "\"timestamp\":1700000000000,\"gps_update\":true}", location.toString());
        assertEquals("AA:BB:CC:DD:EE:01", beacon.get("mac").getAsString());
        assertEquals(-60, beacon.get("rssi").getAsInt());
        assertEquals("0x0002", beacon.getAsJsonArray("ids").get(2).getAsString());

        // By push, in the background with the Bot closed and without the location permission: the
        // service opens the Bot, answers without coordinates and closes it again.
        module(BotController.class).close();
        await("bot closed", () -> !Bot.isOpen());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(RelayFCMService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("server@push").addData("type", "deviceinfo_request_event").build());
        runStartedService(app);
        reply = server.awaitFrame("deviceinfo_response_event", WAIT_MS);
        assertNotNull(reply);
        location = reply.getAsJsonObject("location");
        assertFalse(location.has("lat"));
        assertFalse(location.get("gps_update").getAsBoolean());
        await("bot closed after the reply", () -> !Bot.isOpen());
    }
}
