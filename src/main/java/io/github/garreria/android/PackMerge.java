/*
 * Merges a prepared texture folder into the installed textures folder under a journal that
 * survives interruption. installed() indexes the current pictures by a matching key. place() plans
 * moves from the source into the installed tree, preferring an exact name and falling back to a
 * differently cased one. add() writes that plan to a synced journal, moves the displaced pictures
 * into the stage and the new ones into place, then commits by renaming the journal to DONE. add()
 * refuses to start while the journal or DONE stands, so recover() or forget() has to clear them
 * first.
 */
package io.github.garreria.android;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Places a texture pack into the installed one without losing anything:
 * installed pictures the pack replaces are set aside so an import can be
 * undone, and files the installed pack has but the new one lacks stay
 * installed.
 */
final class PackMerge {
    /**
     * The pictures presently installed, by {@link #key}, under their paths
     * relative to the texture root. The layer folder at the root is skipped.
     */
    static Map<String, List<String>> installed(File texturesDir) {
        // A key maps to a list because several paths can share one key, for example two case
        // spellings of a path or two names carrying the same hash.
        Map<String, List<String>> index = new HashMap<>();
        walk(texturesDir, "", index, 0);
        return index;
    }

    /**
     * The prefix is the path relative to the root and ends with a slash, or is empty at the root;
     * a folder that cannot be listed, or lies deeper than 64 levels, adds nothing.
     */
    private static void walk(File dir, String prefix, Map<String, List<String>> index, int depth) {
        File[] children = dir.listFiles();
        if (children == null || depth > 64) {
            return;
        }
        for (File child : children) {
            // The layer folder is skipped only at the root, where the prefix is empty; a nested
            // folder with the same name is indexed.
            if (prefix.isEmpty() && child.getName().equals(LAYERS)) {
                continue;
            }
            // Symbolic links to files and to folders are left out, so the walk never follows a
            // link back into itself.
            if (Files.isSymbolicLink(child.toPath())) {
                continue;
            }
            String relative = prefix + child.getName();
            if (child.isDirectory()) {
                walk(child, relative + "/", index, depth + 1);
            } else {
                index.computeIfAbsent(key(relative), k -> new ArrayList<>()).add(relative);
            }
        }
    }

    /**
     * read() rejects any file that does not begin with this value.
     */
    private static final int MAGIC = 0x5A504131;
    static final Object LOCK = new Object();

    /**
     * While JOURNAL stands alone the import is uncommitted and gets undone; once it is renamed to
     * DONE the import is committed and only cleanup remains.
     */
    static final String JOURNAL = "textures.adding";
    static final String DONE = "textures.added";

    private static final String DISPLACED = "displaced";
    static final String LAYERS = ".exalt-layers";

