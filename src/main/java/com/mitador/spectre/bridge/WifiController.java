/*
 * Native module that scans for nearby Wi-Fi networks and reports whether Wi-Fi is on. scan first
 * checks the manager and Wi-Fi state. If a recent request would be throttled, it answers at once
 * from the manager's current results. Otherwise it registers a one-shot receiver, starts a scan
 * and records the request time. When the results broadcast arrives, both the success and failure
 * paths end in sendScanResults, which turns the manager's current result list into a map holding a
 * results array and resolves the promise.
 */
package com.mitador.spectre.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class WifiController extends ReactContextBaseJavaModule {

    private static final String TAG = WifiController.class.getSimpleName();

    private final ReactApplicationContext mContext;
    private final WifiManager mWifiManager;

    /**
     * Wall-clock time of the last startScan request in milliseconds; the initial 0 makes the
     * elapsed time huge, so the first scan is never throttled.
     */
    private long mLastScanRequest = 0;

    public WifiController(ReactApplicationContext reactContext) {
        mContext = reactContext;
        mWifiManager = (WifiManager) reactContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @ReactMethod
    public void scan(Promise promise) {
        if (mContext == null || mWifiManager == null) {
            promise.reject(new Throwable("Missing context"));
            return;
        }

        if (!mWifiManager.isWifiEnabled()) {
            promise.reject(new Throwable("Wifi is not enabled"));
            return;
        }

        // Throttle scan requests for Android 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && mWifiManager.isScanThrottleEnabled()
                && System.currentTimeMillis() - mLastScanRequest < TimeUnit.SECONDS.toMillis(30)
        ) {
            sendScanResults(promise);
            return;
        }

        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removed before handling so this receiver settles its promise only once.
                context.unregisterReceiver(this);
                final boolean success = intent.getBooleanExtra(
                        WifiManager.EXTRA_RESULTS_UPDATED, false);
                // A false EXTRA_RESULTS_UPDATED still resolves the promise with whatever older
                // results the manager holds; the flag only chooses which line is logged.
                if (success) {
                    onScanSuccess(promise);
                } else {
                    onScanFailure(promise);
                }
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        mWifiManager.startScan();
        // Recorded even though the return of startScan is ignored, so a refused request still
        // opens the 30-second window.
        mLastScanRequest = System.currentTimeMillis();
    }

    @ReactMethod
    public void isWifiEnabled(Promise promise) {
        if (mWifiManager == null) {
            Timber.tag(TAG).e("WifiManager is null! Unable to check Wifi status.");
            promise.reject(new Exception("WifiManager is null! Unable to check Wifi status."));
        } else {
            promise.resolve(mWifiManager.isWifiEnabled());
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    private void onScanSuccess(Promise promise) {
        if (mWifiManager == null) {
            return;
        }
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        Timber.tag(TAG).v("Wifi scan success! %s", Arrays.toString(scanResults.toArray()));
        sendScanResults(promise);
    }

    private void onScanFailure(Promise promise) {
        Timber.tag(TAG).w("Failed to scan for Wifi networks");
        sendScanResults(promise);
    }

    private void sendScanResults(Promise promise) {
        WritableMap response = new WritableNativeMap();
        WritableArray scanResults = new WritableNativeArray();
        // Each entry carries ssid, bssid, rssi taken from the signal level, and frequency; an
        // empty list resolves with an empty results array.
        for (ScanResult r : mWifiManager.getScanResults()) {
            WritableMap data = new WritableNativeMap();
            data.putString("ssid", r.SSID);
            data.putString("bssid", r.BSSID);
            data.putInt("rssi", r.level);
            data.putInt("frequency", r.frequency);
            scanResults.pushMap(data);
        }
        response.putArray("results", scanResults);
        promise.resolve(response);
    }

}
