/*
 * Pairs a device id with a device name; the constructor stores both unchecked, so either may be
 * null, and each getter returns its value.
 */
package com.mitador.spectre.events;

public class StartCallEvent {
    private String mDeviceId;
    private String mDeviceName;

    public StartCallEvent(String deviceId, String deviceName) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }
}
