/*
 * Keeps each title's saves under folder/savedata/<id>: a live "user" tree, one "user.previous"
 * undo copy, timestamped "user.backup-" snapshots and a staged import file. Each restore (backup
 * ZIP, one loose save file, or a searched Azahar folder) builds a full replacement tree in a
 * "save-stage-" temp folder beside it, then commit swaps it in by renames so the old tree becomes
 * user.previous. recover repairs a swap that stopped with user missing. ZIP restores parse the
 * central directory by hand, then stream the local entries and require name, size and CRC to
 * agree. Paths are checked without following symlinks, and every name passes validateName before
 * it becomes a path.
 */
package io.github.garreria.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class SaveArchive {
    /**
     * Cap on uncompressed save bytes, 2^30 (1 GiB), applied to export, to ZIP directory totals, to
     * extraction and to Azahar copies.
     */
    static final long MAX_BYTES = 1_073_741_824L;
    /**
     * Cap on the spooled ZIP file itself: 1_073_741_824 + 16_777_216, which is MAX_BYTES plus 16
     * MiB.
     */
    static final long MAX_ZIP_BYTES = 1_090_519_040L;
    /**
     * MAX_ENTRIES bounds the entries in a tree or ZIP and the folders visited by the Azahar
     * search; MAX_DEPTH bounds path components below user/ and copyFrom's recursion.
     */
    static final int MAX_ENTRIES = 10_000, MAX_DEPTH = 32;
    /**
     * Number of newest automatic backups that backup() keeps; older ones are deleted.
     */
    private static final int KEEP_BACKUPS = 3;
    private static final long MAX_RAW_BYTES = 16L << 20; // ceiling for a loose save file
    private static final String MANIFEST = "save-manifest.txt", IMPORT_REQUEST = "import.zip";
    /**
     * Import lifecycle in the title folder: the draft "import.zip.part" is renamed to "import.zip"
     * by confirmImport, then to "import.zip.taken" by takeImport; dropInterruptedImport deletes
     * the leftovers.
     */
    private static final String BACKUP_PREFIX = "user.backup-", IMPORT_DRAFT = IMPORT_REQUEST + ".part";
    private static final String IMPORT_TAKEN = IMPORT_REQUEST + ".taken";
    /**
     * Makes exists and the isDirectory/isRegularFile checks judge a symlink itself rather than its
     * target.
     */
    private static final LinkOption[] NOFOLLOW = {LinkOption.NOFOLLOW_LINKS};
    /**
     * Lock-file paths currently held by a Guard in this process. The set is consulted before the
     * OS lock, so a second holder in the same process gets IN_USE instead of reaching tryLock.
     * Every access is synchronized on the set.
     */
    private static final Set<Path> HELD = new HashSet<>();
    /**
     * Also serves as a marker: heldElsewhere compares exception messages against this exact string
     * to tell lock contention from other I/O failures.
     */
    static final String IN_USE = "Saves are in use. Exit the game to the library (not just Home), then try again.";
    /**
     * Handle returned by lock. close releases the OS lock and, in the finally, closes the channel
     * and frees the HELD entry, even when release throws.
     */
    static final class Guard implements AutoCloseable {
        private final FileChannel channel; private final FileLock lock; private final Path path;
        private Guard(FileChannel c, FileLock l, Path p) { channel = c; lock = l; path = p; }
        @Override public void close() throws IOException {
            try { lock.release(); } finally { channel.close(); synchronized (HELD) { HELD.remove(path); } }
        }
    }
    /**
     * Acquires the per-title save.lock without waiting. checkFile refuses an existing non-regular
     * lock file, and the HELD entry is added first so a same-process duplicate fails before the
     * file is opened.
     */
    static Guard lock(File folder, String id) throws IOException {
        Path file = parent(folder, id).resolve("save.lock"); checkFile(file);
        synchronized (HELD) { if (!HELD.add(file)) throw new IOException(IN_USE); }
        FileChannel c = null;
        try {
            // CREATE makes the lock file on first use; NOFOLLOW_LINKS refuses to open through a
            // link.
            c = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            // tryLock returns null when another process holds the lock, which is reported as
            // IN_USE.
            FileLock l = c.tryLock(); if (l == null) throw new IOException(IN_USE);
            return new Guard(c, l, file);
        } catch (IOException | RuntimeException e) {
            if (c != null) c.close();
            synchronized (HELD) { HELD.remove(file); }
            if (e instanceof OverlappingFileLockException) throw new IOException(IN_USE, e);
            throw e;
        }
    }
    /**
     * True only when another process holds the OS lock. A hold by this process, or a missing lock
     * file, gives false. The probe takes the lock and releases it at once while holding HELD's
     * monitor (Java monitors are reentrant, so lock's own synchronized block still runs), so no
     * thread here can claim it in between. Other IOExceptions propagate.
     */
    static boolean heldElsewhere(File folder, String id) throws IOException {
        Path file = parent(folder, id).resolve("save.lock");
        synchronized (HELD) {
            if (HELD.contains(file) || !Files.exists(file, NOFOLLOW)) return false;
            try { Guard guard = lock(folder, id); if (guard != null) guard.close(); return false; }
            catch (IOException e) { if (IN_USE.equals(e.getMessage())) return true; throw e; }
        }
    }
    /**
     * Repairs a swap that stopped after user was renamed to user.previous but before its
     * replacement arrived: when only user.previous exists, it is renamed back to user. Either path
     * existing as a non-directory throws.
     */
    static void recover(File folder, String id) throws IOException {
        Path root = parent(folder, id), user = root.resolve("user"), previous = root.resolve("user.previous");
        checkDirectory(user); checkDirectory(previous);
        if (!exists(user) && exists(previous)) Files.move(previous, user);
    }
    /**
     * Writes the manifest first, then one entry per collected path under "user/", streaming files
     * through a 32 KiB buffer. The FilterOutputStream's close only flushes, so closing the
     * ZipOutputStream finishes the archive but leaves raw open for the caller.
     */
    static void exportZip(File folder, String id, OutputStream raw) throws IOException {
        recover(folder, id);
        Path base = parent(folder, id).resolve("user"); List<Path> paths = new ArrayList<>(); long[] sizes = new long[2];
        // sizes[0] totals bytes and sizes[1] counts nonempty files. A tree whose files are all
        // empty is refused; collect itself throws "No saves" when user is missing.
        collect(base, base, paths, sizes); if (sizes[1] == 0) throw new IOException("No nonempty save files");
        long total = 0; try (ZipOutputStream zip = new ZipOutputStream(new FilterOutputStream(raw) {
            @Override public void close() throws IOException { flush(); }
        })) {
            zip.putNextEntry(new ZipEntry(MANIFEST)); zip.write(manifest(id)); zip.closeEntry();
            byte[] buffer = new byte[32_768];
            for (Path p : paths) {
                // The first collected path is base itself, which relativizes to "" and becomes the
                // entry "user/".
                String name = "user/" + base.relativize(p).toString().replace(File.separatorChar, '/');
                // Directory entries need the trailing slash; restore's directory parsing uses it
                // to tell a folder from a file.
                if (Files.isDirectory(p, NOFOLLOW) && !name.endsWith("/")) name += "/";
                validateName(name); zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) { checkFile(p); try (InputStream is = Files.newInputStream(p, LinkOption.NOFOLLOW_LINKS)) {
                    // Counts bytes actually read, so a file that grew after collect still trips
                    // MAX_BYTES.
                    for (int n; (n = is.read(buffer)) != -1; ) { total += n; if (total > MAX_BYTES) throw new IOException("Save data too large"); zip.write(buffer, 0, n); }
                } }
                zip.closeEntry();
            }
        }
    }
    /**
     * Spools the stream to stage/archive.zip (capped at MAX_ZIP_BYTES and synced), because the
     * central directory needs random access. It then checks the magic, parses the directory,
     * extracts into stage/user and commits. The stage is deleted on success or failure; after a
     * commit only the spooled ZIP is left there.
     */
    static void restoreZip(File folder, String id, InputStream source) throws IOException {
        Path root = parent(folder, id), stage = Files.createTempDirectory(root, "save-stage-");
        try { Path zip = stage.resolve("archive.zip"), user = stage.resolve("user");
            try (FileOutputStream output = new FileOutputStream(zip.toFile())) { copy(source, output, MAX_ZIP_BYTES); output.getFD().sync(); }
            byte[] magic; try (InputStream input = Files.newInputStream(zip)) { magic = Streams.readUpTo(input, 4); }
            // Requires four readable bytes but compares only the first two, "P" and "K".
            if (magic.length < 4 || magic[0] != 'P' || magic[1] != 'K') throw new IOException("This isn't a save backup ZIP. For one save file use Import one save file; for Azahar's save folder use Import saves from Azahar.");
            List<CentralEntry> entries = centralDirectory(zip);
            // Extraction starts from an empty user folder; extract also checks that the manifest
            // names this title before commit runs.
            Files.createDirectory(user); extract(zip, user, id, entries); commit(folder, id, root, user);
        } finally { cleanup(stage); }
    }
    /**
     * Swaps replacement into user with renames: an existing user.previous moves to a unique
     * "user.retired-" name, user becomes user.previous, replacement becomes user. Example: user=A,
     * previous=P, replacement=R ends as user=R, previous=A, and P deleted. On failure the
     * completed renames are undone in reverse, and rollback errors are attached as suppressed. The
     * retired tree is deleted only after success.
     */
    private static void commit(File folder, String id, Path root, Path replacement) throws IOException {
        // recover runs first so that a half-finished earlier swap is not mistaken for a title with
        // no current saves.
        recover(folder, id); Path current = root.resolve("user"), previous = root.resolve("user.previous");
        Path retired = null; boolean moved = false;
        try {
            if (exists(previous)) {
                retired = root.resolve("user.retired-" + UUID.randomUUID());
                Files.move(previous, retired);
            }
            if (exists(current)) { Files.move(current, previous); moved = true; }
            Files.move(replacement, current);
        } catch (IOException e) {
            try {
                // Each step back runs only if its destination is free, so only the renames that
                // happened are undone.
                if (moved && !exists(current)) Files.move(previous, current);
                if (retired != null && !exists(previous)) Files.move(retired, previous);
            } catch (IOException rollbackFailure) { e.addSuppressed(rollbackFailure); }
            throw e;
        }
        if (retired != null) cleanup(retired);
    }
    /**
     * Both folders must exist, because undoRestore exchanges them.
     */
    static boolean hasPrevious(File folder, String id) throws IOException {
        Path root = parent(folder, id); return exists(root.resolve("user.previous")) && exists(root.resolve("user"));
    }
    /**
     * Exchanges user and user.previous through a unique swap name in three renames, so a second
     * call restores the first state. If user was missing, recover has already moved previous into
     * it, and the "no earlier saves" error follows.
     */
    static void undoRestore(File folder, String id) throws IOException {
        recover(folder, id); Path root = parent(folder, id), current = root.resolve("user"), previous = root.resolve("user.previous");
        if (!exists(previous)) throw new IOException("There are no earlier saves to go back to."); Path swap = root.resolve("user.swap-" + UUID.randomUUID());
        Files.move(current, swap); Files.move(previous, current); Files.move(swap, previous);
    }
    /**
     * Lists the regular files directly inside user/savedata/<id>, sorted by name. Subfolders and
     * links are left out, and a missing folder gives an empty list.
     */
    static List<String> slots(File folder, String id) throws IOException {
        Path dir = parent(folder, id).resolve("user").resolve("savedata").resolve(id); List<String> result = new ArrayList<>();
        if (!Files.isDirectory(dir, NOFOLLOW)) return result;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) { for (Path p : stream) if (Files.isRegularFile(p, NOFOLLOW)) result.add(p.getFileName().toString()); }
        Collections.sort(result); return result;
    }
    /**
     * Strips one .bin/.sav/.dat ending, ignoring case, and returns the slot with that name in its
     * stored spelling; for example "global.SAV" becomes "global" and matches "Global". Otherwise,
     * a file starting with PMOC suggests "Global" when that slot exists; else null.
     */
    static String suggestSlot(List<String> slots, String picked, byte[] magic) {
        // A null pick becomes "", which only matches a slot with an empty name.
        String wanted = (picked == null ? "" : picked).replaceAll("(?i)\\.(bin|sav|dat)$", "");
        for (String slot : slots) if (slot.equalsIgnoreCase(wanted)) return slot;
        if (isPmoc(magic) && slots.contains("Global")) return "Global";
        return null;
    }
    /**
     * True when the first four bytes spell PMOC; shorter arrays give false.
     */
    private static boolean isPmoc(byte[] head) {
        return head.length >= 4 && head[0] == 'P' && head[1] == 'M' && head[2] == 'O' && head[3] == 'C';
    }
    /**
     * Replaces one slot file. The upload is spooled (capped at 16 MiB), then rejected if empty, if
     * the slot is unknown, if its PMOC header differs from the slot's, or if it exceeds the larger
     * of 8 times the slot size and 65,536 bytes. Example: a 10,000-byte slot allows 80,000 bytes,
     * and a 2,000-byte slot allows 65,536. The whole live tree is copied into the stage, the slot
     * overwritten and the result committed, so user.previous keeps the old tree.
     */
    static void restoreFile(File folder, String id, String slot, InputStream source) throws IOException {
        Path root = parent(folder, id), stage = Files.createTempDirectory(root, "save-stage-");
        try {
            Path loosePath = stage.resolve("loose.bin"), user = stage.resolve("user"); long looseSize;
            try (FileOutputStream out = new FileOutputStream(loosePath.toFile())) { copy(source, out, MAX_RAW_BYTES); out.getFD().sync(); }
            // The size is read from the spooled copy, so the checks see exactly the bytes that
            // will be written.
            looseSize = Files.size(loosePath); if (looseSize == 0) throw new IOException("The chosen save file is empty.");
            // recover runs before listing slots, so a tree left by an interrupted swap is the one
            // checked.
            recover(folder, id);
            if (!slots(folder, id).contains(slot)) throw new IOException("This game has no save slot called " + slot + ". Start the game once, or restore a full backup ZIP.");
            Path currentUser = root.resolve("user"), currentSlot = currentUser.resolve("savedata").resolve(id).resolve(slot);
            long currentSize = Files.size(currentSlot); byte[] current; try (InputStream in = Files.newInputStream(currentSlot)) { current = Streams.readUpTo(in, 4); }
            byte[] loose; try (InputStream in = Files.newInputStream(loosePath)) { loose = Streams.readUpTo(in, 4); }
            // A mismatch in either direction is refused, with a message naming which side is the
            // Global file.
            if (isPmoc(current) != isPmoc(loose)) throw new IOException(isPmoc(loose)
                    ? "This is a Global file, not a chapter save, so it can't replace " + slot + "."
                    : slot + " is a Global file and this isn't one.");
            // Refuse a file far larger than the slot it would replace.
            if (looseSize > Math.max(8 * currentSize, 64 * 1024))
                throw new IOException("This file (" + looseSize + " bytes) is far larger than " + slot + " ("
                        + currentSize + " bytes): it is probably not a save for this game.");
            // The stage's user folder must not exist yet; copyTree creates it and refuses any
            // symlink in the live tree.
            copyTree(currentUser, user);
            Files.copy(loosePath, user.resolve("savedata").resolve(id).resolve(slot), StandardCopyOption.REPLACE_EXISTING);
            commit(folder, id, root, user);                    // swaps in the staged folder, keeping the old one as user.previous
        } finally { cleanup(stage); }
    }
    /**
     * Searches breadth-first from sourceId for a folder whose last four names are title/<first 8
     * id chars>/<last 8>/data (case-insensitive) and which holds a folder "00000001" and a file
     * "00000001.metadata". For example, id 0004000000ABCDEF needs title/00040000/00abcdef/data.
     * Exactly one match is required. The live tree is copied to a stage, savedata/<id> is replaced
     * by the match's contents, the metadata is written as <id>.format, and the result is
     * committed. Returns an extdata note or null.
     */
    static String restoreAzahar(File folder, String id, ImportPlan.Source source,
                                String sourceId) throws IOException {
        Path root = parent(folder, id);
        // parent has already required 16 hex characters, so both substrings are eight characters
        // long.
        String[] tail = {"title", id.substring(0, 8).toLowerCase(Locale.ROOT),
                id.substring(8).toLowerCase(Locale.ROOT), "data"};
        List<ImportPlan.Entry[]> match = new ArrayList<>();
        List<String> locations = new ArrayList<>(), matchedSourceIds = new ArrayList<>();
        Deque<Object[]> pending = new ArrayDeque<>();
        // Queue items hold a source id, the names walked from the start (initially empty), and the
        // ids along that walk. The ids list is always one longer than the names list.
        pending.add(new Object[]{sourceId, new ArrayList<String>(), new ArrayList<>(Arrays.asList(sourceId))});
        // scanned counts folders taken from the queue; listing more than MAX_ENTRIES of them
        // throws.
        for (int scanned = 0; !pending.isEmpty(); scanned++) {
            if (scanned > MAX_ENTRIES)
                throw new IOException("The chosen folder is too big to search for an Azahar save. "
                        + "Choose Azahar's sdmc folder.");
            Object[] state = pending.poll();
            List<String> path = (List<String>) state[1], ids = (List<String>) state[2];
            List<ImportPlan.Entry> children = source.children((String) state[0]);
            ImportPlan.Entry save = null, metadata = null;
            for (ImportPlan.Entry child : children) {
                if (child.directory && child.name.equals("00000001")) save = child;
                if (!child.directory && child.name.equals("00000001.metadata")) metadata = child;
            }
            // Compares the last tail.length names with tail, from the end backwards; a shorter
            // path cannot match.
            boolean candidate = path.size() >= tail.length;
            for (int i = 1; candidate && i <= tail.length; i++)
                candidate = path.get(path.size() - i).equalsIgnoreCase(tail[tail.length - i]);
            // A matching folder is recorded and not searched further.
            if (save != null && metadata != null && candidate) {
                match.add(new ImportPlan.Entry[]{save, metadata});
                locations.add(String.join("/", path));
                // With n names there are n + 1 ids, and index n - 5 is the folder that contains
                // "title"; unimportedExtdata looks for extdata there.
                matchedSourceIds.add(ids.get(ids.size() - 1 - tail.length));
            } else if (path.size() < 14) {
                for (ImportPlan.Entry child : children) if (child.directory) {
                    List<String> childPath = new ArrayList<>(path), childIds = new ArrayList<>(ids);
                    childPath.add(child.name); childIds.add(child.id);
                    pending.add(new Object[]{child.id, childPath, childIds});
                }
            }
        }
        if (match.isEmpty()) throw new IOException("No Azahar save for this game ("
                + "title/" + tail[1] + "/" + tail[2] + "/data) in the chosen folder. "
                + "Choose Azahar's sdmc folder, or the Nintendo 3DS folder inside it, so the game can "
                + "be checked; the game must have been saved in Azahar.");
        // More than one match: the user has to choose which save to restore.
        if (match.size() > 1) throw new IOException("Found " + match.size()
                + " Azahar saves for this game (" + String.join(", ", locations) + "). "
                + "Choose the folder of the one you want, such as its <id1> folder.");
        // At this point there is exactly one match.
        ImportPlan.Entry save = match.get(0)[0], metadata = match.get(0)[1];
        Path stage = Files.createTempDirectory(root, "save-stage-");
        try {
            Path user = stage.resolve("user"), savedata = user.resolve("savedata"), current = root.resolve("user");
            recover(folder, id);
            // Without a live tree the stage starts from an empty savedata folder.
            if (exists(current)) copyTree(current, user); else Files.createDirectories(savedata);
            Path slot = savedata.resolve(id);
            if (exists(slot)) deleteTree(slot);                                     // the save REPLACES: stale files must not survive
            long[] counters = new long[3];                                          // entries, nonempty files, bytes
            // Counts start at zero and are shared across the whole recursive copy.
            copyFrom(source, save, slot, 0, counters);
            if (counters[1] == 0) throw new IOException("The Azahar save folder holds no save files.");
            // The format file is taken from the found save's own metadata.
            if (metadata.size > 4096) throw new IOException("Unexpected Azahar save metadata size: " + metadata.size);
            // Reading up to 4097 bytes catches a stream longer than 4096 even when metadata.size
            // understated it.
            try (InputStream input = source.read(metadata.id)) {
                byte[] format = Streams.readUpTo(input, 4097);
                if (format.length == 0 || format.length > 4096) throw new IOException("Unexpected Azahar save metadata size: " + format.length);
                Files.write(savedata.resolve(id + ".format"), format);
            }
            commit(folder, id, root, user);                                         // swaps in the staged folder, keeping the old one as user.previous
        } finally { cleanup(stage); }
        // The save is restored either way; report extra data that Azahar holds but that wasn't imported.
        return unimportedExtdata(root.resolve("user/extdata"), source, matchedSourceIds.get(0));
    }
    /** A note about extdata that Azahar holds for this game but that wasn't imported;
     *  {@code null} when there is none, or when it can't be told which extdata is meant. */
    private static String unimportedExtdata(Path extdataDir, ImportPlan.Source source, String sourceId) {
        // Looks in the live user/extdata for exactly one file named with 16 characters plus
        // ".format", lowercases that prefix and splits it into two 8-character folder names. It
        // then walks extdata/<first 8>/<last 8> from the matched Azahar folder. Example:
        // extdata/0000000000001234.format leads to extdata/00000000/00001234. A note is returned
        // only if that folder is non-empty; any error yields null, so the restore's result does
        // not depend on it.
        try {
            String kind = null;
            if (Files.isDirectory(extdataDir)) {
                try (DirectoryStream<Path> dirs = Files.newDirectoryStream(extdataDir, "????????????????.format")) {
                    for (Path dir : dirs) {
                        if (kind != null) return null;           // more than one: too ambiguous to name
                        // substring(0, 16) is safe because the glob only matches names of exactly
                        // 16 characters before ".format".
                        kind = dir.getFileName().toString().substring(0, 16).toLowerCase(Locale.ROOT);
                    }
                }
            }
            if (kind == null) return null;
            ImportPlan.Entry extdata = child(source, sourceId, "extdata"),
                    category = extdata == null ? null : child(source, extdata.id, kind.substring(0, 8)),
                    game = category == null ? null : child(source, category.id, kind.substring(8));
            // A missing folder at any step, or an empty game folder, means there is nothing to
            // report.
            if (game == null || source.children(game.id).isEmpty()) return null;
            return "Azahar also has extra data for this game (extdata " + kind + "), which isn't imported. "
                    + "If the game's other save slots look empty or old, they are in that data.";
        } catch (IOException | RuntimeException ignored) { return null; }
    }
    /**
     * Returns the first directory child whose name matches ignoring case; files are ignored, and
     * null means none.
     */
    private static ImportPlan.Entry child(ImportPlan.Source source, String parent, String name) throws IOException {
        for (ImportPlan.Entry entry : source.children(parent))
            if (entry.directory && entry.name.equalsIgnoreCase(name)) return entry;
        return null;
    }
    /**
     * Recursive copy of an Azahar folder. counters[0] counts entries, counters[1] nonempty files
     * and counters[2] bytes, all shared across the tree. Depth beyond MAX_DEPTH, more than
     * MAX_ENTRIES entries, or an unsafe or repeated name throws.
     */
    private static void copyFrom(ImportPlan.Source source, ImportPlan.Entry directory,
                                 Path target, int depth, long[] counters) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("Azahar save folder too deep");
        Files.createDirectories(target);
        for (ImportPlan.Entry child : source.children(directory.id)) {
            ImportPlan.safeName(child.name);                                // rejects names unsafe as paths
            if (++counters[0] > MAX_ENTRIES) throw new IOException("Too many save entries");
            Path destination = target.resolve(child.name);
            if (exists(destination)) throw new IOException("The chosen folder lists \"" + child.name
                    + "\" twice.");                                         // case-insensitive folders would overwrite it
            if (child.directory) { copyFrom(source, child, destination, depth + 1, counters); continue; }
            try (InputStream content = source.read(child.id); OutputStream output = new FileOutputStream(destination.toFile())) {
                // Each file may use only the remaining budget; for example, with 1,000 bytes
                // already copied the next file is limited to MAX_BYTES - 1,000, so the tree as a
                // whole stays within MAX_BYTES.
                long copied = copy(content, output, MAX_BYTES - counters[2]);
                counters[2] += copied;
                if (copied > 0) counters[1]++;
            }
        }
    }
    /**
     * Recursive copy that fails if a target already exists. A symlink at any level, or a
     * non-regular file, throws.
     */
    private static void copyTree(Path source, Path target) throws IOException {
        if (Files.isSymbolicLink(source)) throw new IOException("Symlink in saves");
        if (Files.isDirectory(source, NOFOLLOW)) {
            Files.createDirectory(target);
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(source))
                { for (Path child : stream) copyTree(child, target.resolve(child.getFileName().toString())); }
        } else { checkFile(source); Files.copy(source, target); }
    }
    /** The staging file an import is written to before it is confirmed. */
    static Path importDraft(File folder, String id) throws IOException {
        // checkFile only refuses an existing non-regular path; the draft need not exist yet.
        Path draft = parent(folder, id).resolve(IMPORT_DRAFT); checkFile(draft); return draft;
    }

    /** Atomically turns the draft into the import request. */
    static void confirmImport(File folder, String id) throws IOException {
        // The draft must exist or the move throws. ATOMIC_MOVE means readers see either no request
        // or the complete one, and REPLACE_EXISTING overwrites an older unclaimed request.
        Path root = parent(folder, id), request = root.resolve(IMPORT_REQUEST);
        checkFile(request);
        Files.move(root.resolve(IMPORT_DRAFT), request,
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Deletes the unconfirmed draft. */
    static void discardImport(File folder, String id) throws IOException {
        // Going through importDraft applies the same non-regular check before deleting.
        Files.deleteIfExists(importDraft(folder, id));
    }

    /** Deletes the draft and any claimed request left by an interrupted import;
     *  true if a claimed request was there. */
    static boolean dropInterruptedImport(File folder, String id) throws IOException {
        Path root = parent(folder, id);
        // Both names are checked before anything is deleted, so a non-regular entry stops the call
        // without deleting either file.
        for (String name : new String[]{IMPORT_DRAFT, IMPORT_TAKEN}) checkFile(root.resolve(name));
        Files.deleteIfExists(root.resolve(IMPORT_DRAFT));
        return Files.deleteIfExists(root.resolve(IMPORT_TAKEN));
    }

    /** Atomically claims the pending request; {@code null} when there is none. */
    static Path takeImport(File folder, String id) throws IOException {
        // The atomic rename is the claim: of two concurrent callers, the second finds no request
        // and gets null. A leftover taken file is overwritten.
        Path root = parent(folder, id), request = root.resolve(IMPORT_REQUEST),
                taken = root.resolve(IMPORT_TAKEN);
        checkFile(request); checkFile(taken); if (!exists(request)) return null;
        Files.move(request, taken, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return taken;
    }

    /** Resolves a path below the live user folder while refusing symlinks. */
    static Path saveFile(File folder, String id, String relative) throws IOException {
        Path user = parent(folder, id).resolve("user");
        // The user folder need not exist; only a non-directory there is refused.
        checkDirectory(user); return below(user, relative);
    }
    /**
     * An empty relative path returns base itself. Otherwise the name is validated as "user/" +
     * relative, which rejects "..", empty parts and reserved names, and each prefix is checked for
     * a link. For example, "savedata/x" checks base/savedata and then base/savedata/x. Missing
     * components are allowed.
     */
    private static Path below(Path base, String relative) throws IOException {
        if (relative.isEmpty()) return base; validateName("user/" + relative); Path current = base;
        for (String part : relative.split("/")) {
            current = current.resolve(part); if (Files.isSymbolicLink(current)) throw new IOException("Symlink in saves");
        }
        return current;
    }

    /** Existing automatic backups, newest first. */
    static List<Path> backups(File folder, String id) throws IOException {
        List<Path> result = new ArrayList<>();
        try (DirectoryStream<Path> siblings = Files.newDirectoryStream(parent(folder, id), BACKUP_PREFIX + "*")) {
            for (Path candidate : siblings) {
                if (candidate.getFileName().toString().matches("user\\.backup-\\d{15}") && Files.isDirectory(candidate, NOFOLLOW)) result.add(candidate);
            }
        }
        Collections.sort(result, Collections.reverseOrder()); return result;
    }
    /** Resolves {@code timestamp} or {@code timestamp/relative/path} below the backup. */
    static Path backupFile(File folder, String id, String request) throws IOException {
        // The first segment must be exactly 15 digits and name an existing backup folder; anything
        // after the first slash is resolved through below.
        int separator = request.indexOf('/'); String name = separator < 0 ? request : request.substring(0, separator);
        if (!name.matches("\\d{15}")) throw new IOException("Not a backup");
        Path backup = parent(folder, id).resolve(BACKUP_PREFIX + name);
        if (!Files.isDirectory(backup, NOFOLLOW)) throw new IOException("No such backup");
        return below(backup, separator < 0 ? "" : request.substring(separator + 1));
    }
    /** Snapshots the live saves unless unchanged, keeping the three newest backups. */
    static void backup(File folder, String id) throws IOException {
        // Takes a snapshot unless the live tree equals the newest backup. Files are copied into a
        // "save-backup-" temp folder, which is renamed to user.backup-<15-digit milliseconds>, and
        // backups beyond KEEP_BACKUPS are then deleted. collect throws "No saves" when user is
        // missing, so nothing is created then.
        Path root = parent(folder, id), user = root.resolve("user"); List<Path> live = new ArrayList<>();
        collect(user, user, live, new long[2]); List<Path> existing = backups(folder, id);
        if (!existing.isEmpty() && sameTree(user, live, existing.get(0))) return;
        Path stage = Files.createTempDirectory(root, "save-backup-");
        try {
            for (Path source : live) {
                // The first item is user itself, which resolves to the stage folder, and
                // createDirectories accepts it.
                Path target = stage.resolve(user.relativize(source).toString());
                if (Files.isDirectory(source, NOFOLLOW)) Files.createDirectories(target);
                else Files.copy(source, target, LinkOption.NOFOLLOW_LINKS);
            }
            long now = System.currentTimeMillis();
            // Keeps names increasing even if the clock goes back: with a newest suffix of
            // 000000000005000 and a clock reading of 4000, the new name uses 5001.
            if (!existing.isEmpty()) now = Math.max(now, Long.parseLong(existing.get(0).getFileName().toString().substring(BACKUP_PREFIX.length())) + 1);
            Files.move(stage, root.resolve(String.format(Locale.ROOT, BACKUP_PREFIX + "%015d", now)));
        } finally { cleanup(stage); }
        List<Path> old = backups(folder, id);
        // Indexes 0 to 2 are the newest three; every later one is removed.
        for (int i = KEEP_BACKUPS; i < old.size(); i++) cleanup(old.get(i));
    }
    /** Bounded comparison against the newest automatic backup. */
    private static boolean sameTree(Path live, List<Path> liveTree, Path backup) throws IOException {
        List<Path> backupTree = new ArrayList<>();
        try { collect(backup, backup, backupTree, new long[2]); } catch (IOException unreadable) { return false; }
        if (backupTree.size() != liveTree.size()) return false;
        Map<String, Path> index = new HashMap<>();
        for (Path item : backupTree) index.put(backup.relativize(item).toString(), item);
        for (Path item : liveTree) {
            Path other = index.get(live.relativize(item).toString());
            if (other == null || Files.isDirectory(item, NOFOLLOW) != Files.isDirectory(other, NOFOLLOW)) return false;
            if (!Files.isDirectory(item, NOFOLLOW) && !sameBytes(item, other)) return false;
        }
        return true;
    }
    /** Compares two files chunk by chunk. */
    private static boolean sameBytes(Path first, Path second) throws IOException {
        // Different sizes settle the comparison without reading.
        if (Files.size(first) != Files.size(second)) return false;
        try (InputStream one = Files.newInputStream(first, LinkOption.NOFOLLOW_LINKS);
             InputStream two = Files.newInputStream(second, LinkOption.NOFOLLOW_LINKS)) {
            byte[] left = new byte[32_768], right = new byte[32_768];
            for (int count; (count = one.read(left)) != -1; ) {
                // Fills the second buffer to the same count despite short reads, so the two chunks
                // line up.
                for (int done = 0; done < count; ) {
                    int matched = two.read(right, done, count - done);
                    if (matched < 0) return false;
                    done += matched;
                }
                // Only the first count bytes of each buffer are compared.
                if (!Arrays.equals(Arrays.copyOf(left, count), Arrays.copyOf(right, count))) return false;
            }
        }
        return true;
    }
    /**
     * The exact text that extract expects, after stripping carriage returns.
     */
    private static byte[] manifest(String id) {
        return ("garreria-save-archive=1\ntitle=" + id + "\n").getBytes(StandardCharsets.UTF_8);
    }
    /**
     * The id must be 16 uppercase hex characters. The folder's real path is taken, and savedata
     * and savedata/<id> are created when missing; an existing non-directory at either one throws.
     */
    private static Path parent(File folder, String id) throws IOException {
        if (id == null || !id.matches("[0-9A-F]{16}")) throw new IOException("Invalid title ID");
        Path save = folder.toPath().toRealPath().resolve("savedata"), game = save.resolve(id);
        for (Path dir : Arrays.asList(save, game)) { checkDirectory(dir); if (!exists(dir)) Files.createDirectory(dir); }
        return game;
    }
    private static boolean exists(Path path) { return Files.exists(path, NOFOLLOW); }
    /**
     * A missing path passes; only an existing non-directory is refused.
     */
    private static void checkDirectory(Path path) throws IOException {
        if (exists(path) && !Files.isDirectory(path, NOFOLLOW)) throw new IOException("Unsafe directory: " + path);
    }
    /**
     * A missing path passes; only an existing non-regular entry is refused.
     */
    private static void checkFile(Path path) throws IOException {
        if (exists(path) && !Files.isRegularFile(path, NOFOLLOW)) throw new IOException("Unsafe file: " + path);
    }
    /**
     * Preorder walk adding base and everything below it, each named as "user/..." through
     * validateName. The MAX_ENTRIES - 1 cap means an exported ZIP, with its manifest added, stays
     * within the MAX_ENTRIES that restore accepts.
     */
    private static void collect(Path base, Path path, List<Path> result, long[] sizes) throws IOException {
        if (Files.isSymbolicLink(path)) throw new IOException("Symlink in saves");
        if (!exists(path)) throw new IOException("No saves");
        // base itself maps to "user/", which validates as the single component "user".
        validateName("user/" + base.relativize(path).toString().replace(File.separatorChar, '/'));
        if (result.size() >= MAX_ENTRIES - 1) throw new IOException("Too many save entries");
        result.add(path);
        if (Files.isDirectory(path, NOFOLLOW)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) { for (Path child : stream) collect(base, child, result, sizes); }
        } else {
            checkFile(path); long size = Files.size(path); sizes[0] += size;
            if (sizes[0] > MAX_BYTES) throw new IOException("Save data too large");
            if (size > 0) sizes[1]++;
        }
    }
    /**
     * Accepts the manifest name alone; otherwise the name must start with "user/", be at most 4096
     * characters and contain no backslash. It may have at most MAX_DEPTH + 1 components, none
     * empty, ".", "..", ending in a dot or space, containing a control character or one of
     * :*?"<>|, or reserved per ImportPlan. Example: "user/savedata/x/" passes, while "user//a" and
     * "user/a./b" fail.
     */
    private static void validateName(String name) throws IOException {
        if (name.equals(MANIFEST)) return;
        if (!name.startsWith("user/") || name.length() > 4096 || name.indexOf('\\') >= 0)
            throw new IOException("Not a Garreria save path: " + name + ". The ZIP must contain " + MANIFEST + " and the user folder from an exported backup.");
        String clean = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        // One trailing slash is removed first, and the -1 limit keeps trailing empty parts, so
        // "user/a//" still fails on an empty component.
        String[] parts = clean.split("/", -1); if (parts.length > MAX_DEPTH + 1) throw new IOException("ZIP path too deep");
        for (String part : parts) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.endsWith(".") || part.endsWith(" "))
                throw new IOException("Unsafe ZIP component");
            for (int i = 0; i < part.length(); i++) if (part.charAt(i) < 0x20 || ":*?\"<>|".indexOf(part.charAt(i)) >= 0)
                throw new IOException("Unsafe ZIP character");
            if (ImportPlan.windowsReserved(part)) throw new IOException("Reserved ZIP component");
        }
    }
    /**
     * Returns the number of bytes copied. The error is raised before writing the chunk that pushes
     * the total past the limit, so a limit of 0 refuses any byte. The streams are left open.
     */
    private static long copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[32_768]; long total = 0;
        for (int n; (n = input.read(buffer)) != -1; ) {
            total += n; if (total > limit) throw new IOException("Archive size limit exceeded");
            output.write(buffer, 0, n);
        }
        return total;
    }
    /**
     * raw is the stored name, name the version with slashes and the root stripped, size the
     * uncompressed size, offset the local header position, type the Unix file-type bits, and skip
     * marks entries read but not written.
     */
    private static final class CentralEntry {
        String raw, name; long crc, size, offset; int type; boolean skip;
    }
    /**
     * Finds the end record by scanning backwards from length - 22 over at most 65,535 comment
     * bytes plus the 22-byte record, accepting a signature only if its comment length reaches
     * exactly the end of the file. It then reads and bounds every central entry, detects an
     * optional wrapping folder, and marks skipped entries.
     */
    private static List<CentralEntry> centralDirectory(Path zip) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(zip.toFile(), "r")) {
            long length = file.length(), lowest = Math.max(0, length - 65_557); long eocd = -1;
            for (long candidate = length - 22; candidate >= lowest; candidate--) {
                file.seek(candidate);
                // End-of-central-directory signature, read little-endian.
                if (u32(file) == 0x06054b50) {
                    file.seek(candidate + 20);
                    // The comment length field sits at offset 20 of the record.
                    if (candidate + 22 + u16(file) == length) { eocd = candidate; break; }
                }
            }
            if (eocd < 0) throw new IOException("Missing ZIP end record");
            file.seek(eocd + 4);
            int disk = u16(file), directoryDisk = u16(file), diskEntries = u16(file), totalEntries = u16(file);
            if (disk != 0 || directoryDisk != 0) throw new IOException("Split ZIP unsupported");
            if (diskEntries != totalEntries || totalEntries == 0 || totalEntries > MAX_ENTRIES)
                throw new IOException("Invalid ZIP count");
            long directorySize = u32(file), directoryOffset = u32(file);
            // The directory must end exactly where the end record starts; any gap or overlap is
            // refused.
            if (directorySize + directoryOffset != eocd) throw new IOException("Invalid ZIP directory");
            file.seek(directoryOffset);
            List<CentralEntry> entries = new ArrayList<>(); Set<String> names = new HashSet<>(); long total = 0;
            for (int i = 0; i < totalEntries; i++) {
                // Central file header signature.
                if (u32(file) != 0x02014b50) throw new IOException("Invalid ZIP entry");
                // Skips the two version fields. Only flag bits 3 (data descriptor) and 11 (UTF-8
                // names) are allowed, and only stored (0) or deflated (8) data.
                u16(file); u16(file); int flags = u16(file), method = u16(file);
                if ((flags & ~0x808) != 0 || (method != 0 && method != 8)) throw new IOException("Unsupported ZIP encoding");
                // Skips the modification time and date before the CRC.
                u32(file); CentralEntry entry = new CentralEntry(); entry.crc = u32(file);
                long compressed = u32(file); entry.size = u32(file);
                int nameLength = u16(file), extraLength = u16(file), commentLength = u16(file);
                // The starting disk must be 0; the internal attributes that follow are skipped.
                if (u16(file) != 0) throw new IOException("Split ZIP entry"); u16(file);
                long externalAttributes = u32(file); entry.offset = u32(file);
                // The upper 16 bits hold a Unix mode. 0 means no Unix type, 0x8000 a regular file
                // and 0x4000 a directory; any other type is refused.
                int type = (int) (externalAttributes >>> 16) & 0xf000;
                if (type != 0 && type != 0x8000 && type != 0x4000) throw new IOException("Non-regular ZIP entry");
                // Offsets must start at 0, strictly increase and stay below the directory. This
                // ordering is what lets extract pair each entry with ZipInputStream's sequential
                // headers.
                if (nameLength == 0 || nameLength > 4096 || compressed > MAX_ZIP_BYTES
                        || entry.size > MAX_BYTES || entry.offset >= directoryOffset
                        || i == 0 && entry.offset != 0 || i > 0 && entry.offset <= entries.get(i - 1).offset)
                    throw new IOException("Invalid ZIP bounds");
                byte[] bytes = new byte[nameLength]; file.readFully(bytes); entry.raw = new String(bytes, StandardCharsets.UTF_8);
                // Re-encoding must give the same bytes, which rejects malformed UTF-8.
                if (!Arrays.equals(bytes, entry.raw.getBytes(StandardCharsets.UTF_8))) throw new IOException("Invalid UTF-8");
                entry.name = entry.raw.replace('\\', '/'); entry.type = type; total += entry.size;
                if (total > MAX_BYTES) throw new IOException("ZIP too large");
                // Skips the extra field and comment; running past the end record means the
                // directory is truncated.
                file.seek(file.getFilePointer() + extraLength + commentLength); if (file.getFilePointer() > eocd) throw new IOException("Truncated ZIP directory");
                entries.add(entry);
            }
            if (file.getFilePointer() != eocd) throw new IOException("Invalid ZIP directory size");
            // If no top-level manifest exists, a manifest exactly one folder deep, such as
            // "Saves/save-manifest.txt", sets root to "Saves/", and names are then read relative
            // to it. If there are several, the last one wins.
            String root = ""; boolean exact = false;
            for (CentralEntry entry : entries) if (entry.name.equals(MANIFEST)) exact = true;
            if (!exact) for (CentralEntry entry : entries) if (entry.name.endsWith("/" + MANIFEST)
                    && entry.name.indexOf('/') == entry.name.length() - MANIFEST.length() - 1) root = entry.name.substring(0, entry.name.length() - MANIFEST.length());
            for (CentralEntry entry : entries) {
                // Last component of the name; for a directory, the trailing slash is ignored when
                // searching, so "user/a/" gives "a/".
                String leaf = entry.name.substring(entry.name.lastIndexOf('/', entry.name.length() - 2) + 1);
                // macOS metadata, the root folder's own entry and anything outside root are marked
                // skip; extract still reads and checks them but writes nothing.
                if (entry.name.startsWith("__MACOSX/") || leaf.equals(".DS_Store") || leaf.startsWith("._")
                        || entry.name.equals(root) || !entry.name.startsWith(root)) { entry.skip = true; continue; }
                entry.name = entry.name.substring(root.length()); validateName(entry.name);
                boolean directory = entry.name.endsWith("/");
                if ((entry.type == 0x4000 && !directory) || (entry.type == 0x8000 && directory)
                        || (directory && entry.size != 0)) throw new IOException("Invalid ZIP directory entry: " + entry.raw);
                // Lowercased, with any directory slash removed, so "user/A" and "user/a/" count as
                // the same path.
                String key = (directory ? entry.name.substring(0, entry.name.length() - 1) : entry.name).toLowerCase(Locale.ROOT);
                if (!names.add(key)) throw new IOException("Duplicate ZIP path: " + entry.raw);
                // A real manifest is far smaller than 128 bytes; anything bigger is refused before
                // it is buffered.
                if (entry.name.equals(MANIFEST) && entry.size > 128) throw new IOException("ZIP too large");
            }
            return entries;
        }
    }
    /**
     * ZIP fields are little-endian.
     */
    private static int u16(RandomAccessFile file) throws IOException { return file.readUnsignedByte() | (file.readUnsignedByte() << 8); }
    private static long u32(RandomAccessFile file) throws IOException { return u16(file) | ((long) u16(file) << 16); }
    /**
     * Reads ZipInputStream in step with the central entries and requires the same raw name at each
     * position and no extra local entries. Each entry's bytes are counted and CRC'd against the
     * central values. Files are made with createFile, so a second entry for the same path fails.
     * The manifest is buffered and must equal manifest(id), and at least one nonempty file is
     * required.
     */
    private static void extract(Path zip, Path user, String id, List<CentralEntry> entries) throws IOException {
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(zip))) {
            byte[] buffer = new byte[32_768]; boolean manifest = false, content = false;
            for (CentralEntry base : entries) {
                ZipEntry entry = input.getNextEntry();
                if (entry == null || !entry.getName().equals(base.raw)) throw new IOException("ZIP headers disagree");
                boolean controlled = base.name.equals(MANIFEST) && !base.skip;
                ByteArrayOutputStream metadata = controlled ? new ByteArrayOutputStream() : null;
                FileOutputStream output = null; long written = 0; CRC32 crc = new CRC32();
                if (!controlled && !base.skip) {
                    // substring(5) drops "user/"; normalize plus startsWith is a second check that
                    // the target stays inside the stage.
                    Path target = user.resolve(base.name.substring(5)).normalize();
                    if (!target.startsWith(user)) throw new IOException("Unsafe ZIP destination");
                    if (base.name.endsWith("/")) Files.createDirectories(target);
                    else { Files.createDirectories(target.getParent()); Files.createFile(target); output = new FileOutputStream(target.toFile()); }
                }
                try {
                    for (int n; (n = input.read(buffer)) != -1; ) {
                        // Stops as soon as the stream yields more than the central size.
                        written += n; if (written > base.size) throw new IOException("ZIP size mismatch");
                        crc.update(buffer, 0, n);
                        if (metadata != null) metadata.write(buffer, 0, n);
                        if (output != null) output.write(buffer, 0, n);
                    }
                    if (written != base.size || crc.getValue() != base.crc) throw new IOException("ZIP checksum mismatch");
                    // Each extracted file is synced before commit can move it into place.
                    if (output != null) { output.getFD().sync(); if (written > 0) content = true; }
                } finally { if (output != null) output.close(); }
                if (controlled) {
                    // Carriage returns are removed, so a manifest with CRLF line ends is accepted.
                    if (!new String(metadata.toByteArray(), StandardCharsets.UTF_8).replace("\r", "")
                            .equals(new String(manifest(id), StandardCharsets.UTF_8)))
                        throw new IOException("This backup belongs to a different game (or a newer app version). "
                                + "Export from this game first and put your save file into that ZIP.");
                    manifest = true;
                }
                input.closeEntry();
            }
            // A local entry beyond those in the central directory is refused.
            if (input.getNextEntry() != null) throw new IOException("Incomplete save archive");
            if (!manifest) throw new IOException("Not a Garreria save backup: " + MANIFEST
                    + " is missing. Start from a ZIP made with Export ZIP.");
            if (!content) throw new IOException("The backup contains no save files.");
        }
    }
    /**
     * Best-effort delete used in finally blocks, so a cleanup failure does not replace the real
     * result or error.
     */
    private static void cleanup(Path path) { try { deleteTree(path); } catch (IOException ignored) { } }
    /**
     * Depth-first delete without following links: a link fails the directory check and is removed
     * itself, not its target.
     */
    private static void deleteTree(Path path) throws IOException {
        if (Files.isDirectory(path, NOFOLLOW)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(path))
                { for (Path child : stream) deleteTree(child); }
        }
        Files.deleteIfExists(path);
    }
}