    /**
     * Places the pack into the installed one: a picture the pack carries
     * replaces the installed one of the same name, everything else joins, and
     * the pictures displaced step aside into the stage. The journal is
     * published only after it is filled in; a failed import is rolled back
     * from it.
     */
    static void add(File stateDir, File stage, File sourceDir,
                    List<String> replaced, GameImport.Mover mover, boolean[] cleanFailed) throws IOException {
        // The plan comes from the tree as it stands now. staged is the source's path relative to
        // the stage, so the record can locate the source from the stage alone; a source outside
        // the stage fails checked().
        File texturesDir = new File(stateDir, "textures");
        Add record = new Add(stage, relative(stage, sourceDir), new ArrayList<>(replaced),
                place(sourceDir, texturesDir, replaced));
        File journal = new File(stateDir, JOURNAL);
        File done = new File(stateDir, DONE);
        if (exists(journal) || exists(done)) {
            // An earlier import must be recovered first.
            throw new IOException("An earlier texture import could not be undone: "
                    + (exists(journal) ? journal : done));
        }
        // The journal is on disk before any picture moves, so an interruption at any later point
        // leaves a record that recover() can act on.
        write(record, new File(stateDir, JOURNAL + ".tmp"), journal, mover);
        try {
            File displacedDir = new File(stage, DISPLACED);
            GameImport.mkdir(displacedDir);
            // Each displaced picture is saved under its index in removed, so the third removed
            // path goes to displaced/2; undo() relies on this numbering to put it back.
            for (int i = 0; i < record.removed.size(); i++) {
                mover.move(at(texturesDir, record.removed.get(i)), new File(displacedDir, Integer.toString(i)));
            }
            // step[0] is relative to the staged source and step[1] to the textures folder; an
            // empty path stands for the root itself through at().
            for (String[] step : record.placed) {
                mover.move(at(record.staged(), step[0]), at(texturesDir, step[1]));
            }
            // Renaming the journal to DONE commits the import.
            mover.move(journal, done);
        } catch (IOException | RuntimeException e) {
            // After a successful undo the journal is deleted, so a later recover() has nothing to
            // do. If the undo fails, the journal stays for recover() and cleanFailed[0] reports
            // it.
            try {
                undo(record, texturesDir, mover);
                Files.delete(journal.toPath());
            } catch (IOException | RuntimeException rollbackFailure) {
                // The rollback failed; tell the caller.
                cleanFailed[0] = true;
                e.addSuppressed(rollbackFailure);
            }
            throw e;
        }
        // finish() runs outside the try block. Once DONE exists, a failure here leaves DONE in
        // place, and recover() then finishes the import instead of rolling it back.
        finish(stateDir, record);
    }

    /**
     * Reconciles an interrupted import: when DONE stands, the new pictures
     * are wanted and the displaced ones are spent; otherwise the new pictures
     * leave and the displaced step back.
     */
    static void recover(File stateDir, File stagesDir, GameImport.Mover mover) throws IOException {
        File journal = new File(stateDir, JOURNAL);
        File done = new File(stateDir, DONE);
        // The temporary file exists only before the journal is published, so it never describes a
        // committed import and can be dropped.
        Files.deleteIfExists(new File(stateDir, JOURNAL + ".tmp").toPath());
        if (exists(done)) {
            // DONE means the import committed: finish() discards the stage, including the
            // displaced pictures, and deletes DONE.
            finish(stateDir, read(done, stagesDir));
            return;
        }
        if (!exists(journal)) {
            return; // plain, or a write that never landed
        }
        // read() checks that the stage lies directly inside stagesDir, so undo() and the removal
        // below only touch paths under it.
        Add record = read(journal, stagesDir);
        // The journal is deleted only after undo() succeeds. If undo() throws, a later recover()
        // retries, and undo() skips the steps that were already reversed.
        undo(record, new File(stateDir, "textures"), mover);
        Files.delete(journal.toPath());
        GameImport.remove(record.stage);
    }

    /**
     * Deletes the state files only; pictures, stages and displaced copies stay on disk as they
     * are.
     */
    static void forget(File stateDir) throws IOException {
        for (String state : new String[]{JOURNAL + ".tmp", JOURNAL, DONE}) {
            Files.deleteIfExists(new File(stateDir, state).toPath());
        }
    }

    /**
     * The stage goes first, and with it the displaced pictures. Then each folder emptied by the
     * import is pruned, walking up from a removed picture's parent until the textures folder, a
     * non-empty or unreadable folder, or a failed delete. For example, removing "a/b/c.png" from
     * an otherwise empty "a/b" deletes "a/b", and then "a" if it is now empty.
     */
    private static void finish(File stateDir, Add record) throws IOException {
        GameImport.remove(record.stage);
        File texturesDir = new File(stateDir, "textures");
        for (String removed : record.removed) {
            File parent = at(texturesDir, removed).getParentFile();
            while (parent != null && !parent.equals(texturesDir)) {
                String[] left = parent.list();
                if (left == null || left.length > 0 || !parent.delete()) {
                    break;
                }
                parent = parent.getParentFile();
            }
        }
        // DONE is deleted last, so if anything above is interrupted, recover() runs finish()
        // again.
        Files.delete(new File(stateDir, DONE).toPath());
    }

