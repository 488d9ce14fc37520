package io.github.garreria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The title logo: extracted from the game's archive by native code and cached
 * as raw pixels.
 */
final class Logo {
  static {
    // Loaded once, when the class is first used; nativeExtract needs it.
    System.loadLibrary("garreria_android");
  }

  /**
   * Writes to the out path and returns null on success, or an error message on failure.
   */
  private static native String nativeExtract(String game3ds, String out);

  private Logo() {}

  /**
   * The game's title logo, {@code null} when the archive is missing or
   * anything fails. A failed extraction is not cached, so the next call
   * tries again.
   */
  static Bitmap load(Context context, String gameId) {
    try {
      java.io.File game = GameImport.active(context, gameId);
      java.io.File archive = new java.io.File(game, "game/game.3ds");
      if (!archive.isFile()) return null;
      java.io.File cache =
          new java.io.File(context.getFilesDir(), "exalt/title-logo-" + gameId + ".bin");
      // Only the file's presence is checked; an existing cache is never rebuilt here.
      if (!cache.isFile()) {
        java.io.File parent = cache.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) return null;
        // Extracting into a .part file and then moving it means a half-written extraction is never
        // taken for the cache.
        java.io.File part = new java.io.File(parent, cache.getName() + ".part");
        String error = nativeExtract(archive.getPath(), part.getPath());
        if (error != null) {
          Log.w("Garreria", "The title logo: " + error);
          part.delete();
          return null;
        }
        java.nio.file.Files.move(part.toPath(), cache.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
      return decode(java.nio.file.Files.readAllBytes(cache.toPath()));
    } catch (Exception error) {
      Log.w("Garreria", "The title logo", error);
      return null;
    }
  }

  /**
   * Decodes the cache: width and height as little-endian ints, then R, G, B
   * and A bytes for each pixel. {@code null} for anything of the wrong size.
   */
  static Bitmap decode(byte[] file) {
    if (file.length < 8) return null;
    ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
    int width = in.getInt();
    int height = in.getInt();
    // The size must match exactly: 256 × 64 needs 256 × 64 × 4 + 8 = 65544 bytes. The long math
    // keeps the product from overflowing.
    if (width <= 0 || height <= 0 || width > 4096 || height > 4096
        || (long) width * height * 4 + 8 != file.length) return null;
    int[] argb = new int[width * height];
    for (int i = 0; i < argb.length; ++i) {
      int r = file[8 + 4 * i] & 0xFF, g = file[9 + 4 * i] & 0xFF,
          b = file[10 + 4 * i] & 0xFF, a = file[11 + 4 * i] & 0xFF;
      // Stored as R, G, B, A, but Bitmap wants packed A, R, G, B.
      argb[i] = a << 24 | r << 16 | g << 8 | b;
    }
    return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
  }
}
