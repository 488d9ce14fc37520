/*
 * Lists copies that imports leave on disk, sizes them and deletes the one the user picks. show()
 * checks the launcher is not busy and scans on a background thread: candidates() walks the layout,
 * treeSize() measures each item, and scan() sorts them. list() then builds the dialog on the UI
 * thread. Choosing an entry opens confirm(), and "Delete" runs delete(File, File, Supplier) on
 * another thread. That method takes GameImport.POINTER_LOCK, asks blockedReason() again, rebuilds
 * the candidate list and removes the item only if it is still listed; the list is then reopened,
 * which rescans. Any IOException from scanning or deleting is shown to the user as its message.
 */
package io.github.garreria.android;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.StatFs;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/** storage: frees what imports leave on disk. Replacing an import, or an import
 *  that did not finish, leaves copies behind; only those are listed. Games in use
 *  and in-game saves never are, and when the layout reads wrong the scan fails
 *  and nothing is deleted. */
final class StorageDialog {

    private StorageDialog() {}

    /**
     * One deletable entry. bytes stays 0 until scan() measures it, and warning is null when there
     * is nothing beyond detail to say.
     */
    static final class Item {
        final File file;
        final String label;
        final String detail;
        final String warning;
        long bytes;
        Item(File file, String label, String detail, String warning) {
            this.file = file;
            this.label = label;
            this.detail = detail;
            this.warning = warning;
        }
    }

    /**
     * Values of at least 1 GiB show one decimal in GB, everything else whole MB: 1610612736 gives
     * "1.5 GB", 5242880 gives "5 MB", and anything under half a MB rounds to "0 MB". The decimal
     * separator follows the default locale.
     */
    static String size(long bytes) {
        if (bytes >= 1024 * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f GB", bytes / (1024d * 1024 * 1024));
        }
        return String.format(Locale.getDefault(), "%.0f MB", bytes / (1024d * 1024));
    }

    /** Maps each referenced import folder to its title so items can say which
     *  game they belonged to. Throws unless every reference file reads as a clean
     *  record: an unreadable list is treated as "anything may be in use", never as
     *  "nothing is". */
    private static Map<String, String> referenced(File imports) throws IOException {
        // Keys are the UUID read from each reference file, values are the 16-character prefix of
        // its name. If two reference files name the same UUID, the later one in listing order sets
        // the title, but the slot counts as referenced either way.
        Map<String, String> titles = new HashMap<>();
        File[] files = imports.listFiles();
        // listFiles gives null for a missing or unlistable folder, and children() then gets
        // nothing from the same folder, so no slot is judged unreferenced from an empty map.
        if (files == null) return titles;
        for (File file : files) {
            String name = file.getName();
            // Only names of 16 uppercase hex digits plus ".active" or ".active.bak" are reference
            // files; other entries are skipped.
            if (!name.matches("[0-9A-F]{16}\\.active(\\.bak)?")) continue;
            // A reference that is not a regular file or is over 128 bytes aborts the whole scan
            // instead of being skipped.
            if (!file.isFile() || file.length() > 128) throw new IOException(
                    "Cannot read the list of imported games, so nothing can be safely deleted.");
            String id = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // matches() needs the whole content to be the UUID, so even a trailing newline makes
            // this throw.
            if (!id.matches(UUID)) throw new IOException(
                    "Cannot read the list of imported games, so nothing can be safely deleted.");
            titles.put(id, name.substring(0, 16));
        }
        return titles;
    }

    /**
     * Without NOFOLLOW_LINKS, a symbolic link to a directory would pass as a directory.
     */
    private static final LinkOption[] NOFOLLOW = {LinkOption.NOFOLLOW_LINKS};

    private static boolean plainDir(File dir) {
        return Files.isDirectory(dir.toPath(), NOFOLLOW);
    }

    /** Children matching a name pattern that are plain directories (or plain files
     *  when {@code directories} is false). Symbolic links are never returned. */
    private static List<File> children(File dir, String pattern, boolean directories) {
        List<File> out = new ArrayList<>();
        // A linked dir yields nothing, so no listing is ever taken through a link.
        File[] files = plainDir(dir) ? dir.listFiles() : null;
        if (files == null) return out;
        for (File file : files) {
            if (!file.getName().matches(pattern)) continue;
            if (Files.isSymbolicLink(file.toPath())) continue;
            if (directories ? plainDir(file) : Files.isRegularFile(file.toPath(), NOFOLLOW))
                out.add(file);
        }
        return out;
    }

