/*
 * Holds the selected audio device, both by name and as an RTCAudioManager.AudioDevice, plus a map
 * of available devices keyed by name. The constructor stores all three references as given and the
 * getters return those same references, so later changes to the map by its owner show through.
 */
package com.mitador.spectre.events;

import com.mitador.spectre.calling.RTCAudioManager;

import java.util.Map;

public class AudioDevicesEvent {
    String mSelectedDeviceName;
    RTCAudioManager.AudioDevice mSelectedDevice;
    Map<String, RTCAudioManager.AudioDevice> mAvailableDevices;

    public AudioDevicesEvent(String selectedDeviceName, RTCAudioManager.AudioDevice audioDevice, Map<String, RTCAudioManager.AudioDevice> devices) {
        mSelectedDeviceName = selectedDeviceName;
        mSelectedDevice = audioDevice;
        mAvailableDevices = devices;
    }

    public String getSelectedDeviceName() {
        return mSelectedDeviceName;
    }

    public RTCAudioManager.AudioDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    public Map<String, RTCAudioManager.AudioDevice> getAvailableDevices() {
        return mAvailableDevices;
    }
}
