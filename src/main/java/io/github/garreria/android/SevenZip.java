/*
 * Copies a user-chosen archive from a content Uri into a fresh cache directory and hands it to a
 * native extractor from the garreria_android library. Both the copy and the extraction are capped
 * by MAX_BYTES, and extraction also by MAX_FILES. On success the archive copy is deleted and the
 * output directory is returned. On any failure the whole work directory is removed before the
 * error propagates.
 */
package io.github.garreria.android;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

/** Bridge to the native 7z extractor, with Android Uri IO around it. */
final class SevenZip {
    static final int MAX_FILES = 200_000;
    /**
     * 6L << 30 is 6 GiB. The long literal keeps the shift from overflowing int.
     */
    static final long MAX_BYTES = 6L << 30;

    static {
        System.loadLibrary("garreria_android");
    }

    private SevenZip() {
    }

    /** Unpack the chosen 7z archive to a private temporary directory. */
    static File extract(Context context, Uri uri, GameImport.Progress progress) throws IOException {
        // A random UUID gives each import its own directory, so two imports never share files.
        File work = new File(context.getCacheDir(), "mod-import/" + UUID.randomUUID());
        File archive = new File(work, "archive.7z");
        File out = new File(work, "files");
        GameImport.mkdir(out);
        try {
            long copied = 0;
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 OutputStream output = Files.newOutputStream(archive.toPath())) {
                if (input == null) throw new IOException("Cannot read the chosen file.");
                byte[] buffer = new byte[65536];
                int n;
                while ((n = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, n);
                    copied += n;
                    // The check runs after each write, so the copy can pass the cap by less than
                    // one 64 KiB buffer before it aborts.
                    if (copied > MAX_BYTES) throw new IOException("The archive is too large.");
                }
            }
            if (progress != null) progress.update(copied, 0, "Unpacking…");
            // The native side returns null on success or an error message, which is rethrown as an
            // IOException.
            String error = nativeExtract(archive.getAbsolutePath(), out.getAbsolutePath(), MAX_BYTES, MAX_FILES);
            if (error != null) throw new IOException(error);
            GameImport.remove(archive);
            return out;
        } catch (Throwable error) {
            GameImport.remove(work);
            throw error;
        }
    }

    /** Null on success, otherwise a human-readable error. */
    private static native String nativeExtract(String archive, String dir, long maxBytes, int maxFiles);
}
