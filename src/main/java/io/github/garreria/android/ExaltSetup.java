package io.github.garreria.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Sets a game up from picked game files: copies them into a work folder, checks
 *  which game they are, builds the game's code and its mod layers with the compiler
 *  kit bundled in the APK, and installs the result. Also rebuilds an installed game
 *  from its stored game file. Runs off the UI thread and reports progress through
 *  Ui; the work folder is removed when a job ends, whether it succeeded or not. */
final class ExaltSetup {
    interface Ui {
        void say(String line);
        default boolean cancelled() { return false; }
    }

    /** Only one setup or rebuild runs at a time. Each job gets a fresh folder under
     *  the given one, and a second job started meanwhile stops with BUSY. */
    static final class Workspace {
        /**
         * Read and written only while holding the Workspace.class lock, so two jobs can never both
         * see it as false.
         */
        private static boolean running;

        final File dir;
        private File cardDir;

        private Workspace(File dir) { this.dir = dir; }

        static Workspace begin(File dir) throws IOException {
            synchronized (Workspace.class) {
                // The check and the set happen under one lock, so of two jobs starting together
                // exactly one gets BUSY.
                if (running) throw new IOException(BUSY);
                running = true;
            }
            // If the folder can't be made, the flag is cleared again; otherwise every later job
            // would get BUSY.
            try {
                return new Workspace(fresh(dir));
            } catch (IOException | RuntimeException e) {
                synchronized (Workspace.class) { running = false; }
                throw e;
            }
        }

        File onCard(File dir) throws IOException {
            // The card folder is made at most once per job, and only when asked for, so end()
            // removes it only if it exists.
            if (cardDir == null) cardDir = fresh(dir);
            return cardDir;
        }

        /** Removes whatever an earlier, interrupted job left in the folder, then
         *  makes a new job folder inside it. */
        private static File fresh(File dir) throws IOException {
            GameImport.mkdir(dir);
            File[] old = dir.listFiles();
            if (old != null) for (File leftover : old) GameImport.remove(leftover);
            // The "job-" prefix plus a generated suffix gives each job a folder name no earlier
            // job used.
            return Files.createTempDirectory(dir.toPath(), "job-").toFile();
        }

        void end() {
            GameImport.remove(dir);
            if (cardDir != null) GameImport.remove(cardDir);
            // Cleared last, so a new job can't start while this one's folders are still being
            // removed.
            synchronized (Workspace.class) { running = false; }
        }
    }

    static final String BUSY =
        "Another setup or rebuild is running. Wait for it to finish, then try again.";

    static final String FEET = "Feet";
    static final String NAGA = "Naga's Tear";

    /** Free internal storage the build needs. */
    private static final long WORK_BYTES = 1L << 30;

    static {
        System.loadLibrary("garreria_android");
    }

    private ExaltSetup() {}

