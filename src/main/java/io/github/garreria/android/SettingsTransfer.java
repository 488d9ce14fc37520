/*
 * Converts per-game settings to and from one JSON document. Export loads every imported game's
 * settings and flattens them into nested maps with toMap. It then turns those maps and collections
 * into org.json objects and arrays with wrap. Import reverses this: unwrap turns a parsed
 * JSONObject into plain maps, lists and values. parse then checks every key and value and merges
 * the result into a copy of each game's current settings. importJson saves nothing until every
 * game in the file has passed, and any JSON or validation error surfaces as an IOException.
 */
package io.github.garreria.android;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Export and import of the per-game settings file. The whole collection is
 * exported as a single zakuroishi-settings JSON object covering every imported game.
 */
final class SettingsTransfer {
    static final String FORMAT = "zakuroishi-settings";
    /**
     * Upper bound on game entries that parse accepts in one file.
     */
    private static final int MAX_GAMES = 64;
    static final int MAX_BYTES = 1024 * 1024;

    private SettingsTransfer() {
    }

    static Map<String, Object> toMap(Collection<GameSettings> settings) {
        var games = new LinkedHashMap<String, Object>();
        for (GameSettings s : settings) {
            var advanced = new LinkedHashMap<String, Object>();
            for (GameSettings.Setting setting : GameSettings.ALL) {
                // custom_driver never leaves the device: it is skipped here, and parse rejects it
                // as an unknown setting on import.
                if (!setting.key.equals("custom_driver"))
                    advanced.put(setting.key, s.values.get(setting.key));
            }
            var entry = new LinkedHashMap<String, Object>();
            entry.put("resolution", s.resolution);
            entry.put("textures", s.textures);
            entry.put("advanced", advanced);
            entry.put("controller_bindings", new LinkedHashMap<>(s.controllerBindings));
            entry.put("enhancements", new ArrayList<>(s.enhancements));
            games.put(s.id, entry);
        }
        var out = new LinkedHashMap<String, Object>();
        out.put("format", FORMAT);
        // 1 is the only version parse accepts.
        out.put("version", 1);
        out.put("games", games);
        return out;
    }

    /** Validate {@code root} against the format and return parsed settings per game. */
    @SuppressWarnings("unchecked")
    static Map<String, GameSettings> parse(Map<String, Object> root, Function<String, GameSettings> load) {
        // The top level may hold only these three keys. A missing key still fails below: a missing
        // format or version compares unequal, and missing games reaches object(null).
        only(root, "settings file", "format", "version", "games");
        if (!FORMAT.equals(root.get("format")))
            throw new IllegalArgumentException("This is not a Zakuroishi settings file.");
        // The comparison is on doubleValue, so both 1 and 1.0 pass, whichever Number type the JSON
        // parser produced.
        if (!(root.get("version") instanceof Number number) || number.doubleValue() != 1)
            throw new IllegalArgumentException("This settings file has an unsupported version.");
        // A games value that is not an object, including JSON null, fails with "games must be an
        // object".
        var games = object(root.get("games"), "games");
        if (games.size() > MAX_GAMES)
            throw new IllegalArgumentException("Too many games in the settings file.");
        var out = new LinkedHashMap<String, GameSettings>();
        for (var item : games.entrySet()) {
            String id = item.getKey();
            // The ID must be exactly 16 uppercase hex digits. A lowercase ID or one with 15 digits
            // is rejected.
            if (!id.matches("[0-9A-F]{16}"))
                throw new IllegalArgumentException("Invalid game ID " + id);
            var game = object(item.getValue(), id);
            only(game, id, "resolution", "textures", "advanced", "controller_bindings", "enhancements");
            // Starts from the game's current settings, copied. Any section the file leaves out
            // keeps its present value.
            GameSettings settings = load.apply(id).copy();
            var values = new LinkedHashMap<String, Object>();
            // resolution and textures join the advanced values in one map, so a single
            // DebugSettings.apply call handles all three.
            for (String key : new String[]{"resolution", "textures"})
                if (game.containsKey(key)) values.put(key, game.get(key));
            if (game.containsKey("advanced")) {
                for (var advanced : object(game.get("advanced"), "advanced").entrySet()) {
                    // A key must name an entry of GameSettings.ALL and must not be custom_driver,
                    // which matches what toMap exports.
                    if (Arrays.stream(GameSettings.ALL)
                            .noneMatch(setting -> setting.key.equals(advanced.getKey()))
                            || advanced.getKey().equals("custom_driver"))
                        throw new IllegalArgumentException("Unknown setting " + advanced.getKey());
                    values.put(advanced.getKey(), advanced.getValue());
                }
            }
            // This method does not check the types of these values before handing them to
            // DebugSettings.apply.
            DebugSettings.apply(settings, values);
            if (game.containsKey("controller_bindings")) {
                var bindings = new LinkedHashMap<String, String>();
                for (var binding : object(game.get("controller_bindings"), "controller_bindings").entrySet()) {
                    String key = binding.getKey();
                    // A key must be 1 to 4 digits and at most 1024. "0123" passes as 123, while
                    // "1025" and "12345" fail. The target must be a String listed in
                    // BINDING_TARGETS.
                    if (!key.matches("[0-9]{1,4}") || Integer.parseInt(key) > 1024
                            || !(binding.getValue() instanceof String target)
                            || !Arrays.asList(GameSettings.BINDING_TARGETS).contains(target))
                        throw new IllegalArgumentException("Invalid controller mapping " + key);
                    bindings.put(key, target);
                }
                // Bindings are first collected into a separate map, so a bad entry throws before
                // the existing bindings are touched. A present section then replaces them
                // wholesale.
                settings.controllerBindings.clear();
                settings.controllerBindings.putAll(bindings);
            }
            if (game.containsKey("enhancements")) {
                // Accepts at most 32 names, each a non-empty String of up to 120 characters.
                // Duplicates collapse in the LinkedHashSet, which keeps first-seen order.
                if (!(game.get("enhancements") instanceof List<?> names) || names.size() > 32)
                    throw new IllegalArgumentException("Invalid enhancements list");
                Set<String> enabled = new LinkedHashSet<>();
                for (Object name : names) {
                    if (!(name instanceof String text) || text.isEmpty() || text.length() > 120)
                        throw new IllegalArgumentException("Invalid enhancement name");
                    enabled.add(text);
                }
                settings.enhancements.clear();
                settings.enhancements.addAll(enabled);
            }
            out.put(id, settings);
        }
        return out;
    }

