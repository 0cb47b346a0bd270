/*
 * Owns the decision to undo a Bluetooth enable. enableBLE records in mEnabledByUs whether it
 * issued the enable request; disable acts only on that flag and clears it, so a pair of calls
 * leaves the setting as it was found. Both methods synchronize on the instance, so disable waits
 * for a running enableBLE, which can block for about ten seconds.
 */
package com.mitador.spectre.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import timber.log.Timber;

/**
 * Turns Bluetooth on for one user (named by the tag) and back off afterwards, but only when it was
 * this manager that turned it on. Bluetooth the user already had on is left alone.
 */
public class RwBtManager {

  private static final String TAG = "RwBtManager";

  /**
   * enableBLE polls the adapter at this interval, at most ENABLE_MAX_POLLS times (10 s).
   */
  private static final long ENABLE_POLL_MS = 200L;
  private static final int ENABLE_MAX_POLLS = 50;

  private final String mTag;
  private final BluetoothAdapter mBluetoothAdapter;
  /**
   * Set only after enable() accepts the request; cleared only by disable.
   */
  private boolean mEnabledByUs = false;

  public RwBtManager(final Context context, final String tag) {
    mTag = tag;
    final BluetoothManager bluetoothManager =
        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    // Null on devices without Bluetooth.
    mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    if (mBluetoothAdapter == null) {
      Timber.tag(TAG).w("%s: no Bluetooth adapter on this device", mTag);
    }
  }

  public BluetoothAdapter getAdapter() {
    return mBluetoothAdapter;
  }

  /**
   * True when Bluetooth is on, or when only its low energy part is on (the system's "Bluetooth
   * scanning" mode), which is when the adapter hands out a BLE scanner.
   */
  public boolean isSystemBluetoothOrBleEnabled() {
    // A missing adapter counts as off.
    return mBluetoothAdapter != null
        && (mBluetoothAdapter.isEnabled() || mBluetoothAdapter.getBluetoothLeScanner() != null);
  }

  /**
   * Blocks until Bluetooth is on, or until the request is refused or times out. Must not be called
   * on the main thread. From Android 13 the system refuses enable() for apps that target it, so
   * there this only succeeds when Bluetooth or BLE is already on.
   */
  @SuppressWarnings("deprecation")
  public synchronized void enableBLE() {
    if (mBluetoothAdapter == null) {
      Timber.tag(TAG).w("%s: enableBLE() without a Bluetooth adapter", mTag);
      return;
    }
    // Returning here leaves mEnabledByUs unchanged, so Bluetooth that was already on before this
    // manager acted is never turned off by disable.
    if (isSystemBluetoothOrBleEnabled()) {
      Timber.tag(TAG).d("%s: Bluetooth already enabled", mTag);
      return;
    }

    try {
      // enable() only starts switching on and returns false when refused; the loop below waits for
      // the result.
      if (!mBluetoothAdapter.enable()) {
        Timber.tag(TAG).w("%s: request to enable Bluetooth was refused", mTag);
        return;
      }
    } catch (SecurityException e) {
      Timber.tag(TAG).w(e, "%s: not allowed to enable Bluetooth", mTag);
      return;
    }
    // Set before the wait, so a timed-out or interrupted wait still lets disable undo the request.
    mEnabledByUs = true;
    Timber.tag(TAG).i("%s: enabling Bluetooth", mTag);

    // An interrupt ends the wait early and keeps the interrupt flag for the caller.
    for (int i = 0; i < ENABLE_MAX_POLLS && !mBluetoothAdapter.isEnabled(); i++) {
      try {
        Thread.sleep(ENABLE_POLL_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }

    if (mBluetoothAdapter.isEnabled()) {
      Timber.tag(TAG).i("%s: Bluetooth enabled", mTag);
    } else {
      // mEnabledByUs stays set, so disable() still turns it off if it comes on late.
      Timber.tag(TAG).w("%s: Bluetooth did not turn on in time", mTag);
    }
  }

  /**
   * Turns Bluetooth off only if enableBLE turned it on; otherwise does nothing.
   */
  @SuppressWarnings("deprecation")
  public synchronized void disable() {
    if (!mEnabledByUs || mBluetoothAdapter == null) {
      return;
    }
    // Cleared before the call, so a failing disable() is not attempted again by a later disable
    // call.
    mEnabledByUs = false;
    try {
      Timber.tag(TAG).i("%s: disabling Bluetooth", mTag);
      mBluetoothAdapter.disable();
    } catch (SecurityException e) {
      Timber.tag(TAG).w(e, "%s: not allowed to disable Bluetooth", mTag);
    }
  }
}
