/*
 * Lists and opens files of a local folder for an import plan, skipping symbolic links both when
 * listing a folder's children and when opening a file.
 */
package io.github.garreria.android;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A source over a folder of the local file system. */
final class FolderSource implements ImportPlan.Source {
    /**
     * listFiles returns null for a non-directory or an I/O failure, which becomes an IOException.
     * Directories are given size -1.
     */
    @Override public List<ImportPlan.Entry> children(String path) throws IOException {
        File[] kids = new File(path).listFiles();
        if (kids == null) throw new IOException("cannot list " + path);
        List<ImportPlan.Entry> result = new ArrayList<>();
        for (File kid : kids) {
            // Symbolic links are skipped, so nothing outside the folder is listed.
            if (Files.isSymbolicLink(kid.toPath())) continue;
            result.add(new ImportPlan.Entry(kid.getPath(), kid.getName(),
                    kid.isDirectory(), kid.isDirectory() ? -1 : kid.length()));
        }
        return result;
    }

    @Override public SeekableByteChannel open(String path) throws IOException {
        if (Files.isSymbolicLink(new File(path).toPath()))
            throw new IOException("a link is not a file: " + path);
        // Opened with no options, so the channel is read-only.
        return Files.newByteChannel(new File(path).toPath());
    }
}
