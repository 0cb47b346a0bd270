/*
 * Runs one Robolectric pass through both location widgets against a local IbotServer: it creates a
 * map widget and a text widget, checks the setup screen while logged out, then logs in and feeds
 * device status events and locations. Each widget is configured through its setup activity, and
 * its drawn views are read back through ShadowAppWidgetManager. The test then taps the map widget,
 * runs WidgetLocationWorker by hand, logs out and logs in again. The helpers share the server
 * field, set at the start of the test, and the IO thread, which keeps Room reads off the test's
 * main thread, where Room refuses queries by default.
 */
package com.mitador.spectre.widgets;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BlendModeColorFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonParser;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.bridge.BotController;
import com.mitador.spectre.companion.MainActivity;
import com.mitador.spectre.companion.R;
import com.mitador.spectre.database.RelayDatabase;
import com.mitador.spectre.database.RelayDevice;
import com.mitador.spectre.ibotserver.IbotServer;
import com.mitador.spectre.util.DeviceUtils;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** F1-F4: setup screens, both widgets drawn from the server, the worker, logout and login. */
@RunWith(RobolectricTestRunner.class)
public class LocationWidgetTest {
    /**
     * One static thread shared by every Room read and by the hand-built worker, so their tasks run
     * one at a time in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * createWidget and getViewFor both go through this shadow, which keeps the view inflated from
     * each widget's latest update.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    private IbotServer server;

    /** Polls while the main looper's clock runs on (frames, posted map callbacks). */
    private static void await(String what, BooleanSupplier condition) {
        AppHarness.await(what, () -> {
            // Each poll moves the paused main looper on by 20 ms, so that posted callbacks and
            // frames run before the condition is checked again; without this step nothing queued
            // on the main thread would progress while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private <T> T io(java.util.concurrent.Callable<T> c) {
        try {
            // Blocks until the IO thread has run c; any failure, including an exception thrown by
            // c itself, is rethrown as an AssertionError so the test fails with the cause
            // attached.
            return IO.submit(c).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The server reports a device; waits until Room names it so. */
    private void devmon(String name, String id, String fields, String shownName) {
        // Builds {"name": name, "data": {"device_id": id, fields}}, so fields must be JSON members
        // without braces, such as "\"color\":\"mint\"", and id must not contain a quote.
        // sendEvent's result (false when no app socket is open) is not checked, so a missing
        // socket only shows up as the wait below timing out.
        server.sendEvent(name, JsonParser.parseString("{\"data\":{\"device_id\":\"" + id + "\"," + fields + "}}").getAsJsonObject());
        await(id + " is " + shownName, () -> {
            // The row is read again on IO at every poll. The wait passes only when
            // DeviceUtils.getDeviceName gives shownName, for example "Relay Front Desk" for a
            // device_name of "relay:front desk".
            RelayDevice d = io(() -> RelayDatabase.Companion.getDatabase(ctx).relayDeviceDao().getDevice(id));
            return d != null && shownName.equals(DeviceUtils.getDeviceName(d));
        });
    }

    private View view(int widgetId, int viewId) {
        // The view is looked up again on every call, so a later widget update is seen by the next
        // read.
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) view(widgetId, viewId)).getText());
    }

    private void awaitText(int widgetId, int viewId, String want) {
        await("widget " + widgetId + " shows " + want, () -> want.equals(text(widgetId, viewId)));
    }

    /**
     * Depth-first, pre-order search: v itself if it matches, otherwise the first match among its
     * children in order, or null. For a view that is not a ViewGroup the loop never runs.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the setup screen as the launcher does, searches, and taps the one device found. */
    private void configure(Class<? extends SelectDeviceActivity> type, int widgetId, String query) {
        // Launched for a result so that the code and the intent the activity sets when it finishes
        // can be read afterwards; the widget id extra is the one a launcher's configure intent
        // carries.
        ActivityScenario<SelectDeviceActivity> scenario = ActivityScenario.launchActivityForResult(
                new Intent(ctx, type).putExtra(EXTRA_APPWIDGET_ID, widgetId));
        // A one-element array lets the lambda hand the activity out, since a lambda cannot assign
        // a local variable.
        SelectDeviceActivity[] activity = new SelectDeviceActivity[1];
        scenario.onActivity(a -> activity[0] = a);
        RecyclerView list = activity[0].findViewById(R.id.recyclerView);
        // Exactly two rows are expected, one for each device reported beforehand, so configure
        // must run after both devmon calls.
        await("both devices listed", () -> list.getChildCount() == 2);
        // Each row's icon keeps its own device's colour.
        Set<Integer> tints = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            // Takes the first ImageView found in each row; the cast fails unless its drawable's
            // filter is a BlendModeColorFilter.
            tints.add(((BlendModeColorFilter) find(list.getChildAt(i), ImageView.class).getDrawable().getColorFilter()).getColor());
        }
        // Comparing sets requires two different tints, matching the colors sent in the devmon
        // events.
        assertEquals(Set.of(ctx.getColor(R.color.mint), ctx.getColor(R.color.brick)), tints);
        // Passing false only changes the query text without submitting it; the query must leave
        // exactly one row.
        find(activity[0].getWindow().getDecorView(), SearchView.class).setQuery(query, false);
        await("search for " + query, () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        await("setup finished", activity[0]::isFinishing);
        assertEquals(Activity.RESULT_OK, scenario.getResult().getResultCode());
        // 0 is the default when the extra is missing, so this also checks that the result echoes
        // the widget id.
        assertEquals(widgetId, scenario.getResult().getResultData().getIntExtra(EXTRA_APPWIDGET_ID, 0));
    }

    /** Runs the periodic refresh once, as WorkManager would. */
    private void runWorker() throws Exception {
        // IO serves both as the background executor and as the backing of the task executor; the
        // work id is random and the worker gets no input data and no tags.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, IO, new WorkManagerTaskExecutor(IO),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        // startWork is called directly, bypassing WorkManager's scheduling, and the future is
        // polled while the looper advances.
        Future<ListenableWorker.Result> work = new WidgetLocationWorker(ctx, params).startWork();
        await("worker", work::isDone);
        // Only a success carrying empty output data passes this check.
        assertEquals(ListenableWorker.Result.success(), work.get());
    }

    private boolean workIs(WorkInfo.State state) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosByTag(WidgetLocationWorker.TAG).get();
        // An empty list gives false, and so does a list where no work with the tag is in that
        // state.
        return !infos.isEmpty() && infos.stream().anyMatch(i -> i.getState() == state);
    }