    /** True when the slot may hold in-game saves: its data folder has a "user"
     *  entry that is not a symbolic link. */
    private static boolean holdsSaves(File slot) {
        // A missing data folder gives null and so false. Any entry whose name starts with "user"
        // counts, whether file or folder, e.g. "user" or "user.bak".
        File[] children = new File(slot, "data").listFiles();
        if (children != null) for (File child : children) {
            if (child.getName().startsWith("user") && !Files.isSymbolicLink(child.toPath()))
                return true;
        }
        return false;
    }

    /** Deletable items: old imports no game references any more, the previous
     *  native code and components left behind by a replacement, and imports that
     *  never finished. Throws if the layout itself cannot be read. */
    static List<Item> candidates(File files) throws IOException {
        // Canonical root, so the check below compares the resolved imports path against the one
        // built from it.
        File root = files.getCanonicalFile();
        File imports = new File(root, "imports");
        File staging = new File(root, "component-imports");
        List<Item> items = new ArrayList<>();
        // If imports resolves elsewhere, for example because it is a link, the scan fails before
        // anything is listed.
        if (imports.exists() && !imports.getCanonicalFile().equals(imports)) {
            throw new IOException(
                    "The import folder is not where it should be, so nothing can be safely deleted.");
        }
        Map<String, String> live = referenced(imports);
        // Slots are directories named by a lowercase UUID; one missing from the reference map is
        // an old import, and the whole slot becomes the item.
        for (File slot : children(imports, UUID, true)) {
            String title = live.get(slot.getName());
            if (title == null) {
                // A slot that may hold in-game saves is never listed.
                if (holdsSaves(slot)) continue;
                String name = "unknown game";
                // Any failure reading the title keeps the "unknown game" label; it does not drop
                // the item.
                try {
                    name = GameMetadata.name(slot, GameImport.title(new File(slot, "game/game.3ds")));
                } catch (Exception ignored) { }
                // The states warning appears only when data/states is a real directory.
                boolean states = plainDir(new File(slot, "data/states"));
                items.add(new Item(slot, "Old import: " + name,
                        "An earlier copy of the game's files (ROM, native code and textures) that is no longer used.",
                        states ? "Its quick save states are deleted with it. In-game saves are not." : null));
                continue;
            }
            // For a referenced slot, the slot itself is kept and only its ".previous-<uuid>"
            // leftovers are listed.
            String name = GameMetadata.name(slot, title);
            // Regular files only, named title.so.previous- followed by a lowercase UUID.
            for (File leftover : children(new File(slot, "code"),
                    "title\\.so\\.previous-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", false)) {
                items.add(new Item(leftover, "Previous native code: " + name,
                        "The title.so this game used before it was last replaced. Deleting it means that replacement cannot be undone.", null));
            }
            // The mods folder is named by the 16-character prefix of the reference file.
            File mods = new File(slot, "data/mods/" + title);
            for (File leftover : children(mods,
                    "[A-Za-z0-9_.]+\\.previous-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", true)) {
                // The prefix character class excludes '-', so the first ".previous-" is the only
                // one; "textures.previous-<uuid>" gives kind "textures".
                String kind = leftover.getName().substring(0, leftover.getName().indexOf(".previous-"));
                items.add(new Item(leftover, "Previous " + kind + ": " + name,
                        "The " + kind + " this game used before it was last replaced. Deleting it means that replacement cannot be undone.", null));
            }
            // Same pattern as above, but for regular files, so a leftover file and a leftover
            // folder are both listed.
            for (File leftover : children(mods,
                    "[A-Za-z0-9_.]+\\.previous-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", false)) {
                items.add(new Item(leftover, "Previous " + leftover.getName().substring(0, leftover.getName().indexOf(".previous-")) + ": " + name,
                        "A file this game used before it was last replaced.", null));
            }
        }
        // Every UUID-named folder in component-imports is listed, with no reference check.
        for (File slot : children(staging, UUID, true)) {
            items.add(new Item(slot, "Unfinished import",
                    "Files left behind by an import or replacement that did not finish.", null));
        }
        return items;
    }

