/*
 * Exposes game save folders under the app's savedata directory through the Storage Access
 * Framework. Document IDs take four forms: "saves" for the root, a 16-hex-digit game folder name,
 * that name plus "/" and a relative path, or that name plus "/:backups" with an optional backup
 * name and path. path turns an ID into a file through SaveArchive, and add builds one cursor row
 * from an ID. Reads open directly. Writes are refused for backups and new files; other writes take
 * a SaveArchive lock before a backup and hold it until the descriptor closes.
 */
package io.github.garreria.android;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Storage Access Framework view of <files>/savedata: per-game save folders can
 * be browsed and their files opened for reading or writing. Opening for write
 * locks the game's save folder and takes a backup first; existing backups are
 * listed read-only under <title>/:backups.
 */
public final class SavesProvider extends DocumentsProvider
{
    /**
     * Used as both the root ID and the root's document ID; path rejects it, so every caller
     * handles it before resolving.
     */
    private static final String ROOT = "saves";

    /**
     * Default columns, used when the caller passes no projection.
     */
    private static final String[] ROOT_COLUMNS = {
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE,
            Root.COLUMN_DOCUMENT_ID, Root.COLUMN_ICON
    };
    private static final String[] DOCUMENT_COLUMNS = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED
    };

    @Override
    public boolean onCreate()
    {
        // Nothing to set up; every query reads the file system directly.
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection)
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        // A single local root whose document ID equals ROOT, so the query methods recognize it by
        // that string.
        cursor.newRow()
                .add(Root.COLUMN_ROOT_ID, ROOT)
                .add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY)
                .add(Root.COLUMN_TITLE, "Zakuroishi saves")
                .add(Root.COLUMN_DOCUMENT_ID, ROOT)
                .add(Root.COLUMN_ICON, getContext().getApplicationInfo().icon);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        // The root has no backing path, so its row is built directly with zero flags, size and
        // time.
        if (ROOT.equals(documentId))
            row(cursor, ROOT, "Zakuroishi saves",  Document.MIME_TYPE_DIR, 0, 0, 0);
        else
            add(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        try
        {
            // The root lists game folders, a ":backups" ID lists backup archives, and any other ID
            // lists a folder's entries. Each backup's child ID is its file name with the first 12
            // characters removed.
            if (ROOT.equals(parentDocumentId))
            {
                // toRealPath resolves any links in the files directory, while NOFOLLOW_LINKS below
                // rejects a savedata entry that is itself a symbolic link.
                Path saves = getContext().getFilesDir().toPath().toRealPath().resolve("savedata");
                if (!Files.isDirectory(saves, LinkOption.NOFOLLOW_LINKS)) return cursor;

                try (DirectoryStream<Path> games = Files.newDirectoryStream(saves))
                {
                    for (Path game : games)
                    {
                        String name = game.getFileName().toString();
                        // Only 16-character uppercase hex names that contain a user folder are
                        // listed; anything else in savedata is skipped.
                        if (!name.matches("[0-9A-F]{16}")
                                || !Files.isDirectory(game.resolve("user"), LinkOption.NOFOLLOW_LINKS))
                            continue;
                        add(cursor, name);
                    }
                }
            }
            else if (parentDocumentId.endsWith("/:backups"))
                for (Path backup : SaveArchive.backups(getContext().getFilesDir(),
                        title(parentDocumentId)))
                    add(cursor, parentDocumentId + "/"
                            + backup.getFileName().toString().substring(12));
            else
            {
                // Any other parent must be a real folder; a file ID or a missing path is reported
                // as not found.
                Path directory = path(parentDocumentId);
                if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
                    throw new FileNotFoundException("Not a folder");
                // Only a top-level game folder gets the :backups entry, and only when SaveArchive
                // reports at least one backup.
                if (parentDocumentId.indexOf('/') < 0 && !SaveArchive.backups(
                        getContext().getFilesDir(), parentDocumentId).isEmpty())
                    add(cursor, parentDocumentId + "/:backups");
                try (DirectoryStream<Path> children = Files.newDirectoryStream(directory))
                {
                    for (Path child : children)
                    {
                        // Symbolic links are not listed.
                        if (Files.isSymbolicLink(child)) continue;
                        add(cursor, parentDocumentId + "/" + child.getFileName());
                    }
                }
            }
        }
        catch (IOException e)
        {
            // DocumentsProvider methods declare only FileNotFoundException, so other I/O errors
            // are wrapped.
            throw notFound(e);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
                                             CancellationSignal signal) throws FileNotFoundException
    {
        try
        {
            Path file = path(documentId);
            // Only regular files that are not links can be opened; folders, links and missing
            // paths are refused.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                throw new FileNotFoundException("Not a save file");
            int access = ParcelFileDescriptor.parseMode(mode);
            // Read-only opens take no lock and make no backup.
            if (access == ParcelFileDescriptor.MODE_READ_ONLY)
                return ParcelFileDescriptor.open(file.toFile(), access);
            if (isBackup(documentId))
                throw new FileNotFoundException("Backups are read-only");
            if ((access & ParcelFileDescriptor.MODE_CREATE) != 0
                    && !Files.exists(file, LinkOption.NOFOLLOW_LINKS))
                throw new FileNotFoundException("New files can't be created");
            String title = title(documentId);
            File filesDir = getContext().getFilesDir();
            // The lock is taken before the backup. On success it passes to the close listener,
            // which releases it on the main looper once the descriptor is closed.
            SaveArchive.Guard lock = SaveArchive.lock(filesDir, title);
            try
            {
                SaveArchive.backup(filesDir, title);
                return ParcelFileDescriptor.open(file.toFile(), access,
                        new Handler(Looper.getMainLooper()), error -> {
                    // Release the save lock once the descriptor is closed.
                    try { lock.close(); } catch (IOException ignored) { }
                });
            }
            catch (IOException | RuntimeException e)
            {
                // No descriptor exists to release the lock after a failure, so it is closed here
                // before rethrowing.
                lock.close();
                throw e;
            }
        }
        catch (IOException e)
        {
            throw notFound(e);
        }
    }

    private void add(MatrixCursor cursor, String documentId) throws FileNotFoundException
    {
        try
        {
            Path file = path(documentId);
            boolean directory = Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS);
            // Top-level IDs show the game name; deeper IDs show the file name.
            String display = documentId.contains("/")
                    ? file.getFileName().toString() : gameName(documentId);
            // This check must come first, because for the :backups ID itself the substring below
            // would start past the end of the string. A direct child of :backups shows its file
            // name after the first 12 characters, parsed as epoch milliseconds, as a date; deeper
            // entries keep their file name.
            if (documentId.endsWith("/:backups"))
                display = "Backups (newest 3, read-only)";
            else if (isBackup(documentId)
                    && !documentId.substring(documentId.indexOf(":backups")
                            + ":backups".length() + 1).contains("/"))
                display = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                        .format(new Date(Long.parseLong(display.substring(12))));
            // Write support is flagged only for plain files outside backups, and directories
            // report size 0.
            row(cursor, documentId, display,
                    directory ? Document.MIME_TYPE_DIR : "application/octet-stream",
                    !directory && !isBackup(documentId)
                            ? Document.FLAG_SUPPORTS_WRITE : 0,
                    directory ? 0 : Files.size(file),
                    Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis());
        }
        catch (IOException e)
        {
            throw notFound(e);
        }
    }

    private static void row(MatrixCursor cursor, String id, String name, String type,
                            int flags, long size, long time)
    {
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_DISPLAY_NAME, name)
                .add(Document.COLUMN_MIME_TYPE, type)
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, size)
                .add(Document.COLUMN_LAST_MODIFIED, time);
    }

    private String gameName(String saveDirectory)
    {
        // A name stored under "<id>.name" is used first; otherwise the active import's metadata is
        // tried, and any failure there falls back to the bare ID. For example, a stored name
        // "Demo" for ID X gives "Demo (X)".
        SharedPreferences settings = GameSettings.preferences(getContext());
        String name = settings.getString(saveDirectory + ".name", "").trim();
        try
        {
            if (name.isEmpty()) name = GameMetadata.name(
                    GameImport.active(getContext(), saveDirectory), saveDirectory);
        }
        catch (Exception ignored)
        {
        }
        return name == null || name.isEmpty() ? saveDirectory
                : name + " (" + saveDirectory + ")";
    }

    private static boolean isBackup(String documentId)
    {
        // Also true for the :backups folder ID itself, so that row gets no write flag.
        return documentId.contains("/:backups");
    }

    private static String title(String documentId)
    {
        int slash = documentId.indexOf('/');
        // Gives the game folder name: everything before the first slash, or the whole ID when
        // there is none.
        return slash < 0 ? documentId : documentId.substring(0, slash);
    }

    private Path path(String documentId) throws IOException
    {
        if (documentId == null || ROOT.equals(documentId)) throw new IOException("Not a save");
        int slash = documentId.indexOf('/');
        // The part after the game folder is empty for a top-level ID, which maps to the folder
        // itself. The :backups folder ID also maps to the game folder, so its row takes that
        // folder's directory type and time.
        String suffix = slash < 0 ? "" : documentId.substring(slash + 1);
        if (suffix.equals(":backups"))
            return SaveArchive.saveFile(getContext().getFilesDir(), title(documentId), "");
        // IDs under ":backups/" resolve inside the backup store with that prefix stripped; all
        // others go through saveFile.
        return suffix.startsWith(":backups/")
                ? SaveArchive.backupFile(getContext().getFilesDir(), title(documentId),
                        suffix.substring(":backups".length() + 1))
                : SaveArchive.saveFile(getContext().getFilesDir(), title(documentId), suffix);
    }

    private static FileNotFoundException notFound(IOException e)
    {
        // Returns an existing FileNotFoundException unchanged; otherwise it copies the message and
        // keeps the original as the cause.
        if (e instanceof FileNotFoundException) return (FileNotFoundException) e;
        FileNotFoundException translated = new FileNotFoundException(e.getMessage());
        translated.initCause(e);
        return translated;
    }
}
