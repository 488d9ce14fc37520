package io.github.garreria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The icon and banner of games, read out of their installed .3ds files, and the labels drawn from them. */
final class CartArt {

    private CartArt() {}

    static {
        System.loadLibrary("garreria_android");
    }

    private static File folder(Context context, String code) {
        return new File(context.getFilesDir(), "emblem/art/" + code);
    }

    /** Drop this game's art and read it again. */
    static void refresh(Context context, String code) {
        GameImport.remove(folder(context, code));
        String error = extract(context, code);
        // Failures are only logged. A missing icon then shows as no icon.
        if (error != null) Log.w("EmblemDS", "Cart art of " + code + ": " + error);
    }

    /** Pull a game's art out of its installed game.3ds. Returns null on success, an error string otherwise. */
    static String extract(Context context, String code) {
        File game = EmblemGames.version(context, code);
        if (game == null) return "not installed";
        File file = new File(game, "game/game.3ds");
        if (!file.isFile()) return "no game file";
        File folder = folder(context, code);
        if (!folder.isDirectory() && !folder.mkdirs())
            return "can't make " + folder;
        return nativeExtract(file.getPath(), new File(folder, "icon.bin").getPath(),
                new File(folder, "banner.bin").getPath());
    }

    /** A game's square icon, or null when it has none to show. */
    static Bitmap icon(Context context, String code) {
        return read(new File(folder(context, code), "icon.bin"));
    }

    /** A game's banner, or null when it has none. */
    static Bitmap banner(Context context, String code) {
        return read(new File(folder(context, code), "banner.bin"));
    }

    /** The banner, when it has transparency to show as a logo; null otherwise. */
    static Bitmap logo(Context context, String code) {
        Bitmap banner = banner(context, code);
        // A banner counts as a logo only if it has alpha and at least one sampled pixel is below
        // 250 alpha.
        return banner == null || !banner.hasAlpha() || opaque(banner) ? null : banner;
    }

    static boolean extracted(Context context, String code) {
        // Only the icon is checked. The banner may still be absent.
        return new File(folder(context, code), "icon.bin").isFile();
    }

