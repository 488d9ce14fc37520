package io.github.garreria.android;

import static io.github.garreria.android.GameImportTest.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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

/** Updates from the release server's replacement: the next build, as the Maven build makes it. */
@RunWith(RobolectricTestRunner.class)
public class ExaltUpdaterTest {
    private static final Path NEXT = Path.of("target/servers/ExaltDS-v1.1.apk");
    private final Application app = RuntimeEnvironment.getApplication();
    private File releases;
    private ReleaseServer server;

    @Before
    public void serve() throws Exception {
        releases = Files.createTempDirectory("releases").toFile();
        server = ReleaseServer.start(ExaltUpdater.repo(app), releases);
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

    @Test
    public void theNewestReleaseIsDownloadedAndInstalled() throws Exception {
        release("v1.1", null);
        ExaltUpdater.Release release = ExaltUpdater.latest(app);
        String[] result = {"no answer"};
        ExaltUpdater.install(app, ExaltUpdater.download(app, release, m -> {}), error -> result[0] = error);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result[0]);
        assertArrayEquals(Files.readAllBytes(NEXT), Files.readAllBytes(ShadowInstallSession.committed.toPath()));
        assertEquals("1.1", ExaltUpdater.currentVersion(app));
        // Installed, the same release is no longer newer.
        assertNull(ExaltUpdater.latest(app).apkUrl);
    }

    @Test
    public void aReleaseWithoutTheRightSha256IsNotInstalled() throws Exception {
        release("v1.1", "Faster start.");
        refused("notes give no SHA-256", () -> ExaltUpdater.latest(app));
        release("v1.2", "SHA-256: " + "0123456789abcdef".repeat(4));
        ExaltUpdater.Release release = ExaltUpdater.latest(app);
        refused("v1.2 was not installed: the download's SHA-256 is ",
                () -> ExaltUpdater.download(app, release, m -> {}));
        assertEquals("1.0", ExaltUpdater.currentVersion(app));
    }
}
