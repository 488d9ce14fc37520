/*
 * Tests for SaveArchive's restore from Azahar and its export. A save is restored from an sdmc tree
 * made under the cache. A tree with a newline in a slot name is then refused without touching the
 * slots already restored. Finally, a slot named like a reserved Windows device name blocks a ZIP
 * export.
 */
package io.github.garreria.android;

import static io.github.garreria.android.GameImportTest.ID;
import static io.github.garreria.android.GameImportTest.refused;
import static io.github.garreria.android.TestFiles.folder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saves restored from Azahar's sdmc folder, and names a backup can't carry. */
@RunWith(RobolectricTestRunner.class)
public class SaveArchiveTest {
    /**
     * The Azahar sdmc path up to the title's data folder, under two 32-character ID folders.
     */
    private static final String SAVE = "Nintendo 3DS/0123456789abcdef0123456789abcdef/fedcba9876543210fedcba9876543210/"
            + "title/00040000/000a0500/data/";

    @Test
    public void anAzaharSaveIsRestoredFromItsSdmcFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File files = app.getFilesDir(), sdmc = folder(new File(app.getCacheDir(), "sdmc"),
                SAVE + "00000001/Chapter0", new byte[]{1, 2}, SAVE + "00000001.metadata", new byte[]{9});
        // Reads through FolderSource from a plain folder path, not a picked document.
        SaveArchive.restoreAzahar(files, ID, new FolderSource(), sdmc.getPath());
        assertEquals(Collections.singletonList("Chapter0"), SaveArchive.slots(files, ID));
        // The .metadata file beside the save folder is stored as the title's .format file.
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(new File(files, "savedata/" + ID + "/user/savedata/" + ID
                + ".format").toPath()));

        File bad = folder(new File(app.getCacheDir(), "bad"), SAVE + "00000001/Chapter\n1", new byte[1],
                SAVE + "00000001.metadata", new byte[]{9});
        // A slot name with a newline is refused.
        refused("Unsafe file name", () -> SaveArchive.restoreAzahar(files, ID, new FolderSource(), bad.getPath()));
        // The refusal leaves the earlier restore's slots as they were.
        assertEquals(Collections.singletonList("Chapter0"), SaveArchive.slots(files, ID));

        // A slot named Com1.bin, a reserved device name on Windows, is added to the title's saves.
        folder(new File(files, "savedata/" + ID + "/user/savedata/" + ID), "Com1.bin", new byte[1]);
        // The export refuses it, and the ZIP is written into memory.
        refused("Reserved ZIP component", () -> { SaveArchive.exportZip(files, ID, new ByteArrayOutputStream()); return null; });
    }
}
