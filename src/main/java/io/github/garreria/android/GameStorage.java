/*
 * Moves a game's parts (game, dlc, mods, layers) between internal storage and a removable card,
 * and leaves symbolic links in the package pointing at the card. A move first copies each part to
 * a ".emblem-copying" entry, reporting progress and honouring stop. It then writes a synced record
 * as its commit point. finish() sets each original aside as ".emblem-switching", puts the copy or
 * a link in its place, and deletes the old files only once every part has switched. recover() runs
 * before each move, finishing a move that has a record and undoing one that doesn't. place(),
 * cardFolder() and cardOut() read the resulting link state.
 */
package io.github.garreria.android;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class GameStorage {
    /**
     * Both suffixes are matched by name in recover(), so leftovers from an interrupted move can be
     * found again.
     */
    private static final String COPYING = ".emblem-copying";
    private static final String SWITCHING = ".emblem-switching";
    static final String MOVING_RECORD = "storage-move";
    // Set when the user asks to stop, and checked between blocks of a copy.
    static volatile boolean stop;
    // One move at a time.
    private static final Object MOVING = new Object();

    static final String TOO_LARGE = "A file of this game is larger than 4 GB, which "
            + "this microSD card (formatted FAT32) can't hold. Format the card as "
            + "exFAT to keep the game on it.";
    static final String NO_CARD = "No microSD card is in this device.";
    static final String CARD_OUT = "This game's files are on a microSD card that isn"
            + "'t in the device. Put the card back in, then try again.";

    private GameStorage() {}

    static final class Part {
        final String name;
        /**
         * The path inside the package where the part's real folder, or the link to its card copy,
         * sits.
         */
        final File internal;
        // Can something appear under it while the game runs, so that it needs
        // somewhere to appear.
        final boolean grows;

        Part(String name, File internal, boolean grows) {
            this.name = name;
            this.internal = internal;
            this.grows = grows;
        }
    }

    // The parts of a game that move together.
    private static List<Part> parts(Context context, String id, File package_) {
        // The order of this list is the order in which parts are switched and cleaned up.
        return new ArrayList<>(Arrays.asList(
            new Part("game", new File(package_, "game"), false),
            new Part("dlc", new File(package_, "dlc"), false),
            new Part("mods", new File(package_, "data/mods"), true),
            new Part("layers", Exalt.layers(context, id), true)));
    }

    /**
     * Returns the games folder under the first app-specific external directory that is both
     * removable and mounted, or null if there is none. Paths that the Environment calls reject
     * with IllegalArgumentException are skipped.
     */
    static File card(Context context) {
        File[] all = context.getExternalFilesDirs(null);
        if (all == null) return null;
        for (File root : all) {
            if (root == null) continue;
            try {
                if (!Environment.isExternalStorageRemovable(root)) continue;
                // Only a card actually in the device.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(root))) continue;
            } catch (IllegalArgumentException e) {
                continue;
            }
            return new File(root, "games");
        }
        return null;
    }

    /**
     * Measures the card's volume at the app directory, the parent of games. It gives 0 when there
     * is no card or StatFs rejects the path.
     */
    static long cardFree(Context context) {
        File games = card(context);
        if (games == null) return 0;
        try {
            return new StatFs(games.getParentFile().getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    static long internalFree(Context context) {
        return new StatFs(context.getFilesDir().getPath()).getAvailableBytes();
    }

    // A link must be looked at without following it, or a link whose target
    // isn't in the device would read as nothing at all.
    private static boolean isLink(File file) {
        return Files.isSymbolicLink(file.toPath());
    }

    /**
     * Null when the file isn't a link or the link can't be read.
     */
    private static File target(File file) {
        try {
            return isLink(file) ? Files.readSymbolicLink(file.toPath()).toFile() : null;
        } catch (IOException e) {
            return null;
        }
    }

    enum Place {
        INTERNAL,  // the files are here
        CARD,      // on the microSD card, and the card is in the device
        CARD_MISSING // on the card somebody took out: the game can't start now
    }

    /**
     * Decides from the package's game entry. A plain folder means INTERNAL, a link whose target
     * holds game.3ds means CARD, and any other link means CARD_MISSING. A game whose package can't
     * be found counts as INTERNAL.
     */
    static Place place(Context context, String id) {
        File package_;
        try {
            package_ = GameImport.pointed(context, id);
        } catch (IOException e) {
            return Place.INTERNAL;
        }
        File linkedGame = target(new File(package_, "game"));
        if (linkedGame == null) return Place.INTERNAL;
        return new File(linkedGame, "game.3ds").isFile()
                ? Place.CARD : Place.CARD_MISSING;
    }

    // Non-null only when the files were moved away from the package.
    static File cardFolder(File package_) {
        // switchOver links each part to destination/name, so the parent of the game link's target
        // is the per-game card folder.
        File linkedGame = target(new File(package_, "game"));
        return linkedGame == null ? null : linkedGame.getParentFile();
    }

    // True when the files were moved to a card that isn't in the device.
    static boolean cardOut(File package_) {
        File linkedGame = target(new File(package_, "game"));
        return linkedGame != null && !linkedGame.isDirectory();
    }

    /**
     * The directory checks in size() follow links, so parts already on the card are counted too.
     */
    static long size(Context context, String id) throws IOException {
        long n = 0;
        for (Part part : parts(context, id, GameImport.active(context, id))) n += size(part.internal);
        return n;
    }

    /**
     * Recursive. An unreadable directory adds 0.
     */
    private static long size(File file) {
        if (file.isDirectory()) {
            long n = 0;
            File[] all = file.listFiles();
            if (all != null) for (File item : all) n += size(item);
            return n;
        }
        return file.isFile() ? file.length() : 0;
    }

    interface Progress {
        void update(long copied, long total);
    }

    static void move(Context context, String id, boolean toCard, Progress progress) throws Exception {
        // Holds SaveArchive's lock for this game for the whole move, and closes it on every exit.
        try (SaveArchive.Guard guard = SaveArchive.lock(context.getFilesDir(), id)) {
            moveLocked(context, id, toCard, progress);
        }
    }

    private static void moveLocked(Context context, String id, boolean toCard, Progress progress) throws Exception {
        synchronized (MOVING) {
            // Cleared first so a stop pressed during an earlier move can't end this one. recover()
            // then settles any interrupted move before this one decides anything.
            stop = false;
            recover(context, id);
            File package_ = GameImport.active(context, id);
            List<Part> parts = parts(context, id, package_);

            File destination;
            long room;
            if (toCard) {
                File card = card(context);
                if (card == null) throw new IOException(NO_CARD);
                destination = new File(card, id);
                room = cardFree(context);
            } else {
                destination = cardFolder(package_);
                // A null card folder means no part is linked, so there is nothing to bring back.
                if (destination == null) return;  // it is already here
                if (!destination.isDirectory()) throw new IOException(CARD_OUT);
                room = internalFree(context);
            }
            moveParts(parts, destination, toCard, room, progress,
                    new File(package_, MOVING_RECORD));
        }
    }

    /**
     * Shared by moves in both directions. record is the commit file in the package. room is the
     * free space at the destination in bytes.
     */
    static void moveParts(List<Part> parts, File destination, boolean toCard,
            long room, Progress progress, File record) throws IOException {
        // Parts that grow need a folder to link to before moving to the card.
        if (toCard) for (Part part : parts) if (part.grows && !isLink(part.internal)) {
            GameImport.mkdir(part.internal);
        }
        GameImport.mkdir(destination);

        List<Part> moving = new ArrayList<>();
        long bytes = 0;
        for (Part part : parts) {
            boolean here = !isLink(part.internal);
            // To the card, only real folders move. Back, only links move. A part that never
            // existed, such as an absent dlc, is skipped both ways.
            if (toCard ? (here && part.internal.isDirectory()) : !here) {
                moving.add(part);
                bytes += size(part.internal);
            }
        }
        long needed = bytes + GameImport.margin(bytes);
        // Math.max keeps a negative difference at 0, so any nonzero size fails then. For example,
        // with 5 GB to move and 5.2 GB free, the move fails when the margin for 5 GB exceeds 0.2
        // GB.
        if (bytes > Math.max(0, room - GameImport.margin(bytes))) {
            throw new IOException(String.format(Locale.ROOT,
                    "Moving needs %.1f GB free %s; it has %.1f GB.",
                    needed / 1e9, toCard ? "on the microSD card" : "on internal storage",
                    room / 1e9));
        }

        // On failure, the partial copies are removed.
        long[] copied = {0};
        List<File> copies = new ArrayList<>();
        try {
            for (Part part : moving) {
                File copy = copy(part, destination, toCard);
                // A stale copy from an earlier attempt is removed first. The copy joins the list
                // before copying, so a half-written copy is deleted too.
                GameImport.remove(copy);
                copies.add(copy);
                copyTree(part.internal, copy, copied, bytes, progress);
            }
        } catch (Throwable failure) {
            for (File copy : copies) GameImport.remove(copy);
            throw failure;
        }
        // The record goes in after the copies and before anything points anywhere.
        writeRecord(record, toCard, destination);
        synchronized (GameImport.POINTER_LOCK) {
            finish(parts, destination, toCard, record);
        }
    }

    /**
     * Writes two newline-terminated lines, the direction and the absolute destination, so that
     * split("\n", -1) yields exactly three pieces with an empty last one, as recover() demands.
     * Because it is written to .new, synced and renamed atomically, the record is either absent or
     * complete.
     */
    private static void writeRecord(File record, boolean toCard,
            File destination) throws IOException {
        // The record is this move's commit point.
        File temporary = new File(record.getPath() + ".new");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(((toCard ? "card" : "internal") + "\n"
                    + destination.getAbsolutePath() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        rename(temporary, record);
    }

    /**
     * Can be run again after a crash part-way, since every step first checks what already exists.
     * That is how recover() completes a recorded move.
     */
    private static void finish(List<Part> parts, File destination, boolean toCard,
            File record) throws IOException {
        // Until every part has switched, the old files stay.
        for (Part part : parts) switchOver(part, destination, toCard);
        // Only parts that were set aside are checked. To the card, the internal path must be a
        // link to a directory; back, it must be a real directory.
        for (Part part : parts) if (exists(switching(part))) {
            if (toCard ? !isLink(part.internal) || !part.internal.isDirectory()
                    : !part.internal.isDirectory() || isLink(part.internal)) {
                throw new IOException("Moving the game's " + part.name + " didn't finish ("
                        + part.internal + "). Nothing old was deleted.");
            }
        }

        // Every part has switched: the old files go.
        for (Part part : parts) {
            File old = switching(part);
            if (!exists(old)) continue;
            // When old is a link (a move back), the card folder it points to is removed before the
            // link. When old is the original directory (a move to the card), only the directory
            // goes.
            File pointed = target(old);
            if (pointed != null) GameImport.remove(pointed);
            GameImport.remove(old);
        }
        // The record goes last, so a crash during cleanup makes recover() run finish again,
        // skipping the entries already removed.
        Files.deleteIfExists(record.toPath());
        // After a move back to internal storage, an empty card folder goes.
        String[] left = destination.list();
        // delete() is only reached when the listing is empty.
        if (!toCard && left != null && left.length == 0) destination.delete();
    }

    /**
     * For a move to the card, the game part goes: dest/game.emblem-copying exists, so the internal
     * game becomes game.emblem-switching, the copy becomes dest/game, and a link is made at the
     * internal path. A part with neither a copy nor a set-aside entry is left untouched.
     */
    private static void switchOver(Part part, File destination, boolean toCard) throws IOException {
        File old = switching(part);
        File copy = copy(part, destination, toCard);
        boolean done = exists(copy);

        if (!exists(old)) {
            if (!done) return;
            // Not switched yet, and there is a copy: give the old one room.
            rename(part.internal, old);
        }
        if (toCard) {
            File kept = new File(destination, part.name);
            if (done) {
                GameImport.remove(kept);
                rename(copy, kept);
            }
            // Whether renamed just now or in an earlier run, the card folder must exist before a
            // link is made to it.
            if (!kept.isDirectory()) throw new IOException("The game's "
                    + part.name + " is missing from the microSD card (" + kept
                    + "). Nothing old was deleted.");
            // Point the internal path at the card's copy.
            if (!exists(part.internal)) Files.createSymbolicLink(
                    part.internal.toPath(), kept.getAbsoluteFile().toPath());
        } else if (done) {
            // Moving back, the copy sits next to the internal path and takes its name once the
            // link has been set aside.
            rename(copy, part.internal);
        }
    }

    /**
     * Each copy is placed in the folder where it will finally be renamed, so the ATOMIC_MOVE
     * rename stays within one file system.
     */
    private static File copy(Part part, File destination, boolean toCard) {
        return toCard
                ? new File(destination, part.name + COPYING)
                : new File(part.internal.getParentFile(), part.internal.getName() + COPYING);
    }

    /**
     * Doesn't follow links, so a link into a card that has been taken out still counts as present.
     */
    private static boolean exists(File file) {
        return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    private static File switching(Part part) {
        return new File(part.internal.getParentFile(), part.internal.getName() + SWITCHING);
    }

    /**
     * Returns without error when the game has no package. Takes MOVING, then POINTER_LOCK, the
     * same order as a move, and looks up the card before taking either.
     */
    static void recover(Context context, String id) throws IOException {
        File package_;
        try {
            package_ = GameImport.pointed(context, id);
        } catch (IOException e) {
            return;  // no game here: there is no move to look for
        }
        // Checked before the lock, so a game without a folder takes none.
        if (!package_.isDirectory()) return;
        File card = card(context);
        synchronized (MOVING) {
            synchronized (GameImport.POINTER_LOCK) {
                recover(parts(context, id, package_),
                        card == null ? null : new File(card, id),
                        new File(package_, MOVING_RECORD));
            }
        }
    }

    static void recover(List<Part> parts, File card, File record) throws IOException {
        if (record.isFile()) {
            // A move was decided: the record says which direction, so finish it.
            String[] text = new String(Files.readAllBytes(record.toPath()),
                    StandardCharsets.UTF_8).split("\n", -1);
            // Anything but the exact two-line form written by writeRecord is refused.
            if (text.length != 3 || !text[2].isEmpty()
                    || (!text[0].equals("card") && !text[0].equals("internal"))
                    || !new File(text[1]).isAbsolute()) {
                throw new IOException("The record of an interrupted move is damaged: "
                        + record);
            }
            boolean toCard = text[0].equals("card");
            File destination = new File(text[1]);
            // Throws while the record still exists, so the move can be finished once the card is
            // back.
            if (!destination.isDirectory()) throw new IOException(CARD_OUT);
            finish(parts, destination, toCard, record);
            return;
        }

        // No decision was ever taken about this move, so what is on disk has
        // to be undone.
        for (Part part : parts) {
            GameImport.remove(new File(part.internal.getParentFile(),
                    part.internal.getName() + COPYING));

            File old = switching(part);
            if (!exists(old)) continue;
            if (!exists(part.internal)) {
                rename(old, part.internal);       // not yet applied: undo it
            } else {
                File pointed = target(old);
                if (pointed != null && !isLink(part.internal)) {
                    GameImport.remove(pointed);           // applied: finish the cleanup
                }
                GameImport.remove(old);
            }
        }
        // Leftover copies in this game's card folder are removed. Without a card, this step is
        // skipped.
        String[] left = card == null ? null : card.list();
        if (left != null) for (String item : left) {
            if (item.endsWith(COPYING)) GameImport.remove(new File(card, item));
        }
    }

    private static void rename(File from, File to) throws IOException {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Follows links through isDirectory and copies only files and directories. It copies 1 MiB
     * blocks and checks stop after each read, before writing. copied[0] is shared by all parts, so
     * progress runs from 0 to bytes over the whole move. Each file is synced before closing, and
     * its copy's length is compared afterwards.
     */
    private static void copyTree(File from, File to, long[] copied, long bytes,
            Progress progress) throws IOException {
        if (from.isDirectory()) {
            GameImport.mkdir(to);
            File[] all = from.listFiles();
            if (all == null) throw new IOException("Can't read " + from.getName());
            for (File item : all) copyTree(item, new File(to, item.getName()),
                    copied, bytes, progress);
            return;
        }
        if (!from.isFile()) return;
        long length = from.length();
        try (FileInputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[1 << 20];
            int read;
            long last = 0;
            while ((read = in.read(buffer)) > 0) {
                if (stop) throw new InterruptedIOException(
                        "Stopped. The game's files are where they were.");
                out.write(buffer, 0, read);
                copied[0] += read;
                // Progress is reported at most every quarter second.
                long now = System.nanoTime();
                // last starts at 0 for each file, so the quarter-second spacing holds within one
                // file only.
                if (progress != null && now - last > 250_000_000) {
                    progress.update(copied[0], bytes); last = now;
                }
            }
            out.getFD().sync();
        } catch (IOException e) {
            // Every IOException, including the stop message, is rethrown with a message for the
            // player and the original as its cause.
            throw new IOException(problem(e, from), e);
        }
        if (to.length() != length) throw new IOException(
                "The copy of " + from.getName() + " came out a different size. "
                + "Nothing was moved.");
    }

    // Turns a copy failure into a message for the player.
    private static String problem(IOException e, File file) {
        // Checked in this order: stop keeps its own message, then out of space, then too large,
        // then a generic message.
        if (e instanceof InterruptedIOException) return e.getMessage(); // Stop was pressed
        if (GameImport.outOfSpace(e)) return "Ran out of space while copying. "
                + "Nothing was moved.";
        if (tooLarge(e)) return TOO_LARGE + " Nothing was moved.";
        return "Copying " + file.getName() + " failed ("
                + e.getMessage() + "). Nothing was moved.";
    }

    // Whether a failure, or one of its first causes, is EFBIG: a file too large
    // for the card's file system.
    static boolean tooLarge(Throwable e) {
        // Walks at most eight links of the cause chain and matches either the errno or the message
        // text.
        for (int left = 8; e != null && left-- > 0; e = e.getCause()) {
            if (e instanceof ErrnoException && ((ErrnoException) e).errno == OsConstants.EFBIG) {
                return true;
            }
            String text = e.getMessage();
            if (text != null && (text.contains("EFBIG") || text.contains("File too large"))) {
                return true;
            }
        }
        return false;
    }
}
