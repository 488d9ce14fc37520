/*
 * Checks what Game shows over the running game and how it answers: touch controls, the game's text
 * entry, a runtime error, saves imported for the next start, and a request for another game.
 * quickState saves through the pause menu and returns the quick state's text, where the runtime
 * records its input, so a test can check what reached the game. control looks for a view by
 * content description in every window and returns null until one exists, which lets tests wait for
 * the overlay. Tests that need settings or saves install the game first and start it afterwards.
 */
package io.github.garreria.android;

import static io.github.garreria.android.GameMenuTest.menu;
import static io.github.garreria.android.GameMenuTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the game screen shows over the game: touch controls, text entry, errors, another game. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static String quickState(Game game) throws Exception {
        menu(game, "Save state");
        return new String(Files.readAllBytes(new File(game.getIntent().getStringExtra("data"),
                "states/" + InGame.ID + "/0.state").toPath()));
    }

    /**
     * Every window root is searched, not only the activity's, so controls shown in another window
     * are found too.
     */
    static View control(String name) {
        ArrayList<View> found = new ArrayList<>();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews())
            window.findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void touchControlsPlayTheGameAndHideWhileAGamepadIsConnected() throws Exception {
        InGame.install(InGame.ID);
        GameSettings settings = GameSettings.load(app, InGame.ID);
        // Touch controls are switched on in the saved settings before the game starts, since they
        // are read at start.
        settings.values.put("touch_controls", true);
        settings.save(app);
        ActivityController<Game> started = InGame.start(InGame.ID);
        InGame.until(() -> control("Game button A") != null);
        assertTrue(control("Game button A").isShown());
        for (String button : new String[] {"Game button A", "Game button L3"})
            control(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The state text must hold exactly these touch and buttons lines.
        assertTrue(quickState(started.get()).contains("\ntouch 1 -1 -1\nbuttons 1024\n"));
        // The first game is destroyed before the gamepad is added, so the next start sees the
        // device from the beginning.
        started.pause().stop().destroy();

        // Registers a device whose only source is a gamepad in the shadowed InputManager.
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder().setId(7)
                .setName("Gamepad").setSources(InputDevice.SOURCE_GAMEPAD).build());
        InGame.start(InGame.ID);
        InGame.until(() -> control("Game button A") != null);
        // The controls are still created but not shown while the gamepad is connected.
        assertFalse(control("Game button A").isShown());
    }

    @Test
    public void theGamesTextEntryHandsTheTypedTextAndButtonBack() throws Exception {
        Game game = InGame.start().get();
        // The game asks for a name of at most 8 characters, as the runtime does.
        game.showKeyboard("Your name", "Robin", 8, "Cancel\nOK", false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your name", shadowOf(entry).getTitle().toString());
        // The text field is the view that holds focus in the dialog.
        EditText text = (EditText) entry.getWindow().getDecorView().findFocus();
        assertEquals("Robin", text.getText().toString());
        text.setText("Chrom the Exalt");
        tap("OK");
        // The typed text comes back cut to the 8-character limit, "Chrom th".
        assertTrue(quickState(game).contains("\ntext 1 Chrom th\n"));
    }

    @Test
    public void anErrorOfTheRuntimeStopsTheGameAndGoesBackToTheLibrary() throws Exception {
        InGame.install(InGame.ID);
        // The saves are held elsewhere, so the runtime can't take them at start.
        try (SaveArchive.Guard held = SaveArchive.lock(app.getFilesDir(), InGame.ID)) {
            Game game = InGame.start(InGame.ID).get();
            InGame.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Game stopped", shadowOf(error).getTitle().toString());
            // The dialog's message is the runtime's text followed by SaveArchive.IN_USE.
            assertEquals("Cannot open saves. " + SaveArchive.IN_USE, shadowOf(error).getMessage().toString());
            tap("Return to library");
            assertTrue(game.isFinishing());
        }
    }

    @Test
    public void savesImportedForTheNextStartAreTakenWhenTheGameStarts() throws Exception {
        InGame.install(InGame.ID);
        File files = app.getFilesDir(), save = new File(files, "savedata/" + InGame.ID + "/user/Chapter0");
        TestFiles.folder(save.getParentFile(), "Chapter0", new byte[] {1});
        // The current saves, with Chapter0 holding 1, are exported into the import draft, then
        // confirmed for the next start.
        try (java.io.OutputStream draft = Files.newOutputStream(SaveArchive.importDraft(files, InGame.ID))) {
            SaveArchive.exportZip(files, InGame.ID, draft);
        }
        SaveArchive.confirmImport(files, InGame.ID);
        // Overwriting the save with 2 afterwards shows that reading 1 after the start comes from
        // the import.
        Files.write(save.toPath(), new byte[] {2});
        InGame.start(InGame.ID);
        InGame.until(() -> "Saves imported. Your previous saves are kept as a recovery copy."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Files.readAllBytes(save.toPath())[0]);
    }

    @Test
    public void anotherGameAsksBeforeSwitching() throws Exception {
        ActivityController<Game> started = InGame.start();
        String other = "0004000000055D00";
        InGame.install(other);
        // An intent for the game already running opens no dialog.
        started.newIntent(GameLaunch.intent(app, InGame.ID));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        started.newIntent(GameLaunch.intent(app, other));
        assertEquals("Switch games?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tap("Switch");
        assertTrue(started.get().isFinishing());
        started.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The next activity started after the switch carries the other game's id.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(other, next.getStringExtra("game_id"));
    }
}
