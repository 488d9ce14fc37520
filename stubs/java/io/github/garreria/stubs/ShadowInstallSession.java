// Stand-in for the system's package installer behind a PackageInstaller session. Robolectric's
// session drops the bytes written to it and reports a commit without the status the installer fills
// in. Here the written APK is kept and read: a package Android can read that updates an installed
// one (no lower version code) gives the installed package its version and STATUS_SUCCESS;
// anything else gives STATUS_FAILURE with the reason.
package io.github.garreria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
    /** The APK of the session committed last. */
    public static File committed;

    private File apk;
    private boolean writing;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offset, long length) throws IOException {
        apk = File.createTempFile("session", ".apk");
        apk.deleteOnExit();
        writing = true;
        return new FileOutputStream(apk) {
            @Override public void close() throws IOException {
                super.close();
                writing = false;
            }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        if (writing) throw new SecurityException("OutputStream still open");
        committed = apk;
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo archive = apk == null ? null
                : app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        PackageInfo installed = archive == null ? null
                : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(archive.packageName);
        String error = archive == null ? "the session holds no package Android can read"
                : installed == null ? archive.packageName + " is not installed"
                : archive.getLongVersionCode() < installed.getLongVersionCode() ? "a version downgrade"
                : null;
        if (error == null) {
            installed.versionName = archive.versionName;
            installed.setLongVersionCode(archive.getLongVersionCode());
        }
        try {
            statusReceiver.sendIntent(app, 0, new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS,
                            error == null ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, error), null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
