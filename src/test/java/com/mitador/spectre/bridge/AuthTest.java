/*
 * Walks one logged-in session through reading the stored tokens, a refresh, pushing ids, and a
 * session request whose expired token is refreshed and retried. It then covers a session the
 * server refuses and a refresh the server refuses, and finally checks that logout clears the
 * socket, the ids and the tokens. Each promise-based call is made through call(), which waits
 * until the promise settles.
 */
package com.mitador.spectre.bridge;

import static com.mitador.spectre.AppHarness.SUBSCRIBER;
import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import androidx.test.core.app.ApplicationProvider;
import com.facebook.react.bridge.ReadableMap;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.AppHarness.JsPromise;
import com.mitador.spectre.auth.HTTPException;
import com.mitador.spectre.auth.TokenVendingMachine;
import com.mitador.spectre.ibot.Bot;
import com.mitador.spectre.ibotserver.IbotServer;
import com.mitador.spectre.util.RelayAppUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B2: tokens, refresh, ids and logout; the error paths of the session request. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void tokensRefreshRetryRefusalsAndLogout() throws Exception {
        IbotServer server = server();
        launch();
        IbotServer.Tokens tokens = login(server);
        BotController bot = module(BotController.class);

        ReadableMap stored = (ReadableMap) call(p -> bot.getTokens(p)).value;
        assertEquals(tokens.accessToken, stored.getString("access_token"));
        assertEquals(tokens.refreshToken, stored.getString("refresh_token"));
        ReadableMap refreshed = (ReadableMap) call(p -> bot.refreshToken(p)).value;
        // A refresh must issue a new access token.
        assertNotEquals(tokens.accessToken, refreshed.getString("access_token"));

        assertEquals(true, call(p -> bot.pushDeviceId("dev-2", p)).value);
        // The pushed device id must be readable straight away through RelayAppUtils.
        assertEquals("dev-2", RelayAppUtils.getDeviceId(context, null));
        assertEquals(true, call(p -> bot.pushSubscriberId(SUBSCRIBER, p)).value);

        // An expired access token is refreshed and the session request retried.
        server.expireAccessToken(TokenVendingMachine.getAuthToken());
        JsPromise session = call(p -> bot.initBotConnection("127.0.0.1", "dev-2", "c2", SUBSCRIBER, "", p));
        assertNotNull(session.toString(), session.value);
        // The retried request used a token that differs from the refreshed one, which shows a
        // second refresh happened.
        assertNotEquals(refreshed.getString("access_token"), TokenVendingMachine.getAuthToken());

        // A session the server refuses with 400.
        server.refuseSubscriber(SUBSCRIBER, true);
        JsPromise refused = call(p -> bot.initBotConnection("127.0.0.1", "dev-2", "c3", SUBSCRIBER, "", p));
        assertEquals("failed-session-id", refused.code);
        // Refusal is turned off again, so the next step fails only through its refresh.
        server.refuseSubscriber(SUBSCRIBER, false);

        // A refresh the server refuses leaves the request unauthorised.
        server.revokeRefreshToken(tokens.refreshToken);
        // With the refresh token revoked, the expired access token cannot be renewed, and the
        // request must fail with HTTP 401.
        server.expireAccessToken(TokenVendingMachine.getAuthToken());
        JsPromise unauthorised = call(p -> bot.initBotConnection("127.0.0.1", "dev-2", "c4", SUBSCRIBER, "", p));
        assertEquals(401, ((HTTPException) unauthorised.error).getCode());

        bot.logout();
        // Logout closes the socket asynchronously, so both the app's end and the server's end are
        // awaited.
        AppHarness.await("socket closed", () -> !Bot.isOpen() && server.openSockets() == 0);
        assertNull(RelayAppUtils.getDeviceId(context, null));
        assertNull(RelayAppUtils.getServiceLineId(context, null));
        assertFalse(TokenVendingMachine.isLoggedIn());
        // Once logged out, getTokens rejects with IllegalStateException instead of resolving.
        assertTrue(call(p -> bot.getTokens(p)).error instanceof IllegalStateException);
    }

    /**
     * Runs the call with a fresh promise and waits until it settles. It returns the promise
     * itself, so a test can read value, code or error.
     */
    private static JsPromise call(java.util.function.Consumer<JsPromise> method) {
        JsPromise promise = new JsPromise();
        method.accept(promise);
        promise.await();
        return promise;
    }
}