    /** Decode one of the native files: a little-endian width and height, then RGBA pixels. */
    private static Bitmap read(File file) {
        try {
            if (!file.isFile() || file.length() > 16L << 20) return null;
            ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath()))
                    .order(ByteOrder.LITTLE_ENDIAN);
            int width = buffer.getInt();
            int height = buffer.getInt();
            // Reject sizes out of range or larger than the pixels the file holds.
            if (width <= 0 || height <= 0 || width > 2048 || height > 2048
                    || buffer.remaining() < (long) width * height * 4)
                return null;
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                int r = buffer.get() & 0xFF;
                int g = buffer.get() & 0xFF;
                int b = buffer.get() & 0xFF;
                // Stored as RGBA, packed as ARGB. The sign extension of the alpha byte is shifted
                // out by << 24, so it needs no mask.
                pixels[i] = buffer.get() << 24 | r << 16 | g << 8 | b;
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            Log.w("EmblemDS", "Cart art " + file, e);
            return null;
        }
    }

    /** Pull a game's icon and banner out of its game.3ds. Returns null on success, an error otherwise. */
    private static native String nativeExtract(String gamePath, String iconPath, String bannerPath);

    static final int LABEL_WIDTH = 512;

    private static final int PAPER = 0xFFF0F0EC, INK = 0xFF1B2238, MUTED = 0xFF6B7287;

    /**
     * A cartridge label: the game's icon, or its name when there is none, over the product code
     * and region.
     */
    static Bitmap label(Context context, EmblemGames.Entry entry, String game, float aspect) {
        int width = LABEL_WIDTH;
        // Aspect must be positive. An aspect of 1.0 gives a 512 by 512 label.
        int height = Math.round(width / aspect);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(PAPER);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bitmap cover = game == null ? null : icon(context, game);
        if (cover != null) {
            // The icon covers the top 86%. The bottom strip stays free for the code.
            fillWithIcon(canvas, cover, new RectF(0, 0, width, height * 0.86f));
        } else {
            RectF area = new RectF(width * 0.07f, height * 0.06f, width * 0.93f, height * 0.76f);
            paint.setColor(INK);
            paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            // Break after a colon and after "Fire Emblem", then shrink to fit the widest line.
            String lines[] = entry.name.replace(": ", ":\n").replace("Fire Emblem ", "Fire Emblem\n").split("\n");
            // Leaves room for the lines plus 0.6 of a line. A 100-pixel area with 2 lines gives
            // about 38.5.
            float size = area.height() / (lines.length + 0.6f);
            paint.setTextSize(size);
            // measureText uses the paint's starting size, so each line scales from that size.
            for (String line : lines)
                size = Math.min(size, (area.width() * paint.getTextSize()) / Math.max(1, paint.measureText(line)));
            paint.setTextSize(size);
            // Lines are 1.2 sizes apart, so starting (n - 1) × 0.6 sizes above centre centres the
            // block.
            float y = area.centerY() - (lines.length - 1) * size * 0.6f;
            for (String line : lines) {
                // Shifts the baseline so the glyphs' middle, not their baseline, sits on y.
                canvas.drawText(line, area.centerX(), y - (paint.ascent() + paint.descent()) / 2, paint);
                y += size * 1.2f;
            }
        }

        // The product code and region, bottom right.
        paint.setColor(INK);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(height * 0.055f);
        paint.setLetterSpacing(0.08f);
        // "CTR-P-" is shortened to "CTR-" to fit the label.
        canvas.drawText(entry.code.replace("CTR-P-", "CTR-") + "-" + entry.region(),
                width * 0.94f, height * 0.93f, paint);
        // Reset so "Not set up" below is drawn without spacing.
        paint.setLetterSpacing(0);

        // Games that aren't set up say so above the code.
        if (game == null) {
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setColor(MUTED);
            paint.setTextSize(height * 0.045f);
            canvas.drawText("Not set up", width * 0.94f, height * 0.85f, paint);
        }
        return bitmap;
    }

    private static void fillWithIcon(Canvas canvas, Bitmap icon, RectF frame) {
        // Scaled up by a whole factor, unfiltered, to cover the frame; the overflow is clipped.
        int factor = (int) Math.ceil(Math.max(frame.width() / icon.getWidth(), frame.height() / icon.getHeight()));
        float scaledWidth = icon.getWidth() * factor;
        float scaledHeight = icon.getHeight() * factor;
        RectF to = new RectF(frame.centerX() - scaledWidth / 2, frame.centerY() - scaledHeight / 2,
                frame.centerX() + scaledWidth / 2, frame.centerY() + scaledHeight / 2);
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        // Save and restore keep the clip from cutting the text drawn afterwards.
        canvas.save();
        canvas.clipRect(frame);
        canvas.drawBitmap(icon, null, to, paint);
        canvas.restore();
    }

    /** Whether every fourth pixel of every fourth row is nearly opaque. */
    private static boolean opaque(Bitmap bitmap) {
        // Samples one pixel in sixteen, so small transparent areas between samples can be missed.
        for (int y = 0; y < bitmap.getHeight(); y += 4)
            for (int x = 0; x < bitmap.getWidth(); x += 4)
                if (Color.alpha(bitmap.getPixel(x, y)) < 250)
                    return false;
        return true;
    }

    /** The product code, mirrored, for the back of the label. */
    static Bitmap backCode(String productCode) {
        Bitmap bitmap = Bitmap.createBitmap(LABEL_WIDTH, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Mirrors horizontally about the label's centre, x 256 and y 48.
        canvas.scale(-1, 1, LABEL_WIDTH / 2f, 48);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF101012);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(96 * 0.62f);
        paint.setLetterSpacing(0.1f);
        String text = productCode.replace("CTR-P-", "");
        // Shrunk to fit the width.
        float needed = paint.measureText(text);
        // Scales so the text takes at most 95% of the width, 486.4 pixels.
        if (needed > LABEL_WIDTH * 0.95f) paint.setTextSize(paint.getTextSize() * LABEL_WIDTH * 0.95f / needed);
        canvas.drawText(text, LABEL_WIDTH / 2f, 48 - (paint.ascent() + paint.descent()) / 2, paint);
        return bitmap;
    }

}
