/*
 * Tests RTCAudioManager alone, with a bare Application so the app's own application class is not
 * used. The manager publishes its devices as a sticky AudioDevicesEvent on the default EventBus,
 * which the helpers read after idling the main looper, and it takes switch requests as posted
 * RequestAudioDeviceChangeEvents. The test covers a device without telephony, then a phone with
 * Bluetooth and a wired headset, removal of the selected device, and a request for a name that is
 * not listed.
 */
package com.mitador.spectre.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import androidx.test.core.app.ApplicationProvider;
import com.mitador.spectre.calling.RTCAudioManager.AudioDevice;
import com.mitador.spectre.events.AudioDevicesEvent;
import com.mitador.spectre.events.RequestAudioDeviceChangeEvent;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** The call's audio devices as RTCAudioManager lists them, and switching between them by name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RTCAudioManagerTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    /**
     * Idles the main looper first so updates the manager posted land before the sticky event is
     * read.
     */
    private static AudioDevicesEvent devices() {
        shadowOf(Looper.getMainLooper()).idle();
        return EventBus.getDefault().getStickyEvent(AudioDevicesEvent.class);
    }

    /**
     * Names in the order of the event's map, which the assertions compare as a list.
     */
    private static List<String> names() {
        return List.copyOf(devices().getAvailableDevices().keySet());
    }

    @Test
    public void listsTheSpeakerAlwaysHeadsetsInThePhonesPlaceAndSwitchesOnlyToListedNames() {
        RTCAudioManager manager = new RTCAudioManager(app);
        manager.start(); // a tablet: no phone
        // Without FEATURE_TELEPHONY the only output listed is Speaker, and it is turned on.
        assertTrue(names().equals(List.of("Speaker")) && audio.isSpeakerphoneOn());
        manager.stop();

        // Now a phone, with Bluetooth SCO and a wired headset attached before start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AudioDeviceInfo bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        shadowOf(audio).setOutputDevices(List.of(bluetooth,
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        manager.start();
        // The headset takes the phone's place as the first entry, and Bluetooth, when present, is
        // selected with SCO turned on.
        assertEquals(List.of("Headset", "Speaker", "Bluetooth"), names());
        assertTrue(devices().getSelectedDevice() == AudioDevice.BLUETOOTH && audio.isBluetoothScoOn());
        // Removing the selected Bluetooth device falls back to the headset, with neither SCO nor
        // the speaker on.
        shadowOf(audio).removeOutputDevice(bluetooth, true);
        assertEquals(AudioDevice.WIRED_HEADSET, devices().getSelectedDevice());
        assertFalse(audio.isBluetoothScoOn() || audio.isSpeakerphoneOn());
        EventBus.getDefault().post(new RequestAudioDeviceChangeEvent("Phone")); // not listed
        // A name not in the list is ignored, so the selection stays Headset.
        assertEquals("Headset", devices().getSelectedDeviceName());
        manager.stop();
    }
}