    @Test
    public void setupDrawRefreshLogoutAndLogin() throws Exception {
        server = AppHarness.server();
        AppHarness.launch();
        int mapId = widgets.createWidget(MapLocationWidgetProvider.class, R.layout.widget_location_map);
        // A portrait launcher gives min width by max height (dp).
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
        // Set before the text widget exists, so only the map widget carries size options.
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(mapId, size);
        int textId = widgets.createWidget(TextLocationWidgetProvider.class, R.layout.widget_location_text_only);

        // Logged out, the setup screen only asks to log in.
        ActivityScenario.launch(new Intent(ctx, MapLocationConfigureActivity.class).putExtra(EXTRA_APPWIDGET_ID, mapId))
                .onActivity(a -> assertEquals(View.VISIBLE, a.findViewById(R.id.loginToContinueView).getVisibility()))
                .close();

        // devmon needs an open app socket, so it can only run after login.
        AppHarness.login(server);
        devmon("devmon_status_event", "dev-2", "\"device_name\":\"relay:front desk\",\"color\":\"mint\"", "Relay Front Desk");
        devmon("devmon_status_event", "dev-3", "\"device_name\":\"relay:van\",\"color\":\"brick\"", "Relay Van");
        // dev-2 gets an address and an indoor best match; dev-3 gets bare coordinates, which
        // exercises the text widget's fallback.
        server.setDeviceLocation("dev-2", JsonParser.parseString("{\"lat\":40.7,\"long\":-74.0,\"address\":\"1 Main St\","
                + "\"indoor_position\":{\"best_match\":[\"lobby\"]}}").getAsJsonObject());
        server.setDeviceLocation("dev-3", JsonParser.parseString("{\"lat\":1.5,\"long\":2.5}").getAsJsonObject());

        // The map widget for dev-2: name, time, address, indoor location over the map.
        configure(MapLocationConfigureActivity.class, mapId, "2");
        // Waits on the address; the other fields are then read once, without polling.
        awaitText(mapId, R.id.addressTextView, "1 Main St");
        assertEquals("Relay Front Desk", text(mapId, R.id.nameTextView));
        // Only the shape is checked, such as "Jan 5, 3:07 PM", because the value depends on the
        // clock.
        assertTrue(text(mapId, R.id.dateTextView).matches("[A-Z][a-z]{2} \\d+, \\d+:\\d\\d [AP]M"));
        // The best match "lobby" is shown capitalised, followed by the best-match label.
        assertEquals("Lobby - " + ctx.getString(R.string.best_indoor_match), text(mapId, R.id.indoorLocationTextView));
        assertNotNull(((ImageView) view(mapId, R.id.imageView)).getDrawable());
        // Configuring a widget has scheduled the periodic refresh.
        assertTrue(workIs(WorkInfo.State.ENQUEUED));

        // The text widget for dev-3, which has coordinates only.
        configure(TextLocationConfigureActivity.class, textId, "3");
        // With no address in the location, the widget shows the coordinates instead.
        awaitText(textId, R.id.addressTextView, "Latitude: 1.5, Longitude: 2.5");
        assertEquals("Relay Van", text(textId, R.id.nameTextView));
        assertEquals(View.GONE, view(textId, R.id.indoorLocationTextView).getVisibility());

        // A tap opens the main screen with the widget's link, which JS gets.
        view(mapId, R.id.widget_container).performClick();
        Intent tap = null;
        // Drains every started activity and keeps only the last one, so earlier starts are not
        // mistaken for the tap.
        for (Intent i; (i = shadowOf((Application) ctx).getNextStartedActivity()) != null; ) tap = i;
        assertEquals("relay://widget/map?id=dev-2", tap.getDataString());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityScenario.launch(tap);
        // Launching MainActivity with that intent must hand the same link to JS as the url of a
        // "widget-clicked" event.
        assertEquals("relay://widget/map?id=dev-2", ((ReadableMap) AppHarness.awaitEvent("widget-clicked").data).getString("url"));

        // A status update re-inserts the device; the worker redraws every widget.
        devmon("devmon_status_update_event", "dev-2", "\"device_label\":\"Desk\"", "Desk");
        // The new address is served right away, but the widget only shows it after the worker
        // runs.
        server.setDeviceLocation("dev-2", 40.7, -74.0, "2 Elm St");
        runWorker();
        awaitText(mapId, R.id.addressTextView, "2 Elm St");
        assertEquals("Desk", text(mapId, R.id.nameTextView));

        // Logout shows the login message and cancels the refresh.
        AppHarness.module(BotController.class).logout();
        awaitText(mapId, R.id.loginTextView, ctx.getString(R.string.login_to_continue));
        awaitText(textId, R.id.loginTextView, ctx.getString(R.string.login_to_continue));
        // The refresh must be cancelled and no longer enqueued.
        assertTrue(workIs(WorkInfo.State.CANCELLED) && !workIs(WorkInfo.State.ENQUEUED));

        // Login again: the widgets keep their rows; the device is unknown until the server reports it.
        AppHarness.await("the server let go of the old socket", () -> server.openSockets() == 0);
        // Drops the events recorded so far, so waits after the new login cannot match earlier
        // ones.
        AppHarness.EVENTS.clear();
        AppHarness.login(server);
        // dev-2 has no device row yet after the new login, so the widget shows the "not available"
        // message.
        awaitText(mapId, R.id.loginTextView, ctx.getString(R.string.device_not_available));
        devmon("devmon_status_event", "dev-2", "\"device_name\":\"relay:front desk\"", "Relay Front Desk");
        runWorker();
        awaitText(mapId, R.id.nameTextView, "Relay Front Desk");
        // Both widget rows survived logout and login.
        assertEquals(2, (int) io(() -> RelayDatabase.Companion.getDatabase(ctx).locationWidgetDao().getCount()));
    }
}
