/*
 * Builds a one-shot device info report. Each start first posts a foreground notification, then
 * queues reportDeviceInfo on a single-thread executor. The report opens the Bot if needed, scans
 * for beacons, waits for a location fix and sends the result. It then closes the Bot again if it
 * opened it and nothing else needs it. onDestroy interrupts any report still running.
 */
package com.mitador.spectre.location;

import android.Manifest;
import android.annotation.SuppressLint;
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

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.mitador.spectre.calling.CallManager;
import com.mitador.spectre.companion.R;
import com.mitador.spectre.ibot.Bot;
import com.mitador.spectre.ibot.api.BotBleBeaconInfo;
import com.mitador.spectre.ibot.api.DeviceInfo;
import com.mitador.spectre.ibot.api.LocationInfo;
import com.mitador.spectre.util.RelayAppUtils;

import io.invertase.firebase.common.SharedUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * Answers a device info request: each start gets the current location and scans for BLE beacons,
 * sends one deviceinfo_response_event over the Bot, then stops. Starts are handled one after
 * another on a worker thread.
 */
public class LocationUpdatesService extends Service {

  private static final String TAG = "LocationUpdatesService";

  // Not among the notification ids in Constants.NOTIFICATION.
  private static final int FOREGROUND_NOTIFICATION_ID = 2003;

  // Nothing in location_config.bt_config gives a scan time, so beacons are scanned for this long.
  private static final long BEACON_SCAN_MS = TimeUnit.SECONDS.toMillis(5);
  /**
   * Upper bound on waiting for one provider's fix. There is no further wait across providers,
   * because only the first enabled one is asked.
   */
  private static final long LOCATION_TIMEOUT_SECONDS = 20;

  /**
   * Single-threaded, so overlapping starts queue up and each report is built alone. It is created
   * in onCreate and shut down in onDestroy.
   */
  private ExecutorService mExecutor;

  /**
   * Callers may be in the background (a push message, or the Bot kept open by BotService), so the
   * service is started in the foreground.
   */
  public static void launchLocationUpdateService(final Context context) {
    Timber.tag(TAG).i("Launching location update service");
    // startForegroundService obliges the service to call startForeground soon after;
    // onStartCommand does that before anything else.
    ContextCompat.startForegroundService(context, new Intent(context, LocationUpdatesService.class));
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
    // Called on every start, before any work; repeated calls reuse the same notification id.
    startForeground(FOREGROUND_NOTIFICATION_ID,
        new NotificationCompat.Builder(this, "virtual-persist")
            .setSmallIcon(R.drawable.relay)
            .setContentTitle("Location")
            .setContentText("Sharing this device's location")
            .setOngoing(true)
            .build());
    // The work blocks for seconds (beacon scan, location fix, waiting for the Bot), so it runs on
    // the worker thread, not the main thread.
    mExecutor.execute(() -> {
      try {
        reportDeviceInfo();
      } finally {
        // Stops only when no later start is pending.
        stopSelf(startId);
      }
    });
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // shutdownNow interrupts a running report, which cuts its sleeps and latch wait short, and
    // drops reports still queued.
    mExecutor.shutdownNow();
  }

  private void reportDeviceInfo() {
    // A push request arrives while the app is in the background, where the Bot is closed.
    final boolean openedBot = !Bot.isOpen();
    // open is called either way; openedBot records whether this report must close the Bot
    // afterwards.
    Bot.open();

    List<BotBleBeaconInfo> beacons = null;
    // From Android 12 startScan throws without this permission.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isGranted(Manifest.permission.BLUETOOTH_SCAN)) {
      // The scan runs for BEACON_SCAN_MS on the worker thread, and stopScanning returns what was
      // found. Without the permission on Android 12 and later, beacons stays null.
      final BeaconFinder beaconFinder = new BeaconFinder(this);
      beaconFinder.startScanning();
      sleep(BEACON_SCAN_MS);
      beacons = beaconFinder.stopScanning();
    }

    // If neither location permission is granted, getLocation is not called at all.
    final Location location = isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) ? getLocation() : null;
    // Without a fix the reply has no coordinates and gps_update false.
    final LocationInfo locationInfo = location == null
        ? new LocationInfo(null, null, null, System.currentTimeMillis(), false, beacons)
        : new LocationInfo(location.getLatitude(), location.getLongitude(),
            location.hasAccuracy() ? location.getAccuracy() : null, getAddress(location),
            location.getTime(), true, beacons);

    // Waits up to 10 s for the Bot to open.
    for (int i = 0; i < 40 && !Bot.isOpen(); i++) {
      // After 40 polls the report is sent anyway, whether or not the Bot has opened.
      sleep(250);
    }
    Timber.tag(TAG).i("Sending device info (location: %s)", location != null);
    Bot.send(new DeviceInfo.Builder()
        .setDeviceId(RelayAppUtils.getDeviceId(this, null))
        .setLocation(locationInfo)
        .build());

    // As BotService closes the Bot when it stops; the close is queued behind the send.
    if (openedBot && !SharedUtils.isAppInForeground(getApplicationContext())
        && !CallManager.getInstance().isCallActive()) {
      Bot.close();
    }
  }

  /**
   * One current fix from the first enabled provider, or null when none comes in time.
   */
  @SuppressLint("MissingPermission")
  private Location getLocation() {
    final LocationManager locationManager =
        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Only the first enabled provider in this order is asked. A timeout there returns null without
    // falling back to the next provider.
    for (final String provider : new String[]{LocationManager.FUSED_PROVIDER,
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      if (locationManager.isProviderEnabled(provider)) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Location> fix = new AtomicReference<>();
        // The consumer runs directly on whatever thread delivers the result, and may receive null
        // when no fix is found. Either way it releases the latch.
        LocationManagerCompat.getCurrentLocation(locationManager, provider, null, Runnable::run,
            location -> {
              fix.set(location);
              latch.countDown();
            });
        try {
          // A timeout or an interrupt leaves fix empty, so null is returned.
          latch.await(LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return fix.get();
      }
    }
    Timber.tag(TAG).w("No location provider enabled");
    return null;
  }

  /**
   * The first address line of the place, where this device has a Geocoder.
   */
  @SuppressWarnings("deprecation")
  private String getAddress(final Location location) {
    if (!Geocoder.isPresent()) {
      return null;
    }
    try {
      // Asks for at most one result. The lookup blocks, and it is reached only from the worker
      // thread.
      final List<Address> addresses = new Geocoder(this, Locale.getDefault())
          .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getAddressLine(0);
    } catch (IOException e) {
      Timber.tag(TAG).w(e, "Unable to look up the address");
      return null;
    }
  }

  private boolean isGranted(final String permission) {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
  }

  private static void sleep(final long ms) {
    try {
      // An interrupt cuts the sleep short and is flagged again, so every later sleep in the same
      // report also ends at once.
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
