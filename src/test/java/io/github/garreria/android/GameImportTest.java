/*
 * Covers GameImport: installing a picked folder as a game, refusing folders that can't run,
 * replacing textures, RomFS mods and code from the settings, and reading a title id from a game
 * file. Test folders are written under external storage and handed over through SystemPicker as
 * tree or document URIs, as the system picker would give them. refused runs a job and passes only
 * when it throws an IOException whose message contains the expected text. After an install, active
 * gives the version folder that holds game/ and code/. modsDir gives the folder where textures and
 * romfs land.
 */
package io.github.garreria.android;

import static io.github.garreria.android.TestFiles.folder;
import static io.github.garreria.android.TestFiles.game;
import static io.github.garreria.android.TestFiles.png;
import static io.github.garreria.android.TestFiles.titleSo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Environment;

import io.github.garreria.stubs.SystemPicker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Adding a game from a picked folder, and replacing its parts from the game's settings. */
@RunWith(RobolectricTestRunner.class)
public class GameImportTest {
    static final String ID = "00040000000A0500";
    private Application app;
    private File picks;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        picks = new File(Environment.getExternalStorageDirectory(), "picked");
        // Prepares SystemPicker before any test builds tree or document URIs from it.
        SystemPicker.install();
    }

    /**
     * Only an IOException counts as a refusal. Any other exception escapes and fails the test, and
     * a job that returns normally fails with the expected message named.
     */
    static void refused(String message, Callable<?> job) throws Exception {
        try {
            job.call();
            fail("accepted; expected: " + message);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private String install(File folder, boolean adopt) throws Exception {
        // adopt decides whether the folder's mods come along: with false, only the game and its
        // code are taken, as the second test checks.
        return GameImport.install(app, SystemPicker.tree(folder), adopt, null);
    }

    @Test
    public void aPickedFolderBecomesThePlayableGameWithItsTexturesAndMods() throws Exception {
        // The folder holds the game, its code, a PNG under textures, a text file under textures, a
        // romfs file and a stray notes file.
        File picked = folder(new File(picks, "Build"), "Awakening.3ds", game(ID), "title.so", titleSo(),
                "textures/ui/tex1_4x4_00AB_0.png", png(), "textures/readme.txt", new byte[1],
                "romfs/a.bin", new byte[]{7}, "notes.txt", new byte[3]);
        assertEquals(ID, GameImport.install(app, SystemPicker.tree(picked)));
        File version = GameImport.active(app, ID);
        assertArrayEquals(game(ID), Files.readAllBytes(new File(version, "game/game.3ds").toPath()));
        File mods = GameImport.modsDir(version, ID);
        assertTrue(new File(mods, "textures/ui/tex1_4x4_00AB_0.png").isFile());
        // Only PNG pictures are carried into textures; readme.txt is left behind.
        assertFalse(new File(mods, "textures/readme.txt").exists());
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(new File(mods, "romfs/a.bin").toPath()));
        assertTrue(GameImport.codeReport(new File(version, "code/title.so")).startsWith("SHA-256 of title.so:"));
    }

    @Test
    public void aFolderThatCannotRunIsRefusedAndNothingIsKept() throws Exception {
        // Refusals, in order: no code file; two game files (.3ds and .cci); 0x600 zero bytes,
        // which isn't a decrypted game; a game file given as title.so; code that makes the loader
        // name Pocket Native; code that names ABI 3.
        refused("No title.so", () -> install(folder(new File(picks, "a"), "g.3ds", game(ID)), true));
        refused("several game files", () -> install(folder(new File(picks, "b"), "g.3ds", game(ID),
                "h.cci", game(ID), "title.so", titleSo()), true));
        refused("not a decrypted 3DS game", () -> install(folder(new File(picks, "c"), "g.3ds", new byte[0x600],
                "title.so", titleSo()), true));
        refused("Expected an Android ARM64", () -> install(folder(new File(picks, "d"), "g.cxi", game(ID),
                "title.so", game(ID)), true));
        refused("Pocket Native", () -> install(folder(new File(picks, "e"), "g.3ds", game(ID),
                "title.so", titleSo(8, 5, true)), true));
        refused("uses ABI 3", () -> install(folder(new File(picks, "f"), "g.3ds", game(ID),
                "title.so", titleSo(3, 5, false)), true));
        // listFiles gives null when the imports folder was never made, so either null or an empty
        // list shows that no staged import was kept.
        File[] left = new File(app.getFilesDir(), "imports").listFiles(File::isDirectory);
        assertTrue(left == null || left.length == 0);

        // Without adopt only the game and its code come; an older generator is named in the report.
        File picked = folder(new File(picks, "g"), "g.3ds", game(ID), "title.so", titleSo(8, 4, false),
                "romfs/a.bin", new byte[1]);
        install(picked, false);
        File version = GameImport.active(app, ID);
        assertFalse(GameImport.hasMods(version, ID));
        // Generation 4 is below the current 5, yet the code is installed and the report names both
        // numbers.
        assertTrue(GameImport.codeReport(new File(version, "code/title.so")).contains("(generation 4, current 5)"));
    }

    @Test
    public void settingsReplaceTheTexturesTheModsAndTheCode() throws Exception {
        install(folder(new File(picks, "game"), "g.3ds", game(ID), "title.so", titleSo()), true);
        File version = GameImport.active(app, ID), mods = GameImport.modsDir(version, ID);
        // A picture at the pack's top level lands at the root of mods/textures.
        GameImport.replaceTextures(app, ID, SystemPicker.tree(folder(new File(picks, "pack"),
                "tex1_4x4_00AB_0.png", png())), null);
        assertTrue(new File(mods, "textures/tex1_4x4_00AB_0.png").isFile());

        GameImport.replaceRomfs(app, ID, SystemPicker.tree(folder(new File(picks, "romfs"),
                "data/a.bin", new byte[1])), null);
        assertTrue(new File(mods, "romfs/data/a.bin").isFile());
        // The static flag makes the next replacement merge into the existing mods, so a.bin from
        // the first RomFS stays beside the new files.
        GameImport.addToMods = true;
        // The pack's RomFS folder, capitalized, lands as romfs, and code.ips is kept at the top of
        // the mods folder.
        GameImport.replaceRomfs(app, ID, SystemPicker.tree(folder(new File(picks, ID),
                "RomFS/b.bin", new byte[1], "code.ips", new byte[5])), null);
        assertTrue(new File(mods, "romfs/data/a.bin").isFile());
        assertTrue(new File(mods, "romfs/b.bin").isFile());
        assertTrue(new File(mods, "code.ips").isFile());

        File code = folder(new File(picks, "code"), "title.so", titleSo(8, 4, false));
        // The replacement code has an older generation, is still accepted, and overwrites
        // code/title.so.
        GameImport.replaceCode(app, ID, SystemPicker.document(new File(code, "title.so")), null);
        assertArrayEquals(titleSo(8, 4, false), Files.readAllBytes(new File(version, "code/title.so").toPath()));
    }

    @Test
    public void replacementsThatDoNotFitAreRefused() throws Exception {
        // The install brings code.bps, so a code mod is already active before the refusals below.
        install(folder(new File(picks, "game"), "g.3ds", game(ID), "title.so", titleSo(),
                "code.bps", new byte[4]), true);
        File mods = GameImport.modsDir(GameImport.active(app, ID), ID);
        // The file is judged by its content, not its .png name, and the refusal leaves no textures
        // folder behind.
        refused("fake.png is not a PNG picture", () -> GameImport.replaceTextures(app, ID, SystemPicker.tree(
                folder(new File(picks, "pack"), "a/fake.png", new byte[40])), null));
        assertFalse(new File(mods, "textures").exists());
        refused("No PNG pictures", () -> GameImport.replaceTextures(app, ID, SystemPicker.tree(
                folder(new File(picks, "empty"), "a.txt", new byte[1])), null));
        // A plain file named romfs is not a RomFS folder, so the folder holds no mod.
        refused("No mod in this folder", () -> GameImport.replaceRomfs(app, ID, SystemPicker.tree(
                folder(new File(picks, "mod"), "romfs", new byte[1])), null));
        GameImport.addToMods = true;
        // While merging, a second code mod (code.ips) next to the installed code.bps is refused.
        refused("Only one code mod can be active", () -> GameImport.replaceRomfs(app, ID, SystemPicker.tree(
                folder(new File(picks, "mod2"), "code.ips", new byte[1])), null));
        refused("Expected an Android ARM64", () -> GameImport.replaceCode(app, ID, SystemPicker.document(
                new File(folder(new File(picks, "code"), "title.so", png()), "title.so")), null));
        // The refused code replacement left the installed title.so as it was.
        assertArrayEquals(titleSo(), Files.readAllBytes(new File(GameImport.active(app, ID), "code/title.so").toPath()));
    }

    @Test
    public void theTitleIsReadFromTheGameFileWhereverTheChannelStands() throws Exception {
        File rom = new File(app.getCacheDir(), "rom.cci");
        byte[] bytes = game("000400000009f100");
        Files.write(rom.toPath(), bytes);
        try (RandomAccessFile file = new RandomAccessFile(rom, "r")) {
            // The id written in lower case comes back in upper case, read through a file channel.
            assertEquals("000400000009F100", FrontendReference.read(file.getChannel()));
        }
        // A .cxi is the NCCH partition alone.
        Files.write(rom.toPath(), java.util.Arrays.copyOfRange(bytes, 0x200, 0x600));
        // Bytes 0x200 to 0x600 drop the container's first 0x200 bytes, and title still finds the
        // id in what remains.
        assertEquals("000400000009F100", GameImport.title(rom));
    }
}
