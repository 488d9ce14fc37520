package io.github.garreria.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exalt's own helpers: mod layers imported from archives or folders, the HD
 * movie import, enhancement settings and the device's temperature zones.
 */
final class Exalt {

  static final String PACKAGE = "io.github.exaltds";

  /** Whether this is the Exalt build. */
  static boolean is(Context ctx) {
    return PACKAGE.equals(ctx.getPackageName());
  }

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("exalt", Context.MODE_MULTI_PROCESS);
  }

  /** The stored performance level, clamped to 0..3. */
  static int perfLevel(Context ctx) {
    // A stored 7 reads as 3, a stored -1 as 0.
    return Math.max(0, Math.min(3, prefs(ctx).getInt("perf_level", 0)));
  }

  // ------------------------------------------------------------------ mod layers
  //
  // Each imported mod is a layer: files/exalt/mods/<game>/<layer>/ with romfs,
  // romfs_ext, textures, ips and code folders. Enabled layers are hard-linked
  // (or copied) into the game's mods folder.

  /** Folder under the game's textures folder that holds the layers' textures. */
  static final String LAYER_TEXTURES = ".exalt-layers";
  /** Code files a layer may replace; removed from the mods folder before staging. */
  private static final String[] CODE_FILES = {
      "code.bin", "code.ips", "code.bps", "exheader.bin"};

  static final class Layer {
    final String name;
    final boolean on;

    Layer(String name, boolean on) {
      this.name = name;
      this.on = on;
    }

    /** Whether the layer's name mentions feet. */
    boolean feet() {
      // Locale.ROOT keeps lowercasing independent of the device language. Matching is by
      // substring, so "Barefeet" counts too.
      return name.toLowerCase(Locale.ROOT).contains("feet");
    }

    /** Whether the layer's name mentions naga. */
    boolean naga() {
      return name.toLowerCase(Locale.ROOT).contains("naga");
    }
  }

  /** Layer root (exalt/mods/<game>). */
  static File layers(Context ctx, String tid) {
    return new File(ctx.getFilesDir(), "exalt/mods/" + tid);
  }

  static List<Layer> list(Context ctx, String tid) {
    // A layer is on unless its name is in the title's off set, so a newly added layer starts on.
    Set<String> off = prefs(ctx).getStringSet(tid + ".mods_off", Collections.emptySet());
    List<Layer> out = new ArrayList<>();
    // Only folders whose names don't start with "." are layers, so the ".import" staging folder
    // never appears in the list.
    File[] dirs = layers(ctx, tid).listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
    if (dirs != null) for (File d : dirs) out.add(new Layer(d.getName(), !off.contains(d.getName())));
    out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
    return out;
  }

  static void setOn(Context ctx, String tid, String name, boolean on) {
    // The set from getStringSet is copied because SharedPreferences does not allow changing the
    // returned set.
    Set<String> off = new HashSet<>(prefs(ctx).getStringSet(tid + ".mods_off", Collections.emptySet()));
    if (on) off.remove(name); else off.add(name);
    // commit writes before returning, so a following list() or apply sees the new state.
    prefs(ctx).edit().putStringSet(tid + ".mods_off", off).commit();
  }

  /** The first feet layer, or null. */
  static Layer feet(Context ctx, String tid) {
    // Disabled layers count as well; the first in name order wins.
    for (Layer l : list(ctx, tid)) if (l.feet()) return l;
    return null;
  }

  /** The first naga layer, or null. */
  static Layer naga(Context ctx, String tid) {
    for (Layer l : list(ctx, tid)) if (l.naga()) return l;
    return null;
  }

  /** Moves the existing loose romfs, romfs_ext and ips folders and code files, which staging
   *  replaces, into an "Imported mods" layer once; the .managed marker records that this happened. */
  private static void adopt(Context ctx, String tid, File romfs) throws IOException {
    File root = layers(ctx, tid);
    File marker = new File(root, ".managed");
    // Once the marker exists, romfs in the mods folder is the staged one and must not be adopted
    // again as a layer.
    if (marker.isFile()) return;
    GameImport.mkdir(root);
    File mods = romfs.getParentFile(), dest = new File(root, "Imported mods");
    for (String name : new String[] {"romfs", "romfs_ext", "ips"})
      moveLoose(new File(mods, name), new File(dest, name));
    // Code files lie loose in the mods folder and go to the layer's code folder.
    for (String name : CODE_FILES) moveLoose(new File(mods, name), new File(dest, "code/" + name));
    // createNewFile returns false when the file already exists, so only a still missing marker is
    // an error.
    if (!marker.createNewFile() && !marker.isFile()) throw new IOException("Cannot mark the mods folder");
  }

  /** Moves a loose file or folder of the mods folder, when there is one, to its place in a layer. */
  private static void moveLoose(File from, File to) throws IOException {
    if (!from.exists()) return;
    GameImport.mkdir(to.getParentFile());
    java.nio.file.Files.move(from.toPath(), to.toPath());
  }

  /** Restages the enabled layers into the game's mods folder, code included. */
  static void apply(Context ctx, String tid) throws Exception { apply(ctx, tid, true); }

  /** Restages the enabled layers; code files only when buildCode is set. */
  static void apply(Context ctx, String tid, boolean buildCode) throws Exception {
    File modsDir = GameImport.modsDir(GameImport.active(ctx, tid), tid);
    GameImport.mkdir(modsDir);
    // adopt and stage both rewrite the mods folder, so they run together under POINTER_LOCK.
    synchronized (GameImport.POINTER_LOCK) {
      adopt(ctx, tid, new File(modsDir, "romfs"));
      stage(ctx, tid, modsDir, buildCode);
    }
  }

  /**
   * Rebuilds romfs, romfs_ext and the layer textures from the enabled layers.
   * romfs and romfs_ext are built in a staging folder and then swapped in.
   */
  static void stage(Context ctx, String tid, File modsDir, boolean buildCode) throws IOException {
    for (String name : new String[] {"romfs", "romfs_ext"}) {
      File live = new File(modsDir, name);
      File staging = new File(modsDir, name + ".exalt-new");
      File backup = new File(modsDir, name + ".exalt-old");
      // Leftovers of an interrupted run are cleared first, so link() starts from an empty staging
      // folder and the backup move has a free target.
      GameImport.remove(staging);
      GameImport.remove(backup);
      boolean any = false;
      // Layers are merged in name order, ignoring case. Where two enabled layers hold the same
      // path, the later name's file wins, e.g. "B mod" over "a mod".
      for (Layer c : list(ctx, tid)) {
        if (!c.on) continue;
        File src = new File(new File(layers(ctx, tid), c.name), name);
        if (src.isDirectory()) {
          link(src, staging);
          any = true;
        }
      }
      // The live folder is moved aside before the staged one takes its place, so the rename never
      // lands on an existing folder. When no enabled layer has this folder, live is only moved
      // aside and deleted, leaving no romfs or romfs_ext at all.
      if (live.exists()) java.nio.file.Files.move(live.toPath(), backup.toPath());
      if (any) java.nio.file.Files.move(staging.toPath(), live.toPath());
      GameImport.remove(backup);
    }
    // Textures: every enabled layer gets its own folder under textures/.exalt-layers.
    File texLayers = new File(modsDir, "textures" + "/" + LAYER_TEXTURES);
    GameImport.remove(texLayers);
    for (Layer c : list(ctx, tid)) {
      if (!c.on) continue;
      File tex = new File(new File(layers(ctx, tid), c.name), "textures");
      if (tex.isDirectory()) link(tex, new File(texLayers, c.name));
    }
    if (buildCode) stageCode(ctx, tid, modsDir);
  }

  /**
   * Stages the enabled layers' code patches: ips/ files and code/code.ips go to
   * the mods folder's ips/ as NN-layer-file (NN is the layer's position), other
   * code/ files replace the game's file of that name. Two layers replacing the
   * same file is an error.
   */
  private static void stageCode(Context ctx, String tid, File modsDir) throws IOException {
    File codeStage = new File(modsDir, "ips");
    GameImport.remove(codeStage);
    // Replaced code files and exefs are removed first, so a file from a layer that is now off or
    // deleted does not stay in place.
    for (String name : CODE_FILES) {
      GameImport.remove(new File(modsDir, name));
    }
    GameImport.remove(new File(modsDir, "exefs"));
    // n counts enabled layers only, so the prefix is the layer's position among them: the third
    // enabled layer "Foo" with ips/a.ips is staged as "03-Foo-a.ips".
    int n = 0;
    Map<String, String> plainOwner = new HashMap<>();
    for (Layer c : list(ctx, tid)) {
      if (!c.on) continue;
      n++;
      File layerDir = new File(layers(ctx, tid), c.name);

      // ips/: patches staged in name order.
      File layerIps = new File(layerDir, "ips");
      File[] ipsFiles = layerIps.listFiles(java.io.File::isFile);
      if (ipsFiles != null) {
        Arrays.sort(ipsFiles, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File p : ipsFiles) {
          String name = String.format(Locale.ROOT, "%02d-%s-%s", n, c.name, p.getName());
          stagePatch(p, new File(codeStage, name));
        }
      }

      // code/: code.ips is staged as a patch, other files replace the game's.
      File layerCode = new File(layerDir, "code");
      File[] codeFiles = layerCode.listFiles(java.io.File::isFile);
      if (codeFiles == null) continue;
      for (File p : codeFiles) {
        String nm = p.getName();
        if (nm.equals("code.ips")) {
          stagePatch(p, new File(codeStage, String.format(Locale.ROOT, "%02d-%s-code.ips", n, c.name)));
          continue;
        }
        // put returns the earlier owner of this file name, so a second layer replacing the same
        // file is caught here. Names are compared exactly.
        String who = plainOwner.put(nm, c.name);
        if (who != null)
          throw new IOException("“" + who + "” and “" + c.name
              + "” both replace the game's " + nm + ". Switch one of them off.");
        stagePatch(p, new File(modsDir, nm));
      }
    }
  }

  /** Hard-links source to target (copies where linking fails), replacing target. */
  private static void stagePatch(File source, File target) throws IOException {
    GameImport.mkdir(target.getParentFile());
    // createLink fails on an existing target, so the target is deleted first; this also gives the
    // copy fallback a free target.
    java.nio.file.Files.deleteIfExists(target.toPath());
    try {
      // A hard link shares its data with the layer's file, so writing to the staged file would
      // change the layer's file too.
      java.nio.file.Files.createLink(target.toPath(), source.toPath());
    } catch (IOException | UnsupportedOperationException e) {
      java.nio.file.Files.copy(source.toPath(), target.toPath());
    }
  }

  /** Signature of the enabled layers' code-relevant files (name, size, mtime),
   *  each layer's lines prefixed by its name. */
  static String codeSignature(Context ctx, String tid) {
    StringBuilder s = new StringBuilder();
    for (Layer c : list(ctx, tid)) {
      if (!c.on) continue;
      File layerDir = new File(layers(ctx, tid), c.name);
      int head = s.length();
      signature(new File(layerDir, "code"), "code/", s);
      signature(new File(layerDir, "ips"), "ips/", s);
      signature(new File(layerDir, "romfs"), "romfs/", s);
      // The name goes before the layer's lines only when it added any. Switching a layer without
      // code, ips or romfs modules leaves the signature unchanged; renaming one that has them
      // changes it.
      if (s.length() != head) s.insert(head, c.name + "\n");
    }
    return s.toString();
  }

  private static void signature(File dir, String prefix, StringBuilder s) {
    File[] files = dir.listFiles();
    if (files == null) return;
    // Sorting by name keeps the signature independent of the order listFiles returns. Each file
    // adds a line such as "ips/a.ips 4096 " followed by its modification time in milliseconds.
    Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
    for (File f : files) {
      if (f.isDirectory()) signature(f, prefix + f.getName() + "/", s);
      else if (!prefix.startsWith("romfs/") || ModLayout.isModule(prefix + f.getName())) // in romfs/ only modules count
        s.append(prefix).append(f.getName()).append(' ')
            .append(f.length()).append(' ').append(f.lastModified()).append('\n');
    }
  }

  /** Whether the code signature differs from the one of the last build. */
  static boolean codePending(Context ctx, String tid) {
    // Any change in a counted file's size or modification time, or in which layers are on, makes
    // the build pending again.
    return !codeSignature(ctx, tid)
        .equals(prefs(ctx).getString(tid + ".code_built", ""));
  }

  static void markCodeBuilt(Context ctx, String tid) {
    // Call after a successful build; it records the current signature as the built one.
    prefs(ctx).edit().putString(tid + ".code_built", codeSignature(ctx, tid)).commit();
  }

  /** Hard-links src into dst recursively (copies where linking fails), writing
   *  over an equally named file already there. */
  private static void link(File src, File dst) throws IOException {
    GameImport.mkdir(dst);
    File[] entries = src.listFiles();
    if (entries == null) return;
    for (File from : entries) {
      File to = new File(dst, from.getName());
      if (from.isDirectory()) {
        link(from, to);
      } else {
        java.nio.file.Files.deleteIfExists(to.toPath());
        try {
          java.nio.file.Files.createLink(to.toPath(), from.toPath());
        } catch (IOException | UnsupportedOperationException e) {
          java.nio.file.Files.copy(from.toPath(), to.toPath());
        }
      }
    }
  }

  /** Removes a layer and its switched-off state; the caller applies afterwards. */
  static void delete(Context ctx, String tid, String name) {
    GameImport.remove(new File(layers(ctx, tid), name));
    // Dropping the name from the off set means a later layer of the same name starts on.
    setOn(ctx, tid, name, true);
  }

  /** A directory called name (ignoring case) in dir or up to depth levels below it, or null. */
  private static ImportPlan.Entry findNamed(ImportPlan.Source source, ImportPlan.Entry dir, int depth,
      String name) throws IOException {
    // Direct children are checked before any deeper level, so a shallow match wins over a deeper
    // one.
    for (ImportPlan.Entry e : source.children(dir.id))
      if (e.directory && e.name.equalsIgnoreCase(name)) return e;
    if (depth == 0) return null;
    for (ImportPlan.Entry e : source.children(dir.id)) {
      if (!e.directory) continue;
      ImportPlan.Entry found = findNamed(source, e, depth - 1, name);
      if (found != null) return found;
    }
    return null;
  }

  /** Whether dir directly holds a file called name (ignoring case). */
  private static boolean hasFile(ImportPlan.Source source, ImportPlan.Entry dir, String name) throws IOException {
    for (ImportPlan.Entry e : source.children(dir.id))
      if (!e.directory && e.name.equalsIgnoreCase(name)) return true;
    return false;
  }

  // ------------------------------------------------------------ mods import

  /**
   * One file to write: from is the source entry, to its destination.
   */
  static final class Copy {
    final ImportPlan.Entry from;
    final File to;
    long size;

    Copy(ImportPlan.Entry from, File to) {
      this.from = from;
      this.to = to;
      // Negative until the size is known; copyAll then asks the source.
      this.size = from.size;
    }
  }

  /**
   * The result of a pick: done summarizes a finished import, pack is set when a
   * texture pack still needs to be inspected. close() releases the source.
   */
  static final class Picked implements Closeable {
    Closeable source;
    GameImport.TextureImport pack;
    String done;

    @Override
    public void close() {
      try {
        if (source != null) source.close();
      } catch (IOException ignored) {
      }
    }
  }

  static String safeName(String n) {
    if (n == null) n = "";
    // Characters outside the set become "_", and leading spaces, dots and underscores are
    // stripped: "../My Mod!" becomes "My Mod_".
    n = n.replaceAll("[^A-Za-z0-9 _().-]+", "_").replaceAll("^[ ._]+", "").trim();
    if (n.length() > 60) n = n.substring(0, 60);
    // A name that ends up empty, such as null or "...", becomes "Mod".
    return n.isEmpty() ? "Mod" : n;
  }

  /**
   * Opens a user pick: a zip or 7z archive (archive set) or a document tree,
   * then hands it to pickFrom.
   */
  static Picked pick(Context ctx, String tid, Uri uri,
      boolean archive, GameImport.Progress p) throws Exception {
    Picked out = new Picked();
    try {
      ImportPlan.Source source;
      ImportPlan.Entry root;
      String name;
      if (archive) {
        name = GameImport.documentName(ctx.getContentResolver(), uri);
        String lower = name.toLowerCase(Locale.ROOT);
        // Only a trailing .zip or .7z is stripped, ignoring case: "Pack.ZIP" gives "Pack".
        for (String ext : new String[] {".zip", ".7z"}) if (lower.endsWith(ext)) name = name.substring(0, name.length() - ext.length());
        // The format is told by the file's first bytes, not its name, so a 7z file named .zip is
        // still extracted.
        if (isSevenZip(ctx, uri)) {
          File extract = SevenZip.extract(ctx, uri, p);
          // Closing removes the whole extraction folder, the parent of the extracted root.
          out.source = () -> GameImport.remove(extract.getParentFile());
          source = new FolderSource();
          root = new ImportPlan.Entry(extract.getPath(), name, true, -1L);
        } else {
          ZipSource z = GameImport.openZip(ctx, uri);
          out.source = z;
          source = z;
          root = new ImportPlan.Entry("d:", name, true, -1L);
        }
        // A single folder at the top is used as the root.
        List<ImportPlan.Entry> children = source.children(root.id);
        // A lone top folder becomes the root: an archive holding only "Pack/romfs" is read from
        // "Pack", and the root's name becomes "Pack".
        if (children.size() == 1 && children.get(0).directory) root = children.get(0);
      } else {
        ContentResolver cr = ctx.getContentResolver();
        String treeId = DocumentsContract.getTreeDocumentId(uri);
        String display = treeId;
        try (Cursor c = cr.query(DocumentsContract.buildDocumentUriUsingTree(uri,
            treeId), new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
          // Without a display name, the tree's document id serves as the name.
          if (c != null && c.moveToFirst()) display = c.getString(0);
        }
        source = new GameImport.DocumentsSource(cr, uri);
        root = new ImportPlan.Entry(treeId, display, true, -1L);
        name = null;
      }
      return pickFrom(ctx, tid, source, root, name, out,
          p);
    } catch (Exception e) {
      out.close();
      throw e;
    }
  }

  /** Imports from an open source: an HD movie pack, mod layers, or else a
   *  texture pack (also inside nested zips) that is returned for inspection.
   *  name is the archive's name, null for a folder. */
  static Picked pickFrom(Context ctx, String tid,
      ImportPlan.Source source, ImportPlan.Entry root, String name,
      Picked out, GameImport.Progress p) throws Exception {
    try {
      // An HD movie pack is recognized by its movies.json, at the root or in a movies folder.
      ImportPlan.Entry moviesAt = hasFile(source, root, "movies.json") ? root : findNamed(source, root, 2, "movies");
      if (moviesAt != null && hasFile(source, moviesAt, "movies.json")) {
        out.done = importMovies(ctx, tid, source, moviesAt, p);
        // The import is finished, so the source is released right away.
        out.close();
        return out;
      }
      // A root with a generic folder name is named after the archive instead.
      String rootName = root.name.toLowerCase(Locale.ROOT);
      // Example: "Cool.zip" holding only a top folder "romfs" names the layer "Cool" instead of
      // "romfs". A folder pick has no archive name and keeps the folder's own name.
      boolean genericName = rootName.equals("mods") || rootName.equals("luma")
          || rootName.equals("titles") || rootName.equals("load")
          || rootName.equals("romfs") || rootName.equals("romfs_ext");
      ModLayout.Result detected = ModLayout.detect(source, root,
          safeName(genericName && name != null && !name.isEmpty() ? name : root.name), tid);
      if (detected == null) {
        NestedZipSource nested = new NestedZipSource(source,
            GameImport.zipTemp(ctx, name == null));
        // The nested source closes first, and the parent still closes if that throws.
        final Closeable parent = out.source;
        out.source = () -> {
          try {
            nested.close();
          } finally {
            if (parent != null) parent.close();
          }
        };
        ImportPlan.Entry nestedRoot = NestedZipSource.wrap(root);
        // The PNG search looks six folder levels deep, including inside nested zips.
        if (hasPng(nested, nestedRoot, 6)) {
          out.pack = GameImport.inspectTextures(ctx, tid, nested, nestedRoot.id);
          // Returned without closing: the caller inspects the pack through the still open sources
          // and closes the Picked afterwards.
          return out;
        }
        throw new IOException("This " + (name != null ? "archive" : "folder")
            + " holds neither a mod (romfs, ips or modpacks folders, or a code patch) nor PNG pictures (a texture pack).");
      }
      out.done = importLayers(ctx, tid, source, detected, p);
      out.close();
      return out;
    } catch (Exception e) {
      out.close();
      throw e;
    }
  }

  /** Whether the file starts with the 7-Zip signature. */
  private static boolean isSevenZip(Context ctx, Uri uri) throws IOException {
    try (InputStream stream = ctx.getContentResolver().openInputStream(uri)) {
      if (stream == null) throw new IOException("Cannot read the chosen file.");
      byte[] magic = new byte[6];
      int got = 0;
      // read may return fewer bytes than asked, so this loops until six bytes are in or the stream
      // ends. A file shorter than six bytes is not treated as 7z.
      while (got < magic.length) {
        int n = stream.read(magic, got, magic.length - got);
        if (n < 0) break;
        got += n;
      }
      return got == magic.length && Arrays.equals(magic,
          new byte[] {'7', 'z', (byte) 0xbc, (byte) 0xaf, 0x27, 0x1c});
    }
  }

  /** Copies the detected layers into the title's layer folder through a
   *  staging folder and switches them on. Returns a summary. */
  private static String importLayers(Context ctx, String tid,
      ImportPlan.Source source, ModLayout.Result detected, GameImport.Progress p)
          throws Exception {
    File layersDir = layers(ctx, tid);
    GameImport.mkdir(layersDir);
    File staging = new File(layersDir, ".import");
    GameImport.remove(staging); // leftover of an earlier import
    GameImport.mkdir(staging);
    List<String> names = new ArrayList<>();
    Set<String> taken = new HashSet<>();
    List<Copy> plan = new ArrayList<>();
    boolean code = false;
    long[] made;
    try {
      for (ModLayout.Layer l : detected.layers) {
        String base = safeName(l.name);
        // Names must differ ignoring case after safeName: "Foo!" and "foo?" become "Foo_" and
        // "foo_" and clash.
        if (!taken.add(base.toLowerCase(Locale.ROOT)))
          throw new IOException("Two parts of this mod are both called “" + base + "”.");
        for (ModLayout.Item f : l.files)
          plan.add(new Copy(f.source, new File(new File(staging, base),
              f.destination)));
        code |= l.changesCode();
        names.add(base);
      }
      made = copyAll(source, plan, staging, p);
      // Fails when no file was copied; the finally block still removes the staging folder.
      if (made[1] == 0)
        throw new IOException("The mod's folders are empty.");
      for (String base : names) {
        File finished = new File(layersDir, base);
        // A layer of the same name is replaced, not merged.
        GameImport.remove(finished);
        // staging lives inside the layers folder, so this move stays on one file system.
        java.nio.file.Files.move(new File(staging, base).toPath(), finished.toPath());
        setOn(ctx, tid, base, true);
      }
    } finally {
      // Runs on success too; layers already moved out are no longer inside it.
      GameImport.remove(staging);
    }
    StringBuilder summary = new StringBuilder(names.size() == 1
        ? "Mod “" + names.get(0) + "”" : names.size()
        + " mods (" + String.join(", ", names) + ")");
    summary.append(" imported (").append(made[1]).append(" files).");
    for (String note : detected.notes) summary.append('\n').append(note);
    if (code) summary.append("\nIt patches the game's code; that works after Apply and restart. Optionally, Rebuild for these mods in the Mods page makes it run at full speed.");
    return summary.toString();
  }

  private static void collect(ImportPlan.Source source,
      ImportPlan.Entry dir, File to, List<Copy> out, int depth) throws IOException {
    // Caps recursion at 16 folder levels below the root.
    if (depth > 16) throw new IOException("The folders nest too deeply.");
    for (ImportPlan.Entry e : source.children(dir.id)) {
      ImportPlan.safeName(e.name); // checks the entry name
      File destination = new File(to, e.name);
      if (e.directory) collect(source,
          e, destination, out, depth + 1);
      else out.add(new Copy(e, destination));
    }
  }

  /** Copies every planned file after a free-space check. Returns {bytes, files}. */
  static long[] copyAll(ImportPlan.Source source, List<Copy> plan,
      File stagingDir, GameImport.Progress p) throws IOException {
    long need = 0;
    try {
      for (Copy c : plan) {
        // All sizes are settled before copying, so the free-space check covers the whole plan.
        if (c.size < 0) { // size not known yet
          try (SeekableByteChannel channel = source.open(c.from.id)) {
            c.size = channel.size();
          }
        }
        // addExact turns an overflowing total into the IOException below instead of a wrapped
        // negative need.
        need = Math.addExact(need, c.size);
      }
    } catch (ArithmeticException e) {
      throw new IOException("The files to import are too large.", e);
    }
    // Measured on the staging folder's file system, where the data lands. Nothing is written when
    // the plan does not fit.
    long free = stagingDir.getUsableSpace();
    if (!GameImport.fits(free, need, 0))
      throw new IOException("Not enough free space: this needs "
          + (need >> 20) + " MB and " + (GameImport.margin(need) >> 20)
          + " MB must stay free, but only " + (free >> 20) + " MB are. Nothing was imported.");
    long[] made = {0, 0}; // bytes, files
    try {
      for (Copy c : plan) copyFile(source, c, made, p);
    } catch (IOException e) {
      if (GameImport.outOfSpace(e))
        throw new IOException("Ran out of free space while copying. No game files were changed.", e);
      throw e;
    }
    return made;
  }

  private static void copyFile(ImportPlan.Source source, Copy c,
      long[] made, GameImport.Progress p) throws IOException {
    GameImport.mkdir(c.to.getParentFile());
    ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
    long copied = 0;
    try (SeekableByteChannel in = source.open(c.from.id);
        FileOutputStream out = new FileOutputStream(c.to)) {
      while (true) {
        buffer.clear();
        int got = in.read(buffer);
        if (got < 0) break;
        // A read of 0 bytes into an empty buffer would otherwise loop forever.
        if (got == 0) throw new IOException("Cannot read " + c.from.name);
        copied += got;
        // Reading past the planned size stops at once, since the free-space check counted only
        // that size.
        if (copied > c.size)
          throw new IOException("A file grew while it was imported: "
              + c.from.name);
        out.write(buffer.array(), 0, got);
        made[0] += got;
      }
    }
    // A file that came out shorter than planned fails too, so every copied file matches its
    // planned size.
    if (copied != c.size)
      throw new IOException("A file changed or was cut short while it was imported: " + c.from.name);
    made[1]++;
    // Progress is reported on every 16th file, e.g. after files 16 and 32. Files after the last
    // multiple of 16 are not reported here.
    if (p != null && (made[1] % 16 == 0))
      p.update(made[0], (int) made[1], c.from.name);
  }

  // ------------------------------------------------------ settings enhancements

  /** UI colors as ARGB values. */
  static final int BLUE = -12753976, DANGER = -30060, FOCUS = -14535581, GOLD = -1919915,
      GOLD_SOFT = 1726133333, INK = -1, MUTED = -5260842, PANEL_BOTTOM = -150335710,
      PANEL_TOP = -149610428, PRESS = -13810558;

  /** top_width of the top screen in wide and in normal mode. */
  static final float WIDE_TOP = 426.66666F, NARROW_TOP = 400f;

  /** Whether the game's widescreen enhancement is on. */
  static boolean wide(GameSettings s, EmblemGames.Entry e) {
    // Games without a widescreen enhancement are never wide.
    return e.wide != null && s.enhancements.contains(e.wide);
  }

  /** The combat level: 0 for none, else 1 + the index of the first enabled combat enhancement. */
  static int combat(GameSettings s, EmblemGames.Entry e) {
    // e.combat[i][1] is the enhancement's name. The first enabled one decides, so with entries 0
    // and 2 on, the level is 1.
    for (int i = 0; i < e.combat.length; i++)
      if (s.enhancements.contains(e.combat[i][1])) return i + 1;
    return 0;
  }

  static void setCombat(GameSettings s, EmblemGames.Entry e, int level) {
    // All combat enhancements, the two test ones included, are removed first, so at most one stays
    // on. level must be 0 to e.combat.length.
    for (String[] choice : e.combat) s.enhancements.remove(choice[1]);
    s.enhancements.remove("Original combat 60 test");
    s.enhancements.remove("Faster combat 60 test");
    if (level > 0) s.enhancements.add(e.combat[level - 1][1]);
  }

  /**
   * Sets the title's default enhancements once, for titles with a known entry.
   */
  static void firstSetup(Context ctx, String tid) {
    // Runs once per title: the flag is written only after the settings are saved.
    if (prefs(ctx).getBoolean(tid + ".defaults", false)) return;
    EmblemGames.Entry e = EmblemGames.entry(tid);
    // Titles without an entry don't set the flag, so they are checked again on every call.
    if (e == null) return;
    GameSettings s = GameSettings.load(ctx, tid);
    if (e.wide != null) setWide(s, e, true);
    if (e.noGlow) s.enhancements.add("No glow");
    if (e.combat.length > 0) setCombat(s, e, 1);
    s.save(ctx);
    prefs(ctx).edit().putBoolean(tid + ".defaults", true).commit();
  }

  /** Turns widescreen on or off: the enhancement together with its top_width. */
  static void setWide(GameSettings s, EmblemGames.Entry e, boolean on) {
    if (on) s.enhancements.add(e.wide); else s.enhancements.remove(e.wide);
    // top_width is written either way, so switching widescreen off restores 400.
    s.values.put("top_width", on ? WIDE_TOP : NARROW_TOP);
  }

  // ------------------------------------------------------------ temperatures
  // thermal_zone*/type tells the cpu and gpu zones apart.

  private static List<File> cpuZones, gpuZones;

  private static String read(File f) {
    try {
      return new String(java.nio.file.Files.readAllBytes(f.toPath())).trim();
    } catch (Exception e) {
      return null;
    }
  }

  private static void findZones() {
    // Both lists are set before the scan, so temperatures() scans only once, even when no zone is
    // found.
    cpuZones = new ArrayList<>();
    gpuZones = new ArrayList<>();
    File[] zones = new File("/sys/class/thermal")
        .listFiles(f -> f.getName().startsWith("thermal_zone"));
    if (zones == null) return;
    for (File z : zones) {
      String type = read(new File(z, "type"));
      File t = new File(z, "temp");
      // A zone counts only when both its type and its temp are readable at scan time.
      if (type == null || read(t) == null) continue;
      String lower = type.toLowerCase(Locale.ROOT);
      // GPU names are checked first, so a type matching both lists counts as GPU.
      if (lower.contains("gpu") || lower.contains("g3d") || lower.contains("mali"))
        gpuZones.add(t);
      else if (lower.startsWith("cpu") || lower.contains("cluster")
          || lower.equals("big") || lower.equals("mid") || lower.equals("little"))
        cpuZones.add(t);
    }
  }

  private static int hottest(List<File> zones) {
    int hot = -1;
    for (File t : zones) {
      String s = read(t);
      if (s == null) continue;
      try {
        long v = Long.parseLong(s);
        // Example: 45000 becomes 45, while a reading of 45 stays 45.
        if (v >= 1000) v /= 1000; // millidegrees
        // Only readings of 1 to 149 °C count; with none, the result stays -1.
        if (v > 0 && v < 150 && v > hot) hot = (int) v; // ignores implausible readings
      } catch (NumberFormatException ignored) {
      }
    }
    return hot;
  }

  /**
   * The hottest cpu and gpu zone in degrees Celsius, -1 where none is readable.
   */
  static int[] temperatures() {
    // The zones are found on the first call and reused afterwards.
    if (cpuZones == null) findZones();
    return new int[] {hottest(cpuZones), hottest(gpuZones)};
  }

  // ------------------------------------------------------------ HD movie pack
  //
  // An HD movie pack is imported as the game's mods folder's movies/.

  static final long MOVIE_INDEX_BYTES = 16 << 20, MOVIE_THUMBS_BYTES = 128 << 20;
  /**
   * MOVIE_THUMB is the number of bytes per frame in a .thumbs file.
   */
  static final int MAX_MOVIES = 256, MOVIE_THUMB = 240;
  static final int MAX_MOVIE_SCALE = 8, MOVIE_UNIT = 8;
  /**
   * Movie names become file names, so only 1 to 64 of these characters are allowed.
   */
  private static final Pattern MOVIE_NAME = Pattern.compile("[A-Za-z0-9_-]{1,64}");

  /**
   * Checks a staged movie folder: reads movies.json and checks it together with
   * the movie files.
   */
  static void checkMovies(File movies) throws IOException {
    File index = new File(movies, "movies.json");
    if (!index.isFile()) throw badMovies("movies.json is missing");
    if (index.length() > MOVIE_INDEX_BYTES) throw badMovies("movies.json is larger than 16 MB");
    int[] canvas, picture;
    List<MovieEntry> entries = new ArrayList<>();
    try {
      JSONObject root = new JSONObject(new String(java.nio.file.Files.readAllBytes(index.toPath()),
          java.nio.charset.StandardCharsets.UTF_8));
      canvas = moviePair(root.get("canvas"), "canvas");
      picture = moviePair(root.get("picture"), "picture");
      JSONArray list = root.getJSONArray("movies");
      // The count is checked before any entry is read, so an oversized list fails early.
      if (list.length() > MAX_MOVIES) throw badMovies("movies.json lists more than 256 movies");
      for (int i = 0; i < list.length(); i++) {
        JSONObject o = list.getJSONObject(i);
        Object name = o.get("name"), hd = o.get("hd");
        if (!(name instanceof String)) throw badMovies("a movie's name is not text");
        if (!(hd instanceof JSONArray)) throw badMovies(name + "'s hd is not a list");
        JSONArray flags = (JSONArray) hd;
        for (int j = 0; j < flags.length(); j++)
          if (!(flags.get(j) instanceof Boolean))
            throw badMovies(name + "'s hd holds something other than true or false");
        // hdPairs is the number of hd flags, one per pair of frames.
        entries.add(new MovieEntry((String) name,
            movieNumber(o.get("frames"), name + "'s frames"),
            flags.length()));
      }
    } catch (JSONException e) {
      throw badMovies("movies.json is not readable (" + e.getMessage() + ")");
    }
    checkMovies(movies, canvas, picture, entries);
  }

  /** Checks the index's values against each other and against the movie files. */
  static void checkMovies(File movies, int[] canvas, int[] picture,
      List<MovieEntry> entries) throws IOException {
    // The picture is 400x240 and the canvas 512x256, both times the same scale of 1 to 8.
    int unit = picture[0] / 400;
    if (unit < 1 || unit > MAX_MOVIE_SCALE || picture[0] != unit * 400 || picture[1] != unit * 240
        || canvas[0] != unit * 512 || canvas[1] != unit * 256)
      throw badMovies("pictures of " + picture[0] + "x" + picture[1] + " in "
          + canvas[0] + "x" + canvas[1] + " are not a frame's size times 1 to " + MAX_MOVIE_SCALE);
    if (entries.isEmpty()) throw badMovies("movies.json lists no movies");
    if (entries.size() > MAX_MOVIES) throw badMovies("movies.json lists more than 256 movies");
    long atlas = 0;
    for (MovieEntry e : entries) {
      if (e.frames < 1) throw badMovies(e.name + " has " + e.frames + " frames");
      atlas += e.frames;
      // Thumbnails are capped at 128 MB: 134217728 / 240 allows 559240 frames in all. The check
      // runs after every addition, so atlas stays far from overflowing.
      if (atlas > MOVIE_THUMBS_BYTES / MOVIE_THUMB)
        throw badMovies("the movies have more than " + (MOVIE_THUMBS_BYTES / MOVIE_THUMB)
            + " frames in all");
    }
    Set<String> names = new HashSet<>();
    for (MovieEntry e : entries) {
      // File names are built from the movie's name.
      if (!MOVIE_NAME.matcher(e.name).matches() || ImportPlan.windowsReserved(e.name))
        throw badMovies("a movie is named \"" + e.name
            + "\"; names are 1 to 64 letters, digits, _ and -");
      // Names must differ ignoring case, since they become file names.
      if (!names.add(e.name.toLowerCase(Locale.ROOT)))
        throw badMovies(e.name + " is listed twice");
      File thumbs = new File(movies, e.name + ".thumbs");
      // Example: 100 frames need a .thumbs file of exactly 24000 bytes.
      if (!thumbs.isFile() || thumbs.length() != e.frames * MOVIE_THUMB)
        throw badMovies(e.name + ".thumbs is missing or not "
            + (e.frames * MOVIE_THUMB) + " bytes");
      // Example: 7 frames make 4 pairs, the last one holding a single frame.
      long pairs = (e.frames + 1) / 2;
      if (e.hdPairs > pairs)
        throw badMovies(e.name + "'s hd lists more than its "
            + pairs + " pairs of frames");
      File video = new File(movies, e.name + ".h264"), indexFile = new File(movies, e.name + ".units");
      // A movie may have no clip at all; a clip with only one of its two files fails in checkClip.
      if (video.exists() || indexFile.exists()) checkClip(e.name, video, indexFile, pairs);
    }
  }

  private static void checkClip(String name, File video, File indexFile,
      long pairs) throws IOException {
    if (!video.isFile() || !indexFile.isFile())
      throw badMovies(name + " needs both its .h264 and its .units, or neither");
    long words = indexFile.length() / 8;
    // Example: with 4 pairs, the .units file is 16 to 40 bytes, a multiple of 8.
    if (indexFile.length() % 8 != 0 || words < 2 || words > pairs + 1)
      throw badMovies(name + ".units is " + indexFile.length()
          + " bytes, not 2 to " + (pairs + 1) + " words of 8");
    // Each little-endian word is a byte offset shifted left by one over a key-frame flag.
    ByteBuffer index = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(indexFile.toPath()))
        .order(java.nio.ByteOrder.LITTLE_ENDIAN);
    long end = 0;
    for (int i = 0; i < words; i++) {
      // Example: a word of 33 is offset 16 with the key-frame bit set.
      long word = index.getLong(), offset = word >>> 1;
      if (i == 0 && (word & 1) == 0)
        throw badMovies(name + ".units doesn't start on a key frame");
      // Offsets may repeat but never go back.
      if (offset < end)
        throw badMovies(name + ".units is out of order");
      end = offset;
    }
    // The last word marks the end of the video, so it must equal the video's length.
    if (end != video.length())
      throw badMovies(name + ".units ends at " + end
          + ", not at the video's " + video.length() + " bytes");
  }

  private static int[] moviePair(Object v, String field) throws IOException {
    if (!(v instanceof JSONArray) || ((JSONArray) v).length() != 2)
      throw badMovies(field + " is not two numbers");
    // opt gives null for a missing value, which movieNumber rejects.
    long a = movieNumber(((JSONArray) v).opt(0), field);
    long b = movieNumber(((JSONArray) v).opt(1), field);
    // At most 65536 each, so the casts below fit in an int.
    if (a > 1 << 16 || b > 1 << 16) throw badMovies(field + " is too large");
    return new int[] {(int) a, (int) b};
  }

  private static long movieNumber(Object v, String field)
      throws IOException {
    // Only JSON whole numbers pass: 2.0, "2" and -1 are rejected.
    if (!(v instanceof Integer || v instanceof Long) || ((Number) v).longValue() < 0)
      throw badMovies(field + " is not a whole number");
    return ((Number) v).longValue();
  }

  private static IOException badMovies(String why) {
    return new IOException("These HD movies can't be used: " + why
        + ". Make them again with the HD movie importer.");
  }

  static final class MovieEntry {
    final String name;
    final long frames;
    final int hdPairs;

    MovieEntry(String name, long frames, int hdPairs) {
      this.name = name;
      this.frames = frames;
      this.hdPairs = hdPairs;
    }
  }

  /**
   * Copies the movie pack into a staging folder, checks it and then swaps it in
   * as the mods folder's movies/ under POINTER_LOCK.
   */
  static String importMovies(Context ctx, String tid,
      ImportPlan.Source source, ImportPlan.Entry root, GameImport.Progress p)
          throws Exception {
    File base = GameImport.modsDir(GameImport.active(ctx, tid), tid);
    GameImport.mkdir(base);
    File staging = new File(base, "movies.exalt-new"), movies = new File(base, "movies");
    // Leftover of an earlier import.
    GameImport.remove(staging);
    try {
      GameImport.mkdir(staging);
      ArrayList<Copy> plan = new ArrayList<>();
      collect(source, root, staging, plan, 0);
      long[] made = copyAll(source, plan, staging, p);
      // The pack is checked only after the copy, so a failing pack never replaces movies/.
      checkMovies(staging);
      synchronized (GameImport.POINTER_LOCK) {
        // Removal of the old movies and the move of the new ones happen under the same lock as the
        // layer staging.
        GameImport.remove(movies);
        java.nio.file.Files.move(staging.toPath(), movies.toPath());
      }
      return "HD movies imported (" + made[1] + " files). They play from the next start of the game.";
    } finally {
      GameImport.remove(staging);
    }
  }

  // -------------------------------------------------- texture pack preparation

  /** Whether dir holds a .png file, directly or up to depth folder levels below. */
  private static boolean hasPng(ImportPlan.Source source, ImportPlan.Entry dir, int depth) throws IOException {
    for (ImportPlan.Entry e : source.children(dir.id)) {
      // Case is ignored: "A.PNG" counts.
      if (!e.directory && e.name.toLowerCase(Locale.ROOT).endsWith(".png")) return true;
      if (e.directory && depth > 0 && hasPng(source, e, depth - 1)) return true;
    }
    return false;
  }

}
