/*
 * Installs games and their add-on parts from user-picked document trees into app storage, and
 * keeps each title's live version consistent across crashes. A full import copies every planned
 * file into a fresh random-named version folder and checks the written copy again. It then commits
 * by atomically rewriting the title's .active pointer so that it names that folder. Recovery,
 * launches and component edits all find the live version through that pointer. Built installs
 * first write a per-title .setup record naming the old and new versions, so settleSetup can finish
 * or undo the switch after an interruption. Code, texture and mod replacements are staged beside
 * the game, checked against free space, then swapped in under POINTER_LOCK.
 */
package io.github.garreria.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.system.Os;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

final class GameImport {
    /**
     * Suffix for a file that onCard displaces on the card. settleSetup either strips it to restore
     * the original name or deletes the file once the new version is live.
     */
    private static final String CARD_BACKUP = ".previous";

    /** Kept free during every install. */
    private static final long MIN_FREE = 256 << 20;

    /**
     * copy substitutes this message when the failure chain looks like a full disk. Copies only
     * ever write into a fresh version or staging folder, so the installed game is untouched by the
     * failed copy.
     */
    static final String NO_SPACE =
            "Ran out of free space while copying. No game files were changed.";
    /**
     * The top-level entries under data/mods/<id> that mod install, mod removal and hasMods treat
     * as one mod. swapParts moves each entry as a whole unit.
     */
    static final String[] MOD_PARTS = {"romfs", "romfs_ext", "code.ips", "code.bps", "code.bin", "exheader.bin"};
    /**
     * The subset of mod parts that change the game's code. codeClash uses it, and this order
     * decides which installed code part is named in the refusal.
     */
    private static final List<String> CODE_PARTS =
            Arrays.asList("code.ips", "code.bps", "code.bin", "exheader.bin");

    /** Guards the .active pointers and every change to the active version. */
    static final Object POINTER_LOCK = new Object();

    /**
     * The move step is injected into swapParts and PackMerge rather than called directly; every
     * caller here passes MOVE.
     */
    interface Mover { void move(File from, File to) throws IOException; }

