/*
 * Shared test harness that runs the app under Robolectric against a local iBot server. server()
 * starts that server once per JVM, and launch() runs the startup providers before starting
 * MainActivity. After that, module() reaches the app's native modules through the current React
 * context, and login() authenticates and opens the bot socket. Every event the app emits to JS
 * collects in EVENTS from class load on. await() polls a condition while draining the paused main
 * looper, so work that background threads post there can run.
 */
package com.mitador.spectre;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import androidx.startup.InitializationProvider;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSEventListeners;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.google.firebase.provider.FirebaseInitProvider;
import com.mitador.spectre.bridge.BotController;
import com.mitador.spectre.companion.MainActivity;
import com.mitador.spectre.ibotserver.IbotServer;
import com.mitador.spectre.util.RelayConfig;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

/**
 * Runs the app as Android and the JS side would, against the iBot replacement on 127.0.0.1:443
 * (the app's hosts setting carries no port; each test JVM has a network namespace of its own,
 * see app/netns/bin/java). Each test class runs in a JVM of its own (surefire
 * reuseForks=false), as the app's singletons keep the first Application they are given.
 */
public final class AppHarness {
    /**
     * These are the ids that login() hands to initBotConnection, and that tests later read back
     * from stored analytics attributes.
     */
    public static final String SUBSCRIBER = "sub-1", DEVICE = "dev-1";
    /** How long a wait may take: a loaded two-core machine meets it. */
    public static final long WAIT_MS = 60_000;
    /**
     * Per-JVM singletons. They are touched only inside synchronized methods, so every test in a
     * class shares one server, and the providers run once.
     */
    private static IbotServer sServer;
    private static boolean sStarted;

    /** One event the app emitted to JS. */
    public static final class JsEvent {
        public final String name;
        public final Object data;
        /**
         * Only the JS listener below builds events, one per emit.
         */
        JsEvent(String name, Object data) { this.name = name; this.data = data; }
        @Override public String toString() { return name + " " + data; }
    }

    /** Every event emitted to JS since the harness was loaded. */
    public static final List<JsEvent> EVENTS = new CopyOnWriteArrayList<>();

    /** The JS side's listener that fills EVENTS; removing it plays "JS isn't running". */
    public static final JSEventListeners.Listener JS = (name, data) -> EVENTS.add(new JsEvent(name, data));

    static {
        // Registered when the class loads, before any test body runs, so even events emitted
        // during launch() land in EVENTS. The list is copy-on-write because app threads append
        // while the test thread scans it.
        JSEventListeners.add(JS);
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private AppHarness() {
    }

    /**
     * The first caller starts the server, and later callers get the same one. synchronized stops
     * two callers from both binding the port.
     */
    public static synchronized IbotServer server() throws Exception {
        if (sServer == null) {
            sServer = new IbotServer().start(443);
        }
        return sServer;
    }

    /** Starts MainActivity as the launcher would; the app's native modules exist once it returns. */
    public static ActivityScenario<MainActivity> launch() {
        // The providers must run before the activity starts, as on a device, where providers come
        // before any activity.
        startup();
        ActivityScenario<MainActivity> scenario = ActivityScenario.launch(MainActivity.class);
        // Drains what the launch posted to the main looper, so the React context that module()
        // dereferences is current by the time this returns.
        idle();
        return scenario;
    }

    /**
     * Runs the manifest's androidx.startup provider (WorkManager, the process lifecycle) and
     * Firebase's init provider as Android does at the app's start, which Robolectric doesn't.
     */
    public static synchronized void startup() {
        if (!sStarted) {
            Robolectric.setupContentProvider(InitializationProvider.class);
            Robolectric.setupContentProvider(FirebaseInitProvider.class);
            sStarted = true;
        }
    }

    public static ReactContext reactContext() {
        ReactApplication app = ApplicationProvider.getApplicationContext();
        // getCurrentReactContext has no context until the React instance has built one, so call
        // this only after launch().
        return app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    public static <T extends NativeModule> T module(Class<T> type) {
        return reactContext().getNativeModule(type);
    }

    /**
     * Logs in with tokens the server issued and opens the bot link, as the JS side does; returns
     * once the server holds its end too, so what it sends next reaches the app.
     */
    public static IbotServer.Tokens login(IbotServer server) throws Exception {
        // The server is set to accept the app's own client id and secret, read from RelayConfig's
        // environment, so the app's token requests pass.
        server.setClientCredentials(RelayConfig.env("AUTH_CLIENT_ID"), RelayConfig.env("AUTH_CLIENT_SECRET"));
        IbotServer.Tokens tokens = server.issueTokens(SUBSCRIBER);
        BotController bot = module(BotController.class);
        // The promise from initAuth is not waited on. Only the session promise below is checked.
        bot.initAuth(tokens.accessToken, tokens.refreshToken, new JsPromise());
        JsPromise session = new JsPromise();
        bot.initBotConnection("127.0.0.1", DEVICE, "", SUBSCRIBER, "", session);
        // A rejected session leaves value null and fails here. The message shows the promise's
        // code and error.
        assertNotNull(session.toString(), session.await());
        // The JS event and the server-side socket are both awaited, because each end notices the
        // open on its own thread.
        awaitEvent("virtual_spectre_socket_opened");
        assertTrue("the server holds its end of the socket", server.awaitSocket(WAIT_MS));
        return tokens;
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    public static void await(String what, BooleanSupplier condition) {
        // The deadline is fixed once, so WAIT_MS bounds the whole wait however many passes it
        // takes.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each pass runs what is due on the paused main looper, then sleeps 10 ms to give
            // background threads time. An interrupt fails the test.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static JsEvent awaitEvent(String name) {
        // last() is read again after the wait because the condition only tests for presence.
        await("JS event " + name + " in " + EVENTS, () -> last(name) != null);
        return last(name);
    }

    public static JsEvent last(String name) {
        // The scan runs from the end, so the newest event of that name wins. An older event with
        // the same name makes awaitEvent return at once, which is why a repeated event has to be
        // counted instead.
        for (int i = EVENTS.size() - 1; i >= 0; i--) {
            if (EVENTS.get(i).name.equals(name)) return EVENTS.get(i);
        }
        return null;
    }

    public static void idle() {
        // Runs every task that is due on the main looper now, on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JS side's end of a promise. */
    public static final class JsPromise implements Promise {
        /**
         * The fields are volatile because the app may settle the promise on its own thread while
         * await() polls on the test thread.
         */
        private volatile boolean settled;
        public volatile Object value;
        public volatile String code;
        public volatile Throwable error;

        @Override public void resolve(Object v) { value = v; settled = true; }
        /**
         * The message is wrapped in a plain Exception, so error.getMessage() carries it.
         * reject(Throwable) leaves code null.
         */
        @Override public void reject(String c, String message) { code = c; error = new Exception(message); settled = true; }
        @Override public void reject(Throwable t) { error = t; settled = true; }

        /** Waits until settled and returns the resolved value (null when rejected). */
        public Object await() {
            AppHarness.await("promise", () -> settled);
            // A rejected promise returns null here, so callers that need the reason read code or
            // error.
            return value;
        }

        @Override public String toString() { return "JsPromise{" + value + ", " + code + ", " + error + "}"; }
    }
}
