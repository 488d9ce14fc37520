package io.github.garreria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;

import io.github.garreria.stubs.TelemetryServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Anonymous diagnostics shared from the drawer, posted to the telemetry endpoint's replacement. */
@RunWith(RobolectricTestRunner.class)
public class ExaltTelemetryTest {
    /** A native crash of an earlier run, as the crash buffer holds it. */
    private static final String CRASH = "2027-01-02 08:22:32.120 F/DEBUG   ( 4321): pid: 4321, tid: 4330, name: GLThread"
            + "  >>> io.github.exaltds <<<\n"
            + "2027-01-02 08:22:32.121 F/DEBUG   ( 4321): signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n"
            + "2027-01-02 08:22:32.122 F/DEBUG   ( 4321):     #00 pc 000000000001a2c0  /data/app/~~q/io.github.exaltds-1/"
            + "lib/arm64/libgarreria_android.so (nativeRun+64)\n";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Path crashes = Path.of(System.getenv("LOGCAT_DIR"), "crash");
    private final File queue = new File(app.getFilesDir(), "telemetry_queue");
    private TelemetryServer server;
    private ActivityController<Game> controller;

    @Before
    public void play() throws Exception {
        Files.writeString(crashes, CRASH);
        server = TelemetryServer.start(setting("telemetry_url"), setting("telemetry_key"),
                Files.createTempDirectory("reports").toFile());
        controller = InGame.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        Files.delete(crashes);
    }

    private String setting(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** Ticks "Share anonymous diagnostics" in the drawer. */
    private void share() {
        Drawer.tapRow(controller.get(), "Share anonymous diagnostics");
    }

    @Test
    public void theCrashAndTheFrameTimesArePosted() throws Exception {
        Exalt.prefs(app).edit().putString("telemetry_crash", "2026-12-31 23:59:59.999").commit();  // sent last year
        share();
        InGame.until(() -> server.reports().size() == 1);
        JSONObject crash = server.reports().get(0).getJSONObject("crash");
        assertEquals("SIGSEGV", crash.getString("signal"));
        assertEquals("libgarreria_android.so+0x1a2c0", crash.getString("frame0"));
        // The game runs on with the drawer closed. Its frame times are sampled every 2 s of the main
        // clock, here every 2 s of real time too, from the first sample on: 12 s of frames.
        Drawer.key(controller.get(), KeyEvent.KEYCODE_BUTTON_MODE);
        for (int i = 0; i < 7; i++) {
            if (i > 0) Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        controller.pause();
        InGame.until(() -> server.reports().size() == 2);
        JSONObject perf = server.reports().get(1).getJSONObject("perf");
        assertTrue(perf.toString(), perf.getLong("seconds") >= 10 && perf.getDouble("fps_avg") > 0);
    }

    @Test
    public void aReportIsKeptOnAServerErrorAndDroppedWhenRefused() throws Exception {
        server.status(503);
        share();
        InGame.until(() -> server.answered() == 1);
        assertEquals(1, queue.list().length);
        // Leaving the game sends what is queued.
        server.status(400);
        controller.pause();
        InGame.until(() -> server.answered() == 2 && queue.list().length == 0);
        assertEquals(0, server.reports().size());
    }
}