    private static void undo(Add record, File texturesDir, GameImport.Mover mover) throws IOException {
        // A placed picture is either at its destination or back at its staged
        // place because an interrupted rollback already took it, never in
        // both.
        File staged = record.staged();
        // Both lists are walked in reverse of the order add() followed.
        File displaced = new File(record.stage, DISPLACED);
        for (int i = record.placed.size() - 1; i >= 0; i--) {
            File to = at(texturesDir, record.placed.get(i)[1]);
            File back = at(staged, record.placed.get(i)[0]);
            if (!exists(back) && exists(to)) {
                // The staged parent folder is recreated so the picture has somewhere to go back
                // to.
                GameImport.mkdir(back.getParentFile());
                mover.move(to, back);
            }
        }
        // A saved copy that is missing was either never displaced or already restored, so it is
        // skipped. Anything standing at the origin aborts the undo rather than being overwritten.
        for (int i = record.removed.size() - 1; i >= 0; i--) {
            File saved = new File(displaced, Integer.toString(i));
            File origin = at(texturesDir, record.removed.get(i));
            if (exists(saved)) {
                if (exists(origin)) {
                    throw new IOException("Cannot undo the texture import: " + origin
                            + " is in the way of the installed picture");
                }
                mover.move(saved, origin);
            }
        }
    }

    /**
     * One picture placement: the source picture, and the installed path it
     * takes — its own when nothing equivalent stands there, the installed
     * spelling when a different case does. An empty {@code from} places the
     * whole source root there (no installed pack).
     */
    static List<String[]> place(File sourceDir, File installedRoot, List<String> removed) throws IOException {
        List<String[]> placed = new ArrayList<>();
        if (!exists(installedRoot)) {
            // With no installed pack there is a single step: the staged root becomes the textures
            // folder.
            placed.add(new String[]{"", ""});
            return placed;
        }
        // An installed root that is a plain file or a link cannot be merged into.
        if (!installedRoot.isDirectory() || Files.isSymbolicLink(installedRoot.toPath())) {
            throw new IOException("The texture pack is not a folder: " + installedRoot);
        }
        // removed holds installed spellings relative to the textures root. named() matches each of
        // them against dirPath plus the entry name, and a set makes that lookup fast.
        place(sourceDir, "", installedRoot, "", new HashSet<>(removed), placed);
        return placed;
    }

