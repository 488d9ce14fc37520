/*
 * Copies a file chosen by the user from a content URI into the app's private lsfg folder, rejects
 * it if it is over a size cap or lacks a PE header, then passes the copy to a native bridge along
 * with the lsfg folder path. The copy is deleted afterwards whatever happens. ready() later
 * decides whether the import finished by counting .spv files under lsfg/spv, and clean() removes a
 * leftover copy.
 */
package io.github.garreria.android;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class LosslessImport {
    /**
     * 64 MiB. The copy loop throws as soon as the running total passes this, so an oversized file
     * is never fully written.
     */
    private static final long MAX_BYTES = 64L * 1024 * 1024;
    /**
     * The count must match exactly: a folder holding 25 or 27 .spv files is reported as not ready.
     */
    private static final int SHADERS = 26;
    private static final String NOT_IT = "Choose Lossless.dll from your own Lossless Scaling folder. Shaders already imported are unchanged.";

    static final String DONE = "Shaders translated and the app's copy of the file deleted. " +
            "Turn on Frame generation in a game's Performance settings; it needs a Turnip driver.";

    private LosslessImport() {
    }

    // True once every translated shader is present.
    static boolean ready(File dir) {
        // File.list returns null when the folder is missing or unreadable, which the null check
        // turns into false.
        String[] spv = new File(dir, "lsfg/spv").list((d, n) -> n.endsWith(".spv"));
        return spv != null && spv.length == SHADERS;
    }

    static void clean(File dir) {
        new File(dir, "lsfg/Lossless.dll").delete();
    }

    /**
     * Needs at least 64 bytes and a leading "MZ". The little-endian 32-bit offset at bytes 60..63
     * must point inside the captured prefix at "PE\0\0". For example, bytes 80 00 00 00 give an
     * offset of 128, so bytes 128..131 are checked. A top byte of 0x80 or more makes the offset
     * negative, and it fails the offset >= 64 test.
     */
    static boolean looksLikePe(byte[] prefix, int n) {
        if (n < 64 || prefix[0] != 'M' || prefix[1] != 'Z') return false;
        int off = (prefix[60] & 0xff) | ((prefix[61] & 0xff) << 8) |
                ((prefix[62] & 0xff) << 16) | (prefix[63] << 24);
        return off >= 64 && off <= n - 4 && prefix[off] == 'P' && prefix[off + 1] == 'E'
                && prefix[off + 2] == 0 && prefix[off + 3] == 0;
    }

    static void install(Context ctx, Uri uri) throws IOException {
        File lsfg = new File(ctx.getFilesDir(), "lsfg");
        File dll = new File(lsfg, "Lossless.dll");
        if (!lsfg.isDirectory() && !lsfg.mkdirs())
            throw new IOException("Cannot create the app's folder for shaders.");
        try {
            try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(dll)) {
                if (in == null) throw new IOException("Cannot read the selected file.");
                byte[] buf = new byte[64 * 1024];
                byte[] prefix = new byte[4096];
                long total = 0;
                int pn = 0, n;
                // Every chunk is written to the output as it is read, and the size check runs
                // before each write.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_BYTES) throw new IOException("This file is too large to be Lossless.dll. " + NOT_IT);
                    // Only the first 4096 bytes are kept for the header test. Once the prefix is
                    // full, c is 0 and nothing more is copied into it.
                    int c = Math.min(n, prefix.length - pn);
                    System.arraycopy(buf, 0, prefix, pn, c);
                    pn += c;
                    out.write(buf, 0, n);
                }
                // The header is checked after the whole copy, inside the resources block, so both
                // streams are closed before the native translation reads the file.
                if (!looksLikePe(prefix, pn))
                    throw new IOException("This file is not a Windows DLL. " + NOT_IT);
            }
            try {
                // The library is loaded inside this try so that a build without it surfaces as an
                // IOException instead of an Error.
                System.loadLibrary("lsfg_bridge");
                String err = translate(dll.getPath(), lsfg.getPath());
                if (err != null) throw new IOException("This file has no usable Lossless Scaling shaders (" + err + "). " + NOT_IT);
            } catch (UnsatisfiedLinkError e) {
                throw new IOException("This build of the app has no frame generation.", e);
            }
        } finally {
            dll.delete(); // the copied file is removed whether the import worked or not
        }
    }

    /**
     * Returns null on success; any other value is an error text that install puts into its
     * message.
     */
    private static native String translate(String dll, String outDir);
}
