/*
 * Rings two incoming calls and follows each to its end. The first comes as a bot call_start_event:
 * the connection must ring with an ongoing notification whose content intent opens
 * InboundCallActivity, the caller's SDP is answered while ringing, and the screen's end button
 * declines it with an ignored nack. The second arrives by FCM push while the app is in the
 * background and is answered from the notification's action. That answer reports a single tap to
 * the server, activates the call and starts the in-call timer.
 */
package com.mitador.spectre.calling;

import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.server;
import static com.mitador.spectre.calling.Telecom.app;
import static com.mitador.spectre.calling.Telecom.frame;
import static com.mitador.spectre.calling.Telecom.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import com.mitador.spectre.companion.R;
import com.mitador.spectre.companion.RelayFCMService;
import com.mitador.spectre.ibotserver.IbotServer;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** E2: calls coming in over the bot and by push ring, and are declined or answered. */
@RunWith(RobolectricTestRunner.class)
public class InboundCallTest {
    /**
     * The ringing notification, looked up by its fixed tag and id; null once it has been
     * cancelled.
     */
    private static Notification ringing() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification("incoming-call-tag", 1999);
    }

    @Test
    public void incomingCallsRingAndAreDeclinedOrAnswered() throws Exception {
        IbotServer server = server();
        launch();
        login(server);
        Telecom.enableCalling(server);

        server.sendEvent("call_start_event", json("{direction:'incoming',user_id:'dev-2',device_name:'Front Desk'}"));
        // Telecom creates the incoming connection, which shows its ringing UI and notification.
        RelayConnection call = Telecom.connect(true);
        assertEquals(Connection.STATE_RINGING, call.getState());
        Notification notification = ringing();
        assertNotEquals("can't be swiped away", 0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        // The screen is built from the intent saved in the notification's content intent, as a tap
        // on the notification would open it.
        InboundCallActivity screen = Robolectric.buildActivity(InboundCallActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Front Desk", Telecom.text(screen, R.id.participant_text_view));
        server.sendEvent("sdp_exchange_event", Telecom.sdp()); // the caller's offer, answered while ringing
        // The ack carries the app's SDP answer, which must start with v=0.
        assertTrue(frame(server, "sdp_exchange_ack_event").get("sdp").getAsString().startsWith("v=0"));

        screen.findViewById(R.id.end_call_button).performClick();
        // Declining sends a nack with reason ignored, then the connection disconnects as REJECTED,
        // the screen finishes and the notification is removed.
        assertEquals("ignored", frame(server, "sdp_exchange_nack_event").get("reason").getAsString());
        Telecom.await("declined", () -> call.getState() == Connection.STATE_DISCONNECTED && screen.isFinishing());
        assertEquals(DisconnectCause.REJECTED, call.getDisconnectCause().getCode());
        assertNull(ringing());
        // Unbinds so the pushed call below binds the service afresh.
        Telecom.unbind();

        // Marks the app's only process as cached, so the push is handled as arriving while the app
        // is in the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), 1, new String[] {app().getPackageName()});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of(background));
        // A push of type call_start for dev-3 is handed straight to the FCM service.
        Robolectric.setupService(RelayFCMService.class).onMessageReceived(new RemoteMessage.Builder("relay")
                .addData("type", "call_start").addData("user_id", "dev-3").addData("device_name", "Hall").build());
        RelayConnection pushed = Telecom.connect(true);
        // The notification's second action; the app reports it to the server as a single tap of
        // the action button.
        ringing().actions[1].actionIntent.send(); // Answer
        assertEquals("action_button_single_tap",
                frame(server, "device_input_event").getAsJsonArray("input_types").get(0).getAsString());
        // Answering starts the call screen, the connection becomes active, and the ringing
        // notification goes away.
        InCallActivity inCall = Telecom.launch(InCallActivity.class);
        assertEquals(Connection.STATE_ACTIVE, pushed.getState());
        assertNull(ringing());
        assertEquals("Hall", Telecom.text(inCall, R.id.participant_text_view));
        TextView status = inCall.findViewById(R.id.call_status_text_view);
        // The status text must match two digits, a colon and two digits once the timer runs.
        Telecom.await("running timer", () -> status.getText().toString().matches("\\d\\d:\\d\\d"));
    }
}
