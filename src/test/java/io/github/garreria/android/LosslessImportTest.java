package io.github.garreria.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that decide whether a picked file can be Lossless.dll. */
@RunWith(RobolectricTestRunner.class)
public class LosslessImportTest {
    /** A 4096-byte file that starts with MZ and has "PE\0\0" at the given offset. */
    static byte[] dll(int peOffset) {
        byte[] b = new byte[4096];
        b[0] = 'M';
        b[1] = 'Z';
        // The offset is stored at 60 and 61, low byte first, as in the DOS header's e_lfanew
        // field.
        b[60] = (byte) peOffset;
        b[61] = (byte) (peOffset >> 8);
        // An offset too near the end leaves the signature unwritten; the two zero bytes after "PE"
        // are already zero.
        if (peOffset + 1 < b.length) {
            b[peOffset] = 'P';
            b[peOffset + 1] = 'E';
        }
        return b;
    }

    @Test
    public void peHeaderMustLieInsideTheReadPrefix() {
        assertTrue(LosslessImport.looksLikePe(dll(128), 4096));
        assertFalse(LosslessImport.looksLikePe(dll(128), 130));  // the signature runs past what was read
        // An offset of 32 falls inside the 64-byte DOS header, so it cannot hold the PE header.
        assertFalse(LosslessImport.looksLikePe(dll(32), 4096));  // inside the DOS header
        byte[] zip = dll(128);
        // The first byte is changed from 'M' to 'P', so the file no longer starts with MZ.
        zip[0] = 'P';
        assertFalse(LosslessImport.looksLikePe(zip, 4096));
    }

    @Test
    public void aFileThatIsNotADllIsRefusedAndItsCopyRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picked = new File(app.getCacheDir(), "notes.txt");
        Files.write(picked.toPath(), "not a DLL".getBytes());
        try {
            LosslessImport.install(app, Uri.fromFile(picked));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("This file is not a Windows DLL."));
        }
        // No copy is left in lsfg, and ready() stays false after the refusal.
        assertFalse(new File(app.getFilesDir(), "lsfg/Lossless.dll").exists());
        assertFalse(LosslessImport.ready(app.getFilesDir()));
    }
}
