package io.github.garreria.android;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** HD movie import, done by the native library, into a game's mods folder. */
final class ExaltMovies {
    static {
        // A load failure surfaces as an error the first time the class is used.
        System.loadLibrary("garreria_android");
    }

    private ExaltMovies() {}

    /** What the native side reports about import availability; a fixed message
     *  when the native method is missing from this build. */
    static String unavailable() {
        try {
            return nativeAvailable();
        } catch (UnsatisfiedLinkError nativeLibrary) {
            return "This build can't import HD movies.";
        }
    }

    static String status() {
        return nativeStatus();
    }

    static void cancel() {
        nativeCancel();
    }

    /** Imports the movies from a picked video. */
    static String importFrom(Context context, String gameId, Uri pick) throws Exception {
        // The descriptor closes when this block ends, so the native import must be done with the
        // raw fd before it returns. The resolver may return null instead of throwing.
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(pick, "r")) {
            if (descriptor == null) {
                throw new IOException("The video can't be opened.");
            }
            return importFrom(context, gameId, descriptor);
        }
    }

    /** Imports the movies from a video at a known path. */
    static String importPath(Context context, String gameId, String videoPath) throws Exception {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(videoPath),
                ParcelFileDescriptor.MODE_READ_ONLY)) {
            return importFrom(context, gameId, descriptor);
        }
    }

    private static String importFrom(Context context, String gameId, ParcelFileDescriptor source) throws Exception {
        File version = GameImport.active(context, gameId);
        File game = new File(version, "game/game.3ds");
        if (!game.isFile()) {
            throw new IOException("The game isn't set up.");
        }
        File mods = GameImport.modsDir(version, gameId);
        GameImport.mkdir(mods);
        File staging = new File(mods, "movies.exalt-new");
        File packDir = new File(mods, "movies");
        File errFile = new File(context.getCacheDir(), "hd-movies");
        // Leftovers from an interrupted earlier import are cleared before the native side writes.
        GameImport.remove(staging);
        GameImport.remove(errFile);
        try {
            String result = nativeImport(game.getPath(), source.getFd(),
                    staging.getPath(), errFile.getPath());
            // "ok:2 movies" returns "2 movies", and "err:No video" throws with "No video". A
            // result with no colon is shown whole, because indexOf gives -1.
            if (result == null || !result.startsWith("ok:")) {
                throw new IOException(result == null ? "The import failed." : result.substring(result.indexOf(':') + 1));
            }
            // The finished pack replaces the old one only once it is complete.
            synchronized (GameImport.POINTER_LOCK) {
                // The old pack goes first because Files.move fails when the target exists. Both
                // steps run under the lock shared with GameImport.
                GameImport.remove(packDir);
                Files.move(staging.toPath(), packDir.toPath());
            }
            return result.substring(3);
        } finally {
            // After a successful move the staging folder is already gone. On failure this drops
            // the partial pack, and the error file is always discarded.
            GameImport.remove(staging);
            GameImport.remove(errFile);
        }
    }

    static boolean remove(Context context, String gameId) {
        try {
            File mods = GameImport.modsDir(GameImport.active(context, gameId), gameId);
            File packDir = new File(mods, "movies");
            if (!packDir.exists()) {
                return false;
            }
            GameImport.remove(packDir);
            return true;
        } catch (IOException gameMissing) {
            return false;
        }
    }

    /** A finished pack carries movies.json; an unfinished import only leaves
     *  a staging folder, which doesn't count as installed. */
    static boolean installed(Context context, String gameId) {
        try {
            File mods = GameImport.modsDir(GameImport.active(context, gameId), gameId);
            return new File(mods, "movies/movies.json").isFile();
        } catch (IOException gameMissing) {
            return false;
        }
    }

    private static native String nativeAvailable();

    /** Returns "ok:" followed by a summary, or a message after a colon on failure. */
    private static native String nativeImport(String gamePath, int videoFd, String packDir,
                                              String errPath);

    private static native String nativeStatus();

    private static native void nativeCancel();
}
