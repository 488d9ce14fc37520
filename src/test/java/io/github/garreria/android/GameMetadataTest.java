/*
 * Checks how GameMetadata arrives at a display name. name reads the title from the icon in a
 * root's game/game.3ds, and romTitle reads it from a bare partition as well. clean collapses
 * whitespace, and choose picks between a file name, a second name and a fallback made from the id.
 */
package io.github.garreria.android;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A game's display name: read from its game file's icon, or made from a file name. */
public class GameMetadataTest {
    static final String ID = "0004000000055D00";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void nameComesFromTheIconInAContainerOrABarePartition() throws Exception {
        File game = folder.newFolder("game");
        // The icon's title holds a double space and a tab, which come back as single spaces.
        byte[] container = TestFiles.game(ID, "Fire  Emblem\tTest");
        Files.write(new File(game, "game.3ds").toPath(), container);
        assertEquals("Fire Emblem Test", GameMetadata.name(folder.getRoot(), ID));

        // Dropping the container's first 0x200 bytes leaves the bare partition, and the same title
        // is still read from it.
        Files.write(new File(game, "game.3ds").toPath(), Arrays.copyOfRange(container, 0x200, container.length));
        assertEquals("Fire Emblem Test", GameMetadata.romTitle(new File(game, "game.3ds")));
    }

    @Test
    public void cleaningCollapsesSpacesOnceAndForAll() {
        assertEquals("Some Game", GameMetadata.clean(" Some \n\t Game "));
        assertEquals("Some Game", GameMetadata.clean(GameMetadata.clean("Some  Game")));
        // Underscores become spaces. "rom_1" gives "Game" plus the id's last six characters. A
        // generic "game.CXI" yields the second argument. A meaningful file name wins over it,
        // without its extension.
        assertEquals("Some Game", GameMetadata.choose("Some__Game", "", ID));
        assertEquals("Game 055D00", GameMetadata.choose("rom_1", "", ID));
        assertEquals("Radiant Dawn 3D", GameMetadata.choose("game.CXI", "Radiant Dawn 3D", ID));
        assertEquals("Some Quest", GameMetadata.choose("Some Quest.3ds", "Folder", ID));
    }
}
