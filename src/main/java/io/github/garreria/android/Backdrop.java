package io.github.garreria.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Reads a game's background art out of its .3ds. */
final class Backdrop {

    private Backdrop() {}

    static {
        System.loadLibrary("garreria_android");
    }

    private static final String TAG = "EmblemDS";

    /** The files of a game that have been read. */
    private static File folder(Context context, String code) {
        return new File(context.getFilesDir(), "emblem/backdrop/" + code);
    }

    /** Whether a game's backdrop has been read. */
    static boolean extracted(Context context, String code) {
        // Only checks that the marker exists. Use current to also require that its stamp still
        // matches.
        return new File(folder(context, code), DONE).isFile();
    }

    /** The marker of a successful read. It holds the stamp the read was made against. */
    private static final String DONE = "read";

    /** Games being read. */
    private static final Set<String> reading = new HashSet<>();

    /** Whether the marker exists and holds the current stamp. */
    static boolean current(Context context, String code) {
        try {
            File marker = new File(folder(context, code), DONE);
            // Any failure, including an unreadable marker or a missing package, counts as not
            // current, so the caller reads again.
            return marker.isFile()
                    && new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8)
                    .equals(stamp(context, code));
        } catch (Exception e) {
            log(code, "stamp: " + e);
            return false;
        }
    }

    /** What has to change before those are read again: the app, or the game's textures. */
    private static String stamp(Context context, String code) throws PackageManager.NameNotFoundException {
        File textures = textures(context, code);
        // Update time, a space, then the texture folder's modified time, or 0 without textures. An
        // update time of 5 and no textures gives "5 0".
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime
                + " " + (textures == null ? 0L : textures.lastModified());
    }

    /** Where a game's texture dump is. Null when there is none. */
    private static File textures(Context context, String code) {
        File game = EmblemGames.version(context, code);
        return GameSettings.hasTextures(game, code)
                ? new File(game, "data/mods/" + code + "/textures") : null;
    }

    /** Read a game's backdrop out of its installed .3ds. Returns null on success, an error otherwise. */
    static String extract(Context context, String code) {
        // The check and the claim are one step, so two callers don't read the same game at once.
        synchronized (reading) {
            // Checked inside the lock, so a game that is already current never gets claimed.
            if (current(context, code)) return null;
            if (!reading.add(code)) return "already being read";
        }
        try {
            File game = EmblemGames.version(context, code);
            File file = game == null ? null : new File(game, "game/game.3ds");
            if (file == null || !file.isFile()) return log(code, "no game file");

            File folder = folder(context, code);
            if (!folder.isDirectory() && !folder.mkdirs()) return log(code, "can't make " + folder);

            // Taken before the read; this is what's written to the marker after.
            String stamp = stamp(context, code);

            File texturesPath = textures(context, code);
            String error = nativeExtract(file.getPath(), new File(folder, "backdrop.bin").getPath(),
                    new File(folder, "logo.bin").getPath(), new File(folder, "info.txt").getPath(),
                    texturesPath == null ? "" : texturesPath.getPath(),
                    new File(folder, "backdrop-hd.bin").getPath(),
                    new File(folder, "logo-hd.bin").getPath());

            // No marker is written on a native error, so later calls read again.
            if (error != null) return log(code, error);

            // Written last, so output left by a failed or interrupted read is never taken as
            // current.
            Files.write(new File(folder, DONE).toPath(), stamp.getBytes(StandardCharsets.UTF_8));
            return null;
        } catch (Exception e) {
            return log(code, e.toString());
        } finally {
            // Runs on every path, including the early returns, so a game is never left claimed.
            synchronized (reading) {
                reading.remove(code);
            }
        }
    }

    /** Remove a game's read files and read them again. */
    static void refresh(Context context, String code) {
        synchronized (reading) {
            // The lock keeps this removal apart from extract's check-and-claim step only. A read
            // already past that step runs outside the lock.
            GameImport.remove(folder(context, code));
        }
        // The result is only logged, by extract itself.
        extract(context, code);
    }

    /**
     * Returns its argument so callers can log and return an error in one statement.
     */
    private static String log(String code, String error) {
        Log.w(TAG, "Backdrop of " + code + ": " + error);
        return error;
    }

    /** A game's backdrop, or null when it hasn't been read. */
    static Bitmap backdrop(Context context, String code) {
        return read(picture(context, code, "backdrop"));
    }

    /** A game's backdrop logo, or null when it hasn't been read. */
    static Bitmap logo(Context context, String code) {
        return read(picture(context, code, "logo"));
    }

    /** The HD file when there is one and textures are chosen, the stock one otherwise. */
    private static File picture(Context context, String code, String name) {
        File folder = folder(context, code);
        File hd = new File(folder, name + "-hd.bin");
        // All three must hold: the HD file exists, the game has textures, and the game's setting
        // chooses them.
        boolean useHd = hd.isFile() && textures(context, code) != null
                && GameSettings.from(GameSettings.preferences(context).getAll(), code).textures;
        return useHd ? hd : new File(folder, name + ".bin");
    }

    /** The key=value lines of the info file. Empty when it says nothing. */
    static Map<String, String> info(Context context, String code) {
        Map<String, String> info = new HashMap<>();
        try {
            File file = new File(folder(context, code), "info.txt");
            // A missing file, or one of 4096 bytes or more, yields an empty map.
            if (!file.isFile() || file.length() >= 4096) return info;

            for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
                int equals = line.indexOf('=');
                // Skips lines with an empty key or value. The value keeps any later '=' signs, and
                // a repeated key keeps its last value.
                if (equals > 0 && equals < line.length() - 1)
                    info.put(line.substring(0, equals), line.substring(equals + 1));
            }
        } catch (Exception e) {
            log(code, "info: " + e);
        }
        return info;
    }

    /** Decode one of the native files. */
    private static Bitmap read(File file) {
        try {
            // The cap is 8 MiB, 8,388,608 bytes.
            if (!file.isFile() || file.length() > 8L << 20) return null;
            return Logo.decode(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            log(file.getName(), e.toString());
            return null;
        }
    }

    /** textures is the texture folder, empty to have none; the last two are where the HD layer is written. */
    private static native String nativeExtract(String threeDs, String backdrop, String logo, String info, String textures, String backdropHd, String logoHd);
}
