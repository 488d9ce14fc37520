/*
 * Works out a display name for an imported game package. name() tries three sources in turn: a
 * stored display-name.txt of at most 1024 bytes of UTF-8, then the title read out of the package's
 * ROM image, then "Game " plus the last six characters of the id. romTitle() walks the image's
 * headers with bounds checks until it reaches an icon block, and reads UTF-16LE titles from it.
 * clean() normalises every string that becomes a name. choose() ranks a file name against a given
 * title, and store() writes a cleaned name back for name() to find.
 */
package io.github.garreria.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class GameMetadata {
    private GameMetadata() {}

    /**
     * The buffer is one byte over the limit, so an oversized file fills it and fails the length
     * check. For example, a 2000-byte file stops reading at 1025 bytes and falls through to the
     * ROM title. A missing or unreadable file is swallowed by the catch and falls through too.
     */
    public static String name(File package_, String id) {
        try (InputStream stream = new FileInputStream(new File(package_, "display-name.txt"))) {
            byte[] bytes = new byte[1025];
            int length = 0;
            while (length < bytes.length) {
                int read = stream.read(bytes, length, bytes.length - length);
                if (read == -1) break;
                length += read;
            }
            if (length <= 1024) {
                String name = clean(new String(bytes, 0, length, StandardCharsets.UTF_8));
                if (!name.isEmpty()) return name;
            }
        } catch (IOException ignored) {
        }
        String title = romTitle(new File(package_, "game/game.3ds"));
        if (!title.isEmpty()) return title;
        // An id of "abcdef123456" gives "Game 123456". An id shorter than six characters is used
        // whole, because max clamps the start to 0.
        return "Game " + id.substring(Math.max(0, id.length() - 6));
    }

    /**
     * True when offset..offset+length lies inside 0..limit. Comparing length with limit - offset
     * avoids the overflow that offset + length could reach with large header values.
     */
    private static boolean fits(long offset, long length, long limit) {
        return offset >= 0 && length >= 0 && offset <= limit && length <= limit - offset;
    }

    /**
     * Reads four bytes little-endian as an unsigned value. Bytes 00 02 00 00 give 0x200, which is
     * 512. Masking with 0xffL stops sign extension of bytes above 0x7f.
     */
    private static long u32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL)
            | ((bytes[offset + 1] & 0xffL) << 8)
            | ((bytes[offset + 2] & 0xffL) << 16)
            | ((bytes[offset + 3] & 0xffL) << 24);
    }

    /**
     * Compares each char with one byte, so it matches ASCII text only. The caller must keep offset
     * + text length inside the array.
     */
    private static boolean magic(byte[] bytes, int offset, String text) {
        for (int i = 0; i < text.length(); i++) if (bytes[offset + i] != text.charAt(i)) return false;
        return true;
    }

    /**
     * Scans two bytes at a time for a 0x0000 terminator within length bytes, then decodes only
     * that span and cleans it. A field with no terminator is decoded in full.
     */
    private static String utf16(byte[] bytes, int offset, int length) {
        int end = offset;
        while (end < offset + length && (bytes[end] != 0 || bytes[end + 1] != 0)) end += 2;
        return clean(new String(bytes, offset, end - offset, StandardCharsets.UTF_16LE));
    }

    /**
     * Returns "" rather than throwing whenever a read fails or a check rejects the image. Header
     * fields are counted in 512-byte units, hence every * 0x200. An outer NCSD header locates an
     * inner partition, whose header replaces the buffer and whose size becomes the limit. Without
     * one, the image itself is the partition and the limit is the file size.
     */
    static String romTitle(File rom) {
        try (RandomAccessFile input = new RandomAccessFile(rom, "r")) {
            long size = input.length();
            if (size < 0x200) return "";
            byte[] header = new byte[0x200];
            input.readFully(header);
            long offset = 0;
            long limit = size;
            if (magic(header, 0x100, "NCSD")) {
                // A field value of 0x4000 puts the partition at 0x4000 * 0x200 = 0x800000 bytes.
                offset = u32(header, 0x120) * 0x200;
                limit = u32(header, 0x124) * 0x200;
                if (offset < 0x200 || limit < 0x200 || !fits(offset, limit, size)) return "";
                input.seek(offset);
                input.readFully(header);
            }
            // Gives up unless the buffer now holds NCCH at 0x100 and bit value 4 of byte 0x18f is
            // set.
            if (!magic(header, 0x100, "NCCH") || (header[0x18f] & 4) == 0) return "";

            long partitionSize = u32(header, 0x104) * 0x200;
            long exefsOffset = u32(header, 0x1a0) * 0x200;
            long exefsSize = u32(header, 0x1a4) * 0x200;
            // Each size must be at least 512 bytes, because a full 512-byte header is read at the
            // start of the region.
            if (partitionSize < 0x200 || partitionSize > limit
                    || exefsOffset < 0x200 || exefsSize < 0x200
                    || !fits(exefsOffset, exefsSize, partitionSize)) return "";

            long exefs = offset + exefsOffset;
            input.seek(exefs);
            input.readFully(header);
            // The region's first 512 bytes hold ten 16-byte entries, each with a name at 0, an
            // offset at 8 and a size at 12. The first entry named "icon" decides the result.
            for (int slot = 0; slot < 10; slot++) {
                int entry = slot * 0x10;
                if (!magic(header, entry, "icon")) continue;
                // Entry offsets count from the end of that 512-byte table, hence the added 0x200.
                // The size must cover the 0x388 bytes read below.
                long iconOffset = 0x200L + u32(header, entry + 8);
                long iconSize = u32(header, entry + 12);
                if (iconSize < 0x388 || !fits(iconOffset, iconSize, exefsSize)) return "";
                byte[] icon = new byte[0x388];
                input.seek(exefs + iconOffset);
                input.readFully(icon);
                if (!magic(icon, 0, "SMDH")) return "";
                // The 256-byte field is preferred. If it cleans to empty, the 128-byte field is
                // returned even when it is empty as well.
                String longTitle = utf16(icon, 0x288, 256);
                if (!longTitle.isEmpty()) return longTitle;
                return utf16(icon, 0x208, 128);
            }
            return "";
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Keeps at most 160 code points, counting dropped ones. Controls, whitespace and both slashes
     * become spaces, and Unicode format characters are dropped. Runs of spaces then collapse and
     * the ends are trimmed, so " Foo/Bar\n" becomes "Foo Bar". Null gives "".
     */
    static String clean(String raw) {
        if (raw == null) return "";
        StringBuilder result = new StringBuilder();
        int index = 0;
        int units = 0;
        while (index < raw.length() && units < 160) {
            int codePoint = raw.codePointAt(index);
            index += Character.charCount(codePoint);
            if (Character.isISOControl(codePoint) || Character.isWhitespace(codePoint)
                    || codePoint == '/' || codePoint == '\\') {
                result.append(' ');
            } else if (Character.getType(codePoint) != Character.FORMAT) {
                result.appendCodePoint(codePoint);
            }
            units++;
        }
        return result.toString().replaceAll(" +", " ").trim();
    }

    /**
     * Also turns underscores into spaces and rejects generic placeholders, with an optional
     * separator and number after them. "Build_2" becomes the key "build 2", which matches, so ""
     * is returned.
     */
    private static String meaningful(String raw) {
        String cleaned = clean(raw).replace('_', ' ').replaceAll(" +", " ").trim();
        String key = cleaned.toLowerCase(Locale.ROOT);
        if (key.isEmpty()
                || key.matches("")
                || key.matches("(?:game|rom|title|original|dump|built|build|output|import|pocket native(?: built)?)(?:[ ._-]*[0-9]+)?")) {
            return "";
        }
        return cleaned;
    }

    static String choose(String name, String title, String id) {
        // Strips a .3ds, .cci or .cxi suffix in any case first, so "My_Game.CCI" ends up as "My
        // Game".
        String chosen = meaningful(name != null ? name.replaceFirst("(?i)\\.(?:3ds|cci|cxi)$", "") : "");
        if (chosen.isEmpty()) chosen = meaningful(title);
        return !chosen.isEmpty() ? chosen
                : "Game " + id.substring(Math.max(0, id.length() - 6));
    }

    /**
     * The ROM's own title wins. Only when it is empty are the file name, then the given title,
     * then the id tried.
     */
    static String choose(File rom, String title, String id) {
        String romTitle = romTitle(rom);
        return romTitle.isEmpty() ? choose(rom.getName(), title, id) : romTitle;
    }

    /**
     * Overwrites any earlier name and syncs before returning. clean() caps the name at 160 code
     * points, at most 640 bytes of UTF-8, so name() never rejects it for length.
     */
    static void store(File package_, String name) throws IOException {
        File file = new File(package_, "display-name.txt");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(clean(name).getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }
}
