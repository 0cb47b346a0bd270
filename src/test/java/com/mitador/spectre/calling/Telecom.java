/*
 * Static state is shared by every call made through this helper. sBound holds the connection
 * service from the first connect until unbind, and sCalls counts requests so each connect waits
 * for one more recorded call than the last. enableCalling must run before a call, connect before
 * launch or unbind, and frame and launch both poll through await, so service intents keep flowing
 * while they wait.
 */
package com.mitador.spectre.calling;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import androidx.test.core.app.ApplicationProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.ibotserver.IbotServer;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Android's part in calls, which Robolectric leaves to the test: Telecom binds RelayConnectionService
 * and creates the requested connection there (the framework's ConnectionService.createConnection),
 * intents started for the service reach it, and started call screens are launched.
 */
final class Telecom {
    /**
     * Shadows of every MediaPlayer created after enableCalling; a copy-on-write list so tests can
     * stream it while players are added.
     */
    static final List<ShadowMediaPlayer> PLAYERS = new CopyOnWriteArrayList<>();
    /**
     * The service bound for the current call; null before the first connect and after unbind.
     */
    private static ServiceController<RelayConnectionService> sBound;
    /**
     * Number of call requests handed out so far; connect waits until the shadow has recorded at
     * least this many.
     */
    private static int sCalls;

    static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** The other side's SDP: its offer, or its answer to the app's. */
    static JsonObject sdp() {
        // An audio m-line offering Opus 111 and PCMU 0, sendrecv, used both as an offer and as an
        // answer.
        JsonObject o = new JsonObject();
        o.addProperty("sdp", "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\n"
                + "a=mid:audio\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\n");
        return o;
    }

    static String text(android.app.Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(android.app.Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Relies on Gson's lenient parsing, so test JSON can use single quotes and bare keys.
     */
    static JsonObject json(String lenient) {
        return JsonParser.parseString(lenient).getAsJsonObject();
    }

    /** The next frame of that name the app sent, while the app runs. */
    static JsonObject frame(IbotServer server, String name) {
        // A one-element array lets the lambda hand the frame back out.
        JsonObject[] f = {null};
        await(name, () -> {
            try {
                // awaitFrame is given a wait of 0, and the repeated polling is left to await,
                // which runs the app between tries.
                return (f[0] = server.awaitFrame(name, 0)) != null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return f[0];
    }

    /** A phone with RECORD_AUDIO; the server enables calling for this device and tells of dev-2. */
    static void enableCalling(IbotServer server) {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Every media source reports a 400 ms duration with no preparation delay, so players can
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Records each new player's shadow in PLAYERS for later checks.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(shadow));
        // The first status names dev-2; the second enables calling for this device.
        server.sendEvent("devmon_status_event", json("{data:{device_id:'dev-2',device_name:'front desk'}}"));
        server.sendEvent("devmon_status_event", json("{data:{device_id:'" + AppHarness.DEVICE + "',features:{calling:true}}}"));
        // Calling counts as enabled once CallManager has registered on the default EventBus.
        AppHarness.await("calling enabled", () -> EventBus.getDefault().isRegistered(CallManager.getInstance()));
    }

    /** Telecom takes the app's next call request and creates its connection. */
    static RelayConnection connect(boolean incoming) throws Exception {
        ShadowTelecomManager telecom = shadowOf(app().getSystemService(TelecomManager.class));
        // Each call waits for one more request than the last: the third connect needs three
        // recorded incoming and outgoing calls together.
        int n = ++sCalls;
        AppHarness.await("call request " + n, () -> telecom.getAllIncomingCalls().size() + telecom.getAllOutgoingCalls().size() >= n);
        // The shadow records keep the account and address in different places: an incoming call
        // has its account in the record and its address in the extras, an outgoing call the other
        // way round.
        Bundle extras = incoming ? telecom.getLastIncomingCall().extras : telecom.getLastOutgoingCall().extras;
        PhoneAccountHandle account = incoming ? telecom.getLastIncomingCall().phoneAccount
                : extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE);
        Uri address = incoming ? extras.getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS)
                : telecom.getLastOutgoingCall().address;
        // Binds the service on first use and lists it as running, as Android would while it is
        // bound.
        if (sBound == null) {
            sBound = Robolectric.buildService(RelayConnectionService.class).create();
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(app(), RelayConnectionService.class);
            shadowOf(app().getSystemService(ActivityManager.class)).setServices(List.of(running));
        }
        // createConnection is not public in ConnectionService, so it is called by reflection with
        // the id call-n, a request built from the recorded call, and whether the call is incoming.
        Method create = ConnectionService.class.getDeclaredMethod("createConnection", PhoneAccountHandle.class,
                String.class, ConnectionRequest.class, boolean.class, boolean.class);
        create.setAccessible(true);
        create.invoke(sBound.get(), account, "call-" + n, new ConnectionRequest(account, address, extras), incoming, false);
        RelayConnection connection = (RelayConnection) sBound.get().getConnection();
        // Telecom would next ask an incoming connection to show its ringing UI, so that call is
        // made here.
        if (incoming) {
            connection.onShowIncomingCallUi();
        }
        return connection;
    }

    /** Telecom unbinds once the call is removed, and the service ends. */
    static void unbind() {
        // Needs a prior connect, since sBound must be set; it unbinds and destroys the service and
        // clears the running list so the next connect binds afresh.
        sBound.unbind().destroy();
        sBound = null;
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
    }

    /** Runs the app until the condition holds, handing started service intents to the bound service. */
    static void await(String what, java.util.function.BooleanSupplier condition) {
        AppHarness.await(what, () -> {
            // Drains every started service intent on each try, but only those for
            // RelayConnectionService reach the bound service, as a start command; with nothing
            // bound they are dropped.
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
                if (sBound != null && i.getComponent().getClassName().equals(RelayConnectionService.class.getName())) {
                    sBound.withIntent(i).startCommand(0, 0);
                }
            }
            return condition.getAsBoolean();
        });
    }

    /** Launches the next started activity, of that class. */
    static <T extends android.app.Activity> T launch(Class<T> type) {
        Intent[] started = {null};
        // Waits for any started activity; the next line fails the test if it is not of the wanted
        // class.
        await(type.getSimpleName(), () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        org.junit.Assert.assertEquals(type.getName(), started[0].getComponent().getClassName());
        // Builds the activity from the very intent the app started and runs it through setup to
        // resumed.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