    /**
     * Only checks that the value is a Map and casts it. String keys hold because unwrap builds
     * every map from JSONObject keys.
     */
    private static Map<String, Object> object(Object value, String path) {
        if (!(value instanceof Map<?, ?> map)) throw new IllegalArgumentException(path + " must be an object");
        return (Map<String, Object>) map;
    }

    /**
     * Rejects keys outside the allowed list but requires none of them to be present.
     */
    private static void only(Map<String, Object> map, String path, String... keys) {
        for (String key : map.keySet())
            if (!List.of(keys).contains(key))
                throw new IllegalArgumentException("Unknown entry " + key + " in " + path);
    }

    /** Every imported game's settings as pretty-printed JSON. */
    static String export(Context context) throws JSONException {
        var games = new ArrayList<GameSettings>();
        for (String id : GameImport.importedIds(context.getFilesDir()))
            games.add(GameSettings.load(context, id));
        // toMap always returns a Map, so wrap yields a JSONObject. toString(2) indents each level
        // by two spaces.
        return ((JSONObject) wrap(toMap(games))).toString(2);
    }

    /** Parse and save a settings file, replacing the per-game settings it contains. */
    static int importJson(Context context, String text) throws IOException {
        Map<String, GameSettings> settings;
        try {
            // unwrap of a JSONObject always gives a map; object only casts it and supplies "file"
            // as the error path.
            settings = parse(object(unwrap(new JSONObject(text)), "file"),
                id -> GameSettings.load(context, id));
        } catch (JSONException | IllegalArgumentException error) {
            // Syntax errors get a generic message, while validation errors keep their own text.
            // The "Nothing was changed" claim holds because saving starts only after this block.
            throw new IOException("Nothing was changed. "
                + (error instanceof JSONException ? "This is not a valid settings file." : error.getMessage()), error);
        }
        // Runs only once every game has parsed. The return value is the number of games written.
        for (GameSettings setting : settings.values()) setting.save(context);
        return settings.size();
    }

    private static Object wrap(Object value) throws JSONException {
        if (value instanceof Map<?, ?> map) {
            var object = new JSONObject();
            for (var entry : map.entrySet()) object.put((String) entry.getKey(), wrap(entry.getValue()));
            return object;
        }
        if (value instanceof Collection<?> items) {
            var array = new JSONArray();
            for (Object item : items) array.put(wrap(item));
            return array;
        }
        // A Float goes through its decimal string: 0.1f becomes 0.1, rather than
        // 0.10000000149011612, which plain widening to double gives.
        return value instanceof Float f ? Double.valueOf(Float.toString(f)) : value;
    }

    private static Object unwrap(Object value) throws JSONException {
        if (value instanceof JSONObject object) {
            var map = new LinkedHashMap<String, Object>();
            var keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, unwrap(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray array) {
            var list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(unwrap(array.get(i)));
            return list;
        }
        // JSON null becomes Java null. parse's instanceof checks then reject it wherever an
        // object, list or string is required.
        return value == JSONObject.NULL ? null : value;
    }
}
