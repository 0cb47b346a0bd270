/*
 * Follows one outgoing call from a deep link to the call's end and back. Bot speech is started
 * first; the link reaches MainActivity as a new intent and must send a start request for dev-2 and
 * stop the speech. Telecom then creates the outgoing connection and the call screen shows Dialing.
 * A ringing state brings ringback, the server's offer request is answered with an SDP that has the
 * Opus edits, and the server's answer plus a connected state start the timer with the microphone
 * live. A nack ending the call starts a media player, finishes the screen and opens the return
 * link given in the deep link.
 */
package com.mitador.spectre.calling;

import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.server;
import static com.mitador.spectre.calling.Telecom.frame;
import static com.mitador.spectre.calling.Telecom.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Connection;
import android.widget.TextView;
import android.app.Instrumentation;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.core.app.ActivityScenario;
import com.google.gson.JsonObject;
import com.mitador.spectre.calling.sdk.RwPeerConnection;
import com.mitador.spectre.companion.MainActivity;
import com.mitador.spectre.companion.R;
import com.mitador.spectre.ibotserver.IbotServer;
import com.mitador.spectre.virtual.VirtualRelayController;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/** E1: a call from the deep link, through Telecom and the SDP exchange over the bot, to its end. */
@RunWith(RobolectricTestRunner.class)
public class OutboundCallTest {
    @Test
    public void deepLinkCallDialsConnectsAndReturnsWhenEnded() throws Exception {
        IbotServer server = server();
        ActivityScenario<MainActivity> main = launch();
        login(server);
        Telecom.enableCalling(server);
        // Bot speech that never ends is playing when the call starts: the call stops it.
        server.sendEvent("stream_description_event", json("{encoding:'linear',rate:16000,channel_id:'ch-1',type:'voice',channel_params:{}}"));
        server.sendEvent("speech_start_event", json("{type:'voice',rate:16000,encoding:'linear'}"));
        Telecom.await("speech playing", VirtualRelayController::hasAudioIncoming);

        // Pause, new intent, resume: an activity is paused before it receives a new intent, so the
        // link arrives in that order.
        main.onActivity(a -> { // the link reaches the single-task main screen as a new intent
            Instrumentation android = InstrumentationRegistry.getInstrumentation();
            android.callActivityOnPause(a);
            android.callActivityOnNewIntent(a, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("relay://app/call/user?id=dev-2&return=relay%3A%2F%2Fwidget%2Flist")));
            android.callActivityOnResume(a);
        });
        assertEquals("dev-2", frame(server, "call_start_request_event").get("user_id").getAsString());
        Telecom.await("speech stopped", () -> !VirtualRelayController.hasAudioIncoming());
        // Telecom creates the outgoing connection, then the call screen the app started is
        // launched.
        RelayConnection call = Telecom.connect(false);
        InCallActivity screen = Telecom.launch(InCallActivity.class);
        TextView status = screen.findViewById(R.id.call_status_text_view);
        // dev-2 was announced as front desk by enableCalling, and the screen must show it as Front
        // Desk.
        assertEquals("Front Desk", Telecom.text(screen, R.id.participant_text_view));
        assertEquals("Dialing…", status.getText().toString());

        // A ringing state keeps the connection dialing and plays ringback tones.
        server.sendEvent("call_state_event", json("{state:'ringing'}"));
        Telecom.await("ringback", () -> call.getState() == Connection.STATE_DIALING
                && !ShadowToneGenerator.getPlayedTones().isEmpty());

        // An empty sdp_exchange_event asks the app for its own offer, which comes back in the ack
        // with the SdpEditor rules applied: the m-line keeps only 111 and 126 and the Opus fmtp
        // carries maxaveragebitrate=16000.
        server.sendEvent("sdp_exchange_event", new JsonObject());
        String offer = frame(server, "sdp_exchange_ack_event").get("sdp").getAsString();
        assertTrue(offer, offer.contains("m=audio 9 RTP/SAVPF 111 126") && offer.contains("maxaveragebitrate=16000"));
        // The server's answer and a connected state make the connection active and start the
        // timer.
        server.sendEvent("sdp_exchange_ack_event", Telecom.sdp());
        server.sendEvent("call_state_event", json("{state:'connected'}"));
        Telecom.await("running timer", () -> call.getState() == Connection.STATE_ACTIVE
                && status.getText().toString().matches("\\d\\d:\\d\\d"));
        // The peer connection is a private field of CallManager and its handler a private field of
        // the peer, so both are read by reflection.
        RwPeerConnection peer = ReflectionHelpers.getField(CallManager.getInstance(), "peerConnection");
        Handler peerThread = ReflectionHelpers.getField(peer, "mHandler");
        shadowOf(peerThread.getLooper()).idle(); // the peer applies the answer on its own thread: let it finish
        assertFalse("the answer applied leaves the microphone live", peer.isMuted());

        // A nack with reason ended disconnects the call and shows Call ended.
        server.sendEvent("sdp_exchange_nack_event", json("{reason:'ended'}"));
        Telecom.await("call end", () -> call.getState() == Connection.STATE_DISCONNECTED
                && "Call ended".contentEquals(status.getText()));
        // At least one media player created since enableCalling must be playing at this point.
        assertTrue(Telecom.PLAYERS.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        // Two seconds of main-looper time let the screen finish and the return link start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
        // The next started activity must view the decoded return link.
        Intent back = shadowOf(Telecom.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals("relay://widget/list", back.getDataString());
    }
}
