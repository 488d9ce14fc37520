/*
 * Tests the Mods / textures page of the in-game drawer by starting a game, opening the drawer and
 * tapping through imports as a user would. Archives are built in memory: ZIPs come from the shared
 * test helper, and sevenZip writes an uncompressed 7z with a hand-built header. Each test picks a
 * file or folder with the picker stub, waits for the expected toast or dialog, then checks files
 * under the game's mods folder or its stored settings.
 */
package io.github.garreria.android;

import static io.github.garreria.android.Drawer.button;
import static io.github.garreria.android.Drawer.file;
import static io.github.garreria.android.Drawer.key;
import static io.github.garreria.android.Drawer.pick;
import static io.github.garreria.android.Drawer.picks;
import static io.github.garreria.android.Drawer.shows;
import static io.github.garreria.android.Drawer.tap;
import static io.github.garreria.android.Drawer.toast;
import static io.github.garreria.android.Drawer.until;
import static io.github.garreria.android.InGame.ID;
import static io.github.garreria.android.TestFiles.folder;
import static io.github.garreria.android.TestFiles.png;
import static io.github.garreria.android.TestFiles.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's Mods / textures page: imports from ZIP, 7z and folders, and what it manages. */
@RunWith(RobolectricTestRunner.class)
public class ExaltDrawerImportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Game game;
    private File mods;

    @Before
    public void openModsPage() throws Exception {
        game = InGame.start().get();
        mods = GameImport.modsDir(GameImport.active(app, ID), ID);
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        tap("Mods / textures");
    }

    @Test
    public void modsComeFromAZipA7zAndAFolderAndGoLiveOnApplyAndRestart() throws Exception {
        // These files are already in the mods folder before any import, to show that applying
        // keeps them.
        folder(mods, "romfs_ext/e.bin", new byte[]{4}, "code.ips", new byte[5]);  // loose, from before
        tap("Import from ZIP");
        pick(game, file("Feet.zip", zip("romfs/a.bin", new byte[]{1})), "Mod “Feet” imported (1 files).");
        tap("Import from ZIP");
        // The 7z holds a folder entry, with null as its bytes, and one file inside that folder.
        pick(game, file("Naga.7z", sevenZip("Naga/", null, "Naga/romfs/b.bin", new byte[]{2})),
                "Mod “Naga” imported (1 files).");
        tap("Import from folder");
        pick(game, folder(picks("Extra"), "romfs/c.bin", new byte[]{3}), "Mod “Extra” imported (1 files).");
        tap("Extra");                                     // its box: off
        tap("Remove a mod");
        tap("Naga");
        assertEquals("Removed Naga.", toast());
        tap("‹  Mods / textures");
        // Applying finishes the game. Afterwards the enabled ZIP mod's file is present, the
        // removed and disabled mods' files are not, and the loose files are kept, with the IPS
        // patch moved under ips.
        tap("Apply and restart");
        InGame.until(game::isFinishing);
        assertTrue(new File(mods, "romfs/a.bin").isFile());
        assertFalse(new File(mods, "romfs/b.bin").exists() || new File(mods, "romfs/c.bin").exists());
        assertTrue(new File(mods, "romfs_ext/e.bin").isFile() && new File(mods, "ips/02-Imported mods-code.ips").isFile());
        assertEquals(3, Exalt.list(app, ID).size());
    }

    @Test
    public void texturePacksAskBeforeReplacingPicturesAndCanBeRemoved() throws Exception {
        // Same bytes as png() but with the last byte flipped, so this picture differs in content
        // under the same name.
        byte[] other = Files.readAllBytes(file("x", png()).toPath());
        other[other.length - 1] ^= 1;
        tap("Import from ZIP");
        pick(game, file("Pack.zip", zip("Pack/tex1_4x4_00AB_0.png", png())), "Texture pack imported (1 pictures).");
        tap("Import from ZIP");
        // Pack2 clashes on one picture and adds a new one, so the replace prompt shows. Skip keeps
        // the installed picture, as the check below shows.
        pick(game, file("Pack2.zip", zip("Pack2/tex1_4x4_00AB_0.png", other, "Pack2/tex1_4x4_00CD_0.png", png())),
                "Some pictures are already installed");
        button(AlertDialog.BUTTON_NEUTRAL);               // Skip
        until("Added");
        File picture = new File(mods, "textures/tex1_4x4_00AB_0.png");
        assertArrayEquals(png(), Files.readAllBytes(picture.toPath()));
        tap("Import from ZIP");
        pick(game, file("Pack2.zip", zip("Pack2/tex1_4x4_00AB_0.png", other)), "Some pictures are already installed");
        // This time only the clashing picture is offered, and Overwrite replaces it with the
        // changed bytes.
        button(AlertDialog.BUTTON_POSITIVE);              // Overwrite
        until("Added 1 pictures to the texture pack (1 replaced");
        assertArrayEquals(other, Files.readAllBytes(picture.toPath()));
        assertTrue(GameSettings.load(app, ID).textures);
        tap("Remove texture pack");
        button(AlertDialog.BUTTON_POSITIVE);
        until("Texture pack removed.");
        assertFalse(new File(mods, "textures").exists() || GameSettings.load(app, ID).textures);
    }

    @Test
    public void hdMoviesComeFromAPackOrTheUsersVideoAndCanBeRemoved() throws Exception {
        byte[] index = "{\"canvas\":[512,256],\"picture\":[400,240],\"movies\":[{\"name\":\"op\",\"frames\":1,\"hd\":[]}]}"
                .getBytes(StandardCharsets.UTF_8);
        tap("Import from ZIP");
        pick(game, file("Movies.7z", sevenZip("movies/movies.json", index, "movies/op.thumbs", new byte[240])),
                "HD movies imported (2 files).");
        tap("HD movies from your video");
        // The raw video holds two coded sequences with five frames in all, which the toast reports
        // as two movies.
        pick(game, file("rip.h264", video()), "HD movies imported. Found 2 movies (5 frames) in the video.");
        Exalt.checkMovies(new File(mods, "movies"));
        assertTrue(new File(mods, "movies/movie02.h264").isFile());
        tap("Remove HD movies");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("HD movies removed.", toast());
        assertFalse(new File(mods, "movies").exists());
    }

    @Test
    public void aDriverZipIsInstalledAndChosen() throws Exception {
        tap("‹  Mods / textures");
        tap("GPU driver");
        tap("Import driver ZIP");
        // The driver ZIP carries a meta.json naming the driver, its version and its library file,
        // plus that library. The row label below is built from the name and version.
        pick(game, file("Turnip.zip", zip("meta.json", ("{\"name\":\"Turnip\",\"driverVersion\":\"24.1\","
                + "\"libraryName\":\"vulkan.ad07xx.so\"}").getBytes(StandardCharsets.UTF_8), "vulkan.ad07xx.so",
                new byte[64])), "Driver imported and selected.");
        assertTrue(GameSettings.load(app, ID).flag("custom_driver"));
        tap("Driver: Turnip 24.1");
        tap("System driver");
        assertTrue(shows("Driver: System driver"));
        assertFalse(GameSettings.load(app, ID).flag("custom_driver"));
    }

    @Test
    public void sevenZipArchivesStayInsideTheirFolder() throws Exception {
        tap("Import from ZIP");
        // An entry whose path climbs out with .. makes the import fail, and the page then reports
        // problems.
        pick(game, file("Bad.7z", sevenZip("../romfs/a.bin", new byte[1])), "Import failed: The archive holds a path outside its folder");
        assertTrue(shows("Import finished with problems"));
    }

    /** Two coded sequences of H.264: key frame + 2 frames then an end of sequence; key frame + frame. */
    private static byte[] video() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] parameters = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, 0x40};
        byte[] key = {0, 0, 1, 0x65, (byte) 0x88, 1, 2, 3}, frame = {0, 0, 1, 0x41, (byte) 0x9A, 4, 5};
        // Each sequence starts with the same parameter sets before its key frame; the
        // end-of-sequence unit separates the two.
        for (byte[] part : new byte[][]{parameters, key, frame, frame, {0, 0, 1, 0x0B}, parameters, key, frame})
            out.writeBytes(part);
        return out.toByteArray();
    }

    /** A 7z archive, stored, of name, bytes...; a name ending in / is a folder. */
    static byte[] sevenZip(Object... entries) {
        ByteArrayOutputStream data = new ByteArrayOutputStream(), sizes = new ByteArrayOutputStream(),
                names = new ByteArrayOutputStream(), header = new ByteArrayOutputStream();
        int count = entries.length / 2, streams = 0;
        // One bit per entry, highest bit first, marks folders. For example, entry 0 sets 0x80 of
        // byte 0 and entry 9 sets 0x40 of byte 1; nine entries need (9 + 7) / 8 = 2 bytes.
        byte[] folders = new byte[(count + 7) / 8];
        for (int i = 0; i < count; i++) {
            String name = (String) entries[2 * i];
            names.writeBytes((name.replaceAll("/$", "") + "\0").getBytes(StandardCharsets.UTF_16LE));
            if (name.endsWith("/")) folders[i / 8] |= (byte) (0x80 >> (i % 8));
            else {
                // A size is written only from the second file on, so a one-file archive has an
                // empty size list.
                if (streams++ > 0) number(sizes, data.size());
                data.writeBytes((byte[]) entries[2 * i + 1]);
            }
        }
        // Header: pack info, one folder with the Copy coder, its substreams, then the files' names.
        header.writeBytes(new byte[]{1, 4, 6, 0, 1, 9});
        number(header, data.size());
        header.writeBytes(new byte[]{0, 7, 11, 1, 0, 1, 1, 0, 12});
        number(header, data.size());
        header.writeBytes(new byte[]{0, 8, 13});
        number(header, streams);
        header.write(9);
        header.writeBytes(sizes.toByteArray());
        header.writeBytes(new byte[]{0, 0, 5});
        number(header, count);
        header.write(14);
        number(header, folders.length);
        header.writeBytes(folders);
        header.write(17);
        // The names' length counts one more byte for the zero written just before them.
        number(header, names.size() + 1);
        header.write(0);
        header.writeBytes(names.toByteArray());
        header.writeBytes(new byte[]{0, 0});
        // Start header of 32 little-endian bytes: signature and version, a CRC slot left as 0,
        // then the header's offset, size and CRC.
        ByteBuffer start = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        // The header's offset counts from the end of these 32 bytes. It equals the data's length
        // because the header is written straight after the data.
        start.put(new byte[]{'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C, 0, 4}).putInt(0).putLong(data.size())
                .putLong(header.size()).putInt(crc(header.toByteArray(), 0, header.size()));
        // Fills the slot at offset 8 with the CRC of the 20 bytes after it, which must already be
        // complete.
        start.putInt(8, crc(start.array(), 12, 20));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(start.array());
        out.writeBytes(data.toByteArray());
        out.writeBytes(header.toByteArray());
        return out.toByteArray();
    }

    private static int crc(byte[] bytes, int at, int length) {
        CRC32 crc = new CRC32();
        crc.update(bytes, at, length);
        return (int) crc.getValue();
    }

    /** 7z's variable-length number: as many leading 1 bits in the first byte as bytes follow. */
    private static void number(ByteArrayOutputStream out, long value) {
        // more counts the bytes that follow the first: the value must fit in 7 × (more + 1) bits,
        // with at most 8 extra bytes.
        int more = 0;
        while (more < 8 && value >= 1L << (7 * (more + 1))) more++;
        // The first byte holds more leading 1 bits and the value's high bits below them. For 300:
        // more = 1, the first byte is 0x80 | (300 >>> 8) = 0x81, then the low byte 0x2C follows,
        // which decodes to 256 + 44.
        out.write((0xFF00 >> more) & 0xFF | (more == 8 ? 0 : (int) (value >>> (8 * more))));
        for (int i = 0; i < more; i++) out.write((int) (value >>> (8 * i)));
    }
}
