/*
 * Checks that when the game starts after a native crash recorded by the system, a text log and the
 * crash's trace are saved to Download/exaltds_logs, and a toast names the log. The first start
 * only creates the fault_asked mark in the files folder. An exit record added after that for the
 * ":game" process is reported on the next start. The record is faked through the shadow
 * ActivityManager, with its trace given as a byte stream.
 */
package io.github.garreria.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowToast;

/** The log saved to Downloads when the game starts after a crash, hang or kill. */
@RunWith(RobolectricTestRunner.class)
public class ExaltLogExporterTest {
    @Test
    public void aNativeCrashSinceTheLastRunIsSavedWithTheLogAndItsTombstone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File logs = new File(Environment.getExternalStorageDirectory(), "Download/exaltds_logs");
        File mark = new File(app.getFilesDir(), "fault_asked");
        // The first run only sets the mark: nothing from before it is reported.
        InGame.start();
        InGame.until(mark::isFile);
        assertFalse(logs.exists());

        // The timestamp is one millisecond past now so the record is newer than the mark the first
        // run left behind.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder
                .newBuilder().setProcessName(app.getPackageName() + ":game").setTimestamp(System.currentTimeMillis() + 1)
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setStatus(11)
                .setTraceInputStream(new ByteArrayInputStream(new byte[] {8, 1})).build());
        InGame.start(InGame.ID);
        // Two files are expected: the .txt log and its .tombstone.pb.
        InGame.until(() -> logs.list() != null && logs.list().length == 2);
        // Filtering on .txt picks the log out of the pair.
        File[] saved = logs.listFiles((dir, name) -> name.endsWith(".txt"));
        assertEquals("The game closed unexpectedly. Log saved to Download/exaltds_logs/" + saved[0].getName(),
                ShadowToast.getTextOfLatestToast());
        String log = new String(Files.readAllBytes(saved[0].toPath()));
        assertTrue(log, saved[0].getName().startsWith("exaltds_crash_"));
        assertTrue(log, log.contains("Reason: The game crashed (native) at "));
        // The app's own log, read through logcat, holds what the check logged before saving.
        assertTrue(log, log.contains("E/Garreria: Previous run: The game crashed (native)"));
        // The tombstone shares the log's name, with .txt swapped for .tombstone.pb, and holds the
        // trace stream byte for byte.
        assertArrayEquals(new byte[] {8, 1}, Files.readAllBytes(
                new File(logs, saved[0].getName().replace(".txt", ".tombstone.pb")).toPath()));
    }
}
