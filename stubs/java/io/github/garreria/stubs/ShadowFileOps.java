// Stand-in for libcore's native rename and symlink, which do nothing under Robolectric: here they do
// the real file operations, with the errors that the system calls give.
package io.github.garreria.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowFileOps extends ShadowLinux {
    /** rename(2): replaces a file or an empty folder at the new path. */
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw errno("rename", e);
        }
    }

    /** symlink(2): a link at linkPath pointing at target, which need not exist. */
    @Implementation
    protected void symlink(String target, String linkPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(linkPath), Paths.get(target));
        } catch (IOException e) {
            throw errno("symlink", e);
        }
    }

    private static ErrnoException errno(String call, IOException e) {
        int errno = e instanceof NoSuchFileException ? OsConstants.ENOENT
                : e instanceof FileAlreadyExistsException ? OsConstants.EEXIST
                : e instanceof DirectoryNotEmptyException ? OsConstants.ENOTEMPTY
                : OsConstants.EIO;
        ErrnoException error = new ErrnoException(call, errno);
        error.initCause(e);
        return error;
    }
}
