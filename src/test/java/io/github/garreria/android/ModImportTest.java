package io.github.garreria.android;

import static io.github.garreria.android.GameImportTest.ID;
import static io.github.garreria.android.GameImportTest.refused;
import static io.github.garreria.android.TestFiles.folder;
import static io.github.garreria.android.TestFiles.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import io.github.garreria.stubs.SystemPicker;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mods and texture packs from a ZIP or a folder, as the debug command and the drawer import them. */
@RunWith(RobolectricTestRunner.class)
public class ModImportTest {
    private Application app;
    private File picks;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        picks = new File(Environment.getExternalStorageDirectory(), "picked");
    }

    private Uri zip(String name, Object... entries) throws Exception {
        File file = new File(picks, name);
        picks.mkdirs();
        Files.write(file.toPath(), TestFiles.zip(entries));
        return Uri.fromFile(file);
    }

    private Exalt.Picked pickFolder(File folder) throws Exception {
        return Exalt.pickFrom(app, ID, new FolderSource(), new ImportPlan.Entry(folder.getPath(), folder.getName(),
                true, -1L), null, new Exalt.Picked(), (label, done, total) -> { });
    }

    @Test
    public void aZippedTexturePackJoinsTheInstalledGame() throws Exception {
        SystemPicker.install();
        GameImport.install(app, SystemPicker.tree(folder(new File(picks, "game"), "g.3ds", TestFiles.game(ID),
                "title.so", TestFiles.titleSo())));
        try (Exalt.Picked picked = Exalt.pick(app, ID, zip("Pack.zip", "Pack/tex1_4x4_00AB_0.png", png(),
                "Pack/ui/tex1_8x8_00CD_0.png", png(), "Pack/ui/notes.txt", new byte[2]), true, null)) {
            assertEquals(2, picked.pack.pictures);
            assertEquals("Texture pack imported (2 pictures).", GameImport.addTextures(app, picked.pack, true, null));
        }
        File textures = new File(GameImport.modsDir(GameImport.active(app, ID), ID), "textures");
        assertTrue(new File(textures, "ui/tex1_8x8_00CD_0.png").isFile());
    }

    @Test
    public void aModFolderBecomesALayer() throws Exception {
        Exalt.Picked picked = pickFolder(folder(new File(picks, "Cool Mod"), "romfs/a.bin", new byte[1],
                "exefs/code.ips", new byte[5]));
        assertTrue(picked.done, picked.done.startsWith("Mod “Cool Mod” imported (2 files)."));
        File layer = new File(Exalt.layers(app, ID), "Cool Mod");
        assertTrue(new File(layer, "romfs/a.bin").isFile());
        assertTrue(new File(layer, "code/code.ips").isFile());
    }

    @Test
    public void namesThatAreNotPlainFileNamesAreRefused() throws Exception {
        refused("Unsafe file name", () -> Exalt.pick(app, ID, zip("a.zip", "romfs/a\u0007.bin", new byte[1]), true, null));
        refused("Unsafe path in the ZIP", () -> Exalt.pick(app, ID, zip("b.zip", "../romfs/a.bin", new byte[1]), true, null));
        refused("Unsafe file name", () -> pickFolder(folder(new File(picks, "c"), "romfs/a\\b.bin", new byte[1])));
        refused("Duplicate name in the mod", () -> pickFolder(folder(new File(picks, "d"), "romfs/A.bin", new byte[1],
                "romfs/a.bin", new byte[1])));
    }
}