    /** The display name of a picked file, or its last path segment as a fallback. */
    static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {
            // Falls back to the path segment below.
        }
        return uri.getLastPathSegment();
    }

    /** The size of a picked file in bytes, or -1 when the provider doesn't say. */
    private static long size(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
        } catch (Exception ignored) {
            // The size stays unknown.
        }
        return -1;
    }

    /** Copies a picked .3ds or .cia into the work folder in 1 MB chunks, with
     *  progress. Running out of space or hitting the FAT32 file size limit ends in
     *  a readable error. */
    private static void copy(Context context, Uri uri, File out, String what, Ui ui)
    throws IOException {
        long total = size(context, uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream stream = new FileOutputStream(out)) {
            if (in == null) throw new IOException("The " + what + " can't be read.");
            // 1 << 20 is 1,048,576 bytes per read.
            byte[] buf = new byte[1 << 20];
            long copied = 0;
            long shown = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                // Stopping is checked once per chunk, so a cancel takes effect within about 1 MB
                // of copying.
                if (ui.cancelled()) throw new IOException("Stopped.");

                stream.write(buf, 0, n);
                copied += n;

                long now = System.currentTimeMillis();
                // At most four updates a second. Because shown starts at 0, the first chunk is
                // always reported.
                if (now - shown > 250) {
                    shown = now;
                    // With a known size of 2,000,000,000 bytes and 500,000,000 copied, this shows
                    // "25%". With an unknown size (-1), 3,145,728 bytes copied shows "3 MB".
                    ui.say(String.format(Locale.ROOT, "Copying the %s… %d%s",
                            what, total > 0 ? 100 * copied / total : copied >> 20,
                            total > 0 ? "%" : " MB"));
                }
            }
        } catch (IOException e) {
            // This also covers errors from opening either stream. Anything not matched here is
            // rethrown as it is, including "Stopped.".
            if (GameImport.outOfSpace(e))
                throw new IOException("The device ran out of space while copying the " +
                        what + ".");
            if (GameStorage.tooLarge(e))
                throw new IOException("A file of this game is larger than 4 GB, which " +
                        "this microSD card (formatted FAT32) can't hold. Format the " +
                        "card as exFAT to keep the game on it.");
            throw e;
        }
    }

    /** Unpacks the compiler kit from the APK's assets into the app's private storage.
     *  The folder is reused while its stamp ("versionCode/lastUpdateTime") matches
     *  the installed app, so it is unpacked again only after the app changes. */
    private static File kit(Context context, Ui ui) throws Exception {
        File kit = new File(context.getFilesDir(), "clang-kit");
        File stamp = new File(kit, ".version");
        PackageInfo self = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        // For example, versionCode 12 and lastUpdateTime 1000 give the stamp "12/1000".
        String version = self.getLongVersionCode() + "/" + self.lastUpdateTime;
        if (stamp.isFile() &&
            version.equals(new String(Files.readAllBytes(stamp.toPath()))))
            return kit;
        ui.say("Unpacking the compiler…");
        // The old kit is removed whole, so files a newer kit no longer has don't linger.
        GameImport.remove(kit);
        GameImport.mkdir(kit);

        // Entries that would land outside the kit folder are refused.
        String root = kit.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(
                 context.getAssets().open("clang-kit.zip"))) {
            byte[] buf = new byte[1 << 16];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Canonical form resolves ".." and links before the check, so "../x" is caught.
                File out = new File(kit, entry.getName()).getCanonicalFile();
                if (!out.getPath().startsWith(root))
                    throw new IOException("Bad compiler kit");
                if (entry.isDirectory()) {
                    GameImport.mkdir(out);
                    continue;
                }
                GameImport.mkdir(out.getParentFile());
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        }
        // The stamp is written only after every entry is unpacked, so an interrupted unpack is
        // redone on the next run.
        Files.write(stamp.toPath(), version.getBytes());
        return kit;
    }

    /** The line to show for the build's progress [stage, done, total], or null when
     *  there is nothing to show. */
    private static String stage(int[] progress) {
        switch (progress[0]) {
            case 1:
                // A total of 0 or less means the model count isn't known yet.
                return progress[2] > 0
                    ? String.format(Locale.ROOT, "Building the feet… %d of %d models",
                                    progress[1], progress[2])
                    : "Building the feet…";
            case 2: return "Building Naga's Tear…";
            case 3: return "Writing the game's code as C… (about a minute)";
            case 4:
                return String.format(Locale.ROOT,
                    "Compiling the game's code for this device… %d of %d files",
                    progress[1], progress[2]);
            case 5: return "Linking the game's code…";
            default: return null;
        }
    }

    /** Builds the game's code and mod layers in the given work folder with the
     *  compiler kit. Returns the folder the layers were built into. */
    private static File build(Context context, String code, File game, File work,
                              boolean awakening, boolean tear, Ui ui) throws Exception {
        File kit = kit(context, ui);
        if (ui.cancelled()) throw new IOException("Stopped.");
        File scratch = new File(work, "work");
        String libDir = context.getApplicationInfo().nativeLibraryDir;
        File layers = new File(work, "layers");
        File data = new File(work, "data");
        GameImport.mkdir(scratch);
        GameImport.mkdir(layers);
        File mods = GameImport.modsDir(work, code);
        GameImport.mkdir(mods);
        Exalt.stage(context, code, mods, true);

        // The native build runs on its own thread so its progress can be read and
        // shown every half second meanwhile.
        String[] error = new String[1];
        // error[0] is written by the build thread. It is read only after isAlive() has returned
        // false, which makes the write visible here.
        Thread run = new Thread(() -> error[0] = nativeBuild(game.getAbsolutePath(),
                scratch.getAbsolutePath(), kit.getAbsolutePath(), libDir,
                layers.getAbsolutePath(), data.getAbsolutePath(),
                awakening, tear), "exalt-setup-build");
        long t0 = System.currentTimeMillis();
        run.start();
        while (run.isAlive()) {
            // The join both waits and wakes every half second. One more progress line is shown
            // after the thread ends.
            run.join(500);
            String line = stage(nativeProgress());

            // The minutes so far show that a long build is still going.
            long m = (System.currentTimeMillis() - t0) / 60_000;
            if (line != null) ui.say(line + (m > 0 ? "\n" + m + " min so far" : ""));
        }
        // nativeBuild returns null on success; any text is its error message.
        if (error[0] != null) throw new IOException(error[0]);
        return layers;
    }

    /** Applies the game's mods and marks its code as built. */
    private static void finish(Context context, String code) throws Exception {
        Exalt.apply(context, code, true);
        Exalt.markCodeBuilt(context, code);
    }

    /** Builds an installed game's code again from its stored game file. No files
     *  are picked. */
    static void rebuild(Context context, String code, Ui ui) throws Exception {
        Workspace workspace = Workspace.begin(new File(context.getFilesDir(), "setup"));
        File work = workspace.dir;
        // Before installing, a failure clears the unfinished mark. After installing, a failure in
        // finish() leaves the game marked unfinished.
        boolean installed = false;
        try {
            File storedGame = GameImport.active(context, code);
            File game = new File(storedGame, "game/game.3ds");
            File dlc = new File(storedGame, "dlc/dlc.cia");
            if (!game.isFile())
                throw new IOException("The game's file is missing. Set the game up again.");

            // Free space is checked before the build starts.
            long free = new StatFs(context.getFilesDir().getAbsolutePath()).getAvailableBytes();
            // WORK_BYTES is 1,073,741,824 bytes, shown as "1.1 GB" because it is divided by 1e9.
            if (free < WORK_BYTES)
                throw new IOException(String.format(Locale.ROOT,
                    "Rebuilding needs about %.1f GB free; this device has %.1f GB.",
                    WORK_BYTES / 1e9, free / 1e9));

            File card = GameStorage.cardFolder(storedGame);
            // A game on the card is read where it is; one on internal storage is
            // linked (or copied) into the work folder.
            File input = game, dlcInput = null;
            if (card != null) {
                // The canonical path resolves the stored path to where the file really sits on the
                // card.
                input = game.getCanonicalFile();
                if (dlc.isFile()) dlcInput = dlc.getCanonicalFile();
            }
            else {
                input = new File(work, "game.3ds");
                if (dlc.isFile()) dlcInput = new File(work, "dlc.cia");
                link(game, input);
                if (dlcInput != null) link(dlc, dlcInput);
            }

            ui.say("Checking the mods…");
            // A rebuild builds the code only; the Feet and Naga's Tear layers are left as they
            // are.
            build(context, code, input, work, false, false, ui);

            ui.say("Installing…");
            EmblemGames.setSetupUnfinished(context, code, true);
            GameImport.installBuilt(context, code, EmblemGames.entry(code).name,
                input, new File(work, "work/title.so"), dlcInput, card);
            installed = true;
            finish(context, code);
            EmblemGames.setSetupUnfinished(context, code, false);
        } finally {
            if (!installed) EmblemGames.setSetupUnfinished(context, code, false);
            workspace.end();
        }
    }

    /** A hard link where the filesystem allows it, a copy where it does not:
     *  callers only need the path. */
    private static void link(File from, File to) throws IOException {
        // A hard link can't span filesystems; then the file is copied. The target is in a fresh
        // job folder, so it doesn't exist yet.
        try { Files.createLink(to.toPath(), from.toPath()); }
        catch (IOException | UnsupportedOperationException e) {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    /** Sets a game up from files the user just picked: copies them (into a folder
     *  on the microSD card when onCard), checks which game they are, builds its code
     *  and, for a game with awakening mods, the Feet and Naga's Tear layers, then
     *  installs it and makes it the current game. Returns the game's code. Runs off
     *  the UI thread. Throws a readable error if anything fails. */
    static String run(Context context, Uri pickedGame, Uri pickedDlc,
                      boolean tear, Ui ui) throws Exception {
        return run(context, pickedGame, pickedDlc, tear, false, null, ui);
    }

    static String run(Context context, Uri pickedGame, Uri pickedDlc,
                      boolean tear, boolean onCard, String againId,
                      Ui ui) throws Exception {
        // The card is looked up before the workspace is taken, so a missing card fails without
        // holding the job lock.
        File card = onCard ? GameStorage.card(context) : null;
        if (onCard && card == null) throw new IOException("No microSD card is in this device.");

        Workspace workspace = Workspace.begin(new File(context.getFilesDir(), "setup"));
        File work = workspace.dir;
        boolean installed = false;
        String code = null;
        try {
            // Free space is checked before anything is copied. Files copied to the
            // card don't count against internal storage.
            long game = size(context, pickedGame);
            long dlc = pickedDlc == null ? 0 : size(context, pickedDlc);
            // A size the provider doesn't report (-1) counts as 0.
            long picked = Math.max(0, game) + Math.max(0, dlc);
            long free = new StatFs(context.getFilesDir().getAbsolutePath()).getAvailableBytes();
            // Example: a 3,000,000,000-byte game copied to internal storage needs 4,073,741,824
            // bytes free.
            if (free < WORK_BYTES + (card == null ? picked : 0))
                throw new IOException(String.format(Locale.ROOT,
                    "Setup needs about %.1f GB free; this device has %.1f GB.",
                    (WORK_BYTES + (card == null ? picked : 0)) / 1e9, free / 1e9));

            File copied = null;
            if (card != null) {
                long cardFree = GameStorage.cardFree(context);
                long needed = picked + GameImport.margin(picked);
                if (cardFree < needed)
                    throw new IOException(String.format(Locale.ROOT,
                        "The game needs about %.1f GB free on the microSD card; it has %.1f GB.",
                        needed / 1e9, cardFree / 1e9));
                copied = workspace.onCard(new File(card, ".setup"));
            }
            File output = copied != null ? copied : work;
            File game3ds = new File(output, "game.3ds");
            File dlcCia = pickedDlc != null ? new File(output, "dlc.cia") : null;
            copy(context, pickedGame, game3ds, "game", ui);
            if (pickedDlc != null) copy(context, pickedDlc, dlcCia, "DLC", ui);
            // copy() checks for a stop only between chunks, so a stop during the last chunk is
            // caught here.
            if (ui.cancelled()) throw new IOException("Stopped.");

            // The native check gives the game's 16-digit title code, or a message
            // saying why the file can't be set up.
            ui.say("Checking the game…");
            // With no DLC, an empty path is passed.
            String inspected = nativeInspect(game3ds.getAbsolutePath(),
                    dlcCia == null ? "" : dlcCia.getAbsolutePath());
            // Anything other than 16 uppercase hex digits is taken as the reason the game can't be
            // set up.
            if (inspected == null || !inspected.matches("[0-9A-F]{16}"))
                throw new IOException(inspected == null ? "The game file can't be checked." : inspected);
            EmblemGames.Entry entry = EmblemGames.setupEntry(inspected, againId);
            // The code is set only once the check passed, so the cleanup in finally acts only on a
            // known code.
            code = inspected;
            boolean awakening = entry.awakeningMods;
            ui.say("This is " + entry.name + ".");
            // A game that is already installed is set up again where it is kept.
            boolean already = EmblemGames.installed(context).contains(code);
            File kept = null;
            if (already) {
                // An installed game must be set up again where it already is: on the card only
                // with the card present and chosen, and on internal storage only without it.
                kept = GameStorage.cardFolder(GameImport.pointed(context, code));
                if (kept != null && !kept.isDirectory())
                    throw new IOException("This game's files are on a microSD card that isn't in the " +
                            "device. Put the card back in, then try again.");
                if (kept == null && copied != null)
                    throw new IOException(entry.name + " is set up on internal storage. " +
                            "Set it up there again, or move it to the microSD card from the game list.");
            } else if (copied != null) kept = new File(card, code);

            if (kept != null && copied == null)
                throw new IOException(entry.name + " is kept on the microSD card. " +
                        "Set it up again with the card chosen.");
            File built = build(context, code, game3ds, work,
                          awakening, awakening && tear, ui);

            ui.say("Installing…");
            EmblemGames.setSetupUnfinished(context, code, true);
            GameImport.installBuilt(context, code, entry.name, game3ds,
                    new File(work, "work/title.so"), dlcCia, kept);
            installed = true;

            // Freshly built Feet and Naga's Tear layers replace the old ones.
            if (awakening) {
                File staged = Exalt.layers(context, code);
                GameImport.mkdir(staged);
                // Old layers are deleted first, so the moves below don't find a layer of the same
                // name already there.
                for (Exalt.Layer layer : Exalt.list(context, code)) {
                    if (layer.feet() || layer.naga()) Exalt.delete(context, code, layer.name);
                }
                for (String layer : new String[] {FEET, NAGA}) {
                    File fresh = new File(built, layer);
                    // A layer the build didn't produce is skipped.
                    if (!fresh.isDirectory()) continue;

                    // A symlinked layers folder is filled by copying; otherwise the
                    // built layer is moved in.
                    if (Files.isSymbolicLink(staged.toPath()))
                        GameImport.copyTree(fresh, new File(staged, layer));
                    else Files.move(fresh.toPath(), new File(staged, layer).toPath());
                }
                Exalt.setOn(context, code, FEET, true);
                // Feet is always turned on; Naga's Tear follows the user's choice.
                Exalt.setOn(context, code, NAGA, tear);
            }
            finish(context, code);
            if (kept != null) {
                ui.say("Moving the game's other files to the microSD card…");
                GameStorage.move(context, code, true, null);
            }
            Exalt.firstSetup(context, code);
            CartArt.refresh(context, code);
            EmblemGames.setSetupUnfinished(context, code, false);
            EmblemGames.setLaunchFailed(context, code, false);
            EmblemGames.setCurrent(context, code);
            return code;
        } finally {
            workspace.end();
            // A run that failed before installing leaves no unfinished mark, and no
            // card folder for a game that isn't installed.
            if (!installed && code != null) {
                EmblemGames.setSetupUnfinished(context, code, false);
            }
            // The card folder is removed only for a game that wasn't already installed, so an
            // earlier install's files stay.
            if (!installed && code != null && card != null
                    && !EmblemGames.installed(context).contains(code))
                GameImport.remove(new File(card, code));
        }
    }

    /** Checks the copied game files. Returns the game's title code, a message
     *  saying why the file can't be set up, or null. */
    private static native String nativeInspect(String game3ds, String dlcCia);

    /** The running build's progress as [stage, done, total]. */
    private static native int[] nativeProgress();

    /** Asks a running build to stop. */
    static native void nativeCancel();

    /** Builds the game's code and mod layers. Returns null on success, or an error
     *  message. */
    private static native String nativeBuild(String game3ds, String work, String kit,
                                             String nativeLibraryDir, String layers,
                                             String dataDir,
                                             boolean awakening, boolean tear);
}
