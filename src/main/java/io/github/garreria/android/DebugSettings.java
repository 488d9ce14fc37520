/*
 * Answers ordered broadcasts with a result code and a text result: 0 with JSON on success, 2 for
 * an unknown game, and 1 with an error message for bad input or a failed operation. A request
 * either lists the imported games or names a 16-hex-digit game id. The first of the extras
 * "transfer", "hdimport" and "textureimport" that is present then selects the action; with none of
 * them, the settings are returned, after an update if "set" is given. Game ids are taken from
 * entry names in the imports folder. Transfers publish a checked copy through replaceTree, and
 * apply validates a whole settings change before it touches any field.
 */
package io.github.garreria.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adb tool for tests and diagnostics. Only ordered broadcasts are answered,
 * since every result goes back through setResult.
 */
public final class DebugSettings extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // For a broadcast that is not ordered, no result is sent back, so the receiver does
        // nothing.
        if (!isOrderedBroadcast()) {
            return;
        }

        try {
            if (intent.getBooleanExtra("list", false)) {
                setResult(0, list(context), null);
                return;
            }

            String game = intent.getStringExtra("game");
            // A lowercase id is upper-cased because ids() only collects upper-case names, so
            // "0123456789abcdef" is matched as "0123456789ABCDEF".
            if (game != null && game.matches("[0-9A-Fa-f]{16}")) {
                game = game.toUpperCase(Locale.ROOT);
            }
            // A null id, a malformed id or an id with no import ends with code 2, and the id,
            // possibly "null", is echoed in the text.
            if (game == null || !game.matches("[0-9A-Fa-f]{16}")
                    || !ids(context).contains(game)) {
                setResult(2, "Unknown game " + game, null);
                return;
            }

            String transferMode = intent.getStringExtra("transfer");
            if (transferMode != null) {
                // transfer turns its own failures into IllegalArgumentException, so they end in
                // the first catch below with code 1.
                setResult(0, transfer(context, game, transferMode), null);
                return;
            }

            String hdImport = intent.getStringExtra("hdimport");
            if (hdImport != null) {
                // Only the last name element of the extra is kept, so "../x" or "a/b" become "x"
                // or "b", and the pack always resolves directly inside transfer/<game>/.
                File pack = new File(context.getExternalFilesDir(null),
                        "transfer/" + game + "/" + new File(hdImport).getName());
                // The pack must be a regular file. A missing file or a folder ends with code 1 and
                // this message.
                if (!pack.isFile()) {
                    throw new IllegalArgumentException("no " + pack);
                }
                // The thread outlives this call, so it holds the application context. The
                // broadcast is answered with the path before the import ends, and the outcome only
                // reaches the log under "Garreria".
                Context app = context.getApplicationContext();
                // game was reassigned above, so the lambda needs this effectively final copy.
                final String finalGame = game;
                new Thread(() -> {
                    try {
                        Log.e("Garreria", "HD movie import: done. "
                                + ExaltMovies.importPath(app, finalGame, pack.getPath()));
                    } catch (Exception e) {
                        Log.e("Garreria", "HD movie import: failed: " + e.getMessage());
                    }
                }, "exalt-hd-movies").start();
                setResult(0, "{\"hdimport\":\"" + pack + "\"}", null);
                return;
            }

            // Texture import from a file or folder in the transfer folder,
            // without the document picker.
            String textureImport = intent.getStringExtra("textureimport");
            if (textureImport != null) {
                File pack = new File(context.getExternalFilesDir(null),
                        "transfer/" + game + "/" + new File(textureImport).getName());
                // The check uses exists() rather than isFile(), so a folder is accepted here as
                // well as a file.
                if (!pack.exists()) {
                    throw new IllegalArgumentException("no file or folder " + pack);
                }
                // Replace by default; "skip": true opts out.
                boolean replace = !intent.getBooleanExtra("skip", false);
                // The thread outlives this call, so it keeps the application context, and its
                // outcome only reaches the log.
                Context app = context.getApplicationContext();
                final String finalGame = game;
                new Thread(() -> {
                    // A folder is read through pickFrom with a FolderSource entry for the folder,
                    // and a file is read through pick with its file URI. Both get no-op progress
                    // callbacks, and try-with-resources closes the Picked when the import ends or
                    // fails.
                    try (Exalt.Picked picked = pack.isDirectory()
                            ? Exalt.pickFrom(app, finalGame, new FolderSource(),
                                    new ImportPlan.Entry(pack.getPath(), pack.getName(), true, -1L),
                                    null, new Exalt.Picked(), (label, done, total) -> { })
                            : Exalt.pick(app, finalGame, Uri.fromFile(pack), true,
                                    (label, done, total) -> { })) {
                        // A non-null done means the pick already finished the import, so that
                        // result is logged and nothing is added. Otherwise picked.pack holds the
                        // textures to install.
                        if (picked.done != null) {
                            Log.e("Garreria", "Texture import: done. " + picked.done);
                            return;
                        }
                        GameImport.TextureImport texture = picked.pack;
                        Log.e("Garreria", "Texture import: " + texture.pictures
                                + " pictures, " + texture.clashing.size()
                                + " already installed");
                        // addTextures receives replace from the "skip" extra, and the counts
                        // logged above come from the pack before it is added.
                        Log.e("Garreria", "Texture import: done. "
                                + GameImport.addTextures(app, texture, replace,
                                        (label, done, total) -> { }));
                    } catch (Exception e) {
                        Log.e("Garreria", "Texture import: failed: " + e);
                    }
                }, "exalt-textures").start();
                // The reply only names the pack. It is sent while the thread may still be running.
                setResult(0, "{\"textureimport\":\"" + pack + "\"}", null);
                return;
            }

            // Settings are only loaded after every other action has returned. Without "set", the
            // stored settings are reported unchanged.
            GameSettings settings = GameSettings.load(context, game);
            String set = intent.getStringExtra("set");
            if (set != null) {
                // A malformed "set" string throws JSONException, which gives code 1. Values keep
                // their JSON types (Number, Boolean, String, JSONArray) so apply can check them,
                // and keys keep the object's iteration order.
                JSONObject values = new JSONObject(set);
                Map<String, Object> changed = new LinkedHashMap<>();
                for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                    String key = it.next();
                    changed.put(key, values.get(key));
                }
                // apply and save run on what copy() returns, and save is only reached if apply did
                // not throw.
                settings = settings.copy();
                apply(settings, changed);
                settings.save(context);
            }

            setResult(0, json(settings), null);
        } catch (IllegalArgumentException | JSONException e) {
            setResult(1, String.valueOf(e.getMessage()), null);
        } catch (RuntimeException e) {
            setResult(1, e.toString(), null);
        }
    }

    /**
     * Copies one game's saves and states between app storage and the shared
     * transfer folder, or installs the staged movies folder.
     */
    private static String transfer(Context context, String id, String mode) {
        // The SaveArchive lock for this game is held for the whole transfer and released by
        // try-with-resources, whatever the mode.
        try (SaveArchive.Guard ignored = SaveArchive.lock(context.getFilesDir(), id)) {
            File directory = new File(context.getExternalFilesDir(null), "transfer/" + id);
            File user = new File(context.getFilesDir(), "savedata/" + id + "/user");
            // Save states live under the folder returned by GameImport.active, not under savedata
            // like the user folder.
            File states = new File(GameImport.active(context, id), "data/states/" + id);
            // In "out" mode each transfer copy is replaced without a backup. When the app has no
            // such folder, the transfer copy is cleared so that no old data is left behind.
            if (mode.equals("out")) {
                File transferUser = new File(directory, "user");
                File transferStates = new File(directory, "states");
                if (user.isDirectory()) {
                    replaceTree(user, transferUser, false);
                } else {
                    clear(transferUser);
                }
                if (states.isDirectory()) {
                    replaceTree(states, transferStates, false);
                } else {
                    clear(transferStates);
                }
                // Read permission is set for every user, so the copies can be read outside the
                // app.
                readable(directory);
            } else if (mode.equals("in")) {
                File transferUser = new File(directory, "user");
                File transferStates = new File(directory, "states");
                if (transferUser.isDirectory()) {
                    replaceTree(transferUser, user, true);
                }
                if (transferStates.isDirectory()) {
                    replaceTree(transferStates, states, false);
                }
            } else if (mode.equals("movies")) {
                File staged = new File(directory, "movies");
                // The staged movies must include movies.json, otherwise the result is code 1 and
                // nothing is removed.
                if (!new File(staged, "movies.json").isFile()) {
                    throw new IllegalArgumentException("no movies.json in " + staged);
                }
                File movies = new File(GameImport.modsDir(GameImport.active(context, id), id), "movies");
                // The staged files are listed before the copy, so that same() can compare the
                // installed tree with that snapshot. The old movies folder is removed before
                // copying, with no staging and no backup.
                Map<String, Long> expected = files(staged);
                GameImport.remove(movies);
                GameImport.copyTree(staged, movies);
                same(expected, files(movies), staged);
            } else {
                throw new IllegalArgumentException("transfer must be out, in or movies");
            }

            // The mode is echoed unchanged, since only "out", "in" and "movies" get this far.
            return "{\"transfer\":\"" + mode + "\",\"path\":\"" + directory + "\"}";
        } catch (IllegalArgumentException e) {
            // Argument errors are rethrown unchanged so their own message reaches the caller.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an IOException from a copy or check, is wrapped so that
            // onReceive reports it with code 1.
            throw new IllegalArgumentException("transfer failed: " + e);
        }
    }

    /**
     * Replaces target with a copy of source. The copy is built and checked
     * beside the target first, then published by renames; the old tree stays
     * as ".previous" when keep is true.
     */
    static void replaceTree(File source, File target, boolean keep) throws IOException {
        // The staging and backup trees sit beside target, named "<name>.staging" and
        // "<name>.previous", so every publishing move stays in the same folder.
        File parent = target.getParentFile();
        File staging = new File(parent, target.getName() + ".staging");
        File backup = new File(parent, target.getName() + ".previous");

        // Restore the previous tree if an interrupted publication left no target.
        if (!target.exists() && backup.exists()) {
            Files.move(backup.toPath(), target.toPath());
        }

        // Snapshot the source, to check the copy against it.
        Map<String, Long> expected = files(source);

        // A staging tree left by an earlier run is removed first. clear throws if any of it
        // remains.
        clear(staging);
        // The parent may not exist yet, for example on the first "in" transfer for a game.
        GameImport.mkdir(parent);
        try {
            GameImport.copyTree(source, staging);
            // If the staged copy differs, it is removed and the error is rethrown, so target and
            // backup are left as they were.
            same(expected, files(staging), source);
        } catch (IOException e) {
            try {
                clear(staging);
            } catch (IOException cleanup) {
                e.addSuppressed(cleanup);
            }
            throw e;
        }

        // An older backup is set aside and only removed once the new tree is published.
        File retire = backup.exists() ? new File(parent, target.getName() + ".retired-"
                + UUID.randomUUID()) : null;
        if (retire != null) {
            Files.move(backup.toPath(), retire.toPath());
        }

        // published becomes true only once the old target has been moved to backup, which the
        // rollback below needs to know.
        boolean published = false;
        try {
            if (target.exists()) {
                Files.move(target.toPath(), backup.toPath());
                published = true;
            }
            // Example with "user", "user.previous" and "user.staging" all present: previous moves
            // to user.retired-<uuid>, user moves to user.previous, staging moves to user, and the
            // retired tree is deleted.
            Files.move(staging.toPath(), target.toPath());
        } catch (IOException e) {
            try {
                // A failed move is undone in reverse order: the old target comes back from backup,
                // then the retired tree becomes the backup again.
                if (published && !target.exists()) {
                    Files.move(backup.toPath(), target.toPath());
                }
                if (retire != null && !backup.exists()) {
                    Files.move(retire.toPath(), backup.toPath());
                }
            } catch (IOException cleanup) {
                e.addSuppressed(cleanup);
            }
            throw e;
        }

        // The retired backup is only deleted after the new tree is in place, so a failure earlier
        // can still restore it.
        if (retire != null) {
            clear(retire);
        }
        // With keep false the old tree is dropped too, so only keep true leaves "<name>.previous".
        if (!keep) {
            clear(backup);
        }
    }

    /** Every file below root by relative path, with its size; symbolic links are skipped. */
    static Map<String, Long> files(File root) throws IOException {
        // A symbolic link as root is refused, just as links inside the tree are skipped. The
        // TreeMap keeps paths sorted, so same() reports the first mismatch in path order.
        if (!root.isDirectory() || Files.isSymbolicLink(root.toPath())) {
            throw new IOException("Not a folder: " + root);
        }
        Map<String, Long> files = new TreeMap<>();
        files(root, "", files);
        return files;
    }

    private static void files(File directory, String prefix, Map<String, Long> out) throws IOException {
        File[] children = directory.listFiles();
        // listFiles returns null on an I/O error. Throwing here keeps an unreadable folder from
        // looking empty in the snapshot.
        if (children == null) {
            throw new IOException("Cannot read the folder " + directory);
        }
        for (File child : children) {
            // Links to files and to folders are both skipped, so the walk never leaves the tree.
            if (Files.isSymbolicLink(child.toPath())) {
                continue;
            }
            String relative = prefix + child.getName();
            if (child.isDirectory()) {
                // Nested paths use "/", so a file save.bin in slot1 is keyed "slot1/save.bin".
                files(child, relative + "/", out);
            } else {
                // Only files get entries, so empty folders are not compared.
                out.put(relative, child.length());
            }
        }
    }

    /** Checks that the copy has the same files, with the same sizes, as its source. */
    private static void same(Map<String, Long> expected, Map<String, Long> actual,
            File source) throws IOException {
        // Equal maps mean the same relative paths with the same sizes.
        if (actual.equals(expected)) {
            return;
        }
        for (Map.Entry<String, Long> file : expected.entrySet()) {
            Long copied = actual.get(file.getKey());
            // A missing file gives copied as null, so the message reads, for example, "has null of
            // 512 bytes".
            if (!file.getValue().equals(copied)) {
                throw new IOException("The copy of " + source + " is incomplete: "
                        + file.getKey() + " has " + copied + " of " + file.getValue() + " bytes");
            }
        }
        // Every expected file matched, yet the maps differ, so the copy must have extra paths.
        throw new IOException("The copy of " + source + " has files its source does not: "
                + actual.size() + " files for " + expected.size());
    }

    private static void clear(File directory) throws IOException {
        // Removal is checked afterwards, and a tree that is still there throws instead of passing
        // unnoticed.
        GameImport.remove(directory);
        if (directory.exists()) {
            throw new IOException("Cannot remove " + directory);
        }
    }

    /** Makes the whole tree readable by everyone. */
    private static void readable(File file) {
        // Passing false as the second argument grants read permission to everyone, not only to the
        // owner.
        file.setReadable(true, false);
        // listFiles returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                readable(child);
            }
        }
    }

    private static Set<String> ids(Context context) {
        File[] imports = new File(context.getFilesDir(), "imports").listFiles();
        Set<String> found = new TreeSet<>();
        if (imports != null) {
            for (File file : imports) {
                // Only upper-case ids match. A ".active" entry and a ".active.bak" entry for the
                // same id give one entry in the sorted set.
                if (file.getName().matches("[0-9A-F]{16}\\.active(\\.bak)?")) {
                    found.add(file.getName().substring(0, 16));
                }
            }
        }
        return found;
    }

    private static String list(Context context) throws JSONException {
        JSONArray games = new JSONArray();
        for (String id : ids(context)) {
            // A non-blank name stored in the preferences wins. Otherwise the name comes from the
            // game's metadata, and if that throws, "Game " plus the id's last 8 characters is
            // used.
            String name = GameSettings.preferences(context).getString(id + ".name", "").trim();
            if (name.isEmpty()) {
                try {
                    name = GameMetadata.name(GameImport.active(context, id), id);
                } catch (Exception ignored) {
                    name = "Game " + id.substring(8);
                }
            }
            games.put(new JSONObject().put("id", id).put("name", name));
        }
        return games.toString();
    }

    static String json(GameSettings settings) {
        StringBuilder result = new StringBuilder();
        result.append("{\"resolution\":").append(settings.resolution).append(',');
        result.append("\"textures\":").append(settings.textures).append(',');
        // The JSON is built by hand. Numbers and booleans are written as they are, and the driver
        // is put in quotes.
        result.append("\"driver\":\"").append(settings.driver).append("\",\"advanced\":{");
        boolean first = true;
        // Each setting of GameSettings.ALL is written in order. A key missing from values is
        // written as null, because appending a null Object yields "null".
        for (GameSettings.Setting setting : GameSettings.ALL) {
            if (!first) {
                result.append(',');
            }
            first = false;
            Object value = settings.values.get(setting.key);
            result.append('"').append(setting.key).append("\":");
            if (value instanceof String) {
                result.append('"').append(value).append('"');
            } else {
                result.append(value);
            }
        }
        // The enhancements are written through JSONArray, which produces the array brackets and
        // quoted names.
        return result.append("},\"enhancements\":").append(new JSONArray(settings.enhancements))
                .append('}').toString();
    }

    static void apply(GameSettings settings, Map<String, Object> changed) {
        // The first pass only validates, converting each value into valid and throwing at the
        // first bad entry before any field changes. The second pass writes, so a change is applied
        // in full or not at all.
        Map<String, Object> valid = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : changed.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            switch (key) {
                case "resolution":
                    // 2.0 is accepted as 2. 2.5, 0 and 5 are rejected. The bounds compare the
                    // double, so a whole number beyond the int range fails them too.
                    if (!(value instanceof Number)
                            || ((Number) value).doubleValue() != Math.rint(((Number) value).doubleValue())
                            || ((Number) value).doubleValue() < 1 || ((Number) value).doubleValue() > 4) {
                        throw new IllegalArgumentException("resolution must be an integer 1-4");
                    }
                    // The value has passed the whole-number test, so intValue loses nothing: 3.0
                    // becomes 3.
                    valid.put(key, ((Number) value).intValue());
                    break;
                case "textures":
                    if (!(value instanceof Boolean)) {
                        throw new IllegalArgumentException("textures must be true or false");
                    }
                    valid.put(key, value);
                    break;
                case "driver":
                    // The driver must be empty or 36 characters of hex digits and hyphens, the
                    // shape of a UUID string. No check is made here that the driver exists.
                    if (!(value instanceof String)
                            || (!((String) value).isEmpty()
                            && !((String) value).matches("[0-9a-fA-F-]{36}"))) {
                        throw new IllegalArgumentException("driver must be an imported driver id or empty");
                    }
                    valid.put(key, value);
                    break;
                case "enhancements": {
                    // The list may have at most 32 elements, and each one must be a non-empty
                    // string of at most 120 characters, else the whole change is rejected.
                    if (!(value instanceof JSONArray) || ((JSONArray) value).length() > 32) {
                        throw new IllegalArgumentException("enhancements must be a list of at most 32 names");
                    }
                    List<String> names = new ArrayList<>();
                    JSONArray array = (JSONArray) value;
                    for (int i = 0; i < array.length(); i++) {
                        Object element = array.opt(i);
                        if (!(element instanceof String) || ((String) element).isEmpty()
                                || ((String) element).length() > 120) {
                            throw new IllegalArgumentException("enhancement names must be 1-120 characters");
                        }
                        names.add((String) element);
                    }
                    valid.put(key, names);
                    break;
                }
                default: {
                    GameSettings.Setting setting = null;
                    // The loop has no break, so the last setting in ALL with this key is the one
                    // used.
                    for (GameSettings.Setting known : GameSettings.ALL) {
                        if (known.key.equals(key)) {
                            setting = known;
                        }
                    }
                    if (setting == null) {
                        throw new IllegalArgumentException("Unknown setting " + key);
                    }
                    valid.put(key, typed(setting, value));
                }
            }
        }

        for (Map.Entry<String, Object> entry : valid.entrySet()) {
            switch (entry.getKey()) {
                case "resolution":
                    settings.resolution = (int) entry.getValue();
                    break;
                case "textures":
                    settings.textures = (boolean) entry.getValue();
                    break;
                case "driver":
                    settings.driver = (String) entry.getValue();
                    break;
                case "enhancements":
                    // Enhancements are replaced outright, not merged, so an empty array clears
                    // them.
                    settings.enhancements.clear();
                    @SuppressWarnings("unchecked")
                    List<String> names = (List<String>) entry.getValue();
                    settings.enhancements.addAll(names);
                    break;
                default:
                    // Any other key was checked against GameSettings.ALL by typed() in the first
                    // pass.
                    settings.values.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static Object typed(GameSettings.Setting setting, Object value) {
        String key = setting.key;
        // The type of the setting's initial value decides the check, and a Boolean setting only
        // takes a Boolean.
        if (setting.initial instanceof Boolean) {
            if (!(value instanceof Boolean)) {
                throw new IllegalArgumentException(key + " must be true or false");
            }
            return value;
        }
        if (setting.initial instanceof String) {
            // A String setting only takes one of its choices. The error message lists them joined
            // by "|".
            if (!(value instanceof String)
                    || !Arrays.asList(setting.choices).contains(value)) {
                throw new IllegalArgumentException(key + " must be one of " + String.join("|", setting.choices));
            }
            return value;
        }
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException(key + " must be a number");
        }
        double number = ((Number) value).doubleValue();
        // The negated comparisons also reject NaN, because every comparison with NaN is false.
        if (!(number >= setting.min) || !(number <= setting.max)) {
            throw new IllegalArgumentException(key + " must be between " + setting.min + " and " + setting.max);
        }
        // A whole number is required when the initial value is an Integer, so 3.0 becomes 3 and
        // 3.5 is rejected. Any other number becomes a float, so 0.75 becomes 0.75f.
        if (setting.initial instanceof Integer) {
            if (number != Math.rint(number)) {
                throw new IllegalArgumentException(key + " must be an integer");
            }
            return (int) number;
        }
        return (float) number;
    }
}
