/*
 * Drives the debug-logging window end to end: BotController calls, made as JS would, switch it on,
 * and the file log then takes DEBUG lines. Each DebugLoggingWorker run is pulled forward by hand
 * so the test can check two log uploads to the stub server, after which the window closes itself.
 * The helpers read the latest log file, find a worker's one enqueued run in WorkManager, and start
 * that run once its JobScheduler job shows the expected delay. Order matters: each run must be
 * found with pending() before runWhenDue, and the second run only exists after the first has run.
 */
package com.mitador.spectre.logging;

import static com.mitador.spectre.AppHarness.launch;
import static com.mitador.spectre.AppHarness.login;
import static com.mitador.spectre.AppHarness.module;
import static com.mitador.spectre.AppHarness.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import com.mitador.spectre.AppHarness;
import com.mitador.spectre.AppHarness.JsPromise;
import com.mitador.spectre.bridge.BotController;
import com.mitador.spectre.ibotserver.IbotServer;
import com.mitador.spectre.workers.DebugLoggingWorker;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import timber.log.Timber;

/** J2: the debug-logging window as JS switches it, its worker runs and the log uploads. */
@RunWith(RobolectricTestRunner.class)
public class DebugLoggingTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();

    /**
     * Reads the whole of files/logs/relay-log-latest.txt as one string, and throws if the file is
     * not there yet. It is public and static so LoggingTest can read the same file.
     */
    public static String log(Context ctx) throws Exception {
        return new String(Files.readAllBytes(new File(ctx.getFilesDir(), "logs/relay-log-latest.txt").toPath()));
    }

    private static boolean enabled(BotController bot) {
        JsPromise p = new JsPromise();
        // The bridge answers through a promise; await blocks until it resolves, and the cast
        // assumes it resolves with a Boolean.
        bot.isDebugLoggingEnabled(p);
        return (Boolean) p.await();
    }

    private WorkInfo.State state(WorkInfo w) {
        try {
            // Re-reads the work by id because the WorkInfo passed in keeps the state it had when
            // it was fetched. Checked exceptions from the future become an AssertionError so that
            // callers inside lambdas can fail the test.
            return WorkManager.getInstance(ctx).getWorkInfoById(w.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The one run of that worker waiting in WorkManager. */
    private WorkInfo pending(Class<?> worker) {
        // A one-element array, because the lambda cannot assign a local; if several runs are
        // ENQUEUED, the last one listed wins.
        WorkInfo[] found = new WorkInfo[1];
        AppHarness.await("a pending " + worker, () -> {
            try {
                // Runs are looked up by a tag equal to the worker's class name.
                for (WorkInfo w : WorkManager.getInstance(ctx).getWorkInfosByTag(worker.getName()).get()) {
                    if (w.getState() == WorkInfo.State.ENQUEUED) found[0] = w;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // AppHarness.await polls this until it is true, so a run enqueued asynchronously is
            // still found.
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Plays Android's job scheduler once the delay has passed: the job WorkManager gave it must
     * wait that long; then its work starts as SystemJobService would start it. (WorkManager's
     * in-process scheduler holds delayed work on the main looper's clock, which the test doesn't
     * move hours on; work without a delay, such as the log upload, it starts at once.)
     */
    private void runWhenDue(WorkInfo work, long hours) {
        String id = work.getId().toString();
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // The job is matched on the work spec id that WorkManager stores in the job's extras;
        // get() throws if no job carries it.
        JobInfo job = js.getAllPendingJobs().stream()
                .filter(j -> id.equals(j.getExtras().getString("EXTRA_WORK_SPEC_ID"))).findFirst().get();
        // The delay may be off by a minute either way: for 4 hours the job's minimum latency must
        // be within 14,400,000 ± 60,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(hours), job.getMinLatencyMillis(), 60_000);
        // Starts the work at once, without waiting for the delay the job holds.
        WorkManagerImpl.getInstance(ctx).startWork(id);
    }

    /** The upload's bytes are a zip of files/logs, each entry as the file began then. */
    private void assertUploadIsTheLogs(byte[] zip, String line) throws Exception {
        boolean seen = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry is checked against the file of the same name under files/logs.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] entry = in.readAllBytes();
                byte[] file = Files.readAllBytes(new File(ctx.getFilesDir(), "logs/" + e.getName()).toPath());
                // Only the first entry.length bytes of the file are compared, because logging goes
                // on after zipping. For example, a 500-byte entry against a file that has grown to
                // 620 bytes is compared with the file's first 500 bytes.
                assertArrayEquals(e.getName(), entry, Arrays.copyOf(file, entry.length));
                seen |= new String(entry).contains(line);
            }
        }
        // At least one entry must hold the line, whichever file it landed in.
        assertTrue(seen);
    }

    @Test
    public void windowUploadsTheLogTwiceThenEndsAndDisablingCancels() throws Exception {
        IbotServer server = server();
        launch();
        login(server);
        BotController bot = module(BotController.class);

        // Logged before the window opens, so this DEBUG line must not reach the file.
        Timber.d("debug line before");
        bot.enableDebugLogging(true);
        assertTrue(enabled(bot));
        Timber.d("debug line during");
        assertFalse(log(ctx).contains("debug line before"));
        assertTrue(log(ctx).contains("debug line during"));

        // 4 h later: the first pull uploads the logs and schedules the last run 20 h on
        runWhenDue(pending(DebugLoggingWorker.class), 4);
        // The upload is awaited because the worker runs on its own thread; uploads are keyed by
        // their storage path.
        AppHarness.await("an upload", () -> server.uploads().size() == 1);
        Map.Entry<String, byte[]> up = server.uploads().entrySet().iterator().next();
        // The path must carry this subscriber and this device; the part after the device is not
        // checked.
        assertTrue(up.getKey(), up.getKey().startsWith(
                "device_analytics/service_line/" + AppHarness.SUBSCRIBER + "/relay_app_logs/" + AppHarness.DEVICE + "-"));
        assertUploadIsTheLogs(up.getValue(), "debug line during");
        // One run in, the window is still open.
        assertTrue(enabled(bot));

        runWhenDue(pending(DebugLoggingWorker.class), 20);
        AppHarness.await("a second upload", () -> server.uploads().size() == 2);
        // The second run turns logging off asynchronously, so the state is polled.
        AppHarness.await("debug logging off", () -> !enabled(bot));
        Timber.d("debug line after");
        assertFalse(log(ctx).contains("debug line after"));

        // Switched off from JS, the scheduled run is cancelled
        bot.enableDebugLogging(true);
        // The new run is captured before disabling, so its state can still be read once it is
        // cancelled.
        WorkInfo next = pending(DebugLoggingWorker.class);
        bot.enableDebugLogging(false);
        assertFalse(enabled(bot));
        // Polled through state(), which re-reads the run by id.
        AppHarness.await("the run cancelled", () -> state(next) == WorkInfo.State.CANCELLED);
    }
}