    /** Total size of the regular files in a tree; symbolic links are not followed
     *  and do not count. */
    static long treeSize(File file) throws IOException {
        // A one-element array so the anonymous visitor can add to it. walkFileTree does not follow
        // links, so a link reaches visitFile with its own attributes and is not counted. A file it
        // cannot read makes the default visitFileFailed throw, which fails the scan.
        long[] total = {0};
        Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) {
                if (attributes.isRegularFile()) total[0] += attributes.size();
                return FileVisitResult.CONTINUE;
            }
        });
        return total[0];
    }

    /** The full scan: measured, biggest first. */
    static List<Item> scan(File files) throws IOException {
        List<Item> items = candidates(files);
        for (Item item : items) item.bytes = treeSize(item.file);
        // Descending by size, so the biggest item comes first.
        items.sort((a, b) -> Long.compare(b.bytes, a.bytes));
        return items;
    }

    /** Delete one candidate, holding GameImport's pointer lock (with a fresh scan
     *  of the candidates) for the whole removal. */
    static void delete(File files, File item, Supplier<String> blocked) throws IOException {
        // The blocked check, the fresh candidate list and the whole removal happen under one lock,
        // so other holders of that lock cannot act between the check and the delete.
        synchronized (GameImport.POINTER_LOCK) {
            String reason = blocked.get();
            if (reason != null) throw new IOException(reason);
            // Rebuilding the list refuses a path that is no longer a candidate, for instance a
            // slot that has since been referenced again. The match is File.equals on paths built
            // from the same canonical root.
            for (Item candidate : candidates(files)) {
                if (!candidate.file.equals(item)) continue;
                // Links inside the tree are deleted as links, not followed. Contents go before
                // their directory, and a failure mid-walk propagates and leaves the tree partly
                // deleted.
                Files.walkFileTree(candidate.file.toPath(), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
                        Files.delete(path);
                        return FileVisitResult.CONTINUE;
                    }
                    @Override
                    public FileVisitResult postVisitDirectory(Path path, IOException failure) throws IOException {
                        if (failure != null) throw failure;
                        Files.delete(path);
                        return FileVisitResult.CONTINUE;
                    }
                });
                // Stops after the first match, so the error below is reached only when nothing
                // matched.
                return;
            }
        }
        throw new IOException("That item is no longer listed, so nothing was deleted.");
    }

    /** True when the game process is in use, or when the save lock of any
     *  imported game cannot be taken. */
    static boolean gameRunning(Context context) {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null
                ? null : manager.getRunningAppProcesses();
        // Only the ":game" process counts, and only when its importance number is below
        // IMPORTANCE_CACHED (lower means more important). A cached process is left to the lock
        // check below.
        if (processes != null) for (ActivityManager.RunningAppProcessInfo process : processes) {
            if ((context.getPackageName() + ":game").equals(process.processName)
                    && process.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
                return true;
            }
        }
        // A save lock that cannot be taken is still held by a running game.
        for (String title : GameImport.importedIds(context.getFilesDir())) {
            try {
                // A null guard means there is nothing to close; only an IOException marks the game
                // as still running.
                SaveArchive.Guard guard = SaveArchive.lock(context.getFilesDir(), title);
                if (guard != null) guard.close();
            } catch (IOException held) {
                return true;
            }
        }
        return false;
    }

    /** What must hold for anything in storage to be removed: no import running and
     *  no game open. Null when removal may proceed. */
    private static String blockedReason(Launcher launcher) {
        // The import check comes first, so its message wins when both conditions hold.
        if (launcher.busy()) return "An import is running. Wait for it to finish, then try again.";
        if (gameRunning(launcher)) return "A game is open. Exit it to the library (not just Home), then try again.";
        return null;
    }

    static void show(Launcher launcher) {
        // Checked here as well, so a busy launcher gets a toast instead of a scan.
        if (launcher.busy()) {
            Toast.makeText(launcher, "An import is running. Wait for it to finish.", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(launcher, "Checking storage\u2026", Toast.LENGTH_SHORT).show();
        // Disk walks run off the UI thread, and any failure's message replaces the list.
        new Thread(() -> {
            List<Item> items = null;
            String failure = null;
            try {
                items = scan(launcher.getFilesDir());
            } catch (Exception exception) {
                failure = exception.getMessage();
            }
            final List<Item> found = items;
            final String problem = failure;
            launcher.runOnUiThread(() -> {
                // Nothing is shown once the activity is finishing.
                if (launcher.isFinishing()) return;
                list(launcher, found, problem);
            });
        }, "storage-scan").start();
    }

    private static void list(Launcher launcher, List<Item> items, String problem) {
        LinearLayout column = launcher.column();
        column.setPadding(launcher.dp(24), launcher.dp(8), launcher.dp(24), launcher.dp(12));
        // The free space shown is for the filesystem holding the files directory, not only the
        // items below.
        long free = new StatFs(launcher.getFilesDir().getAbsolutePath()).getAvailableBytes();
        column.addView(launcher.text("Free space: " + size(free), 16, launcher.p.ink));
        // A one-element holder, because the entry listeners are created before the dialog they
        // dismiss.
        AlertDialog[] box = new AlertDialog[1];
        if (problem != null) {
            column.addView(launcher.text(problem, 16, launcher.p.danger));
        } else if (items.isEmpty()) {
            column.addView(launcher.text("Nothing to clean up. Games in use, your saves and quick save states are never listed here.",
                    14, launcher.p.muted));
        } else {
            long total = 0;
            for (Item item : items) total += item.bytes;
            column.addView(launcher.text(size(total) + " can be freed. Choose an item to delete it. "
                    + "Games in use and your in-game saves are never listed.", 14, launcher.p.muted));
            for (Item item : items) {
                Button entry = launcher.button(item.label + "\n" + size(item.bytes), false, "storage." + item.file.getName());
                entry.setOnClickListener(v -> {
                    // The list is dismissed before confirm(), and it is rebuilt by a later show().
                    box[0].dismiss();
                    confirm(launcher, item);
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, launcher.dp(8), 0, 0);
                column.addView(entry, params);
            }
        }
        ScrollView scroll = new ScrollView(launcher);
        scroll.addView(column);
        box[0] = launcher.controllerDialog(new AlertDialog.Builder(launcher, launcher.p.dialogTheme())
                .setTitle("Storage")
                .setView(scroll)
                .setNegativeButton("Close", null)
                .create(), false);
        box[0].show();
        launcher.focusFirst(box[0]);
    }

    private static void confirm(Launcher launcher, Item item) {
        // The warning, when present, sits between the detail and the closing notice.
        String detail = item.detail + (item.warning == null ? "" : "\n\n" + item.warning)
                + "\n\nThis cannot be undone. Your in-game saves are not touched.";
        AlertDialog dialog = launcher.controllerDialog(new AlertDialog.Builder(launcher, launcher.p.dialogTheme())
                .setTitle("Delete " + item.label + "?")
                .setMessage(size(item.bytes) + " will be freed. " + detail)
                .setPositiveButton("Delete", (d, b) -> delete(launcher, item))
                .setNegativeButton("Cancel", (d, b) -> show(launcher))
                .create(), true);
        dialog.show();
    }

    private static void delete(Launcher launcher, Item item) {
        // blockedReason is passed as a Supplier so it is evaluated inside the lock, not when the
        // user taps Delete.
        new Thread(() -> {
            String failure = null;
            try {
                delete(launcher.getFilesDir(), item.file, () -> blockedReason(launcher));
            } catch (Exception exception) {
                failure = exception.getMessage();
            }
            final String problem = failure;
            launcher.runOnUiThread(() -> {
                if (launcher.isFinishing()) return;
                // The freed amount is item.bytes from the scan that built the list, not a new
                // measure.
                Toast.makeText(launcher,
                        problem == null ? "Deleted. " + size(item.bytes) + " freed." : problem,
                        Toast.LENGTH_LONG).show();
                // The list reopens after success or failure, so it reflects the disk after this
                // attempt.
                show(launcher);
            });
        }, "storage-delete").start();
    }

    /** UUID pattern of import folder names. */
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
}
