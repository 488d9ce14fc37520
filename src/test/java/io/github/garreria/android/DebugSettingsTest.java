/*
 * Drives the debug broadcast receiver as adb would, sending ordered broadcasts with string and
 * boolean extras and reading back a result code and data. Each test starts from a game installed
 * out of a picked folder. The tests then list, read and set its settings, or move saves, movies
 * and packs through its transfer folder under the external app files.
 */
package io.github.garreria.android;

import static io.github.garreria.android.TestFiles.folder;
import static io.github.garreria.android.TestFiles.game;
import static io.github.garreria.android.TestFiles.png;
import static io.github.garreria.android.TestFiles.titleSo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import io.github.garreria.stubs.SystemPicker;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The adb broadcasts, sent as `am broadcast -n PACKAGE/.DebugSettings --es game ID ...` sends them. */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingsTest {
    static final String ID = GameImportTest.ID;
    private final Application app = RuntimeEnvironment.getApplication();
    /** An H.264 stream of one key frame and one more frame. */
    static final byte[] VIDEO = {0, 0, 0, 1, 0x65, (byte) 0x88, 0, 0, 0, 1, 0x41, (byte) 0x9a};
    /**
     * Per-game transfer folder, set anew before each test, which transfer out fills and which
     * transfer, textureimport and hdimport read from.
     */
    private File transfer;

    @Before
    public void setUp() throws Exception {
        // Installs the game from a folder holding game.3ds and title.so, so every broadcast below
        // has a known game to act on.
        GameImport.install(app, SystemPicker.tree(folder(new File(Environment.getExternalStorageDirectory(),
                "picked"), "game.3ds", game(ID), "title.so", titleSo())));
        transfer = new File(app.getExternalFilesDir(null), "transfer/" + ID);
    }

    /** The answer of the ordered broadcast: its result code, a space and its data. */
    private String send(Object... extras) {
        Intent intent = new Intent().setComponent(new ComponentName(app.getPackageName(),
                DebugSettings.class.getName()));
        // Extras come in name, value pairs. A Boolean value goes in as a boolean extra and
        // anything else is cast to String, so an odd count or another type fails here.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) intent.putExtra((String) extras[i], (boolean) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // A one-element array lets the anonymous receiver hand its answer back; it stays null if
        // no result arrives.
        String[] answer = {null};
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent result) {
                answer[0] = getResultCode() + " " + getResultData();
            }
        }, null, -1, null, null);
        // Robolectric delivers the broadcast and runs the final receiver only when the main looper
        // is idled, so without this the answer would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void gamesAreListedReadAndSet() {
        assertTrue(send("list", true).startsWith("0 [{\"id\":\"" + ID + "\",\"name\":"));
        assertTrue(send("game", ID).startsWith("0 {\"resolution\":1,"));
        // Setting merges the given keys into the stored settings and replies with the whole
        // result.
        assertTrue(send("game", ID, "set", "{\"resolution\":2,\"textures\":false}")
                .startsWith("0 {\"resolution\":2,\"textures\":false,"));
        // The game ID matches without regard to case.
        assertTrue(send("game", ID.toLowerCase()).startsWith("0 {\"resolution\":2,\"textures\":false,"));
        send("game", ID, "set", "{\"language\":2,\"deadzone\":0.25}");
        String stored = send("game", ID);
        assertTrue(stored, stored.contains("\"language\":2,") && stored.contains("\"deadzone\":0.25"));
        // A resolution outside 1 to 4 is refused with code 1, and an ID naming no installed game
        // yields code 2.
        assertEquals("1 resolution must be an integer 1-4", send("game", ID, "set", "{\"resolution\":5}"));
        assertEquals("2 Unknown game 0004000000055D00", send("game", "0004000000055D00", "set", "{}"));
    }

    @Test
    public void savesAndMoviesTransferAndPacksImport() throws Exception {
        File user = folder(new File(app.getFilesDir(), "savedata/" + ID + "/user"), "main", new byte[]{1});
        // Transfer out copies the game's save folder into the transfer folder and replies with
        // that folder's path.
        assertEquals("0 {\"transfer\":\"out\",\"path\":\"" + transfer + "\"}", send("game", ID, "transfer", "out"));
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(transfer, "user/main").toPath()));
        // Replaces the exported save and adds a movie index, a texture pack and a raw video for
        // the in, movies and import commands to pick up.
        folder(transfer, "user/main", new byte[]{2}, "movies/movies.json", new byte[]{'{', '}'},
                "pack/ui/tex1_4x4_00AB_0.png", png(), "video.h264", VIDEO);
        assertTrue(send("game", ID, "transfer", "in").startsWith("0 "));
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(new File(user, "main").toPath()));
        assertTrue(send("game", ID, "transfer", "movies").startsWith("0 "));
        File mods = GameImport.modsDir(GameImport.active(app, ID), ID);
        assertTrue(new File(mods, "movies/movies.json").isFile());

        assertEquals("0 {\"textureimport\":\"" + new File(transfer, "pack") + "\"}",
                send("game", ID, "textureimport", "pack"));
        assertEquals("0 {\"hdimport\":\"" + new File(transfer, "video.h264") + "\"}",
                send("game", ID, "hdimport", "../video.h264"));
        // Texture and HD imports finish on background threads whose names start with exalt-.
        // Joining them lets the checks below see their files.
        for (Thread worker : Thread.getAllStackTraces().keySet())
            if (worker.getName().startsWith("exalt-")) worker.join();
        assertTrue(new File(mods, "textures/ui/tex1_4x4_00AB_0.png").isFile());
        assertTrue(new File(mods, "movies/movie01.h264").isFile());
        assertEquals("1 transfer must be out, in or movies", send("game", ID, "transfer", "up"));
    }
}
