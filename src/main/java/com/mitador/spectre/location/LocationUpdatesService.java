package com.mitador.spectre.location;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;

import com.mitador.spectre.calling.CallManager;
import com.mitador.spectre.companion.R;
import com.mitador.spectre.ibot.Bot;
import com.mitador.spectre.ibot.BotAppListener;
import com.mitador.spectre.ibot.api.BotBleBeaconInfo;
import com.mitador.spectre.ibot.api.DeviceInfo;
import com.mitador.spectre.ibot.api.LocationInfo;
import com.mitador.spectre.util.Constants;
import com.mitador.spectre.util.RelayAppUtils;
import com.mitador.spectre.util.RelayConfig;
import com.mitador.spectre.virtual.VirtualRelayController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * Answers a device info request: each start collects the location (and, when configured, nearby
 * BLE beacons), sends one deviceinfo_response_event over the Bot, then stops. Starts are handled
 * one after another on a worker thread.
 */
public class LocationUpdatesService extends Service {

  private static final String TAG = "LocationUpdatesService";

  /**
   * Distinct from the ids listed in Constants.NOTIFICATION.
   */
  private static final int FOREGROUND_NOTIFICATION_ID = 2003;

  /**
   * A last known fix younger than this is sent as is; an older one only when no fresh fix comes.
   */
  private static final long MAX_LAST_KNOWN_AGE_MS = TimeUnit.MINUTES.toMillis(2);
  private static final long FRESH_FIX_TIMEOUT_SECONDS = 20;

  /**
   * Scan length in seconds, read from location_config.bt_config.scan_duration (a number or a
   * numeric string). Without it the default applies; the value is capped at the maximum.
   */
  private static final String SCAN_DURATION_KEY = "scan_duration";
  private static final long DEFAULT_SCAN_DURATION_MS = TimeUnit.SECONDS.toMillis(5);
  private static final long MAX_SCAN_DURATION_MS = TimeUnit.SECONDS.toMillis(60);

  private static final long BOT_OPEN_POLL_MS = 200L;
  private static final int BOT_OPEN_MAX_POLLS = 75;

  private ExecutorService mExecutor;

