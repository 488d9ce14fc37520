/*
 * Writes a folder of launcher files for every imported game through the Storage Access Framework,
 * under a tree URI the user picked. export() collects title IDs from the private imports
 * directory. It then uses child() to find or create the folders, and write() to add one small .zkr
 * reference per game, two JSON config snippets and a README. write() refuses to overwrite any file
 * it cannot recognise as its own earlier output, so re-exporting into the same folder works but a
 * foreign folder is rejected. patchIisu() separately rewrites a whole catalog so it includes the
 * entry built by iisuEntry().
 */
package io.github.garreria.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FrontendExport {
    /**
     * Explicit activity component in package/.Class form; the start arguments in cocoonConfig()
     * embed it, and the same text is spelled out in HELP and iisuEntry().
     */
    static final String COMPONENT = "io.github.garreria.android/.FrontendLaunch";
    /**
     * README text that export() writes last; write() recognises an existing README only by this
     * opening line, so changing that line would make re-exports into an older folder fail.
     */
    static final String HELP = "Garreria frontend library\n\nScan the Games folder. Each .zkr file launches a game already installed in Zakuroishi, using its settings and saves. These files are not ROMs. Keep Zakuroishi installed. Re-export to add new games.\n\nCocoon: configure a custom player using config/Cocoon-Garreria.json (a platform definition following Cocoon's published JSON format). Accept .zkr, .3ds, .cci and .cxi. The launch arguments are:\n-n io.github.garreria.android/.FrontendLaunch -a android.intent.action.VIEW -d {file.uri} --grant-read-uri-permission\n\niiSU: select Nintendo 3DS, configure a custom launch command:\nio.github.garreria.android/.FrontendLaunch -a android.intent.action.VIEW -d %ROM_URI% --grant-read-uri-permission\nAlternatively merge config/iiSU-Garreria-entry.json into the Nintendo 3DS console's emulators array in a COPY of your own emuladores.json, then import that complete edited copy through iiSU Settings > Updates. The exported entry is a snippet, not a replacement catalog. Back up your catalog first.\nIf your iiSU build cannot scan .zkr, scan your original decrypted .3ds/.cci/.cxi ROM folder instead. Zakuroishi reads its title ID and launches the installed game without importing it again. Custom-launch syntax and extension controls depend on the frontend version; Zakuroishi is not yet in their built-in player catalogs.\n\nOther frontends: use ACTION_VIEW, component io.github.garreria.android/.FrontendLaunch, and a readable content:// URI. A per-game URI also works: garreria://game/TITLE_ID.\nNever point another emulator at these .zkr references. They contain no ROM data and are not suitable for ROM hashing/RetroAchievements.\n";

    /**
     * Returns the URI of the entry called name directly under parent, creating it with the given
     * MIME type when absent. parent must be a document URI built on a tree, because its document
     * ID is used to list the children. Two entries with the same name, or one whose directory-ness
     * differs from what mime asks for, throw instead of one being picked, so a plain file called
     * Games never stands in for the folder.
     */
    private static Uri child(Context c, Uri parent, String name, String mime)
            throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                parent, DocumentsContract.getDocumentId(parent));
        Uri found = null;
        try (Cursor cursor = c.getContentResolver().query(children,
                new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (cursor == null) throw new IOException("Cannot list frontend folder");
            boolean wantDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
            while (cursor.moveToNext()) {
                // Column indexes follow the projection above: 0 is the document ID, 1 the display
                // name, 2 the MIME type.
                if (name.equals(cursor.getString(1))) {
                    boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR
                            .equals(cursor.getString(2));
                    // Only directory versus non-directory is compared, so an existing file of any
                    // non-directory MIME type is reused when a file is wanted.
                    if (found != null || wantDirectory != isDirectory) {
                        throw new IOException("Conflicting frontend file: " + name);
                    }
                    found = DocumentsContract.buildDocumentUriUsingTree(
                            parent, cursor.getString(0));
                }
            }
        }
        if (found != null) return found;
        Uri created = DocumentsContract.createDocument(
                c.getContentResolver(), parent, mime, name);
        if (created == null) throw new IOException("Cannot create frontend file: " + name);
        return created;
    }

    /**
     * Writes bytes to name under folder, but first reads back what is already there to decide
     * whether overwriting is allowed. An empty file, such as one child() has just created, or
     * identical content always passes. For the three known config names, an older copy of this
     * app's own output also passes. Anything else, including a .zkr with different bytes, aborts
     * with an error rather than replacing it.
     */
    private static void write(Context c, Uri folder, String name, byte[] bytes)
            throws IOException {
        boolean reference = name.endsWith(".zkr");
        Uri uri = child(c, folder, name, "application/octet-stream");
        try (InputStream existing = c.getContentResolver().openInputStream(uri)) {
            if (existing == null) throw new IOException("Cannot check frontend file");
            // One byte more than the 65536 limit checked below is requested, so a longer result
            // marks a file too large to parse as text, and it is treated as foreign.
            byte[] earlier = Streams.readUpTo(existing, 65537);
            boolean same = earlier.length == 0 || Arrays.equals(earlier, bytes);
            // Example: a README from an earlier export with different wording still starts with
            // the title line, so same becomes true and it is rewritten. A .zkr is never matched
            // this loosely, because its bytes for a given ID are fixed.
            if (!same && earlier.length <= 65536 && !reference) {
                String text = new String(earlier, StandardCharsets.UTF_8);
                try {
                    if (name.equals("README.txt")) {
                        same = text.startsWith("Garreria frontend library\n\n");
                    } else if (name.equals("Cocoon-Garreria.json")) {
                        same = new JSONObject(text).getJSONObject("platform")
                                .optString("uniqueId").equals("garreria.n3ds");
                    } else if (name.equals("iiSU-Garreria-entry.json")) {
                        same = new JSONObject(text).optString("id")
                                .equals("GARRERIA_ANDROID");
                    }
                } catch (JSONException ignored) {}
            }
            if (!same) throw new IOException("Existing frontend file differs: " +
                    name + ". Choose an empty export folder.");
        }
        // Mode wt truncates, so new content shorter than the old file leaves no stale bytes at its
        // end.
        try (OutputStream out = c.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new IOException("Cannot write frontend file");
            out.write(bytes);
        }
    }

    /**
     * Builds a filename ending in the bracketed, upper-cased title ID. Control characters and \ /
     * : * ? " < > | become spaces, whitespace runs collapse to one space, and the name is cut to
     * 80 characters; an empty result becomes Game. Example: "Foo: Bar/Baz" with ID
     * 0123456789abcdef gives "Foo Bar Baz [0123456789ABCDEF].zkr". An invalid ID throws.
     */
    static String filename(String name, String id) throws IOException {
        String safe = name.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", " ")
                .replaceAll("\\s+", " ").trim();
        if (safe.length() > 80) safe = safe.substring(0, 80);
        if (safe.isEmpty()) safe = "Game";
        return safe + " [" + FrontendReference.validId(id) + "].zkr";
    }

    /**
     * Builds a platform definition with one player as two-space-indented JSON. The platform regex
     * skips names starting with a dot, while the player regex ignores case; both accept .zkr,
     * .3ds, .cci and .cxi. The start arguments are newline-separated and keep a {file.uri}
     * placeholder. The uniqueId garreria.n3ds is what write() checks to recognise an earlier copy
     * of this file.
     */
    static String cocoonConfig() throws JSONException {
        JSONObject platform = new JSONObject()
                .put("name", "Zakuroishi (Nintendo 3DS)")
                .put("uniqueId", "garreria.n3ds")
                .put("shortname", "n3ds")
                .put("description", "Launch games already imported into Zakuroishi")
                .put("acceptedFilenameRegex",
                        "^(?!(?:\\._|\\.).*).*\\.(?:zkr|3ds|cci|cxi)$")
                .put("scraperSourceList", new JSONArray()
                        .put("LIBRETRO:Nintendo - Nintendo 3DS"))
                .put("boxArtAspectRatioId", 0)
                .put("useCustomBoxArtAspectRatio", true)
                .put("customBoxArtAspectRatio", "8:7")
                .put("screenAspectRatioId", 0)
                .put("useCustomScreenAspectRatio", false)
                .put("customScreenAspectRatio", JSONObject.NULL)
                .put("retroAchievementsConsoleIdList", new JSONArray())
                .put("extra", "");
        JSONObject player = new JSONObject()
                .put("name", "Zakuroishi").put("uniqueId", "3ds.io.github.garreria.android")
                .put("description", "Launch an already imported Zakuroishi game from a .zkr reference or original decrypted ROM.")
                .put("acceptedFilenameRegex", "(?i)^.*\\.(?:zkr|3ds|cci|cxi)$")
                .put("amStartArguments", "-n " + COMPONENT + "\n" +
                        "-a android.intent.action.VIEW\n" +
                        "-d {file.uri}\n--grant-read-uri-permission\n")
                .put("killPackageProcesses", false)
                .put("killPackageProcessesWarning", true)
                .put("extra", "");
        return new JSONObject()
                .put("databaseVersion", 14).put("revisionNumber", 1)
                .put("platform", platform).put("playerList", new JSONArray().put(player))
                .toString(2);
    }

    /**
     * Builds the single emulator entry that patchIisu() appends. Its id GARRERIA_ANDROID is the
     * key both write() and patchIisu() use to recognise an earlier copy, and %ROM_URI% stays a
     * literal placeholder in the command.
     */
    static String iisuEntry() throws JSONException {
        JSONObject command = new JSONObject()
                .put("description", "Zakuroishi")
                .put("command", "io.github.garreria.android/.FrontendLaunch " +
                        "-a android.intent.action.VIEW -d %ROM_URI% " +
                        "--grant-read-uri-permission");
        return new JSONObject().put("id", "GARRERIA_ANDROID")
                .put("name", "Zakuroishi").put("routeType", "uri")
                .put("commands", new JSONArray().put(command))
                .put("packages", new JSONArray().put("io.github.garreria.android"))
                .toString(2);
    }

    /**
     * Returns the catalog's JSON text with this app's emulator entry added to the one console
     * whose shortName is n3ds or 3ds, and .zkr added to that console's ROM extensions. Input over
     * 1 MB, no matching console, or two matching consoles throw IOException. Missing consoles,
     * emulators or romExtensions arrays throw JSONException from getJSONArray. The output is
     * re-indented by two spaces, so its formatting may differ from the input.
     */
    static byte[] patchIisu(byte[] original) throws IOException, JSONException {
        if (original.length > 1048576) {
            throw new IOException("iiSU catalog exceeds 1 MB");
        }
        JSONObject root = new JSONObject(
                new String(original, StandardCharsets.UTF_8));
        JSONArray consoles = root.getJSONArray("consoles");
        JSONObject nintendo3ds = null;
        for (int index = 0; index < consoles.length(); index++) {
            JSONObject candidate = consoles.getJSONObject(index);
            // The shortName match is exact and case-sensitive.
            if (Arrays.asList("n3ds", "3ds")
                    .contains(candidate.optString("shortName"))) {
                if (nintendo3ds != null) {
                    throw new IOException("Ambiguous Nintendo 3DS console in iiSU catalog");
                }
                nintendo3ds = candidate;
            }
        }
        if (nintendo3ds == null) {
            throw new IOException("No Nintendo 3DS console in this iiSU catalog");
        }
        JSONArray emulators = nintendo3ds.getJSONArray("emulators");
        JSONArray replacementEmulators = new JSONArray();
        // Earlier GARRERIA_ANDROID entries are dropped, so patching twice leaves a single, current
        // entry.
        for (int index = 0; index < emulators.length(); index++) {
            JSONObject candidate = emulators.getJSONObject(index);
            if (!candidate.optString("id").equals("GARRERIA_ANDROID")) {
                replacementEmulators.put(candidate);
            }
        }
        // A fresh parse of iisuEntry() is appended, so this entry always sits last in the
        // emulators list.
        replacementEmulators.put(new JSONObject(iisuEntry()));
        nintendo3ds.put("emulators", replacementEmulators);
        JSONArray extensions = nintendo3ds.getJSONArray("romExtensions");
        boolean hasZkr = false;
        for (int index = 0; index < extensions.length(); index++) {
            // The comparison ignores case, so an existing .ZKR also counts and no second entry is
            // added.
            hasZkr |= ".zkr".equalsIgnoreCase(extensions.getString(index));
        }
        if (!hasZkr) {
            extensions.put(".zkr");
        }
        return root.toString(2).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the number of games written. A failure partway through stops the export and leaves
     * files already written in place. Running it again over the same folder rewrites the same
     * files; a game whose name changed gets a new reference beside its old one, because child()
     * looks up the new filename.
     */
    static int export(Context c, Uri treeUri) throws Exception {
        // listFiles() returns null when the directory does not exist, which the check below treats
        // as no imports.
        File[] imports = new File(c.getFilesDir(), "imports").listFiles();
        Map<String, String> games = new TreeMap<>();
        if (imports != null) {
            for (File file : imports) {
                // Matches 16 upper-case hex digits followed by .active or .active.bak. Both forms
                // of one ID land on the same key, and the TreeMap keeps one entry per ID in
                // ascending ID order.
                if (file.getName().matches("[0-9A-F]{16}\\.active(\\.bak)?")) {
                    String id = file.getName().substring(0, 16);
                    File active = GameImport.active(c, id);
                    String name = GameSettings.load(c, id).name;
                    // A blank saved name falls back to GameMetadata.name for the active import.
                    if (name.isEmpty()) name = GameMetadata.name(active, id);
                    games.put(id, name);
                }
            }
        }
        if (games.isEmpty()) throw new IOException("Import a game before exporting your frontend library");
        // A tree URI is not itself a document URI, so it is turned into one for its root before
        // child() can list and create under it.
        Uri root = DocumentsContract.buildDocumentUriUsingTree(
                treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        Uri frontend = child(c, root, "Garreria frontend",
                DocumentsContract.Document.MIME_TYPE_DIR);
        Uri games_folder = child(c, frontend, "Games",
                DocumentsContract.Document.MIME_TYPE_DIR);
        Uri config = child(c, frontend, "config",
                DocumentsContract.Document.MIME_TYPE_DIR);
        for (Map.Entry<String, String> game : games.entrySet()) {
            write(c, games_folder, filename(game.getValue(), game.getKey()),
                    FrontendReference.encode(game.getKey()));
        }
        write(c, config, "Cocoon-Garreria.json",
                cocoonConfig().getBytes(StandardCharsets.UTF_8));
        write(c, config, "iiSU-Garreria-entry.json",
                iisuEntry().getBytes(StandardCharsets.UTF_8));
        write(c, frontend, "README.txt", HELP.getBytes(StandardCharsets.UTF_8));
        return games.size();
    }
}
