package io.github.garreria.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Small stream helpers. */
final class Streams {
    private Streams() {}

    /** Read up to {@code limit} bytes. Only end of stream or the limit stops it:
     *  InputStream.read may legally return fewer bytes without having reached
     *  either. */
    static byte[] readUpTo(InputStream in, int limit) throws IOException {
        // A negative limit throws here. Zero returns an empty array without reading.
        byte[] buf = new byte[limit];
        int filled = 0;
        while (filled < limit) {
            int n = in.read(buf, filled, limit - filled);
            // With a non-zero length, read blocks for at least one byte, so a value of zero or
            // less means end of stream.
            if (n <= 0) break;
            filled += n;
        }
        // Trimmed to the bytes actually read.
        return Arrays.copyOf(buf, filled);
    }

    /** Drain a stream until a read returns zero or less. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
