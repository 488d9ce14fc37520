/*
 * Encodes and decodes .zkr references: a 35-byte ASCII file holding an 18-byte magic line, a
 * 16-digit upper-case hex title ID and a newline. read() also accepts a file without the magic,
 * handing it to ImportPlan.title.
 */
package io.github.garreria.android;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class FrontendReference {
    static final String MAGIC = "GARRERIA-LAUNCH-1\n";

    /**
     * Accepts 16 hex digits in either case and returns them upper-cased, so 0123456789abcdef
     * becomes 0123456789ABCDEF; null or anything else throws.
     */
    static String validId(String raw) throws IOException {
        if (raw == null || !raw.matches("[0-9A-Fa-f]{16}")) {
            throw new IOException("Invalid frontend game ID");
        }
        return raw.toUpperCase(Locale.ROOT);
    }

    static byte[] encode(String gameId) throws IOException {
        return (MAGIC + validId(gameId) + "\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    /** Returns a reference's game ID, or the title ID of a ROM. */
    static String read(SeekableByteChannel source) throws IOException {
        // A file shorter than the 18-byte magic throws as truncated instead of reaching
        // ImportPlan.title.
        ByteBuffer first = ByteBuffer.allocate(MAGIC.length());
        source.position(0);
        while (first.hasRemaining()) {
            if (source.read(first) <= 0) throw new IOException("Truncated frontend reference");
        }
        if (!new String(first.array(), StandardCharsets.US_ASCII).equals(MAGIC)) {
            // The channel is handed over positioned just past its first 18 bytes.
            return ImportPlan.title(source);
        }
        // The size must be exactly 18 + 17 = 35 bytes, so any trailing data is rejected.
        if (source.size() != MAGIC.length() + 17) {
            throw new IOException("Invalid frontend reference length");
        }
        ByteBuffer remainder = ByteBuffer.allocate(17);
        while (remainder.hasRemaining()) {
            if (source.read(remainder) <= 0) throw new IOException("Truncated frontend reference");
        }
        byte[] bytes = remainder.array();
        if (bytes[16] != '\n') throw new IOException("Invalid frontend reference terminator");
        return validId(new String(bytes, 0, 16, StandardCharsets.US_ASCII));
    }
}
