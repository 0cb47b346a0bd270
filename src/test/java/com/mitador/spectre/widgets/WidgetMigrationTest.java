/*
 * Writes the legacy SharedPreferences layout for three widgets, runs
 * DeviceAppWidgetProvider.Companion.migrate, and checks that each widget became a Room
 * LocationWidget row and that every old key is gone. It then catches Timber output, moves
 * MainActivity back to resumed, and expects the tracking log for app_widget_count and the value 3
 * stored in DataStore.
 */
package com.mitador.spectre.widgets;

import static com.mitador.spectre.AppHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.lifecycle.Lifecycle;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.companion.DataStoreKt;
import com.mitador.spectre.companion.MainActivity;
import com.mitador.spectre.companion.R;
import com.mitador.spectre.database.LocationWidget;
import com.mitador.spectre.database.RelayDatabase;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import timber.log.Timber;

/** F4: old widget prefs move into Room at start; the widget count is reported when it changes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetMigrationTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();

    private Integer storedCount() throws Exception {
        // runBlocking with FlowKt.first reads a single snapshot of the DataStore. The result is
        // null while widget_count has never been written.
        Preferences prefs = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> FlowKt.first(DataStoreKt.getDataStore(ctx).getData(), cont));
        return prefs.get(PreferencesKeys.intKey("widget_count"));
    }

    @Test
    public void oldWidgetPrefsMigrateAndCountIsReported() throws Exception {
        List<String> logs = new CopyOnWriteArrayList<>();
        // Records every message logged through Timber, whatever its priority.
        Timber.plant(new Timber.Tree() {
            @Override protected void log(int priority, String tag, String message, Throwable t) { logs.add(message); }
        });
        ActivityScenario<MainActivity> main = AppHarness.launch();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // The ids come from the shadow: two text widgets and one map widget.
        int[] text = widgets.createWidgets(TextLocationWidgetProvider.class, R.layout.widget_location_text_only, 2);
        int map = widgets.createWidget(MapLocationWidgetProvider.class, R.layout.widget_location_map);
        // The old list was not kept in ascending order.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Legacy layout: widget_ids holds a comma-separated list of ids, and each widget_id_<id>
        // key holds a device id. commit writes synchronously, so migrate sees the values.
        prefs.edit().putString("widget_ids", map + "," + text[0] + "," + text[1])
                .putString("widget_id_" + map, "dev-m").putString("widget_id_" + text[0], "dev-a")
                .putString("widget_id_" + text[1], "dev-b").commit();

        DeviceAppWidgetProvider.Companion.migrate(ctx);
        // Migration runs asynchronously; removing widget_ids is taken as the sign that it has
        // finished.
        await("migration", () -> !prefs.contains("widget_ids"));
        String[] expected = {"Map dev-m", "Text dev-a", "Text dev-b"};
        int[] ids = {map, text[0], text[1]};
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            // Each lookup runs on its own thread, because Room refuses queries on the main thread.
            LocationWidget w = Executors.newSingleThreadExecutor().submit(
                    () -> RelayDatabase.Companion.getDatabase(ctx).locationWidgetDao().getWidget(id)).get();
            // expected follows the ids array rather than the stored list, so the rows must match
            // regardless of the old order, for example "Map dev-m" for the map widget.
            assertEquals(expected[i], w.getType() + " " + w.getDeviceId());
            assertFalse(prefs.contains("widget_id_" + id));
        }

        // Back on the main screen the changed count is sent and kept.
        logs.clear();
        // Pausing and then resuming runs onResume again, where the changed count is detected.
        main.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED);
        // The count goes from unset to 3, so the tracking event must be logged.
        await("app_widget_count", () -> logs.contains("Tracking event: app_widget_count"));
        await("count kept", () -> {
            try {
                // Calling equals on 3 handles a null read without throwing.
                return Integer.valueOf(3).equals(storedCount());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
