/*
 * Keeps one call's audio route in step with the outputs that are present. Every change comes
 * either from the device callback through updateAudioDevices or from a request event. Both reach
 * setAudioDevice, which, apart from start's reset, is the only writer of mSelectedDevice, and both
 * end by posting a fresh snapshot. mAvailableDevices doubles as the previous snapshot, which is
 * how a newly arrived headset is recognised. start and stop are meant to alternate; repeated calls
 * are absorbed by the mRunning guard.
 */
package com.mitador.spectre.calling;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.mitador.spectre.companion.R;
import com.mitador.spectre.events.AudioDevicesEvent;
import com.mitador.spectre.events.RequestAudioDeviceChangeEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Routes call audio for the length of one call. start() saves the audio state, switches to
 * MODE_IN_COMMUNICATION and posts the sticky AudioDevicesEvent; RequestAudioDeviceChangeEvent
 * switches the output by name; stop() restores the saved state. Devices are keyed by the text of
 * their string resource, which is also what the in-call screen and the chooser send back. Every
 * method runs on the main thread.
 */
public class RTCAudioManager {

    private static final String TAG = "RTCAudioManager";

    /**
     * getAvailableDevices never lists EARPIECE and WIRED_HEADSET together, since both are reached
     * the same way, by turning the speaker off.
     */
    public enum AudioDevice {
        EARPIECE,
        SPEAKER_PHONE,
        BLUETOOTH,
        WIRED_HEADSET
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * The device callback is delivered on the main looper, the same thread as the event
     * subscriber, start and stop, so the fields are read and written without locking.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mRunning = false;
    /**
     * Records whether this manager requested SCO, so stopBluetoothSco only undoes its own start
     * and repeated calls do nothing.
     */
    private boolean mBluetoothScoStarted = false;

    // Audio state from before start(), put back by stop().
    private int mSavedMode = AudioManager.MODE_INVALID;
    private boolean mSavedSpeakerphoneOn = false;
    private boolean mSavedMicrophoneMute = false;

    /**
     * Null before the first start and briefly inside start. Once updateAudioDevices has run it is
     * never null, because every branch yields a device and getDefaultDevice falls back to
     * SPEAKER_PHONE.
     */
    private AudioDevice mSelectedDevice;
    /**
     * Keyed by display text in display order. It must keep the previous snapshot until
     * updateAudioDevices replaces it, since arrivals are found by comparing against it.
     */
    private Map<String, AudioDevice> mAvailableDevices = new LinkedHashMap<>();

