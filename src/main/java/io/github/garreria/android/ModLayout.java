/*
 * Turns a folder picked by the user, read through an ImportPlan.Source by entry id, into named
 * layers of files, each file paired with a destination path. detect is the entry point. A picked
 * romfs folder becomes one layer directly. Otherwise findRoot searches breadth-first for the mod
 * root, and each child of the root is sent, by its lowercased name, to a handler that fills a base
 * layer. Modpacks add one layer each. Messages for the user collect in Result.notes, and walk
 * gathers subtrees recursively under a file budget shared by one layer's walks.
 */
package io.github.garreria.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// Finds the root of a picked mod folder and sorts its files into layers by destination.
final class ModLayout {
    /**
     * walk starts at depth 0, so up to 17 nested folder levels are accepted before it throws.
     */
    private static final int MAX_DEPTH = 16;
    /**
     * Counts folders as well as files. In detect, all of the base layer's walks share one counter,
     * and each modpack starts its own.
     */
    private static final int MAX_FILES = 200_000;

    // Region patch names by the last letter of the game's code: E = NA, P = EU, anything else = JP.
    private static String[] regionNames(String title) {
        EmblemGames.Entry g = EmblemGames.entry(title);
        // With no known entry for the title, the letter comes from "J" and falls to the default
        // case. A code ending in 'P' gives eu/pal/eur.
        char r = (g != null ? g.code : "J").charAt(g != null ? g.code.length() - 1 : 0);
        switch (r) {
            case 'E':
                return new String[]{"na", "us", "usa"};
            case 'P':
                return new String[]{"eu", "pal", "eur"};
            default:
                return new String[]{"jp", "jpn"};
        }
    }

    private ModLayout() {
    }

    // True for code modules: .cro files and static.crs
    static boolean isModule(String dest) {
        String d = dest.toLowerCase(Locale.ROOT);
        return d.endsWith(".cro") || d.endsWith("/static.crs");
    }

    private static boolean isTitleFolder(String name) {
        // Exactly 16 hex digits, in either case, such as a folder named after a title ID.
        return name.matches("(?i)[0-9a-f]{16}");
    }

    private static boolean isCodeFile(String n) {
        // Compares exactly, so callers pass names already lowercased.
        return n.equals("code.ips") || n.equals("code.bps") || n.equals("code.bin") ||
                n.equals("exheader.bin");
    }

    // Entries whose presence marks a folder as a mod root.
    private static boolean marker(ImportPlan.Entry c) {
        String n = c.name.toLowerCase(Locale.ROOT);
        // A file marks a root only if it is a code file. A folder marks it only by one of the
        // names below.
        if (!c.directory) return isCodeFile(n);
        switch (n) {
            case "romfs":
            case "romfs_ext":
            case "exefs":
            case "modpacks":
            case "ips":
            case "code patches":
            case "dlc":
            case "global":
                return true;
            default:
                return false;
        }
    }

    private static ImportPlan.Entry child(ImportPlan.Source t, ImportPlan.Entry dir, String name,
                                          boolean wantDir) throws IOException {
        for (ImportPlan.Entry c : t.children(dir.id))
            if (c.directory == wantDir && c.name.equalsIgnoreCase(name)) return c;
        return null;
    }

