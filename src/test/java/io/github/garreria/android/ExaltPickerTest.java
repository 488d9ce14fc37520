/*
 * Exercises GamePicker under Robolectric. It covers browsing games by keys and taps, the battery
 * text, and pinning a launcher icon. It also covers playing with warm-up, starting the current
 * game at once, art and details on a second display, moving a game between internal storage and a
 * microSD card, and the diagnostics question. Games are installed ready-made through ExaltScreens,
 * and picker() builds a fresh picker for each case. started() consumes the next launched activity
 * to tell which game, if any, was started. Consent is answered before each test, and only the
 * diagnostics test clears that answer again.
 */
package io.github.garreria.android;

import static io.github.garreria.android.ExaltScreens.AWAKENING;
import static io.github.garreria.android.ExaltScreens.ECHOES;
import static io.github.garreria.android.ExaltScreens.find;
import static io.github.garreria.android.ExaltScreens.install;
import static io.github.garreria.android.ExaltScreens.key;
import static io.github.garreria.android.ExaltScreens.press;
import static io.github.garreria.android.ExaltScreens.shows;
import static io.github.garreria.android.ExaltScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** The Exalt build's start, GamePicker: browsing, playing, starting at once, and its shelf's art. */
@RunWith(RobolectricTestRunner.class)
public class ExaltPickerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test: a stored "no" keeps the diagnostics dialog from appearing and
     * holding back the start of a game.
     */
    @Before
    public void answered() {
        ExaltTelemetry.setConsent(app, false);
    }

    private GamePicker picker(Intent intent) {
        return Robolectric.buildActivity(GamePicker.class, intent.setClass(app, GamePicker.class)).setup().get();
    }

    /** The game the picker started, or null. */
    private String started() {
        // Each call consumes one recorded start, so a second call after a single launch returns
        // null.
        Intent next = shadowOf(app).getNextStartedActivity();
        // Any start the picker makes must be the Game activity; the game id comes from its game_id
        // extra.
        assertTrue(next == null || next.getComponent().getClassName().endsWith(".Game"));
        return next == null ? null : next.getStringExtra("game_id");
    }

    @Test
    public void keysAndTapsBrowseTheGamesAndTheStatusBarFollows() throws Exception {
        install(AWAKENING);
        install(ECHOES);
        // Level 9 on a scale of 20 gives 9 / 20 = 45%, the figure the status bar must show.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 20));
        GamePicker picker = picker(new Intent());
        assertTrue(shows(picker, "45%"));
        assertTrue(shows(picker, "Play"));
        // DPAD_RIGHT and R1 each step along the strip, and the texts checked tell which entry is
        // selected.
        key(picker, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(shows(picker, "Set up Fire Emblem Awakening"));
        key(picker, KeyEvent.KEYCODE_BUTTON_R1);
        assertTrue(shows(picker, "Fire Emblem Echoes: Shadows of Valentia"));
        // A tap on the strip's left neighbour goes back one game.
        ViewGroup strip = (ViewGroup) find(picker, "Awakening").getParent().getParent();
        strip.getChildAt(0).performClick();
        assertTrue(shows(picker, "Set up Fire Emblem Awakening"));
        key(picker, KeyEvent.KEYCODE_DPAD_LEFT);

        // Down and A add the game's icon to the launcher; a second time it is already there.
        key(picker, KeyEvent.KEYCODE_DPAD_DOWN);
        key(picker, KeyEvent.KEYCODE_BUTTON_A);
        // The pinned shortcut's id is "game-" plus the game id, and it is first in the list
        // because none was pinned before.
        assertEquals("game-" + AWAKENING,
                app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
        press(picker, "Add icon to launcher");
        assertTrue(shows(picker, "already has an icon on the home screen"));
        // Neither the pin nor the repeated press started a game.
        assertNull(started());
        key(picker, KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void playSeatsTheCartWarmsTheGameUpAndStartsIt() throws Exception {
        install(AWAKENING);
        install(ECHOES);
        GamePicker picker = picker(new Intent());
        // The clock is read before the key, so the 1200 ms bound covers everything from the press
        // to the launch.
        long pressed = SystemClock.uptimeMillis();
        key(picker, KeyEvent.KEYCODE_BUTTON_A);
        // The game is readied while the cart goes in, and starts once both are done: before the seat timeout.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(SystemClock.uptimeMillis() - pressed < 1200);
        assertEquals(AWAKENING, started());
        // The warm-up service start is recorded alongside the activity start.
        assertEquals(GameWarmup.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(picker.isFinishing());
        // Playing also records the game as the current one.
        assertEquals(AWAKENING, EmblemGames.current(app));
    }

    @Test
    public void theCurrentGameStartsAtOnceUnlessThePickerIsAskedFor() throws Exception {
        install(ECHOES);
        // The only game starts at once; asked to choose, the picker shows.
        assertTrue(picker(new Intent()).isFinishing());
        assertEquals(ECHOES, started());
        GamePicker picker = picker(new Intent().putExtra(GamePicker.EXTRA_CHOOSE, true));
        assertNull(started());
        press(picker, "Automatically start the last game on boot");
        assertTrue(EmblemGames.autoStart(app));

        // With two games, auto-start starts the current one, and a launcher icon its own game.
        install(AWAKENING);
        // setCurrent decides which of the two games auto-start launches.
        EmblemGames.setCurrent(app, ECHOES);
        picker(new Intent());
        assertEquals(ECHOES, started());
        // EXTRA_LAUNCH wins over EXTRA_CHOOSE: the named game starts even though choosing was
        // asked for.
        picker(new Intent().putExtra(GamePicker.EXTRA_LAUNCH, AWAKENING).putExtra(GamePicker.EXTRA_CHOOSE, true));
        assertEquals(AWAKENING, started());
        EmblemGames.setAutoStart(app, false);
        // With auto-start off and no launch extra, the picker stays open and starts nothing.
        assertFalse(picker(new Intent()).isFinishing());
        assertNull(started());
    }

    @Test
    public void theGamesArtAndDetailsShowOnBothScreens() throws Exception {
        install(AWAKENING);
        // A device model and a second display are set before the picker is built; the details are
        // then looked for in the latest dialog's window.
        ShadowBuild.setModel("Retroid Pocket Duo");
        ShadowDisplayManager.addDisplay("w400dp-h300dp");
        GamePicker picker = picker(new Intent().putExtra(GamePicker.EXTRA_CHOOSE, true));
        // The art is read from the game file in the background; the details go to the second screen.
        until(() -> CartArt.extracted(app, AWAKENING) && Backdrop.current(app, AWAKENING) && shows(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Title " + AWAKENING));
        View second = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shows(second, "CTR-TEST"));
        assertTrue(shows(second, "A  Play"));
        // The strip shows the game's logo in place of its name.
        ViewGroup strip = (ViewGroup) ((ViewGroup) find(picker, "Play").getParent()).getChildAt(0);
        ImageView logo = (ImageView) ((ViewGroup) strip.getChildAt(1)).getChildAt(0);
        assertEquals(256, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aGameMovesToTheCardAndBackAndStopLeavesItWhereItWas() throws Exception {
        install(AWAKENING);
        ExaltScreens.card();
        File dlc = new File(GameImport.active(app, AWAKENING), "dlc/dlc.cia");
        TestFiles.folder(dlc.getParentFile(), "dlc.cia", new byte[]{7});
        File padding = new File(GameImport.active(app, AWAKENING), "game/padding.bin");
        try (RandomAccessFile file = new RandomAccessFile(padding, "rw")) {
            // setLength grows the file to 512 << 20 bytes, that is 512 MiB, without writing data,
            // which makes the first copy long enough to be stopped midway.
            file.setLength(512L << 20);
        }
        GamePicker picker = picker(new Intent().putExtra(GamePicker.EXTRA_CHOOSE, true));
        move(picker, "Move to microSD card", "Copying");
        press(picker, "Stop");
        until(() -> shows(picker, "Stopped. The game's files are where they were."));
        // After Stop the game still counts as internal.
        assertEquals(GameStorage.Place.INTERNAL, GameStorage.place(app, AWAKENING));

        // Without the padding file the move can finish.
        assertTrue(padding.delete());
        move(picker, "Move to microSD card", "Moved to the microSD card.");
        assertEquals(GameStorage.Place.CARD, GameStorage.place(app, AWAKENING));
        // The DLC moves as a part of its own; the game's folder stays where it is.
        assertTrue(Files.isSymbolicLink(dlc.getParentFile().toPath()) && dlc.isFile());
        assertTrue(Files.isDirectory(GameImport.active(app, AWAKENING).toPath(), LinkOption.NOFOLLOW_LINKS));
        move(picker, "Move to Internal Storage", "Moved to internal storage.");
        assertEquals(GameStorage.Place.INTERNAL, GameStorage.place(app, AWAKENING));
        // Moving back replaces the link with a real folder and keeps the file.
        assertTrue(!Files.isSymbolicLink(dlc.getParentFile().toPath()) && dlc.isFile());
    }

    /** Asks for a move, confirms it once measured, and waits for the text. */
    private static void move(GamePicker picker, String row, String then) throws Exception {
        // The first press measures the move and shows a "Moves …" summary; a second press on the
        // same row confirms it.
        press(picker, row);
        until(() -> shows(picker, "Moves "));
        press(picker, row);
        until(() -> shows(picker, then));
    }

    @Test
    public void diagnosticsAreAskedAboutOnceAndTheGameStartsAfterTheAnswer() throws Exception {
        // Removing the stored answer makes the question show again on this start.
        Exalt.prefs(app).edit().remove("telemetry").commit();
        install(AWAKENING);
        GamePicker picker = picker(new Intent());
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertNull(started());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled after the click so the work it posts runs before consent and the
        // start are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, ExaltTelemetry.consent(app));
        assertEquals(AWAKENING, started());
        assertTrue(picker.isFinishing());
        picker(new Intent().putExtra(GamePicker.EXTRA_CHOOSE, true));
        // A picker opened after the answer shows no new dialog, since the latest one is still the
        // question.
        assertEquals(question, ShadowDialog.getLatestDialog());
    }
}