    /**
     * ATOMIC_MOVE makes each move either complete or leave the source where it was. It fails
     * instead of copying when the two paths are on different file systems.
     */
    static final Mover MOVE = (from, to) -> Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);

    /** Whether the source and the needed bytes together fit in what is available, less the margin. */
    static boolean fits(long available, long source, long needed) {
        // The reserve is margin(source): the larger of 256 MiB (256 << 20 = 268,435,456 bytes) and
        // a twentieth of the source. Clamping at zero keeps usable non-negative when free space is
        // already below the reserve.
        long usable = Math.max(0, available - margin(source));
        // Once needed <= usable holds, comparing source with usable - needed checks their sum
        // without adding two large sizes. Example: 4 GiB free, a 1 GiB source and 512 MiB needed
        // give a 256 MiB margin and 3.75 GiB usable; 1 GiB <= 3.25 GiB, so it fits. A negative
        // size never fits.
        return source >= 0 && needed >= 0 && needed <= usable && source <= usable - needed;
    }

    /** The free space a source size must fit beside: the larger of the fixed floor and 5% of the source. */
    static long margin(long source) { return Math.max(MIN_FREE, source / 20); }

    /** Classifies a write failure instead of surfacing the filesystem's untranslated text. */
    static boolean outOfSpace(Throwable thrown) {
        // Walks at most eight links of the cause chain, so a wrapped errno is still found while
        // the walk stays bounded.
        for (int depth = 0; thrown != null && depth < 8; depth++, thrown = thrown.getCause()) {
            String text = thrown.getMessage();
            // Matches either the errno name or its usual message text, since different layers put
            // one or the other into the message.
            if (text != null && (text.contains("ENOSPC") || text.contains("No space left on device")))
                return true;
        }
        return false;
    }

    /** Keeps a one-component name from escaping its parent directory. */
    static File child(File parent, String name) throws IOException {
        // safeName screens the name first. The canonical comparison below then resolves dot
        // segments and symbolic links, so a name that still lands outside parent, such as a link
        // inside it that points elsewhere, is refused.
        ImportPlan.safeName(name);
        File file = new File(parent, name);
        // Both sides are made canonical, so a parent that is itself reached through a link still
        // compares correctly.
        if (!file.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile()))
            throw new IOException("Document escapes import folder");
        return file;
    }

    static void mkdir(File folder) throws IOException {
        // An existing folder passes. mkdirs also creates missing parents, and a regular file at
        // the path fails with the error.
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create " + folder.getName());
    }

    /**
     * Opens an imported ZIP through the channel the source already provides, without a second copy.
     * It is unavailable for document-provider streams that do not expose a file channel.
     */
    static ZipSource openZip(Context context, Uri uri) throws IOException {
        // The ZIP is read in place through the provider's descriptor. A channel that is not a
        // FileChannel is closed before refusing, so its descriptor is released.
        SeekableByteChannel channel = openDocument(context.getContentResolver(), uri);
        if (!(channel instanceof FileChannel)) {
            channel.close();
            throw new IOException("Cannot read this ZIP directly. Copy it to device storage first.");
        }
        try {
            // zipTemp(context, true) first wipes leftovers of earlier ZIP imports. On success
            // ZipSource receives the open channel, which is not closed here; if the constructor
            // throws, the channel is closed and the error rethrown.
            return new ZipSource((FileChannel) channel, zipTemp(context, true));
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
    }

    static File zipTemp(Context context, boolean clean) throws IOException {
        // Scratch space for ZIP imports lives in the app cache, under zip-import.
        File folder = new File(context.getCacheDir(), "zip-import");
        // With clean set, the whole folder tree is deleted before being created again empty.
        if (clean) remove(folder);
        mkdir(folder);
        return folder;
    }

    /** The document provider's display name, or empty when there is none. */
    static String documentName(ContentResolver resolver, Uri uri) {
        // Any failure, including a provider that throws, yields "" instead of an error, so callers
        // handle a missing name like an empty one.
        try (Cursor cursor = resolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        } catch (Exception e) { return ""; }
    }

    /** Opens one provider document through the descriptor's own channel. */
    private static SeekableByteChannel openDocument(ContentResolver resolver, Uri uri) throws IOException {
        // Opened read-only ("r"); a provider that gives no descriptor is reported as an
        // IOException.
        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
        if (descriptor == null) throw new IOException("Cannot open source document");
        // The auto-close stream owns the descriptor. Closing the stream, or the channel taken from
        // it, releases the descriptor.
        ParcelFileDescriptor.AutoCloseInputStream owner =
                new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        try {
            // Setting position 0 both rewinds and probes seekability. A descriptor backed by a
            // pipe or socket throws here, which is reported as storage that cannot be inspected
            // directly after the stream is closed.
            SeekableByteChannel channel = owner.getChannel();
            channel.position(0);
            return channel;
        } catch (IOException e) {
            owner.close();
            throw new IOException(
                    "Cannot inspect this storage directly. Use a folder on device storage or the SD card.", e);
        }
    }

    /**
     * Accumulates totals across a whole copy and throttles the callback. The first report always
     * goes out; later ones are delivered only when at least 250 ms (250,000,000 ns) have passed
     * since the last delivered one.
     */
    static final class CopyProgress {
        private final Progress callback;
        long bytes; int files; private boolean reported; private long last;
        CopyProgress(Progress callback) { this.callback = callback; }
        /**
         * copied is added to the byte total and done counts one finished file. An update inside
         * the quiet window still advances both totals, so the next delivered report includes them.
         */
        void update(int copied, boolean done, String name) {
            bytes += copied;
            if (done) files++;
            report(System.nanoTime(), name);
        }
        void report(long now, String name) {
            // Example: reports at 0 ms and 100 ms deliver only the first. One at 260 ms is
            // delivered and moves last to 260 ms.
            if (callback != null && (!reported || now - last >= 250_000_000L)) {
                last = now; reported = true;
                // The file name goes through GameMetadata.clean before the callback sees it.
                callback.update(bytes, files, GameMetadata.clean(name));
            }
        }
    }

    /** Receives the bytes and files copied so far and the name of the current file. */
    interface Progress { void update(long bytes, int files, String name); }

    /**
     * Exposes a picked document tree to ImportPlan by document ID. children lists one folder, open
     * gives a seekable channel, and read gives a plain stream.
     */
    static final class DocumentsSource implements ImportPlan.Source {
        final ContentResolver resolver;
        final Uri tree;
        DocumentsSource(ContentResolver resolver, Uri tree) { this.resolver = resolver; this.tree = tree; }
        @Override public List<ImportPlan.Entry> children(String parent) throws IOException {
            // The child-listing URI is built under the picked tree URI from the given parent
            // document ID.
            Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
            // This column order fixes the indexes read below: 0 is the ID, 1 the display name, 2
            // the MIME type and 3 the size.
            String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE};
            ArrayList<ImportPlan.Entry> children = new ArrayList<>();
            try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
                if (cursor == null) throw new IOException("Cannot read selected folder");
                while (cursor.moveToNext()) {
                    // Caps one listing at 200,000 entries; the 200,001st row throws before it is
                    // added, so a huge folder fails instead of growing the list without bound.
                    if (children.size() >= 200000) throw new IOException("Too many documents");
                    // Whether an entry is a folder comes only from the directory MIME type. A null
                    // size column becomes -1, marking an unknown size as distinct from zero.
                    children.add(new ImportPlan.Entry(cursor.getString(0), cursor.getString(1),
                            DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)),
                            cursor.isNull(3) ? -1L : cursor.getLong(3)));
                }
            }
            return children;
        }
        @Override public SeekableByteChannel open(String document) throws IOException {
            // Goes through openDocument, so a document whose descriptor cannot seek fails here
            // rather than later.
            return openDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(tree, document));
        }
        @Override public InputStream read(String document) throws IOException {
            // A plain stream does not need seeking; a null stream from the resolver is turned into
            // an IOException.
            InputStream stream = resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, document));
            if (stream == null) throw new IOException("Cannot open source document");
            return stream;
        }
    }

    static boolean arm64(File code) throws IOException {
        // Opens a fresh channel for each call, closes it afterwards, and leaves the check itself
        // to ImportPlan.arm64.
        try (SeekableByteChannel channel = Files.newByteChannel(code.toPath())) { return ImportPlan.arm64(channel); }
    }
    static String title(File rom) throws IOException {
        try (SeekableByteChannel channel = Files.newByteChannel(rom.toPath())) { return ImportPlan.title(channel); }
    }

    /** Copies, validates and publishes a game without disturbing its previous files. */
    static String install(Context context, Uri tree) throws Exception { return install(context, tree, null); }

    /** Reads the picked folder's own name. */
    private static String folderName(ContentResolver resolver, Uri tree) {
        // Builds the URI of the tree's own root document, so the name is the picked folder's, not
        // a child's. It returns "" on any failure or empty result.
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        try (Cursor cursor = resolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
        } catch (Exception e) { return ""; }
    }

    private static void copy(ImportPlan.Source source, ImportPlan plan, File root, Progress progress)
            throws IOException {
        try {
            copyFiles(source, plan, root, progress);
        } catch (IOException thrown) {
            // Only out-of-space failures are rewrapped, with the original kept as the cause; every
            // other IOException passes through unchanged.
            if (outOfSpace(thrown)) throw new IOException(NO_SPACE, thrown);
            throw thrown;
        }
    }

    private static void copyFiles(ImportPlan.Source source, ImportPlan plan, File root, Progress progress)
            throws IOException {
        // The trailing separator makes the prefix test exact: with root /x/abc, a destination
        // under /x/abcd does not pass.
        String rootPath = root.getCanonicalPath() + File.separator;
        // One reporter and one 64 KiB buffer (64 << 10 = 65,536 bytes) serve every file in the
        // plan, so progress totals span the whole import.
        CopyProgress reporter = new CopyProgress(progress);
        ByteBuffer buffer = ByteBuffer.allocate(64 << 10);
        for (ImportPlan.Item item : plan.files) {
            // The canonical form resolves ".." and links inside item.destination, so the prefix
            // check sees where the file will really land.
            File destination = new File(root, item.destination).getCanonicalFile();
            if (!destination.getPath().startsWith(rootPath))
                throw new IOException("Invalid import destination");
            try (SeekableByteChannel input = source.open(item.source.id)) {
                // The size recorded at inspection must still hold before any byte is read. A
                // mismatch stops the whole copy, not just this file.
                if (input.size() != item.source.size)
                    throw new IOException("Source file changed: " + item.source.name);
                // Catch a swap before its bytes are laid on disk.
                item.checkHeader(input);
                // For the ROM, the title ID is read again from the open channel and must equal the
                // inspected plan.titleId.
                if (item.destination.equals("game/game.3ds") && !plan.titleId.equals(ImportPlan.title(input)))
                    throw new IOException("The game changed after inspection. Try adding it again.");
                // The native library must still be arm64 and must pass NativeLibrary's
                // compatibility check before any of it is copied.
                if (item.destination.equals("code/title.so") && !ImportPlan.arm64(input))
                    throw new IOException("The native library changed after inspection.");
                if (item.destination.equals("code/title.so"))
                    NativeLibrary.inspect(input).requireCompatible();
                long copied = 0;
                // The header and title checks moved the channel, so it is rewound before copying
                // from byte 0.
                input.position(0);
                mkdir(destination.getParentFile());
                try (FileOutputStream output = new FileOutputStream(destination)) {
                    for (;;) {
                        buffer.clear();
                        int read = input.read(buffer);
                        if (read < 0) break;
                        // A zero-byte read into the cleared 64 KiB buffer is treated as a failure
                        // rather than retried, so the loop cannot spin on it.
                        if (read == 0) throw new IOException("Cannot read " + item.source.name);
                        // Compares each read with what remains of the recorded size. Example: size
                        // 100 with 96 already copied fails on a read of 8, before those bytes are
                        // written.
                        if (read > item.source.size - copied)
                            throw new IOException("Source file grew: " + item.source.name);
                        output.write(buffer.array(), 0, read);
                        copied += read;
                        reporter.update(read, false, item.source.name);
                    }
                    // Both the byte count and the channel's current size must equal the recorded
                    // size, which also catches a source truncated during the copy.
                    if (copied != item.source.size || input.size() != item.source.size)
                        throw new IOException("Source file changed or was truncated: " + item.source.name);
                    // The sync forces the bytes to storage before the file counts as done, so a
                    // later commit does not name data that is still only cached.
                    output.getFD().sync();
                    reporter.update(0, true, item.source.name);
                }
                // Check the written copy again before it is kept.
                try (SeekableByteChannel written = Files.newByteChannel(destination.toPath())) {
                    // The copy is reopened from disk: its header is checked again, and
                    // destinations ending in .png in any case also pass ImportPlan.png.
                    item.checkHeader(written);
                    if (item.destination.toLowerCase(Locale.ROOT).endsWith(".png"))
                        ImportPlan.png(written, item.source.name);
                }
            }
        }
    }

    static String install(Context context, Uri tree, Progress progress) throws Exception {
        // The progress-taking form always adopts, passing adopt as true.
        return install(context, tree, true, progress);
    }

    static String install(Context context, Uri tree, boolean adopt, Progress progress) throws Exception {
        DocumentsSource source = new DocumentsSource(context.getContentResolver(), tree);
        // ImportPlan.inspect walks the tree from its root document and yields the files, total
        // bytes, ROM entry and title ID; nothing is copied yet.
        ImportPlan plan = ImportPlan.inspect(source, DocumentsContract.getTreeDocumentId(tree), adopt);
        File imports = new File(context.getFilesDir(), "imports");
        // Each attempt copies into a new random UUID folder under imports, so the live version's
        // folder is never written to.
        File root = new File(imports, UUID.randomUUID().toString());
        // checkDestination receives the target root while it does not yet exist.
        plan.checkDestination(root);
        // Refuse before the first copied byte, leaving the margin free.
        long free = new StatFs(context.getFilesDir().getAbsolutePath()).getAvailableBytes();
        // Example: a 2 GiB plan with 2.1 GiB free has a 256 MiB margin, since a twentieth of 2 GiB
        // is only about 102 MiB. That leaves about 1.85 GiB usable, so the import is refused.
        if (plan.bytes > Math.max(0, free - margin(plan.bytes)))
            throw new IOException(
                    "Not enough free space for this game and its selected files. No files were copied.");
        mkdir(imports);
        // createDirectory fails if the folder already exists, so this attempt alone owns root.
        Files.createDirectory(root.toPath());
        // A one-element array lets activate report the commit back. Once it is true, the finally
        // block must keep root, because the pointer may already name it.
        boolean[] committed = {false};
        try {
            copy(source, plan, root, progress);
            File publishedRom = new File(root, "game/game.3ds");
            File publishedCode = new File(root, "code/title.so");
            // The published ROM and code are read back from disk after the copy and must still
            // give the inspected title ID and an arm64 library.
            if (!plan.titleId.equals(title(publishedRom)) || !arm64(publishedCode))
                throw new IOException("The source changed during import");
            try (SeekableByteChannel code = Files.newByteChannel(publishedCode.toPath())) {
                NativeLibrary.inspect(code).requireCompatible();
            }
            // The published library is made read-only, and a failure to do so aborts the import.
            if (!publishedCode.setReadOnly())
                throw new IOException("Cannot secure title.so");
            // The title embedded in the ROM first.
            String embedded = GameMetadata.romTitle(publishedRom);
            // With no embedded title, GameMetadata.choose picks a name from the ROM's file name,
            // the picked folder's name and the title ID.
            GameMetadata.store(root, embedded.isEmpty() ? GameMetadata.choose(
                    plan.rom.name, folderName(context.getContentResolver(), tree), plan.titleId) : embedded);
            // Hold the save lock while recovering saves and activating.
            try (SaveArchive.Guard userData = SaveArchive.lock(context.getFilesDir(), plan.titleId)) {
                // Saves are recovered before activate creates data/user and switches the pointer,
                // and both happen inside the same lock.
                SaveArchive.recover(context.getFilesDir(), plan.titleId);
                activate(context, imports, root, plan.titleId, committed);
            }
            return plan.titleId;
        } finally {
            // Any failure before the commit, including one inside activate, deletes the partial
            // version folder. After the commit, the folder stays because it is live.
            if (!committed[0]) remove(root);
        }
    }

    /**
     * Links the writable save data, then publishes one pointer naming the new version.
     * {@code committed} turns true just before the pointer is replaced.
     */
    private static void activate(Context context, File imports, File root, String titleId, boolean[] committed)
            throws Exception {
        // Each version gets a fresh data folder that holds the user link below.
        File data = new File(root, "data");
        mkdir(data);
        // Saves live outside every version folder, under savedata/<id>/user in the files
        // directory. Each version reaches them through a data/user symbolic link, so switching
        // versions keeps the same saves.
        File save = new File(context.getFilesDir(), "savedata/" + titleId + "/user");
        mkdir(save);
        // Os.symlink fails if data/user already exists in this version, which aborts before the
        // pointer is touched.
        Os.symlink(save.getAbsolutePath(), new File(data, "user").getAbsolutePath());
        // AtomicFile replaces the pointer on finishWrite, so a reader sees either the whole old
        // folder name or the whole new one.
        AtomicFile pointer = new AtomicFile(new File(imports, titleId + ".active"));
        // POINTER_LOCK serializes this write with pointed, recover and the component swaps, all of
        // which read the pointer under the same lock.
        synchronized (POINTER_LOCK) {
            FileOutputStream output = null;
            try {
                output = pointer.startWrite();
                byte[] identity = root.getName().getBytes(StandardCharsets.UTF_8);
                // committed is set after the sync but before finishWrite. If finishWrite then
                // fails, the caller still keeps root, and failWrite runs because output is not yet
                // null.
                output.write(identity); output.getFD().sync(); committed[0] = true; pointer.finishWrite(output); output = null;
                // The pointer is the commitment point, so prove it names this version.
                try (InputStream input = pointer.openRead()) {
                    // Reads the pointer back one byte at a time. Each expected byte is masked with
                    // 0xff because read returns 0 to 255, and any byte after the name also fails.
                    for (byte expected : identity) {
                        if (input.read() != (expected & 0xff))
                            throw new IOException("Could not confirm game activation");
                    }
                    if (input.read() != -1) throw new IOException("Could not confirm game activation");
                }
            } catch (Exception e) {
                // output becomes null once finishWrite returns, so failWrite only discards a write
                // that never finished.
                if (output != null) pointer.failWrite(output);
                throw e;
            }
        }
    }

    private static final String SETUP_SUFFIX = ".setup";

    /**
     * Publishes an already-built title.so, carrying the previous version's data across.
     * dlc may be null.
     */
    static void installBuilt(Context context, String titleId, String fallbackName,
            File encryptedGame, File code, File dlc) throws Exception {
        // Passes card as null, so the game file and any DLC are moved into the version folder
        // itself.
        installBuilt(context, titleId, fallbackName, encryptedGame, code, dlc, null);
    }

    static void installBuilt(Context context, String titleId, String fallbackName,
            File snapshot, File code, File dlc, File card) throws Exception {
        // The ID is validated before it becomes part of any path.
        validId(titleId);
        // The candidate library is checked before the lock is taken or any folder is touched.
        try (SeekableByteChannel candidate = Files.newByteChannel(code.toPath())) {
            NativeLibrary.inspect(candidate).requireCompatible();
        }
        // Settle any interrupted setup before this one looks for the previous version.
        try (SaveArchive.Guard userData = SaveArchive.lock(context.getFilesDir(), titleId)) {
            // recover runs first under the save lock, so an earlier interrupted setup is settled
            // before pointed is read for the predecessor.
            recover(context, titleId);
            installBuiltLocked(context, titleId, fallbackName, snapshot, code, dlc, card);
        }
    }

    private static void installBuiltLocked(Context context, String titleId, String fallbackName,
            File snapshot, File code, File dlc, File card) throws Exception {
        File imports = new File(context.getFilesDir(), "imports");
        File root = new File(imports, UUID.randomUUID().toString());
        File old = null;
        try {
            // A missing or unreadable pointer leaves old as null, meaning there is no predecessor.
            old = pointed(context, titleId);
        } catch (IOException ignored) { }    // no prior game; the record then names a "" predecessor
        // A pointer that names a folder that no longer exists is also treated as no predecessor.
        if (old != null && !old.isDirectory()) old = null;

        mkdir(imports);
        // One file names the versions on both sides of a crash, so recovery knows what to keep.
        writeSetupRecord(imports, titleId, old == null ? "" : old.getName(), root.getName());
        // The record was written before this folder exists, so a crash at any later point leaves a
        // record that names root.
        Files.createDirectory(root.toPath());
        boolean[] committed = {false};
        try {
            mkdir(new File(root, "code"));
            // Without a card, the game file moves into game/game.3ds. With a card, root/game and
            // root/dlc become symbolic links to card folders that onCard fills.
            if (card == null) {
                mkdir(new File(root, "game"));
                Files.move(snapshot.toPath(), new File(root, "game/game.3ds").toPath());
            } else {
                // onCard returns the folder, so root/game links to the card's game folder as a
                // whole and the ROM appears as game/game.3ds through the link.
                Os.symlink(onCard(snapshot, new File(card, "game"), "game.3ds").getPath(),
                        new File(root, "game").getAbsolutePath());
                if (dlc != null) Os.symlink(onCard(dlc, new File(card, "dlc"), "dlc.cia").getPath(),
                        new File(root, "dlc").getAbsolutePath());
            }
            File publishedCode = new File(root, "code/title.so");
            // The built library is moved in with no replace option; this fails if code/title.so is
            // already there.
            Files.move(code.toPath(), publishedCode.toPath());
            if (!publishedCode.setReadOnly()) throw new IOException("Cannot secure title.so");
            if (dlc != null && card == null) {
                mkdir(new File(root, "dlc"));
                Files.move(dlc.toPath(), new File(root, "dlc/dlc.cia").toPath());
            }
            GameMetadata.store(root, fallbackName);
            // The live version's data moves into the new one before activation. moveData refuses a
            // name clash rather than overwrite anything.
            if (old != null) moveData(old, root);
            activate(context, imports, root, titleId, committed);
        } catch (Exception e) {
            if (!committed[0]) {
                // Before the commit, settling with the old name, or null without one, takes the
                // rollback branch: card backups are restored, data is moved back and the new
                // folder is removed. A failure here is attached as suppressed, so the original
                // error surfaces.
                try { settleSetup(imports, titleId, old != null ? old.getName() : null); }
                catch (IOException settling) { e.addSuppressed(settling); }
            }
            throw e;
        }
        // After the commit, settling with the new name takes the forward branch: the old card
        // backups are deleted, any remaining data is moved across and the old folder is removed.
        settleSetup(imports, titleId, root.getName());
        // No DLC in this build: drop the one left on the card.
        if (card != null && dlc == null) remove(new File(card, "dlc"));
    }

    /** The setup record, one file per title so unrelated setups cannot block each other. */
    private static File setupRecord(File imports, String titleId) {
        return new File(imports, titleId + SETUP_SUFFIX);
    }

    static void writeSetupRecord(File imports, String titleId, String from, String to) throws IOException {
        File record = setupRecord(imports, titleId);
        File temporary = new File(imports, titleId + SETUP_SUFFIX + ".new");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            // Two lines, each ended by "\n": the predecessor's folder name, or empty, then the new
            // one. settleSetup accepts only this shape.
            out.write((from + "\n" + to + "\n").getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        // The record is written and synced to a side file, then renamed over the record
        // atomically, so a reader finds either the previous record or the complete new one.
        Files.move(temporary.toPath(), record.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Finishes or rolls back an interrupted setup; active is the version the pointer names. */
    static void settleSetup(File imports, String titleId, String active) throws IOException {
        File record = setupRecord(imports, titleId);
        // With no record, no setup was interrupted and there is nothing to settle.
        if (!record.isFile()) return;
        // A split limit of -1 keeps the trailing empty string, so a well-formed record always
        // gives three parts. Example: "\n" + name + "\n" splits into "", name and "".
        String[] lines = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).split("\n", -1);
        // Both names must be 36 characters of lowercase hex and hyphens, the shape UUID.toString()
        // gives, and only the first may be empty. Anything else throws and keeps the record.
        if (lines.length != 3 || !lines[2].isEmpty() || !lines[1].matches("[0-9a-f-]{36}")
                || !lines[0].isEmpty() && !lines[0].matches("[0-9a-f-]{36}")) {
            throw new IOException("The record of an interrupted setup of " + titleId + " is damaged: " + record);
        }
        // child keeps both recorded names inside the imports folder.
        File previous = lines[0].isEmpty() ? null : child(imports, lines[0]);
        File current = child(imports, lines[1]);
        if (lines[1].equals(active)) {
            // The new version is live: drop the old version's card backups and hand its data over.
            if (previous != null && previous.exists()) {
                for (File backup : cardBackups(previous))
                    Files.deleteIfExists(backup.toPath());
                moveData(previous, current);
                remove(previous);
            }
        } else if (previous == null || lines[0].equals(active)) {
            // The old version, if any, is live: restore its card backups, take its data back and drop the new one.
            if (previous != null) {
                for (File backup : cardBackups(previous)) {
                    // Removing ".previous" turns game.3ds.previous back into game.3ds, replacing
                    // what the new version placed there.
                    if (backup.isFile())
                        Files.move(backup.toPath(), new File(backup.getParentFile(),
                                backup.getName().replace(CARD_BACKUP, "")).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Data moves back only with a predecessor to receive it. The new folder is then
            // removed even if it was only partly built.
            if (previous != null && current.exists()) moveData(current, previous);
            remove(current);
        }
        // The record is deleted in every branch. When active names neither version, no files are
        // touched and only the record goes.
        Files.delete(record.toPath());
    }

    /**
     * Moves the predecessor's data across, refusing collisions instead of replacing anything.
     * user is linked per import and is not moved.
     */
    static void moveData(File from, File to) throws IOException {
        File fromData = new File(from, "data");
        if (!fromData.isDirectory()) return;
        File[] children = fromData.listFiles();
        if (children == null) throw new IOException("Can't read " + fromData);
        // The first pass only checks. Any name other than user that already exists in to/data
        // stops the move before anything is moved; a dangling link counts, since links are not
        // followed.
        for (File item : children) {
            if (!item.getName().equals("user") && Files.exists(
                    new File(to, "data/" + item.getName()).toPath(), LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Both versions of the game have data/" + item.getName()
                        + "; nothing was moved.");
        }
        // to/data is created only when fromData has entries, even if the only entry is user.
        if (children.length > 0) mkdir(new File(to, "data"));
        for (File item : children) {
            // user is skipped because each version's own link is created in activate.
            if (!item.getName().equals("user"))
                Files.move(item.toPath(), new File(to, "data/" + item.getName()).toPath());
        }
    }

    /** Settles crash state before a launch; failures are logged, never thrown. */
    static void recoverBeforeLaunch(Context context, String titleId) {
        // The save lock is held for the whole recovery, so a running game holding it makes this
        // call give up.
        try (SaveArchive.Guard ignored = SaveArchive.lock(context.getFilesDir(), titleId)) {
            recover(context, titleId);
        } catch (IOException e) {
            // Saves in use is expected here; anything else is logged.
            if (!"Saves are in use. Exit the game to the library (not just Home), then try again."
                    .equals(e.getMessage()))
                Log.w("Garreria", "Recovering " + titleId + " before its launch", e);
        }
    }

    /** Finishes or safely rolls back every interrupted transition for one title. */
    static void recover(Context context, String titleId) throws IOException {
        validId(titleId);
        String active = null;
        // The pointer is read and the setup settled in one locked section, so no other pointer
        // change can land between reading active and acting on it.
        synchronized (POINTER_LOCK) {
            try { active = pointed(context, titleId).getName(); }
            catch (IOException ignored) { }
            settleSetup(new File(context.getFilesDir(), "imports"), titleId, active);
        }
        GameStorage.recover(context, titleId);
        File game = null;
        // The pointer is read again after the steps above. With no readable pointer, texture
        // recovery is skipped.
        try { game = pointed(context, titleId); } catch (IOException ignored) { }
        IOException texture = null;
        if (game != null) {
            // A texture recovery failure is held so SaveArchive.recover still runs; the failure is
            // thrown only afterwards.
            try { recoverTextures(context, game, titleId); } catch (IOException e) { texture = e; }
        }
        SaveArchive.recover(context.getFilesDir(), titleId);
        if (texture != null) throw texture;
    }

    static void recoverTextures(Context context, File activeGame, String titleId) throws IOException {
        // PackMerge.LOCK serializes this with addTextures and removeTextures, which merge or
        // forget under the same lock.
        synchronized (PackMerge.LOCK) {
            // Uses the version's mods folder and the same staging parent that componentStage picks
            // for that version.
            PackMerge.recover(modsDir(activeGame, titleId), stageParent(context, activeGame), MOVE);
        }
    }

    /** Moves a file into the card folder under name, keeping any file already there as a backup. */
    private static File onCard(File copied, File target, String name) throws Exception {
        mkdir(target);
        File placed = new File(target, name);
        // A file that is already in place is left alone.
        if (!copied.getCanonicalFile().equals(placed.getCanonicalFile())) {
            // Os.rename replaces an existing backup of the same name, so each file keeps at most
            // one .previous copy.
            if (placed.exists()) Os.rename(placed.getPath(), placed.getPath() + CARD_BACKUP);
            Os.rename(copied.getPath(), placed.getPath());
        }
        // Returns the folder, not the placed file, because the caller links the version's game or
        // dlc entry to the whole folder.
        return target;
    }

    private static File[] cardBackups(File previous) {
        // A version that is not on a card has no card backups.
        File card = GameStorage.cardFolder(previous);
        return card == null ? new File[0] : new File[]{
                new File(card, "game/game.3ds" + CARD_BACKUP),
                new File(card, "dlc/dlc.cia" + CARD_BACKUP)};
    }

    /** Measures first, then reserves a staging directory beside the game. */
    private static File componentStage(Context context, ImportPlan plan, long reclaimed, File active)
            throws IOException {
        File parent = stageParent(context, active);
        File stage = new File(parent, UUID.randomUUID().toString());
        plan.checkDestination(stage);
        // StatFs is taken on the parent's parent because parent itself may not exist yet; mkdir
        // runs only after the check passes.
        long free = new StatFs(parent.getParentFile().getAbsolutePath()).getAvailableBytes();
        // fits requires plan.bytes plus reclaimed to fit within free space less the margin.
        // reclaimed is extra room a caller needs beside the copy, such as the backup of the old
        // library.
        if (!fits(free, plan.bytes, reclaimed))
            throw new IOException("Not enough free space for the replacement and backup."
                    + " No files were copied.");
        mkdir(parent);
        Files.createDirectory(stage.toPath());
        return stage;
    }

    private static File stageParent(Context context, File active) {
        File card = active == null ? null : GameStorage.cardFolder(active);
        // Staging goes on the storage of the game it will be moved into: the card's imports folder
        // for a card game, else component-imports in the files directory.
        return card != null ? new File(card, "imports") : new File(context.getFilesDir(), "component-imports");
    }

    /** Only the exact generated-ID shape may choose storage paths. */
    private static void validId(String titleId) throws IOException {
        // Exactly sixteen uppercase hex digits. Lowercase letters, null or any other length are
        // refused, so the ID cannot bring separators into a path.
        if (titleId == null || !titleId.matches("[0-9A-F]{16}"))
            throw new IOException("Invalid game ID");
    }

    static File active(Context context, String titleId) throws IOException {
        File root = pointed(context, titleId);
        // The pointed version needs both the ROM file and an arm64 library. Otherwise a removed
        // card is told apart from files that are simply gone.
        if (new File(root, "game/game.3ds").isFile()
                && arm64(new File(root, "code/title.so")))
            return root;
        if (GameStorage.cardOut(root))
            throw new IOException(
                    "This game's files are on a microSD card that isn't in the device."
                            + " Put the card back in, then try again.");
        throw new IOException("Imported files are missing; import this game again");
    }

    static File pointed(Context context, String titleId) throws IOException {
        File imports = new File(context.getFilesDir(), "imports");
        AtomicFile pointer = new AtomicFile(new File(imports, titleId + ".active"));
        String name;
        synchronized (POINTER_LOCK) {
            try (InputStream input = pointer.openRead()) {
                // The whole name must arrive in the first read of a 128-byte buffer, and the next
                // read must report end of file. An empty pointer is also refused.
                byte[] bytes = new byte[128];
                int read = input.read(bytes);
                if (read < 1 || input.read() != -1) throw new IOException("Invalid import pointer");
                name = new String(bytes, 0, read, StandardCharsets.UTF_8);
            }
        }
        // The name must have UUID shape, and child keeps it inside imports.
        if (!name.matches("[0-9a-f-]{36}")) throw new IOException("Invalid import pointer");
        return child(imports, name);
    }

    /**
     * Replaces one installed game's code with a new title.so, leaving its rom, data, saves and the active pointer
     * untouched; only code/title.so is swapped. Returns the game's titleId. The new library is staged, then
     * renamed over the old after a backup copy is secured.
     */
    static String replaceCode(Context context, String titleId, Uri title, Progress progress) throws Exception {
        validId(titleId);
        File currentRoot = active(context, titleId);
        ContentResolver resolver = context.getContentResolver();
        // A single-document source: children is always empty and open ignores the ID, always
        // opening the picked title URI.
        ImportPlan.Source source = new ImportPlan.Source() {
            @Override public List<ImportPlan.Entry> children(String parent) { return Collections.emptyList(); }
            @Override public SeekableByteChannel open(String document) throws IOException { return openDocument(resolver, title); }
        };
        // The entry's size is -1, marking it as unknown.
        ImportPlan plan = ImportPlan.nativeCode(source,
                new ImportPlan.Entry("code", "title.so", false, -1L), titleId);
        // Reserve room for the new library beside a backup of the old one.
        File staging = componentStage(context, plan,
                new File(currentRoot, "code/title.so").length(), null);
        try {
            copy(source, plan, staging, progress);
            File newCode = new File(staging, "code/title.so");
            try (SeekableByteChannel code = Files.newByteChannel(newCode.toPath())) {
                NativeLibrary.inspect(code).requireCompatible();
            }
            if (!newCode.setReadOnly()) throw new IOException("Cannot secure native game code");

            File oldCode = new File(currentRoot, "code/title.so");
            // Under POINTER_LOCK the live version is read again. If another install switched it
            // meanwhile, the staged library is not used.
            synchronized (POINTER_LOCK) {
                if (!active(context, titleId).equals(currentRoot))
                    throw new IOException("The game changed while importing. Select it again.");
                File backup = new File(oldCode.getParentFile(),
                        "title.so.previous-" + UUID.randomUUID());
                try {
                    // The old library is copied, not moved, so title.so stays present until the
                    // rename. The backup is synced and made read-only first.
                    try (FileInputStream input = new FileInputStream(oldCode);
                            FileOutputStream output = new FileOutputStream(backup)) {
                        byte[] bytes = new byte[64 << 10];
                        for (;;) {
                            int read = input.read(bytes);
                            if (read == -1) break;
                            output.write(bytes, 0, read);
                        }
                        output.getFD().sync();
                    }
                    if (!backup.setReadOnly()) throw new IOException("Cannot secure native-code backup");
                    // Os.rename replaces title.so in one step. The staged file sits in
                    // component-imports in the files directory, the same storage as the version
                    // folder. On success, the backup title.so.previous-<uuid> stays in code.
                    Os.rename(newCode.getAbsolutePath(), oldCode.getAbsolutePath());
                } catch (Throwable fault) {
                    backup.delete();   // a failed install must not leak the backup copy
                    throw fault;
                }
            }
        } finally {
            // Staging is removed on success and failure alike; after a successful rename it no
            // longer holds the library.
            remove(staging);
        }
        return titleId;
    }

    /** Replaces the installed texture pack with the chosen folder. */
    static String replaceTextures(Context context, String titleId, Uri tree, Progress progress) throws Exception {
        validId(titleId);
        File root = active(context, titleId);
        DocumentsSource source = new DocumentsSource(context.getContentResolver(), tree);
        ImportPlan plan = ImportPlan.texturePack(source, DocumentsContract.getTreeDocumentId(tree), titleId);
        recoverTextures(context, root, titleId);
        // Swaps the single textures part whole, with merge off. Because reserveBackup is false,
        // swapParts leaves the previous pack beside it as textures.previous-<uuid> instead of
        // deleting it.
        return swapIn(context, titleId, root, source, plan, progress, false, 0L, false, "textures");
    }

    /** What inspecting a texture pack found, carried on to installation. */
    static final class TextureImport {
        final String id;
        final File version;
        final ImportPlan.Source source;
        final ImportPlan plan;
        /**
         * Whether a textures folder existed when the pack was inspected; it decides which message
         * addTextures returns.
         */
        final boolean installed;
        /**
         * Incoming items whose key matches an installed texture; addTextures drops them when not
         * overwriting.
         */
        final Set<ImportPlan.Item> clashing = new HashSet<>();
        /**
         * Installed paths under those keys, with each key's list added only once; they are handed
         * to PackMerge.add when overwriting.
         */
        final List<String> clashPaths = new ArrayList<>();
        /**
         * Counts incoming destinations ending in .png in any case.
         */
        int pictures;

        TextureImport(String id, File version, ImportPlan.Source source,
                ImportPlan plan, boolean installed) {
            this.id = id;
            this.version = version;
            this.source = source;
            this.plan = plan;
            this.installed = installed;
        }
    }

    private static String packPath(ImportPlan.Item item, String id) {
        // Strips the data/mods/<id>/textures/ prefix, so "data/mods/ID/textures/ui/a.png" gives
        // "ui/a.png". Every texture item is expected to carry that prefix.
        return item.destination.substring(("data/mods/" + id + "/textures/").length());
    }

    /**
     * Inspects a chosen texture-pack folder against the installed pack, finding which incoming files would
     * replace installed ones. The result is handed to {@link #addTextures}.
     */
    static TextureImport inspectTextures(Context context, String titleId,
            ImportPlan.Source source, String selectedRoot) throws Exception {
        validId(titleId);
        File root = active(context, titleId);
        ImportPlan plan = ImportPlan.texturePack(source, selectedRoot, titleId);
        recoverTextures(context, root, titleId);
        File textures = new File(root, "data/mods/" + titleId + "/textures");
        TextureImport result = new TextureImport(titleId, root, source, plan, textures.isDirectory());
        // With no installed pack, nothing can clash and every item counts as new.
        Map<String, List<String>> installed = result.installed
                ? PackMerge.installed(textures) : Collections.emptyMap();
        // Which incoming textures would replace installed ones.
        Set<String> clashes = new HashSet<>();
        for (ImportPlan.Item item : plan.files) {
            if (item.destination.toLowerCase(Locale.ROOT).endsWith(".png")) result.pictures++;
            // PackMerge.key maps the pack-relative path to the same key form the installed map
            // uses.
            String key = PackMerge.key(packPath(item, titleId));
            if (!installed.containsKey(key)) continue;
            result.clashing.add(item);
            // The set of keys stops two incoming files with one key from adding the installed
            // paths twice, while both items are still marked clashing.
            if (clashes.add(key)) result.clashPaths.addAll(installed.get(key));
        }
        return result;
    }

    /**
     * Stages the chosen textures beside the game and merges them into the installed pack. With overwrite,
     * each incoming picture replaces installed ones carrying the same name; without it, clashing pictures
     * are skipped.
     */
    static String addTextures(Context context, TextureImport imported, boolean overwrite, Progress progress)
            throws Exception {
        String titleId = imported.id;
        File root = imported.version;
        ImportPlan plan = imported.plan;
        // Without overwrite, the plan keeps only items that do not clash.
        if (!overwrite) plan = plan.only(item -> !imported.clashing.contains(item));
        // Example: if all 10 incoming files clash, the filtered plan is empty and the message
        // reports the original count of 10.
        if (plan.files.isEmpty())
            return "Nothing added: the installed pack already has all " + imported.plan.files.size() + " of these files.";
        File modsDir = modsDir(root, titleId);
        File staging = componentStage(context, plan, 0L, root);
        // PackMerge.add sets kept when the staged files now belong to the pack; staging must then
        // not be deleted.
        boolean[] kept = {false};
        try {
            copy(imported.source, plan, staging, progress);
            // Lock order is PackMerge.LOCK outside POINTER_LOCK, and the pointer lock is held only
            // for the version check and mkdir.
            synchronized (PackMerge.LOCK) {
                synchronized (POINTER_LOCK) {
                    if (!active(context, titleId).equals(root))
                        throw new IOException("The game changed while importing. Select it again.");
                    mkdir(modsDir);
                }
                // Recovering again inside the lock settles any merge interrupted since inspection
                // before this one starts.
                PackMerge.recover(modsDir, stageParent(context, root), MOVE);
                // With overwrite, clashPaths tells PackMerge which installed files the incoming
                // ones replace; without it, none are named.
                PackMerge.add(modsDir, staging, new File(staging, "data/mods/" + titleId + "/textures"),
                        overwrite ? imported.clashPaths : Collections.emptyList(), MOVE, kept);
            }
        } finally {
            if (!kept[0]) remove(staging);
        }
        // Counts pictures in the filtered plan. Example: 10 incoming with 3 clashing and no
        // overwrite gives 7 files, so the message reads "(3 already installed were skipped)".
        int pictures = 0;
        for (ImportPlan.Item item : plan.files)
            if (item.destination.toLowerCase(Locale.ROOT).endsWith(".png")) pictures++;
        int clashes = imported.clashing.size();
        // A first pack gets its own message with no clash count.
        if (!imported.installed) return "Texture pack imported (" + pictures + " pictures).";
        return "Added " + pictures + " pictures to the texture pack"
                + (clashes == 0 ? "." : overwrite
                ? " (" + clashes + " replaced installed ones)."
                : " (" + clashes + " already installed were skipped).");
    }

    /**
     * Removes the installed texture pack. The pack is renamed aside under the pointer lock, then deleted.
     */
    static void removeTextures(Context context, String titleId) throws IOException {
        validId(titleId);
        File root = active(context, titleId);
        // Complete or discard an interrupted merge first.
        try { recoverTextures(context, root, titleId); }
        // A merge that can't be recovered is forgotten instead.
        catch (IOException invalid) { synchronized (PackMerge.LOCK) { PackMerge.forget(modsDir(root, titleId)); } }
        synchronized (POINTER_LOCK) {
            root = active(context, titleId);
            File textures = new File(root, "data/mods/" + titleId + "/textures");
            // The pack is renamed aside first, so the textures path vanishes in one step and a
            // deletion that stops partway leaves only the renamed folder.
            File removed = new File(textures.getParentFile(),
                    "textures.removed-" + UUID.randomUUID());
            if (textures.exists()) {
                Files.move(textures.toPath(), removed.toPath());
                remove(removed);
            }
        }
    }

    static File modsDir(File root, String titleId) {
        return new File(root, "data/mods/" + titleId);
    }

    static boolean hasMods(File root, String titleId) {
        // True as soon as any one MOD_PARTS entry exists in the mods folder.
        for (String part : MOD_PARTS)
            if (new File(modsDir(root, titleId), part).exists()) return true;
        return false;
    }

    /** When set, the next mod install is merged with the current mods instead of replacing them. */
    static volatile boolean addToMods;

    /**
     * Installs a chosen mod folder into one installed game. A folder named after another game's ID is
     * refused. Returns the game's titleId.
     */
    static String replaceRomfs(Context context, String titleId, Uri selectedRomfs, Progress progress) throws Exception {
        validId(titleId);
        File currentRoot = active(context, titleId);
        // A one-shot request: read it and clear it.
        boolean additive = addToMods;
        addToMods = false;
        String folderName = folderName(context.getContentResolver(), selectedRomfs);
        // A folder named with sixteen hex digits in either case that differ from titleId is
        // refused; a name that equals titleId in any case passes.
        if (folderName.matches("[0-9A-Fa-f]{16}") && !folderName.equalsIgnoreCase(titleId))
            throw new IOException("This mod folder is for game " + folderName.toUpperCase(Locale.ROOT)
                    + ", not this one.");
        DocumentsSource source = new DocumentsSource(context.getContentResolver(), selectedRomfs);
        return installMod(context, titleId, currentRoot, source,
                ImportPlan.romfsMod(source, DocumentsContract.getTreeDocumentId(selectedRomfs),
                        folderName, titleId), progress, additive);
    }

    /** Removes all mod sections atomically while keeping the mods directory. */
    static String removeMods(Context context, String titleId) throws Exception {
        validId(titleId);
        File root = active(context, titleId);
        File modsDir = modsDir(root, titleId);
        boolean[] rollbackFailed = {false};
        synchronized (POINTER_LOCK) {
            if (!active(context, titleId).equals(root))
                throw new IOException("The game changed. Open its settings again.");
            // Parts are taken from modsDir/.none, so each part absent there is moved aside and,
            // with reserveBackup true, deleted, while data/mods/<id> itself stays.
            File empty = new File(modsDir, ".none");
            swapParts(empty, modsDir, MOD_PARTS, true, MOVE, rollbackFailed);
            return titleId;
        }
    }

    private static String installMod(Context context, String titleId, File root, DocumentsSource source,
            ImportPlan plan, Progress progress, boolean additive) throws Exception {
        File modsDir = modsDir(root, titleId);
        if (!additive) {
            // Replace mode swaps every MOD_PARTS entry. A part the new mod lacks is moved aside
            // and deleted, which leaves only the new mod.
            return swapIn(context, titleId, root, source, plan, progress, true, 0L, false,
                    MOD_PARTS);
        }
        // Additive merge: the incoming mod layers over the installed ones, winning a file conflict.
        // Two different code mods can't be combined, so that case is refused.
        String clash = codeClash(plan, modsDir);
        if (clash != null) throw new IOException(clash);
        // reclaimed is the current size of the installed parts: room for the copies mergeStaged
        // makes wherever hard links are refused.
        return swapIn(context, titleId, root, source, plan, progress, true,
                size(modsDir, MOD_PARTS), true, MOD_PARTS);
    }

    /** The refusal message when both the installed and the incoming mods change the code, else null. */
    static String codeClash(ImportPlan plan, File modsDir) {
        String incoming = null;
        for (ImportPlan.Item item : plan.files) {
            String part = item.destination.substring(item.destination.lastIndexOf('/') + 1);
            // Only a code part directly under data/mods/<id> counts. data/mods/<id>/code.ips
            // counts; data/mods/<id>/romfs/code.ips does not.
            if (item.destination.equals("data/mods/" + plan.titleId + "/" + part) && CODE_PARTS.contains(part)) {
                incoming = part;
                break;
            }
        }
        String installed = null;
        // The installed side reports the first existing part in CODE_PARTS order.
        for (String part : CODE_PARTS)
            if (new File(modsDir, part).exists()) { installed = part; break; }
        return incoming == null || installed == null ? null :
                "Both the current mods and this one change the game's code (" + installed
                        + " and " + incoming + "). Only one code mod can be active."
                        + " Choose Replace current mods, or remove the mods first.";
    }

    /** Total bytes of the named parts, not following links. */
    static long size(File modsDir, String... parts) {
        // Each named part is measured with the link-aware size below; absent parts add 0.
        long total = 0;
        for (String part : parts) total += size(new File(modsDir, part));
        return total;
    }

    private static long size(File path) {
        // A link weighs nothing and is never followed.
        if (Files.isSymbolicLink(path.toPath())) return 0;
        if (!path.isDirectory()) return path.length();
        File[] children = path.listFiles();
        long total = 0;
        // A folder that cannot be listed contributes 0.
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    /**
     * Copies a tree by hard link, or a plain copy where the filesystem refuses the link.
     * Symbolic links are skipped rather than followed.
     */
    static void copyTree(File source, File destination) throws IOException {
        if (Files.isSymbolicLink(source.toPath())) return;
        if (!source.isDirectory()) {
            mkdir(destination.getParentFile());
            try {
                // A hard link shares the installed file's data. mergeTree only removes and moves
                // entries and never writes into a file, so the installed files keep their
                // contents. Any link failure falls back to Files.copy.
                Files.createLink(destination.toPath(), source.toPath());
            } catch (IOException | UnsupportedOperationException | SecurityException linkFailure) {
                Files.copy(source.toPath(), destination.toPath());
            }
            return;
        }
        mkdir(destination);
        File[] children = source.listFiles();
        if (children != null) for (File child : children)
            copyTree(child, new File(destination, child.getName()));
    }

    /** Layers an incoming tree over an existing one; the incoming file wins a conflict. */
    static void mergeTree(File incoming, File existing) throws IOException {
        File[] children = incoming.listFiles();
        if (children == null) return;
        for (File item : children) {
            // PackMerge.named finds the entry in existing that matches this incoming name.
            File conflict = PackMerge.named(existing, item.getName(), "", Collections.emptySet());
            if (item.isDirectory() && conflict != null && conflict.isDirectory()) {
                mergeTree(item, conflict);
            } else {
                // The existing entry is removed first, because Files.move without options refuses
                // an existing target.
                if (conflict != null) remove(conflict);
                Files.move(item.toPath(), new File(existing, item.getName()).toPath());
            }
        }
    }

    private static String swapIn(Context context, String titleId, File root, DocumentsSource source,
            ImportPlan plan, Progress progress, boolean reserveBackup, long reclaimed, boolean merge,
            String... parts) throws Exception {
        File staging = componentStage(context, plan, reclaimed, root);
        boolean[] rollbackFailed = {false};
        try {
            copy(source, plan, staging, progress);
            File incoming = new File(staging, "data/mods/" + titleId);
            File target = new File(root, "data/mods/" + titleId);
            mkdir(target);
            // Merge outside the lock, into the staging directory; the swap below only moves whole parts.
            String[] broughtIn = merge ? mergeStaged(staging, incoming, target, parts) : parts;
            // When merging, only parts present in the incoming mod are swapped, so installed parts
            // it lacks stay as they are.
            synchronized (POINTER_LOCK) {
                if (!active(context, titleId).equals(root))
                    throw new IOException("The game changed while importing. Select it again.");
                // swapParts moves whole parts only; any merging was already done in staging.
                swapParts(incoming, target, broughtIn, reserveBackup, MOVE, rollbackFailed);
            }
        } finally {
            // When the rollback failed, staging may still hold files the game needs and is kept.
            if (!rollbackFailed[0]) remove(staging);
        }
        return titleId;
    }

    /** Folds every incoming part into a staged copy of the installed one; returns the parts brought in. */
    static String[] mergeStaged(File staging, File incoming, File target, String[] parts)
            throws IOException {
        ArrayList<String> brought = new ArrayList<>();
        for (String part : parts) {
            File sourcePart = new File(incoming, part);
            File targetPart = new File(target, part);
            // Parts the incoming mod lacks are skipped and left out of the returned list.
            if (!sourcePart.exists()) continue;
            // Merging happens only when both sides are folders. Otherwise the incoming part
            // replaces the installed one whole.
            if (sourcePart.isDirectory() && targetPart.isDirectory()) {
                File combined = new File(staging, "merged/" + part);
                // copyTree rebuilds the installed part under staging/merged/<part>, leaving the
                // installed original untouched.
                copyTree(targetPart, combined);
                mergeTree(sourcePart, combined);
                remove(sourcePart);
                // The combined tree takes the incoming part's place, so swapParts picks it up from
                // there.
                Files.move(combined.toPath(), sourcePart.toPath());
            }
            brought.add(part);
        }
        return brought.toArray(new String[0]);
    }

    /**
     * Moves replacements over the current parts, rolling back every part already moved on failure.
     * {@code rollbackFailed} turns true when the rollback itself failed, so the caller keeps what is left.
     */
    static void swapParts(File incoming, File target, String[] parts, boolean reserveBackup,
            Mover move, boolean[] rollbackFailed) throws IOException {
        ArrayList<Swap> swaps = new ArrayList<>();
        try {
            for (String part : parts) {
                Swap swap = new Swap();
                swap.incoming = new File(incoming, part);
                swap.target = new File(target, part);
                // A UUID suffix keeps each backup name unique, so it never collides with a
                // leftover from an earlier swap.
                swap.backup = new File(target, part + ".previous-" + UUID.randomUUID());
                swaps.add(swap);
                // moved and installed are set right after each step, so rollback undoes exactly
                // the moves that happened.
                if (swap.target.exists()) { move.move(swap.target, swap.backup); swap.moved = true; }
                if (swap.incoming.exists()) { move.move(swap.incoming, swap.target); swap.installed = true; }
            }
        } catch (Exception failed) {
            // Rollback walks the parts in reverse. Example: a failure moving code.ips restores its
            // backup first, then moves romfs back to incoming and its backup back to romfs.
            for (int i = swaps.size() - 1; i >= 0; i--) {
                Swap swap = swaps.get(i);
                try {
                    if (swap.installed) move.move(swap.target, swap.incoming);
                    // A failed rollback move sets rollbackFailed and is attached as suppressed;
                    // the rollback still goes on to the remaining parts.
                    if (swap.moved) move.move(swap.backup, swap.target);
                } catch (Exception rollback) { rollbackFailed[0] = true; failed.addSuppressed(rollback); }
            }
            throw failed;
        }
        // Backups are deleted only when reserveBackup is set; otherwise they stay beside the new
        // parts.
        if (reserveBackup) for (Swap swap : swaps) if (swap.moved) remove(swap.backup);
    }

    /**
     * The paths and progress of one part's swap, kept so the rollback can reverse it.
     */
    private static final class Swap { File incoming, target, backup; boolean moved, installed; }

    /** The SHA-256 identifying which exact build was imported. */
    static String sha256(File file) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException thrown) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(thrown);
        }
        try (InputStream input = Files.newInputStream(file.toPath())) {
            byte[] bytes = new byte[64 << 10]; int read;
            while ((read = input.read(bytes)) > 0) digest.update(bytes, 0, read);
        }
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte give a 64-character string for the 32-byte digest.
        for (byte item : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", item));
        return out.toString();
    }

    static String identity(String label, String digest) {
        // Splits the 64-character digest into two lines of 32 characters each for display.
        return "SHA-256 of " + label + ":\n" + digest.substring(0, 32) + "\n" + digest.substring(32)
                + "\n\nThis identifies the build you imported; compare it"
                + " with the hash published by whoever made it. Imported native code runs inside Zakuroishi"
                + " with the same access to its files and saves, so only keep builds you trust.";
    }

    /** Describes a title.so: a note when its generator is outdated, then its hash. */
    static String codeReport(File file) throws IOException {
        NativeLibrary.Info info;
        try (SeekableByteChannel channel = Files.newByteChannel(file.toPath()))
            { info = NativeLibrary.inspect(channel); }
        // The generation note is added only when NativeLibrary reports the library as outdated;
        // the hash follows in either case.
        String note = info.outdated()
                ? "This title.so was made by an older generator (generation " + info.generation
                + ", current " + NativeLibrary.GENERATION + "). It runs, but rebuild it with"
                + " garreria-build-title for better performance.\n\n" : "";
        return note + identity("title.so", sha256(file));
    }

    /** IDs of every imported game that has an active pointer or its backup. */
    static SortedSet<String> importedIds(File files) {
        File[] entries = new File(files, "imports").listFiles();
        SortedSet<String> ids = new TreeSet<>();
        // Matches an ID pointer or its .bak, the backup name AtomicFile uses. The sorted set gives
        // each ID once, in order.
        if (entries != null) for (File entry : entries)
            if (entry.getName().matches("[0-9A-F]{16}\\.active(\\.bak)?"))
                ids.add(entry.getName().substring(0, 16));
        return ids;
    }

    /** Deletes a file or directory tree by manual recursion, without following symbolic links. */
    static void remove(File target) {
        // A symbolic link is never descended into, so only the link itself is deleted, not what it
        // points to.
        if (target.isDirectory() && !Files.isSymbolicLink(target.toPath())) {
            File[] children = target.listFiles();
            if (children != null) for (File child : children) remove(child);
        }
        // The result of delete is not checked, so an entry that cannot be deleted stays without
        // any error.
        target.delete();
    }
}