    // Breadth-first search for the shallowest folder holding mod markers; other games' title folders are skipped.
    static ImportPlan.Entry findRoot(ImportPlan.Source t, ImportPlan.Entry top, String title,
                                     List<String> notes) throws IOException {
        List<ImportPlan.Entry> level = new ArrayList<>();
        level.add(top);
        // Counts folders across all levels of the search, so at most 5000 are listed before it
        // gives up.
        int visited = 0;
        boolean sawOtherTitleId = false;
        // Depth 0 is the picked folder itself, so six levels below it are searched. Past that, the
        // search ends with null or the other-games error.
        for (int depth = 0; depth <= 6 && !level.isEmpty(); depth++) {
            List<ImportPlan.Entry> best = new ArrayList<>(); // folders on this level that hold markers
            List<ImportPlan.Entry> next = new ArrayList<>();
            for (ImportPlan.Entry d : level) {
                if (++visited > 5000) throw new IOException("Folder nesting or cycle limit");
                List<ImportPlan.Entry> kids = t.children(d.id);
                // A folder whose children cannot be listed stops the whole search.
                if (kids == null) throw new IOException("Cannot read the folder");
                boolean hasMod = false;
                for (ImportPlan.Entry c : kids) {
                    ImportPlan.safeName(c.name);
                    if (marker(c)) hasMod = true;
                }
                if (hasMod) {
                    // A marked folder named like another title ID is dropped and not descended
                    // into. The flag only matters if nothing usable is found.
                    if (isTitleFolder(d.name) && !d.name.equalsIgnoreCase(title)) {
                        sawOtherTitleId = true;
                        continue;
                    }
                    best.add(d);
                } else {
                    // Only folders without markers pass their subfolders to the next level, so a
                    // root found here is never searched inside.
                    for (ImportPlan.Entry c : kids) if (c.directory) next.add(c);
                }
            }
            // Only candidates on the same level compete. For example, two marked folders, one
            // named after the title, return that one. Two with other names throw an error that
            // lists them.
            if (best.size() > 1) {
                // Several candidates: only one named after this game resolves it
                List<ImportPlan.Entry> mine = new ArrayList<>();
                for (ImportPlan.Entry d : best)
                    if (d.name.equalsIgnoreCase(title)) mine.add(d);
                if (mine.size() == 1) return mine.get(0);
                throw new IOException("Several mods found in this folder (" + names(best) +
                        "). Import them one at a time.");
            }
            if (best.size() == 1) return best.get(0);
            level = next;
        }
        if (sawOtherTitleId)
            throw new IOException("This only has mods for other games, not game " + title + ".");
        return null;
    }

