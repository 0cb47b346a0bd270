/*
 * Checks the logging the app sets up at launch, and again after JS switches the environment to QA.
 * By default, the file log holds INFO and ERROR lines but no DEBUG, and Crashlytics gets INFO
 * breadcrumbs plus the error as a non-fatal. After setEnvironment("qa"), the tree list is exactly
 * DebugTree then FileLoggingTree, and DEBUG reaches both the file and logcat as ShadowLog records
 * it. Crashlytics output is read back by walking the app's files directory.
 */
package com.mitador.spectre.logging;

import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import androidx.test.core.app.ApplicationProvider;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.bridge.ReactRelayConfig;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import timber.log.Timber;

/** J1: the logs planted at the app's start, by environment. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();

    /** Contents of Crashlytics' session files whose names start so. */
    private List<String> crashlytics(String prefix) {
        // The walk stream must be closed, so try-with-resources. A file counts if its path
        // contains "crashlytics" and its own name starts with the prefix; IOExceptions are
        // rethrown unchecked because the lambda cannot throw checked ones.
        try (Stream<Path> files = Files.walk(ctx.getFilesDir().toPath())) {
            return files.filter(p -> p.toString().contains("crashlytics") && p.getFileName().toString().startsWith(prefix))
                    .map(p -> {
                        try {
                            return new String(Files.readAllBytes(p));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void fileAndCrashlyticsAtInfoThenQaAtDebugWithLogcat() throws Exception {
        launch();
        Timber.i("info line");
        Timber.d("debug line");
        Timber.e("error line");
        String log = DebugLoggingTest.log(ctx);
        // A file line is the level, two spaces, the tag, a colon and the message; the whole log is
        // the assertion message, for reading on failure.
        assertTrue(log, log.contains("INFO  LoggingTest: info line") && log.contains("ERROR  LoggingTest: error line"));
        assertFalse(log.contains("debug line"));

        // Crashlytics: breadcrumbs from INFO, and the error as a non-fatal traced from its caller
        String frame = "\"frames\":[{\"pc\":0,\"symbol\":\"" + getClass().getName() + ".";
        // Awaited because Crashlytics writes its session files asynchronously.
        AppHarness.await("the non-fatal", () -> crashlytics("event").stream()
                .anyMatch(e -> e.contains("error line") && e.contains(frame)));
        String crumbs = String.join("", crashlytics("userlog"));
        assertTrue(crumbs, crumbs.contains("INFO/: info line") && crumbs.contains("ERROR/: error line"));
        assertFalse(crumbs.contains("debug line"));

        // QA, chosen from JS: logcat and the file at DEBUG, without Crashlytics
        module(ReactRelayConfig.class).setEnvironment("qa");
        // List equality, so both the order and the count of the planted trees are checked.
        assertEquals(List.of(Timber.DebugTree.class, FileLoggingTree.class),
                Timber.forest().stream().map(Object::getClass).collect(Collectors.toList()));
        Timber.d("qa debug line");
        assertTrue(DebugLoggingTest.log(ctx).contains("DEBUG  LoggingTest: qa debug line"));
        // ShadowLog records android.util.Log calls; the tag matches the class that logged.
        assertTrue(ShadowLog.getLogsForTag("LoggingTest").stream().anyMatch(l -> l.msg.equals("qa debug line")));
    }
}
