/*
 * Creates relay_database by hand with user version 1, then opens it through RelayDatabase and
 * counts location widgets. The count must be 0, with no exception: the older database is rebuilt.
 * A plain Application is used so that app startup doesn't open the database before the old file is
 * in place.
 */
package com.mitador.spectre.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import androidx.test.core.app.ApplicationProvider;
import com.mitador.spectre.database.RelayDatabase;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** G1's Room store on a device that still has the first schema version's database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OldDatabaseTest {
    @Test
    public void anOlderDatabaseIsRebuiltNotACrash() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        // The databases directory may not exist yet, and openOrCreateDatabase creates only the
        // file.
        ctx.getDatabasePath("relay_database").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("relay_database"), null);
        // setVersion sets SQLite's user_version, the number Room reads as the schema version.
        old.setVersion(1);
        old.close();
        // Run on another thread because Room rejects queries on the main thread; a count of 0
        // shows the rebuilt table exists and is empty.
        assertEquals(0, (int) Executors.newSingleThreadExecutor().submit(
                () -> RelayDatabase.Companion.getDatabase(ctx).locationWidgetDao().getCount()).get());
    }
}