    /**
     * Lists at most four names. Six candidates give "a, b, c, d, …".
     */
    private static String names(List<ImportPlan.Entry> ds) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ds.size() && i < 4; i++)
            s.append(i == 0 ? "" : ", ").append(ds.get(i).name);
        if (ds.size() > 4) s.append(", …");
        return s.toString();
    }

    /**
     * Pairs a source entry with its path inside the imported mod, such as "romfs/…", "textures/…",
     * "ips/x.ips" or "code/code.ips".
     */
    static final class Item {
        final ImportPlan.Entry source;
        final String destination;

        Item(ImportPlan.Entry source, String destination) {
            this.source = source;
            this.destination = destination;
        }
    }

    // One named set of files from a mod
    static final class Layer {
        /**
         * detect rejects two layers whose names differ only in case.
         */
        final String name;
        final List<Item> files = new ArrayList<>();

        Layer(String name) {
            this.name = name;
        }

        // True if any file is a code patch or code module
        boolean changesCode() {
            for (Item i : files) {
                String d = i.destination;
                // The prefix tests are case-sensitive. detect builds its code and ips destinations
                // with lowercase prefixes, so they match.
                if (d.startsWith("code/") || d.startsWith("ips/") || isModule(d)) return true;
            }
            return false;
        }
    }

    // What detect finds: the layers plus notes for the user
    static final class Result {
        final List<Layer> layers = new ArrayList<>();
        final List<String> notes = new ArrayList<>();
    }

    // Returns null when there is nothing valid to import
    static Result detect(ImportPlan.Source t, ImportPlan.Entry picked, String container,
                         String title) throws IOException {
        Result res = new Result();
        // A picked romfs folder becomes one layer as it is
        if (picked.name.equalsIgnoreCase("romfs") || picked.name.equalsIgnoreCase("romfs_ext")) {
            Layer l = new Layer(container);
            // The prefix uses the lowercased folder name, so a folder named "RomFS" maps to
            // "romfs/". The walk gets a fresh budget of its own.
            walk(t, picked, picked.name.toLowerCase(Locale.ROOT) + "/", l, new int[1], 0);
            if (!l.files.isEmpty()) res.layers.add(l);
            // An empty romfs folder yields null, not an empty result.
            return res.layers.isEmpty() ? null : res;
        }
        ImportPlan.Entry root = findRoot(t, picked, title, res.notes);
        // No root found within the search depth means nothing to import.
        if (root == null) return null;
        // A title-ID or unnamed root takes the container's name
        String name = (!isTitleFolder(root.name) && !root.name.isEmpty()) ? root.name : container;
        Layer base = new Layer(name);
        // One counter for every walk into the base layer, so romfs, romfs_ext and textures
        // together stay under MAX_FILES.
        int[] budget = new int[1];
        Set<String> skipped = new HashSet<>();
        for (ImportPlan.Entry c : t.children(root.id)) {
            String n = c.name.toLowerCase(Locale.ROOT);
            if (c.directory) {
                switch (n) {
                    // Noted but not imported
                    case "dlc":
                    case "global":
                        // Empty dlc or global folders are dropped without a note.
                        if (!t.children(c.id).isEmpty()) res.notes.add("“" + c.name + "” was not imported: ExaltDS does not load it from a mod yet.");
                        break;
                    case "romfs":
                    case "romfs_ext":
                        // The lowercased folder name becomes the prefix, so romfs and romfs_ext
                        // land under separate trees.
                        walk(t, c, n + "/", base, budget, 0);
                        break;
                    case "textures":
                        // Under this prefix, walk keeps only .png files.
                        walk(t, c, "textures/", base, budget, 0);
                        break;
                    case "exefs":
                        codeFolder(t, c, base);
                        break;
                    case "ips":
                        ipsFolder(t, c, base);
                        break;
                    case "code patches":
                        regionPatch(t, c, title, base, res.notes);
                        break;
                    case "modpacks":
                        // Modpack layers are appended to res right away, before the base layer is
                        // added.
                        modpacks(t, c, container, title, res);
                        break;
                    default:
                        // Unknown folders are named in one note only if they have content, and the
                        // set removes duplicate names.
                        if (!t.children(c.id).isEmpty()) skipped.add(c.name);
                }
            } else if (isCodeFile(n)) {
                // Loose code files at the root go under code/ with a lowercased name, for example
                // "Code.IPS" becomes "code/code.ips".
                base.files.add(new Item(c, "code/" + n));
            }
        }
        if (!skipped.isEmpty())
            res.notes.add("Not imported: " + String.join(", ", skipped) + ".");
        // Index 0 puts the base layer ahead of the modpack layers, which are already in name
        // order.
        if (!base.files.isEmpty()) res.layers.add(0, base);
        if (res.layers.isEmpty()) return null;
        Set<String> seen = new HashSet<>();
        // The comparison ignores case, so a root named "Mod" and a modpack named "mod" throw.
        for (Layer l : res.layers)
            if (!seen.add(l.name.toLowerCase(Locale.ROOT)))
                throw new IOException("Two parts of this mod are both called “" + l.name + "”.");
        return res;
    }

    // One layer per modpack folder, in name order.
    private static void modpacks(ImportPlan.Source t, ImportPlan.Entry packs, String container,
                                 String title, Result res) throws IOException {
        List<ImportPlan.Entry> list = new ArrayList<>();
        for (ImportPlan.Entry p : t.children(packs.id)) if (p.directory) list.add(p);
        // The sort ignores case, so "b" comes before "C".
        list.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        for (ImportPlan.Entry pack : list) {
            Layer l = new Layer(pack.name);
            int[] budget = new int[1];
            for (ImportPlan.Entry c : t.children(pack.id)) {
                String n = c.name.toLowerCase(Locale.ROOT);
                if (c.directory) {
                    // Inside a pack, only these folders are read. Others, including dlc, global
                    // and code patches, are ignored without a note.
                    switch (n) {
                        case "romfs":
                        case "romfs_ext":
                        case "textures":
                            walk(t, c, n + "/", l, budget, 0);
                            break;
                        case "exefs":
                            codeFolder(t, c, l);
                            break;
                        case "ips":
                            ipsFolder(t, c, l);
                            break;
                    }
                } else if (isCodeFile(n)) {
                    l.files.add(new Item(c, "code/" + n));
                }
            }
            // An empty pack adds no layer and gets a note instead.
            if (l.files.isEmpty())
                res.notes.add("The modpack “" + pack.name + "” holds no romfs or patches.");
            else res.layers.add(l);
        }
    }

    private static void codeFolder(ImportPlan.Source t, ImportPlan.Entry exefs, Layer l) throws IOException {
        for (ImportPlan.Entry c : t.children(exefs.id)) {
            String n = c.name.toLowerCase(Locale.ROOT);
            // Only files directly inside exefs are taken; subfolders are not searched.
            if (!c.directory && isCodeFile(n)) l.files.add(new Item(c, "code/" + n));
        }
    }

    private static void ipsFolder(ImportPlan.Source t, ImportPlan.Entry ips, Layer l) throws IOException {
        for (ImportPlan.Entry c : t.children(ips.id))
            if (!c.directory && c.name.toLowerCase(Locale.ROOT).endsWith(".ips"))
                l.files.add(new Item(c, "ips/" + c.name));
    }

    // Takes the .ips named after the title or its region as the code patch; notes when none matches.
    private static void regionPatch(ImportPlan.Source t, ImportPlan.Entry folder, String title,
                                    Layer l, List<String> notes) throws IOException {
        List<ImportPlan.Entry> patches = new ArrayList<>();
        for (ImportPlan.Entry c : t.children(folder.id))
            if (!c.directory && c.name.toLowerCase(Locale.ROOT).endsWith(".ips")) patches.add(c);
        // With no .ips files at all, the folder adds no note.
        if (patches.isEmpty()) return;
        for (ImportPlan.Entry p : patches) {
            // The name is cut by four characters to drop ".ips", which the filter above
            // guarantees. For a title whose code ends in 'E', "USA.ips" gives "usa" and matches.
            String n = p.name.substring(0, p.name.length() - 4).toLowerCase(Locale.ROOT);
            if (n.equals(title.toLowerCase(Locale.ROOT)) ||
                    Arrays.asList(regionNames(title)).contains(n)) {
                // The first match in listing order wins, and any later matches are ignored.
                l.files.add(new Item(p, "code/code.ips"));
                return;
            }
        }
        notes.add("The code patch for this game's region is not in “" + folder.name +
                "”; this mod may not run properly.");
    }

    // Collects every file of one mod subtree. Rejects duplicate and unsafe names and enforces depth and count limits.
    private static void walk(ImportPlan.Source t, ImportPlan.Entry dir, String prefix, Layer l,
                             int[] budget, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("The mod's folders nest too deeply.");
        // Duplicates are checked per folder and without case, so "A.bin" and "a.bin" side by side
        // throw.
        Set<String> seen = new HashSet<>();
        for (ImportPlan.Entry c : t.children(dir.id)) {
            ImportPlan.safeName(c.name);
            if (!seen.add(c.name.toLowerCase(Locale.ROOT)))
                throw new IOException("Duplicate name in the mod: " + c.name);
            if (c.id == null || c.id.isEmpty()) throw new IOException("Missing document ID");
            // Each listed folder also uses up one unit of the budget, not just each file.
            if (++budget[0] > MAX_FILES) throw new IOException("The mod has too many files.");
            if (c.directory) {
                // Nested folder names keep their original case in the prefix; only the top-level
                // prefix is lowercased.
                walk(t, c, prefix + c.name + "/", l, budget, depth + 1);
            } else if (prefix.startsWith("textures/") &&
                    !c.name.toLowerCase(Locale.ROOT).endsWith(".png")) {
                // Non-PNG files under textures/ are skipped.
            } else {
                l.files.add(new Item(c, prefix + c.name));
            }
        }
    }
}
