package com.mitador.spectre.events;

/**
 * RequestAudioDeviceChangeEvent
 *
 * Request an audio device change.
 */

public class RequestAudioDeviceChangeEvent {
    /**
     * Set once at construction; no check is made that the name matches a known device.
     */
    private String mDeviceName;

    /**
     * @param deviceName
     *         name of the requested audio device
     */
    public RequestAudioDeviceChangeEvent(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getDeviceName() {
        return mDeviceName;
    }
}