    /**
     * Headsets coming and going are reported here, on the main looper.
     */
    private final AudioDeviceCallback mAudioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // Additions and removals are handled alike: the whole output list is re-read, and the
            // reported deltas are not used.
            updateAudioDevices();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            updateAudioDevices();
        }
    };

    RTCAudioManager(Context context) {
        // Only the application context is kept, so the manager does not hold on to the service
        // that created it.
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Does nothing if already started.
     */
    void start() {
        if (mRunning) {
            Timber.tag(TAG).v("start: already running");
            return;
        }
        Timber.tag(TAG).d("start");

        // Saved before anything is changed, so stop can put back exactly what was set before the
        // call.
        mSavedMode = mAudioManager.getMode();
        mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mSavedMicrophoneMute = mAudioManager.isMicrophoneMute();

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The in-call screen's mute button starts unselected, so the call starts unmuted.
        mAudioManager.setMicrophoneMute(false);

        // mRunning must be set first, because updateAudioDevices returns at once while it is
        // false. Emptying the map makes every present headset count as new. For example, with a
        // Bluetooth SCO headset already connected, the call starts on Bluetooth.
        mRunning = true;
        mSelectedDevice = null;
        mAvailableDevices = new LinkedHashMap<>();
        updateAudioDevices();

        // Registering may report the current devices at once. updateAudioDevices then finds the
        // same list and selection, and posts nothing.
        mAudioManager.registerAudioDeviceCallback(mAudioDeviceCallback, mHandler);
        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Does nothing if not started. The last AudioDevicesEvent stays sticky; the next start()
     * replaces it.
     */
    void stop() {
        if (!mRunning) {
            Timber.tag(TAG).v("stop: not running");
            return;
        }
        Timber.tag(TAG).d("stop");
        // Cleared first, so a device callback or a request that arrives during teardown is
        // ignored.
        mRunning = false;

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        mAudioManager.unregisterAudioDeviceCallback(mAudioDeviceCallback);

        // Does nothing unless this manager started SCO. The mode is put back last, after speaker
        // and mute.
        stopBluetoothSco();
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        mAudioManager.setMicrophoneMute(mSavedMicrophoneMute);
        mAudioManager.setMode(mSavedMode);
    }

    /**
     * The name must be one of the keys of the last AudioDevicesEvent; other names are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestAudioDeviceChangeEvent(RequestAudioDeviceChangeEvent event) {
        String name = event.getDeviceName();
        // A null name, or one not in the current map, gives null and the request is dropped.
        AudioDevice device = name != null ? mAvailableDevices.get(name) : null;

        if (!mRunning || device == null) {
            Timber.tag(TAG).w("Ignoring request for audio device '%s' (running: %s)", name, mRunning);
            return;
        }

        Timber.tag(TAG).i("Switching audio device to '%s' (%s)", name, device);
        setAudioDevice(device);
        // Posted even when the chosen device was already selected, so the chooser always gets a
        // reply.
        postAudioDevicesEvent();
    }

    /**
     * A headset that has just appeared takes the audio. If the selected device went away, the
     * default takes its place.
     */
    private void updateAudioDevices() {
        if (!mRunning) {
            return;
        }

        Map<String, AudioDevice> devices = getAvailableDevices();
        AudioDevice device = mSelectedDevice;

        // Only a headset that was absent from the previous snapshot takes over, so one the user
        // switched away from stays unselected. Bluetooth wins when both kinds appear at once.
        // Example: the earpiece is selected and a wired headset is plugged in, giving
        // WIRED_HEADSET. Unplugging it later leaves WIRED_HEADSET missing from devices, so
        // getDefaultDevice picks EARPIECE.
        if (devices.containsValue(AudioDevice.BLUETOOTH) &&
                !mAvailableDevices.containsValue(AudioDevice.BLUETOOTH)) {
            device = AudioDevice.BLUETOOTH;
        } else if (devices.containsValue(AudioDevice.WIRED_HEADSET) &&
                !mAvailableDevices.containsValue(AudioDevice.WIRED_HEADSET)) {
            device = AudioDevice.WIRED_HEADSET;
        } else if (device == null || !devices.containsValue(device)) {
            device = getDefaultDevice(devices);
        }

        // Also true when only the list changed. Example: the speaker is selected and a Bluetooth
        // headset leaves. The speaker is still listed, so no switch happens, but a new event is
        // posted.
        boolean changed = !devices.equals(mAvailableDevices) || device != mSelectedDevice;
        // Replaced before setAudioDevice and the post, because postAudioDevicesEvent looks up the
        // selected name in this map.
        mAvailableDevices = devices;

        if (device != mSelectedDevice) {
            setAudioDevice(device);
        }

        if (changed) {
            Timber.tag(TAG).d("Audio devices: %s, selected: %s", devices, device);
            postAudioDevicesEvent();
        }
    }

    /**
     * In display order: earpiece or, when plugged in, the wired headset that takes its place;
     * then the speaker, always there; then a Bluetooth SCO headset when one is connected.
     */
    private Map<String, AudioDevice> getAvailableDevices() {
        // The legacy flag and the output list are combined, so either one is enough; USB headsets
        // also count as wired.
        boolean wiredHeadset = mAudioManager.isWiredHeadsetOn();
        boolean bluetooth = false;

        for (AudioDeviceInfo info : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (info.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    wiredHeadset = true;
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    bluetooth = true;
                    break;
                default:
                    break;
            }
        }

        Map<String, AudioDevice> devices = new LinkedHashMap<>();
        if (wiredHeadset) {
            devices.put(mContext.getString(R.string.audio_device_wired_headset), AudioDevice.WIRED_HEADSET);
        } else if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.put(mContext.getString(R.string.audio_device_earpiece), AudioDevice.EARPIECE);
        }
        devices.put(mContext.getString(R.string.audio_device_speaker), AudioDevice.SPEAKER_PHONE);
        if (bluetooth) {
            // Only SCO outputs count. An output reported only as A2DP falls to the default case
            // and is not listed.
            devices.put(mContext.getString(R.string.audio_device_bluetooth), AudioDevice.BLUETOOTH);
        }

        return devices;
    }

    /**
     * Preference order is Bluetooth, wired headset, earpiece, speaker. The speaker is always in
     * the map, so the last answer is always one of its values.
     */
    private AudioDevice getDefaultDevice(Map<String, AudioDevice> devices) {
        if (devices.containsValue(AudioDevice.BLUETOOTH)) {
            return AudioDevice.BLUETOOTH;
        } else if (devices.containsValue(AudioDevice.WIRED_HEADSET)) {
            return AudioDevice.WIRED_HEADSET;
        } else if (devices.containsValue(AudioDevice.EARPIECE)) {
            return AudioDevice.EARPIECE;
        }
        return AudioDevice.SPEAKER_PHONE;
    }

    private void setAudioDevice(AudioDevice device) {
        Timber.tag(TAG).d("setAudioDevice: %s", device);

        // Checked on every switch, so routing happens in communication mode even if the mode
        // changed after start.
        if (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        // Any choice other than Bluetooth releases SCO first, so the SCO link is not kept while
        // audio goes elsewhere.
        if (device != AudioDevice.BLUETOOTH) {
            stopBluetoothSco();
        }

        switch (device) {
            case SPEAKER_PHONE:
                mAudioManager.setSpeakerphoneOn(true);
                break;
            case BLUETOOTH:
                mAudioManager.setSpeakerphoneOn(false);
                startBluetoothSco();
                break;
            // With the speaker off, audio goes to the wired headset if one is plugged in, and to
            // the earpiece otherwise.
            default:
                mAudioManager.setSpeakerphoneOn(false);
                break;
        }

        mSelectedDevice = device;
    }

    private void startBluetoothSco() {
        if (!mBluetoothScoStarted) {
            Timber.tag(TAG).d("Starting Bluetooth SCO");
            mAudioManager.startBluetoothSco();
            // The flag is set when SCO is requested, not when the link comes up;
            // AudioManager.startBluetoothSco connects asynchronously.
            mAudioManager.setBluetoothScoOn(true);
            mBluetoothScoStarted = true;
        }
    }

    private void stopBluetoothSco() {
        if (mBluetoothScoStarted) {
            Timber.tag(TAG).d("Stopping Bluetooth SCO");
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
            mBluetoothScoStarted = false;
        }
    }

    /**
     * The map is copied, because the event keeps the reference it is given.
     */
    private void postAudioDevicesEvent() {
        // The name is found by value. It stays null only if the selected device is missing from
        // the map, and both callers choose devices from that map.
        String selectedName = null;
        for (Map.Entry<String, AudioDevice> entry : mAvailableDevices.entrySet()) {
            if (entry.getValue() == mSelectedDevice) {
                selectedName = entry.getKey();
                break;
            }
        }

        EventBus.getDefault().postSticky(
                new AudioDevicesEvent(selectedName, mSelectedDevice, new LinkedHashMap<>(mAvailableDevices)));
    }
}
