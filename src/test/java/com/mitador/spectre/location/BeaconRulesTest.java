package com.mitador.spectre.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;
import androidx.test.core.app.ApplicationProvider;
import com.mitador.spectre.ibot.api.BotBleBeaconInfo;
import com.mitador.spectre.util.RelayConfig;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** BeaconFinder's rules: a parser per beacon format, one averaged entry per beacon or every sighting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconRulesTest {
    static final String IBEACON = "0201061aff4c000215e2c56db5dffb48d2b060d0f5a71096e000010002c5";
    static final String ALTBEACON = "1bff1801beac2f234454cf6d4a0fadf2f4911ba9ffa600030004c500";
    static final String EDDYSTONE_UID = "0303aafe1716aafe00e7000102030405060708090a0b0c0d0e0f0000";
    static final String MINEW_BATTERY = "17ff38d70102030405060708090a0b0c0d0e00050006c55a";

    private final Application app = ApplicationProvider.getApplicationContext();
    private long scanStart;
    private BeaconFinder finder;

    @Before
    public void setUp() {
        RelayConfig.configureEnvironment(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A sighting as the BLE stack reports it. */
    static ScanResult sighting(String mac, int rssi, String hex, long timestampNanos) {
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(HexFormat.of().parseHex(hex)), rssi, timestampNanos);
    }

    private List<BotBleBeaconInfo> scan(Map<String, Object> btConfig, Object... sightings) {
        RelayConfig.setFeatures(Map.of("location_config", Map.of("bt_config", btConfig)));
        finder = new BeaconFinder(app);
        scanStart = SystemClock.elapsedRealtimeNanos();
        finder.startScanning();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : adapter == null ? List.<ScanCallback>of()
                : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (int i = 0; i < sightings.length; i += 4) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting((String) sightings[i],
                        (int) sightings[i + 1], (String) sightings[i + 2], scanStart + (long) sightings[i + 3] * 1_000_000));
            }
        }
        return finder.stopScanning();
    }

    @Test
    public void eachFormatHasItsParser() {
        List<BotBleBeaconInfo> found = scan(Map.of("scan_mode", "LOW_LATENCY", "report_mode", "all"),
                "AA:00:00:00:00:01", -50, IBEACON, 0L,
                "AA:00:00:00:00:02", -51, ALTBEACON, 0L,
                "AA:00:00:00:00:03", -52, EDDYSTONE_UID, 0L,
                "AA:00:00:00:00:04", -53, MINEW_BATTERY, 0L,
                "AA:00:00:00:00:05", -54, "020106", 0L);
        assertEquals(4, found.size());
        assertEquals("iBeacon", found.get(0).type);
        assertEquals(List.of("0xe2c56db5dffb48d2b060d0f5a71096e0", "0x0001", "0x0002"), found.get(0).ids);
        assertEquals(-59, (int) found.get(0).txPower);
        assertEquals("AltBeacon", found.get(1).type);
        assertEquals(List.of("0x2f234454cf6d4a0fadf2f4911ba9ffa6", "0x0003", "0x0004"), found.get(1).ids);
        assertEquals("Eddystone-UID", found.get(2).type);
        assertEquals(List.of("0x00010203040506070809", "0x0a0b0c0d0e0f"), found.get(2).ids);
        assertNull(found.get(2).battery);
        assertEquals("MinewBattery1", found.get(3).type);
        assertEquals(90L, (long) found.get(3).battery);
    }

    @Test
    public void reportModeAllKeepsEverySightingOtherwiseOneAveragedPerBeacon() {
        Object[] sightings = {
                "AA:00:00:00:00:01", -60, IBEACON, 0L,
                "AA:00:00:00:00:02", -71, IBEACON, 1500L,
                "AA:00:00:00:00:03", -80, ALTBEACON, 200L};
        assertEquals(3, scan(Map.of("scan_mode", "BALANCED", "report_mode", "ALL"), sightings).size());

        List<BotBleBeaconInfo> averaged = scan(Map.of("scan_mode", "BALANCED"), sightings);
        assertEquals(2, averaged.size());
        BotBleBeaconInfo altBeacon = averaged.get(0), iBeacon = averaged.get(1);
        assertEquals(-80, altBeacon.rssi);
        assertEquals(1, (int) altBeacon.samples);
        assertEquals(-65, iBeacon.rssi); // -131 / 2, truncated
        assertEquals(2, (int) iBeacon.samples);
        assertEquals("the latest sighting stands for the beacon", "AA:00:00:00:00:02", iBeacon.mac);
        assertEquals(1500, iBeacon.intervalAge);
        assertEquals("read again, the same average", -65, finder.getLastResults().get(1).rssi);
    }

    @Test
    public void noScanWithoutScanModeOrBluetooth() {
        assertTrue(scan(Map.of("report_mode", "all"), "AA:00:00:00:00:01", -60, IBEACON, 0L).isEmpty());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(scan(Map.of("scan_mode", "LOW_POWER"), "AA:00:00:00:00:01", -60, IBEACON, 0L).isEmpty());
    }
}
