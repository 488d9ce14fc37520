/*
 * Runs the drawer's update check against a local release server that serves a folder of releases,
 * each in a directory named after its tag. The folder holds the next build's APK and, when given,
 * a notes.md. play starts the server at the repository the updater reports and starts a game.
 * release publishes a tag into the folder, check taps the drawer row and waits for the answer, and
 * update presses the offered dialog's positive button. One test installs a release and compares it
 * byte for byte with what the install session committed. The other refuses a release whose notes
 * give no SHA-256, or one that differs from the download.
 */
package io.github.garreria.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import io.github.garreria.stubs.ReleaseServer;
import io.github.garreria.stubs.ShadowInstallSession;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** "Check for updates" in the drawer, against the release server's replacement serving the next build. */
@RunWith(RobolectricTestRunner.class)
public class ExaltUpdaterTest {
    private static final Path NEXT = Path.of("target/servers/ExaltDS-v1.1.apk");
    private final Application app = RuntimeEnvironment.getApplication();
    private File releases;
    private ReleaseServer server;
    private Game game;

    @Before
    public void play() throws Exception {
        releases = Files.createTempDirectory("releases").toFile();
        server = ReleaseServer.start(ExaltUpdater.repo(app), releases);
        // Makes the shadowed package manager report that this app may request package installs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        game = InGame.start().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Publishes the next build as release tag, with notes.md when notes is given. */
    private void release(String tag, String notes) throws Exception {
        File dir = new File(releases, tag);
        dir.mkdirs();
        Files.copy(NEXT, new File(dir, "ExaltDS-" + tag + ".apk").toPath());
        if (notes != null) Files.writeString(new File(dir, "notes.md").toPath(), notes);
    }

    /** Opens the drawer, taps "Check for updates" and waits for the toast or dialog starting with answer. */
    private void check(String answer) throws Exception {
        // Clears earlier toasts, so an answer left by a previous check can't be taken for this
        // one's.
        ShadowToast.reset();
        Drawer.tapRow(game, "Check for updates");
        Drawer.until(answer);
    }

    @Test
    public void theNewestReleaseIsDownloadedAndInstalled() throws Exception {
        release("v1.1", null);
        check("EmblemDS v1.1 is available");
        update();
        InGame.until(() -> "1.1".equals(ExaltUpdater.currentVersion(app)));
        assertArrayEquals(Files.readAllBytes(NEXT), Files.readAllBytes(ShadowInstallSession.committed.toPath()));
        // Installed, the release is no longer newer.
        check("EmblemDS 1.1 is the latest version.");
    }

    @Test
    public void aReleaseWithoutTheRightSha256IsNotInstalled() throws Exception {
        release("v1.1", "Faster start.");
        check("Could not check: v1.1 can't be installed: its release notes give no SHA-256");
        // The notes carry a well-formed hash of 64 hex digits (16 characters repeated 4 times)
        // that is not computed from the APK, so the check offers v1.2 and only the download is
        // refused.
        release("v1.2", "SHA-256: " + "0123456789abcdef".repeat(4));
        check("EmblemDS v1.2 is available");
        update();
        InGame.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("The update failed: v1.2 was not installed: the download's SHA-256 is "));
        // After the refused download the installed version is still the starting 1.0.
        assertEquals("1.0", ExaltUpdater.currentVersion(app));
    }

    private static void update() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
