/*
 * Takes one outgoing call to connected and works its controls through the InCallActivity views and
 * Telecom's hold callbacks, reading the results from Robolectric's AudioManager. It then ends the
 * call from the screen and expects an ended nack, disconnection and the audio reset. A second call
 * is then nacked by the server as busy, and the busy dialog's OK must finish the screen. The
 * Telecom helper binds the connection service and launches the screens, so each call needs its
 * connect and launch, and unbind before the next.
 */
package com.mitador.spectre.calling;

import static com.mitador.spectre.AppHarness.idle;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static com.mitador.spectre.calling.Telecom.app;
import static com.mitador.spectre.calling.Telecom.frame;
import static com.mitador.spectre.calling.Telecom.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.telecom.Connection;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.mitador.spectre.bridge.BotController;
import com.mitador.spectre.companion.R;
import com.mitador.spectre.ibotserver.IbotServer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;

/** E3: mute, hold, speaker and the audio output chooser in a call; its end, and end reasons. */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {
    /**
     * Places a call to dev-2 as JS does, waits for the start request frame, has Telecom create the
     * outgoing connection, and launches the call screen the app started.
     */
    private static InCallActivity call(IbotServer server) throws Exception {
        module(BotController.class).call("dev-2", "Front Desk");
        frame(server, "call_start_request_event");
        Telecom.connect(false);
        return Telecom.launch(InCallActivity.class);
    }

    @Test
    public void controlsWorkAndCallsEndWithTheirReason() throws Exception {
        IbotServer server = server();
        launch();
        login(server);
        Telecom.enableCalling(server);
        AudioManager audio = app().getSystemService(AudioManager.class);

        InCallActivity screen = call(server);
        // The connection the bound service created for this call, read through CallManager's
        // service.
        RelayConnection call = (RelayConnection) CallManager.getInstance().getConnectionService().getConnection();
        // The other side's SDP arrives and is acknowledged before the connected state makes the
        // connection active.
        server.sendEvent("sdp_exchange_event", Telecom.sdp());
        frame(server, "sdp_exchange_ack_event");
        server.sendEvent("call_state_event", json("{state:'connected'}"));
        Telecom.await("connected", () -> call.getState() == Connection.STATE_ACTIVE);
        // An active call puts the audio in communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        View mute = screen.findViewById(R.id.mute_button);
        mute.performClick();
        assertTrue(audio.isMicrophoneMute());
        mute.performClick();
        assertFalse(audio.isMicrophoneMute());

        View hold = screen.findViewById(R.id.hold_button);
        // Hold is driven from Telecom's side, so the screen's hold button only reflects the state;
        // idle() lets the change reach the view.
        call.onHold(); // held through Telecom
        idle();
        assertTrue(call.getState() == Connection.STATE_HOLDING && hold.isSelected());
        call.onUnhold();
        idle();
        assertTrue(call.getState() == Connection.STATE_ACTIVE && !hold.isSelected());

        View speaker = screen.findViewById(R.id.speakerphone_button);
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());

        // Adding a Bluetooth SCO output during the call must move the audio to it without any tap.
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), true);
        idle();
        assertTrue("a headset that comes takes the audio", audio.isBluetoothScoOn());
        // With a headset present the speaker button opens the output chooser instead of toggling
        // the speaker.
        speaker.performClick();
        idle();
        RecyclerView rows = (RecyclerView) ((AudioOutputSelectorDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("audio_device_list_dialog")).requireView();
        // The dialog's list is measured and laid out by hand at 480 pixels wide so its rows exist
        // as children to click.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        rows.layout(0, 0, 480, rows.getMeasuredHeight());
        TextView row = rows.getChildAt(1).findViewById(R.id.text); // Phone, Speaker, Bluetooth
        assertEquals("Speaker", row.getText().toString());
        // Picking Speaker turns the speaker on and takes the audio off Bluetooth.
        row.performClick();
        assertTrue(audio.isSpeakerphoneOn() && !audio.isBluetoothScoOn());

        // Hanging up from the screen sends a nack with reason ended, disconnects the connection,
        // and returns the audio to normal mode with the speaker off.
        screen.findViewById(R.id.end_call_button).performClick();
        assertEquals("ended", frame(server, "sdp_exchange_nack_event").get("reason").getAsString());
        Telecom.await("hung up", () -> call.getState() == Connection.STATE_DISCONNECTED);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // Releases the bound service so the next call binds a fresh one.
        Telecom.unbind();

        // The second call is refused by the server with busy, which must show an alert naming the
        // called device.
        InCallActivity second = call(server);
        server.sendEvent("sdp_exchange_nack_event", json("{reason:'busy'}"));
        Telecom.await("busy", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog busy = ShadowDialog.getLatestDialog();
        assertEquals("Device busy", Telecom.text(busy, androidx.appcompat.R.id.alertTitle));
        assertEquals("Front Desk is busy. Please try again later.",
                Telecom.text(busy, android.R.id.message));
        ((AlertDialog) busy).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen is given two seconds of main-looper time to finish after OK is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(second.isFinishing());
    }
}
