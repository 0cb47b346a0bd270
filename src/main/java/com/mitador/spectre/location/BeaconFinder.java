/*
 * Runs a Bluetooth LE scan that turns advertisements into BotBleBeaconInfo records and reports
 * them either raw or averaged per beacon. startScanning takes a partial wake lock, enables BLE
 * through RwBtManager and hands the scanner an inner callback. That callback decodes each result
 * with the first matching layout, appends it to the shared mScannedBeacons list and forwards it to
 * an optional listener. stopScanning undoes those steps and returns getLastResults. Scan settings
 * and report mode come from the bt_config map inside the location_config feature, with defaults
 * when it is absent.
 */
package com.mitador.spectre.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.mitador.spectre.ibot.api.BotBleBeaconInfo;
import com.mitador.spectre.util.RelayConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.distance.DistanceCalculator;
import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class BeaconFinder {

  private static final String TAG = "BeaconFinder";

  private static final boolean VDBG = false;

  /**
   * Result shapes chosen by getReportMode: ALL only for a report_mode of "all" in any letter case,
   * RSSI_AVERAGE otherwise.
   */
  private enum ReportMode {
    @SerializedName("all") ALL, @SerializedName("rssi_average") RSSI_AVERAGE
  }

  /**
   * Layout strings passed to BeaconParser.setBeaconLayout in setBeaconParsers.
   */
  private static final String IBEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
  private static final String GOZIO_FORMAT = "m:0-1=fa01,i:2-7,p:8-8,d:9-9,d:10-10,d:11-11";
  private static final String MINEW_BATTERY_1_FORMAT = "m:0-1=38d7,i:0-15,i:16-17,i:18-19,p:20-20,d:21-21";
  private static final String MINEW_BATTERY_2_FORMAT = "m:0-1=fbdd,i:0-15,i:16-17,i:18-19,p:20-20,d:21-21";

  private final Context mContext;
  private final RwBtManager mRwBtManager;
  private final BluetoothAdapter mBluetoothAdapter;
  private final BleScanCallback mScanCallback;
  private final PowerManager.WakeLock mWakeLock;

  private List<BeaconParser> mBeaconParsers;
  private BluetoothLeScanner mBluetoothLeScanner;
  private DistanceCalculator mDistanceCalculator;
  /**
   * Every decoded sighting of the current scan, appended by the scan callback and cleared by the
   * next startScanning; repeat sightings of one beacon are separate entries.
   */
  private List<BotBleBeaconInfo> mScannedBeacons = new ArrayList<>(0);
  /**
   * Guards against a double start or stop; set before BLE is enabled and cleared by stopScanning
   * or when no scanner is available.
   */
  private boolean mIsScanning = false;
  private BeaconFinderCallback mBeaconFinderCallback;
  /**
   * The bt_config map from the location_config feature, or null when either level is missing or is
   * not a Map; every config getter then falls back to its default.
   */
  private Map mConfig;

  public interface BeaconFinderCallback {

    void onScanResult(final BotBleBeaconInfo result);
  }

  public BeaconFinder(final Context context) {
    mScanCallback = new BleScanCallback();
    mContext = context;
    mRwBtManager = new RwBtManager(context, BeaconFinder.class.getSimpleName());
    mBluetoothAdapter = mRwBtManager.getAdapter();
    final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // Keeps the CPU running while a scan is active; it is released by stopScanning and by the
    // settings and scanner failure paths in startScanning.
    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rw:ble-scanner");

    // Makes AltBeacon compare Beacon objects by identifiers without also requiring the same
    // hardware address.
    Beacon.setHardwareEqualityEnforced(false);

    final Object configObject = RelayConfig.getFeature("location_config");
    if (configObject instanceof Map) {
      final Map locationConfig = (Map) configObject;
      final Object bluetoothConfig = locationConfig.get("bt_config");
      if (bluetoothConfig instanceof Map) {
        //noinspection unchecked
        mConfig = (Map) bluetoothConfig;
      }
    }
  }

  public void startScanning() {
    startScanning(null, null);
  }

  /**
   * A second call while scanning is ignored, so the first call's settings and listener stay in
   * effect. The wake lock is taken before settings are built; if getScanSettings throws
   * IllegalArgumentException, the lock is released and no state changes.
   */
  public synchronized void startScanning(final ScanSettings scanSettings,
      final BeaconFinderCallback callback) {
    if (mIsScanning) {
      Timber.tag(TAG).i("Ignoring startScanning request. Already scanning.");
      return;
    }

    if (!mWakeLock.isHeld()) {
      mWakeLock.acquire();
    }
    final ScanSettings settings;
    try {
      settings = scanSettings != null ? scanSettings : getScanSettings();
    } catch (IllegalArgumentException e) {
      Timber.tag(TAG).e(e);
      mWakeLock.release();
      return;
    }

    Timber.tag(TAG).d("startScanning()");
    mBeaconFinderCallback = callback;
    // Drops the previous scan's sightings so results reflect only this scan.
    mScannedBeacons.clear();
    mIsScanning = true;

    mRwBtManager.enableBLE();

    // Re-checks the flag after enableBLE: if it has been cleared by then, Bluetooth is disabled
    // and no scan starts.
    if (!mIsScanning) {
      Timber.tag(TAG).i("scanning stopped during BT init, disabling BT");
      mRwBtManager.disable();
      return;
    }

    mBluetoothLeScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
    if (mBluetoothLeScanner == null) {
      Timber.tag(TAG).i("unable to init BluetoothLeScanner, not scanning");
      mIsScanning = false;
      if (mWakeLock.isHeld()) {
        mWakeLock.release();
      }
      return;
    }

    // Both helpers build their objects on the first scan and reuse them afterwards.
    setDistanceCalculator();
    setBeaconParsers();
    Timber.tag(TAG).d("Bluetooth enabled, starting scan");
    // No filters, so every advertisement reaches the callback and parsing decides which ones
    // count.
    List<ScanFilter> filters = Collections.emptyList();
    // Resets the callback's failure count and start time before the first result can arrive.
    mScanCallback.start();
    mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
  }

  /**
   * With no scan running it only returns getLastResults, which then reflects the last completed
   * scan. Otherwise it clears the flag and listener, releases the wake lock, stops the scanner,
   * disables the callback and calls RwBtManager.disable.
   */
  public synchronized List<BotBleBeaconInfo> stopScanning() {
    if (!mIsScanning) {
      Timber.tag(TAG).d("stopScanning() called but no scan in progress");
      return getLastResults();
    }
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    mIsScanning = false;
    mBeaconFinderCallback = null;
    if (mWakeLock.isHeld()) {
      mWakeLock.release();
    }

    if (!mRwBtManager.isSystemBluetoothOrBleEnabled()) {
      Timber.tag(TAG).d("stopScanning() called before initialization");
    }

    Timber.tag(TAG).d("stopScanning() %s beacons found", mScannedBeacons.size());

    // stopScan is issued only while the adapter reports Bluetooth or BLE enabled.
    if (mBluetoothLeScanner != null && mRwBtManager.isSystemBluetoothOrBleEnabled()) {
      mBluetoothLeScanner.stopScan(mScanCallback);
    }
    mScanCallback.stop();
    mRwBtManager.disable();

    return getLastResults();
  }

  /**
   * Report mode ALL returns a snapshot copy of the raw sightings; any other mode returns one
   * averaged entry per beacon.
   */
  public synchronized List<BotBleBeaconInfo> getLastResults() {
    if (getReportMode().equals(ReportMode.ALL)) {
      return new ArrayList<>(mScannedBeacons);
    } else {
      return getAveragedResults();
    }
  }

  /**
   * Returns one entry per distinct id list. Each entry is a copy of a stored sighting with rssi,
   * samples and battery set from its group, so the stored sightings stay as scanned. An empty
   * scan gives an empty list.
   */
  public synchronized List<BotBleBeaconInfo> getAveragedResults() {

    // Sorting by the joined id strings puts sightings with equal id lists next to each other, so a
    // single pass can group them.
    final List<BotBleBeaconInfo> sortedAll = new ArrayList<>(mScannedBeacons);
    sortedAll.sort((o1, o2) -> TextUtils.join("", o1.ids).compareTo(TextUtils.join("", o2.ids)));

    final Iterator<BotBleBeaconInfo> iterator = sortedAll.iterator();

    final List<BotBleBeaconInfo> intervalMatches = new ArrayList<>();
    final List<BotBleBeaconInfo> averageScans = new ArrayList<>();

    while (iterator.hasNext()) {
      final BotBleBeaconInfo beacon = iterator.next();

      if (intervalMatches.isEmpty()) {
        intervalMatches.add(beacon);
      } else {
        final BotBleBeaconInfo currRef = intervalMatches.get(0);
        final List<String> currRefId = currRef.ids;
        final List<String> beaconId = beacon.ids;

        // A different id list closes the current group, and this sighting starts the next one.
        if (currRefId.equals(beaconId)) {
          intervalMatches.add(beacon);
        } else {
          // Sorts the group by intervalAge descending, so the copy comes from the latest sighting
          // and getPowerReading prefers the latest battery value. Example: ages 120, 900 and 450
          // ms become 900, 450, 120, and the 900 ms sighting is copied.
          intervalMatches.sort((o1, o2) -> (int) (o1.intervalAge - o2.intervalAge) * -1);
          final BotBleBeaconInfo withAverageRssi = intervalMatches.get(0).copy();
          withAverageRssi.rssi = getAverageRssi(intervalMatches);
          withAverageRssi.samples = intervalMatches.size();
          withAverageRssi.battery = getPowerReading(intervalMatches);
          averageScans.add(withAverageRssi);
          intervalMatches.clear();

          intervalMatches.add(beacon);
        }
      }
    }

    if (!intervalMatches.isEmpty()) {
      intervalMatches.sort((o1, o2) -> (int) (o1.intervalAge - o2.intervalAge) * -1);
      final BotBleBeaconInfo withAverageRssi = intervalMatches.get(0).copy();
      withAverageRssi.rssi = getAverageRssi(intervalMatches);
      withAverageRssi.samples = intervalMatches.size();
      withAverageRssi.battery = getPowerReading(intervalMatches);
      averageScans.add(withAverageRssi);
    }

    return averageScans;
  }

  /**
   * Returns the first non-null battery in list order, or null if no sighting carried one; only the
   * Minew layouts set battery.
   */
  private static Long getPowerReading(final List<BotBleBeaconInfo> beaconInfoList) {
    Long batteryVoltage = null;
    for (final BotBleBeaconInfo beaconInfo : beaconInfoList) {
      if (beaconInfo.battery != null) {
        batteryVoltage = beaconInfo.battery;
        break;
      }
    }
    return batteryVoltage;
  }

  /**
   * Integer mean of the group's rssi; Java division truncates toward zero, so -60, -70 and -71 sum
   * to -201 and give -67. Callers pass only non-empty groups.
   */
  private static int getAverageRssi(final List<BotBleBeaconInfo> beaconInfoList) {
    int rssiSum = 0;
    for (final BotBleBeaconInfo beaconInfo : beaconInfoList) {
      rssiSum += beaconInfo.rssi;
    }
    return (rssiSum / beaconInfoList.size());
  }

  /**
   * Builds the parser list once. Each BeaconParser's name comes back from getParserIdentifier and
   * becomes BotBleBeaconInfo.type, and the Minew names select battery parsing in onScanResult, so
   * renaming a parser changes both.
   */
  private void setBeaconParsers() {
    if (mBeaconParsers != null) {
      return;
    }

    final BeaconParser iBeaconParser = new BeaconParser("iBeacon")
        .setBeaconLayout(IBEACON_FORMAT);

    final BeaconParser altBeacon = new BeaconParser("AltBeacon")
        .setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");

    final BeaconParser eddystoneTlm = new BeaconParser("Eddystone-TLM")
        .setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15");

    final BeaconParser eddystoneUid = new BeaconParser("Eddystone-UID")
        .setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");

    final BeaconParser gozioAirtag = new BeaconParser("Gozio")
        .setBeaconLayout(GOZIO_FORMAT);

    final BeaconParser minewBattery1 = new BeaconParser("MinewBattery1")
        .setBeaconLayout(MINEW_BATTERY_1_FORMAT);

    final BeaconParser minewBattery2 = new BeaconParser("MinewBattery2")
        .setBeaconLayout(MINEW_BATTERY_2_FORMAT);

    // List order is the order onScanResult tries the parsers; the first match wins.
    mBeaconParsers = Arrays
        .asList(iBeaconParser, altBeacon, eddystoneTlm, eddystoneUid, gozioAirtag,
            minewBattery1, minewBattery2);
  }

  private void setScanFilter() {
  }

  /**
   * A report delay of 0 asks for each result as it arrives rather than in batches. Scan mode,
   * match mode and match count come from config, and builder rejections surface as
   * IllegalArgumentException, which startScanning handles.
   */
  private ScanSettings getScanSettings() throws IllegalArgumentException {
    final ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
    scanSettingsBuilder.setReportDelay(0L);
    scanSettingsBuilder.setScanMode(getScanMode());
    scanSettingsBuilder.setMatchMode(getMatchMode());
    scanSettingsBuilder.setNumOfMatches(getMatchNum());

    return scanSettingsBuilder.build();
  }

  private void setDistanceCalculator() {
    if (mDistanceCalculator != null) {
      return;
    }

    // Fixed curve coefficients; setting the calculator on Beacon applies it to every Beacon
    // distance computation in the process, not only this finder's.
    mDistanceCalculator = new CurveFittedDistanceCalculator(
        0.9401940951, 6.170094565, 0.0);
    Beacon.setDistanceCalculator(mDistanceCalculator);
  }

  private ReportMode getReportMode() {
    final String reportMode = mConfig != null ? (String) mConfig.get("report_mode") : null;
    return reportMode != null && reportMode.equalsIgnoreCase("all") ? ReportMode.ALL
        : ReportMode.RSSI_AVERAGE;
  }

  /**
   * Maps scan_mode to a ScanSettings mode regardless of letter case; a missing or unknown value
   * yields -2.
   */
  private int getScanMode() {
    final String mode = mConfig != null ? (String) mConfig.get("scan_mode") : null;
    if (mode == null) {
      return -2;
    }

    switch (mode.toUpperCase()) {
      case "LOW_POWER":
        return ScanSettings.SCAN_MODE_LOW_POWER;
      case "LOW_LATENCY":
        return ScanSettings.SCAN_MODE_LOW_LATENCY;
      case "BALANCED":
        return ScanSettings.SCAN_MODE_BALANCED;
      case "OPPORTUNISTIC":
        return ScanSettings.SCAN_MODE_OPPORTUNISTIC;
      default:
        return -2;
    }
  }

  private int getMatchMode() {
    final String matchMode = mConfig != null ? (String) mConfig.get("match_mode") : null;
    return matchMode != null && matchMode.toUpperCase().equals("AGGRESSIVE") ?
        ScanSettings.MATCH_MODE_AGGRESSIVE : ScanSettings.MATCH_MODE_STICKY;
  }

  /**
   * ONE and FEW map to their ScanSettings counts; MANY, any other value or a missing config gives
   * the maximum.
   */
  private int getMatchNum() {
    final String matchNum = mConfig != null ? (String) mConfig.get("match_num") : null;
    if (matchNum == null) {
      return ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT;
    }

    switch (matchNum.toUpperCase()) {
      case "ONE":
        return ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT;
      case "FEW":
        return ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT;
      case "MANY":
      default:
        return ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT;
    }
  }

  /**
   * Scanner callback that stores decoded sightings; enabled gates only failure handling, while
   * startTime anchors intervalAge.
   */
  private class BleScanCallback extends ScanCallback {

    private boolean enabled = false;
    private long startTime;
    private int failureCount = 0;

    public void start() {
      enabled = true;
      failureCount = 0;
      startTime = SystemClock.elapsedRealtimeNanos();
    }

    public void stop() {
      enabled = false;
      if (failureCount > 0) {
        Timber.tag(TAG).d("onScanFailed: %d times", failureCount);
      }
    }

    @Override
    public void onScanFailed(final int error) {
      if (!enabled) {
        return;
      }
      Timber.tag(TAG).d("onScanFailed %d", error);

      // Only internal errors trigger a restart, using the one-argument startScan without the
      // settings or filters from startScanning. The count starts at 0 per scan, so nine restarts
      // happen and the tenth failure gives up; other error codes are only logged.
      if (error == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
        if (++failureCount >= 10) {
          Timber.tag(TAG).e("onScanFailed %d times: bailing", failureCount);
          return;
        }
        mBluetoothLeScanner.startScan(this);
      }
    }

    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
      if (result == null || result.getScanRecord() == null) {
        return;
      }

      final ScanRecord scanRecord = result.getScanRecord();
      // Tries each parser in list order and stops after the first one that decodes the record, so
      // one advertisement yields at most one sighting.
      for (final BeaconParser parser : mBeaconParsers) {

        final Beacon beacon = parser
            .fromScanData(result.getScanRecord().getBytes(), result.getRssi(), result.getDevice(), result.getTimestampNanos());

        if (beacon == null) {
          continue;
        }

        final BotBleBeaconInfo beaconInfo = new BotBleBeaconInfo();
        beaconInfo.mac = beacon.getBluetoothAddress();
        beaconInfo.manufacturer = beacon.getManufacturer();
        beaconInfo.typeCode = beacon.getBeaconTypeCode();
        beaconInfo.deviceName = scanRecord.getDeviceName();
        beaconInfo.type = beacon.getParserIdentifier();
        beaconInfo.txPower = beacon.getTxPower();

        final BluetoothClass bluetoothClass = result.getDevice().getBluetoothClass();
        if (bluetoothClass != null) {
          beaconInfo.deviceClass = bluetoothClass.getDeviceClass();
        }
        beaconInfo.rssi = beacon.getRssi();
        // Milliseconds since the callback was started; a start at 1,000,000,000 ns and a result
        // stamped 3,500,000,000 ns give 2500.
        beaconInfo.intervalAge = TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos() - startTime);
        beaconInfo.distance = beacon.getDistance();

        // Identifiers as hex strings; this list is the beacon key used for grouping in
        // getAveragedResults.
        final List<String> ids = new ArrayList<>();
        for (final Identifier id : beacon.getIdentifiers()) {
          ids.add(id.toHexString());
        }

        beaconInfo.ids = ids;

        switch (beacon.getParserIdentifier()) {
          case "MinewBattery1":
          case "MinewBattery2":
            // Battery comes from the first data field of the Minew layouts, cast to Long.
            beaconInfo.battery = (Long) beacon.getDataFields().get(0);
            break;
          default:
        }

        mScannedBeacons.add(beaconInfo);

        // Forwards each stored sighting to the listener given to startScanning, if any;
        // stopScanning clears it.
        if (mBeaconFinderCallback != null) {

          mBeaconFinderCallback.onScanResult(beaconInfo);
        }

        break;
      }
    }
  }
}