    private static void place(File source, String fromPath, File installed, String toPath,
                              Set<String> removed, List<String[]> placed) throws IOException {
        File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("Cannot read " + source);
        }
        // listFiles() gives no fixed order, so sorting makes the plan the same for the same tree.
        Arrays.sort(children); // deterministic order
        for (File child : children) {
            File dest = named(installed, child.getName(), toPath, removed);
            String fromChild = fromPath + child.getName();
            // With no counterpart in the installed tree, the whole child, file or folder, moves in
            // one step under the source's spelling.
            if (dest == null) {
                placed.add(new String[]{fromChild, toPath + child.getName()});
                continue;
            }
            // Only a folder merges into an installed plain folder.
            if (!child.isDirectory() || !dest.isDirectory() || Files.isSymbolicLink(dest.toPath())) {
                throw new IOException("The installed texture pack changed while importing ("
                        + toPath + dest.getName() + " is there now). Import the pack again.");
            }
            // The installed folder's spelling carries on, so a source "Maps/x.png" placed against
            // an installed "maps" folder lands at "maps/x.png".
            place(child, fromChild + "/", dest, toPath + dest.getName() + "/", removed, placed);
        }
    }

    /** The entry {@code name} names in {@code dir}, if any spelling of it stands there. */
    static File named(File dir, String name, String dirPath, Set<String> removed) {
        // An exact match returns at once. caseless keeps the first case-insensitive match and is
        // returned only when no exact one turns up: with "Foo" and "foo" present, the name "foo"
        // yields "foo". The result is null when the folder cannot be listed or nothing matches.
        String[] children = dir.list();
        File caseless = null;
        if (children != null) {
            for (String existing : children) {
                if (removed.contains(dirPath + existing)) {
                    continue; // being replaced by this very pack
                }
                if (existing.equals(name)) {
                    return new File(dir, existing);
                }
                if (caseless == null && existing.equalsIgnoreCase(name)) {
                    caseless = new File(dir, existing);
                }
            }
        }
        return caseless;
    }

    /**
     * Layout: the magic int, the stage's absolute path, staged, then a count with that many
     * removed paths, then a count with that many from and to pairs. writeUTF throws on any string
     * over 65535 encoded bytes.
     */
    private static void write(Add record, File tmp, File journal, GameImport.Mover mover) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos))) {
                out.writeInt(MAGIC);
                out.writeUTF(record.stage.getAbsolutePath());
                out.writeUTF(record.staged);
                out.writeInt(record.removed.size());
                for (String removed : record.removed) {
                    out.writeUTF(removed);
                }
                out.writeInt(record.placed.size());
                for (String[] step : record.placed) {
                    out.writeUTF(step[0]);
                    out.writeUTF(step[1]);
                }
                out.flush();
                // The sync after the flush puts the bytes on storage before the rename publishes
                // them as the journal.
                fos.getFD().sync();
            }
        } catch (Throwable e) {
            // A partly written temporary file is removed before the failure propagates, so no half
            // journal survives.
            Files.deleteIfExists(tmp.toPath());
            throw e;
        }
        try {
            mover.move(tmp, journal);
        } catch (Throwable e) {
            Files.deleteIfExists(tmp.toPath());
            throw e;
        }
        Files.deleteIfExists(tmp.toPath());
    }

    static Add read(File journal, File stagesDir) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(journal)))) {
            // read() mirrors write() field by field and validates each field as it goes.
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a texture import journal");
            }
            File stage = new File(in.readUTF());
            // The stage must be absolute and sit directly in stagesDir, since undo() and recover()
            // move and delete files under it.
            if (!stage.isAbsolute() || !stagesDir.getAbsoluteFile().equals(stage.getParentFile())) {
                throw new IOException("Bad stage path");
            }
            Add record = new Add(stage, checked(in.readUTF()), new ArrayList<>(), null);
            for (int n = count(in); n > 0; n--) {
                record.removed.add(checked(in.readUTF()));
            }
            List<String[]> placed = new ArrayList<>();
            for (int n = count(in); n > 0; n--) {
                placed.add(new String[]{checked(in.readUTF()), checked(in.readUTF())});
            }
            // Extra bytes after the last pair make the file invalid, the same as missing ones.
            if (in.read() != -1) {
                throw new IOException("Trailing bytes");
            }
            // The first Add only held values while reading; the returned record also carries the
            // placed list.
            return new Add(stage, record.staged, record.removed, placed);
        } catch (IOException e) {
            // An EOFException means the file ended early; every failure is reported with the
            // journal's path.
            String detail = e instanceof EOFException ? "truncated" : e.getMessage();
            throw new IOException("The record of an interrupted texture import is damaged: "
                    + journal + " (" + detail + ")", e);
        }
    }

    private static int count(DataInputStream in) throws IOException {
        int n = in.readInt();
        // A negative count, or one above 1 << 24 (16,777,216), is rejected before the read loop
        // starts.
        if (n < 0 || n > 1 << 24) {
            throw new IOException("Bad count " + n);
        }
        return n;
    }

    private static String checked(String rel) throws IOException {
        // "a/b.png" passes, and so does "" for the root; "/a", "a/", a path with a backslash and
        // one with a NUL character are rejected here.
        if (rel.startsWith("/") || rel.endsWith("/") || rel.indexOf('\\') >= 0 || rel.indexOf(0) >= 0) {
            throw new IOException("Bad path " + rel);
        }
        if (!rel.isEmpty()) {
            // A limit of -1 keeps empty pieces, so "a//b" produces an empty part and is rejected,
            // as are "." and "..".
            for (String part : rel.split("/", -1)) {
                if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                    throw new IOException("Bad path " + rel);
                }
            }
        }
        return rel;
    }

    private static File at(File root, String rel) {
        return rel.isEmpty() ? root : new File(root, rel);
    }

    private static String relative(File root, File child) throws IOException {
        // A stage at /s/1 with a source at /s/1/pack gives "pack"; the stage itself gives "".
        return checked(root.toPath().relativize(child.toPath()).toString()
                .replace(File.separatorChar, '/'));
    }

    private static boolean exists(File file) {
        // With NOFOLLOW_LINKS a link is checked itself, so a dangling link still counts as
        // existing.
        return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /** One planned pack import, and everything needed to undo it. */
    static final class Add {
        /**
         * The folder holding the staged source and the displaced copies; recover() deletes all of
         * it.
         */
        final File stage;
        final String staged;
        /**
         * Installed paths the pack replaces; a path's index is the name of its saved copy under
         * displaced.
         */
        final List<String> removed;
        /**
         * Pairs of {path under staged(), path under the textures folder}, in the order add() moves
         * them.
         */
        final List<String[]> placed;

        Add(File stage, String staged, List<String> removed, List<String[]> placed) {
            this.stage = stage;
            this.staged = staged;
            this.removed = removed;
            this.placed = placed;
        }

        File staged() {
            return at(stage, staged);
        }
    }

    /**
     * The matching key of an asset path: {@code h:} and the texture hash for
     * {@code tex1_} names, otherwise {@code p:} and the lower-cased path.
     */
    static String key(String asset) {
        // Only the last path segment can carry a hash.
        String name = asset.substring(asset.lastIndexOf('/') + 1);
        Long hash = nameHash(name);
        // "x/tex1_64x32_1a2b_0.png" becomes "h:0000000000001A2B", while "Ui/Logo.PNG" becomes
        // "p:ui/logo.png".
        return hash != null
                ? String.format(Locale.ROOT, "h:%016X", hash)
                : "p:" + asset.toLowerCase(Locale.ROOT);
    }

    static Long nameHash(String name) {
        // Only the pattern tex1_, digits, x, digits, underscore, optional 0x, hex digits,
        // underscore, digits yields a hash; anything may follow the final digits, and every other
        // name gives null.
        if (!name.startsWith("tex1_")) {
            return null;
        }
        int widthEnd = digits(name, 5);
        if (widthEnd < 0 || widthEnd >= name.length() || name.charAt(widthEnd) != 'x') {
            return null;
        }
        int heightEnd = digits(name, widthEnd + 1);
        if (heightEnd < 0 || heightEnd >= name.length() || name.charAt(heightEnd) != '_') {
            return null;
        }
        int i = heightEnd + 1;
        if (name.startsWith("0x", i) || name.startsWith("0X", i)) {
            i += 2;
        }
        int from = i;
        while (i < name.length()
                && Character.digit(name.charAt(i), 16) >= 0 && name.charAt(i) < 0x80) {
            i++;
        }
        if (i == from) {
            return null;
        }
        BigInteger value = new BigInteger(name.substring(from, i), 16);
        // Any number of leading zeros is allowed, but a value over 64 bits gives null. longValue()
        // keeps all 64 bits, so a value of 2^63 or more becomes negative and still prints as 16
        // hex digits through %X.
        if (value.bitLength() > 64) {
            return null;
        }
        long hash = value.longValue();
        // Requires an underscore and at least one digit after the hash.
        if (i >= name.length() || name.charAt(i) != '_' || digits(name, i + 1) < 0) {
            return null;
        }
        return hash;
    }

    /**
     * Returns the index just past a run of ASCII digits, or -1 when there are none: ("tex1_64x",
     * 5) returns 7.
     */
    private static int digits(String text, int from) {
        int to = from;
        while (to < text.length() && text.charAt(to) >= '0' && text.charAt(to) <= '9') {
            to++;
        }
        return to == from ? -1 : to;
    }
}