  /**
   * Callers may be in the background (a push message, or the Bot kept open by BotService), so the
   * service is always started in the foreground from O on.
   */
  public static void launchLocationUpdateService(final Context context) {
    Timber.tag(TAG).i("Launching location update service");
    final Intent intent = new Intent(context, LocationUpdatesService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ContextCompat.startForegroundService(context, intent);
    } else {
      context.startService(intent);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mExecutor = Executors.newSingleThreadExecutor();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {
    Timber.tag(TAG).i("Service started (%d)", startId);
    // Every startForegroundService must be followed by startForeground within a few seconds.
    try {
      startForeground(FOREGROUND_NOTIFICATION_ID, getForegroundNotification());
    } catch (RuntimeException e) {
      Timber.tag(TAG).e(e, "Unable to start in the foreground");
    }

    mExecutor.execute(() -> {
      try {
        reportDeviceInfo();
      } catch (RuntimeException e) {
        Timber.tag(TAG).e(e, "Failed to report device info");
      } finally {
        // Stops only when no later start is pending; the foreground notice goes with the service.
        stopSelf(startId);
      }
    });
    // A request lost with the process is not answered later.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mExecutor.shutdownNow();
  }

  private void reportDeviceInfo() {
    // Connects while the location is collected. A push request arrives when the Bot is closed.
    boolean openedBot = openBotIfClosed();

    final DeviceInfo.Builder builder = new DeviceInfo.Builder()
        .setDeviceId(RelayAppUtils.getDeviceId(this, null));

    if (hasLocationPermission()) {
      builder.setLocation(getLocationInfo());
    } else {
      // The reply then carries no location at all.
      Timber.tag(TAG).w("Location permission not granted. Sending device info without location.");
    }

    openedBot |= openBotIfClosed();
    if (waitForBot()) {
      Timber.tag(TAG).i("Sending device info");
      Bot.send(builder.build());
    } else {
      Timber.tag(TAG).w("Bot is not open. Dropping device info.");
    }

    // Same conditions under which the app closes the Bot when it goes to the background. The
    // close is queued behind the send on the Bot's thread.
    if (openedBot && !BotAppListener.isApplicationInForeground()
        && !CallManager.getInstance().isCallActive()
        && VirtualRelayController.getState() == VirtualRelayController.VRState.IDLE) {
      Timber.tag(TAG).d("Closing Bot opened for device info");
      Bot.close();
    }
  }

  /**
   * Returns null when there is neither a fix nor a beacon scan, so the reply carries no location.
   * Without a fix but with scan results, only the beacons (and the time) are set.
   */
  private LocationInfo getLocationInfo() {
    final long scanStart = SystemClock.elapsedRealtime();
    final long scanDurationMs = getScanDurationMs();
    final BeaconFinder beaconFinder = scanDurationMs > 0 ? startBeaconScan() : null;

    final AtomicBoolean isFresh = new AtomicBoolean(false);
    final Location location = getLocation(isFresh);
    final String address = location != null ? getAddress(location) : null;

    List<BotBleBeaconInfo> beacons = null;
    if (beaconFinder != null) {
      final long remaining = scanDurationMs - (SystemClock.elapsedRealtime() - scanStart);
      if (remaining > 0) {
        try {
          Thread.sleep(remaining);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      beacons = stopBeaconScan(beaconFinder);
    }

    if (location == null) {
      Timber.tag(TAG).w("No location fix available");
      return beacons == null ? null
          : new LocationInfo(null, null, null, System.currentTimeMillis(), false, beacons);
    }
    Timber.tag(TAG).i("Location fix from %s (fresh: %s, beacons: %s)", location.getProvider(),
        isFresh.get(), beacons == null ? "not scanned" : beacons.size());
    return new LocationInfo(location.getLatitude(),
        location.getLongitude(),
        location.hasAccuracy() ? location.getAccuracy() : null,
        address,
        location.getTime(),
        isFresh.get(),
        beacons);
  }

  /**
   * The newest last known fix when it is recent; otherwise one fresh fix, waited for at most
   * FRESH_FIX_TIMEOUT_SECONDS; otherwise the old fix, or null. isFresh tells which one it was.
   */
  @SuppressWarnings("MissingPermission")
  private Location getLocation(final AtomicBoolean isFresh) {
    final LocationManager locationManager =
        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (locationManager == null) {
      return null;
    }

    final List<String> providers = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      providers.add(LocationManager.FUSED_PROVIDER);
    }
    providers.add(LocationManager.GPS_PROVIDER);
    providers.add(LocationManager.NETWORK_PROVIDER);

    Location lastKnown = null;
    String enabledProvider = null;
    for (final String provider : providers) {
      try {
        if (enabledProvider == null && locationManager.isProviderEnabled(provider)) {
          enabledProvider = provider;
        }
        final Location location = locationManager.getLastKnownLocation(provider);
        if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
          lastKnown = location;
        }
      } catch (IllegalArgumentException | SecurityException e) {
        Timber.tag(TAG).d("Provider %s unavailable: %s", provider, e.getMessage());
      }
    }

    if (lastKnown != null
        && System.currentTimeMillis() - lastKnown.getTime() < MAX_LAST_KNOWN_AGE_MS) {
      return lastKnown;
    }
    if (enabledProvider == null) {
      Timber.tag(TAG).w("No location provider enabled");
      return lastKnown;
    }

    Timber.tag(TAG).d("Requesting a fresh location from %s", enabledProvider);
    final CountDownLatch latch = new CountDownLatch(1);
    final AtomicReference<Location> fresh = new AtomicReference<>();
    final CancellationSignal cancellationSignal = new CancellationSignal();
    try {
      LocationManagerCompat.getCurrentLocation(locationManager, enabledProvider,
          cancellationSignal, Runnable::run, location -> {
            fresh.set(location);
            latch.countDown();
          });
      if (!latch.await(FRESH_FIX_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        Timber.tag(TAG).w("Timed out waiting for a fresh location");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (IllegalArgumentException | SecurityException e) {
      Timber.tag(TAG).w(e, "Unable to request a fresh location");
    } finally {
      cancellationSignal.cancel();
    }

    if (fresh.get() != null) {
      isFresh.set(true);
      return fresh.get();
    }
    return lastKnown;
  }

  @SuppressWarnings("deprecation")
  private String getAddress(final Location location) {
    if (!Geocoder.isPresent()) {
      return null;
    }
    try {
      final List<Address> addresses = new Geocoder(this, Locale.getDefault())
          .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      if (addresses == null || addresses.isEmpty()) {
        return null;
      }
      final Address address = addresses.get(0);
      final List<String> lines = new ArrayList<>();
      for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
        lines.add(address.getAddressLine(i));
      }
      return lines.isEmpty() ? null : TextUtils.join(", ", lines);
    } catch (IOException | IllegalArgumentException e) {
      Timber.tag(TAG).w(e, "Unable to look up the address");
      return null;
    }
  }

  /**
   * Zero (no scan) unless location_config.bt_config is set, the same map BeaconFinder reads its
   * scan settings from.
   */
  private static long getScanDurationMs() {
    final Object locationConfig = RelayConfig.getFeature("location_config");
    if (!(locationConfig instanceof Map)) {
      return 0;
    }
    final Object bluetoothConfig = ((Map) locationConfig).get("bt_config");
    if (!(bluetoothConfig instanceof Map)) {
      return 0;
    }
    final Object duration = ((Map) bluetoothConfig).get(SCAN_DURATION_KEY);
    long durationMs = DEFAULT_SCAN_DURATION_MS;
    try {
      if (duration instanceof Number) {
        durationMs = (long) (((Number) duration).doubleValue() * 1000);
      } else if (duration instanceof String) {
        durationMs = (long) (Double.parseDouble((String) duration) * 1000);
      }
    } catch (NumberFormatException e) {
      Timber.tag(TAG).w("Invalid %s: %s", SCAN_DURATION_KEY, duration);
    }
    return Math.max(0, Math.min(durationMs, MAX_SCAN_DURATION_MS));
  }

  /**
   * Returns null when this device cannot scan. BeaconFinder itself skips the scan when bt_config
   * has no valid scan_mode; the results are then empty.
   */
  private BeaconFinder startBeaconScan() {
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      Timber.tag(TAG).i("No BLE on this device, not scanning for beacons");
      return null;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isGranted(Manifest.permission.BLUETOOTH_SCAN)) {
      Timber.tag(TAG).w("Bluetooth scan permission not granted, not scanning for beacons");
      return null;
    }
    final BeaconFinder beaconFinder = new BeaconFinder(this);
    try {
      beaconFinder.startScanning();
    } catch (RuntimeException e) {
      Timber.tag(TAG).e(e, "Unable to scan for beacons");
      stopBeaconScan(beaconFinder);
      return null;
    }
    return beaconFinder;
  }

  private List<BotBleBeaconInfo> stopBeaconScan(final BeaconFinder beaconFinder) {
    try {
      return beaconFinder.stopScanning();
    } catch (RuntimeException e) {
      Timber.tag(TAG).e(e, "Unable to stop the beacon scan");
      return beaconFinder.getLastResults();
    }
  }

  /**
   * Returns true when this call asked the Bot to open.
   */
  private static boolean openBotIfClosed() {
    if (Bot.isOpen()) {
      return false;
    }
    Timber.tag(TAG).i("Bot is not open, opening it to send device info");
    Bot.open();
    return true;
  }

  private static boolean waitForBot() {
    for (int i = 0; i < BOT_OPEN_MAX_POLLS && !Bot.isOpen(); i++) {
      try {
        Thread.sleep(BOT_OPEN_POLL_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    return Bot.isOpen();
  }

  private boolean hasLocationPermission() {
    return isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  private boolean isGranted(final String permission) {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
  }

  private Notification getForegroundNotification() {
    return new NotificationCompat.Builder(this,
        Constants.NOTIFICATION.FOREGROUND_VIRTUAL_PERSIST_CHANNEL_ID)
        .setSmallIcon(R.drawable.relay)
        .setContentTitle("Location")
        .setContentText("Sharing this device's location")
        .setOngoing(true)
        .setShowWhen(false)
        .setSound(null)
        .build();
  }
}
