/*
 * Drives the pause menu that Back opens in Game and checks what its entries do. key sends a full
 * press and release, then runs the main looper. tap searches the topmost dialog's views
 * breadth-first and clicks the first list row that starts with the text, or the first TextView
 * whose text matches it exactly. menu combines the two. frames reads the frame count from a state
 * file, so the order of saves shows as growing counts. Quick state and slots are covered,
 * including the prompt for a state made with older game code, as are the entries that reach the
 * runtime or leave the game and settings saved for later or applied by a restart.
 */
package io.github.garreria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The classic pause menu, opened with Back, and what its entries do in the game. */
@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
    static void key(Game game, int code) {
        // Both halves of the press are dispatched, so a handler on either sees a complete key. The
        // idle runs what the key posted before the caller looks at the screen.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button, or the list row starting with, text in the dialog on top. */
    static void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        // views grows during the loop as children are appended below, which gives a breadth-first
        // walk without recursion.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ListView list) {
                for (int row = 0; row < list.getCount(); row++)
                    if (list.getItemAtPosition(row).toString().startsWith(text)) {
                        list.performItemClick(null, row, row);
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
            } else if (view instanceof TextView label && label.getText().toString().equals(text)) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (view instanceof ViewGroup group)
                for (int c = 0; c < group.getChildCount(); c++) views.add(group.getChildAt(c));
        }
        throw new AssertionError("No " + text + " on screen");
    }

    static void menu(Game game, String entry) {
        key(game, KeyEvent.KEYCODE_BACK);
        tap(entry);
    }

    static long frames(File state) throws Exception {
        String text = new String(Files.readAllBytes(state.toPath()));
        // (?s) lets . cross line breaks, so the whole text is replaced by the digits of the
        // "frames N" line; for example "...\nframes 1200\n..." gives 1200. Without such a line the
        // text stays whole and parseLong throws.
        return Long.parseLong(text.replaceFirst("(?s).*\nframes (\\d+)\n.*", "$1"));
    }

    @Test
    public void statesGoToTheQuickStateAndSlotsAndComeBack() throws Exception {
        Game game = InGame.start().get();
        File states = new File(game.getIntent().getStringExtra("data"), "states/" + InGame.ID);
        menu(game, "Save state");
        assertEquals("Quick state saved", ShadowToast.getTextOfLatestToast());
        long quick = frames(new File(states, "0.state"));
        menu(game, "Resume");
        // The game keeps running in real time, so slot 3 is saved after more frames than the quick
        // state.
        Thread.sleep(500);
        menu(game, "Save to slot…");
        // An unused slot's row reads "Empty" after three spaces.
        tap("Slot 3   Empty");
        assertEquals("Saved to slot 3", ShadowToast.getTextOfLatestToast());
        long later = frames(new File(states, "3.state"));
        assertTrue(quick + " then " + later, later > quick);

        menu(game, "Load state");
        tap("Load");
        assertEquals("Quick state loaded", ShadowToast.getTextOfLatestToast());
        menu(game, "Save to slot…");
        tap("Slot 4   Empty");
        // Loading the quick state set the frame count back, so slot 4 is saved below slot 3.
        assertTrue(frames(new File(states, "4.state")) < later);
        menu(game, "Load from slot…");
        ListView slots = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Two rows, the slots 3 and 4 saved above; the quick state is not listed among the slots.
        assertEquals(2, slots.getCount());
        tap("Slot 3");
        tap("Load");
        assertEquals("Loaded slot 3", ShadowToast.getTextOfLatestToast());

        // Once the game's code changes, a state made with the old one loads only when asked to.
        File code = new File(game.getIntent().getStringExtra("code"));
        // Setting the code file's modification time back by 60 s is enough for the quick state to
        // count as made with other files.
        code.setLastModified(code.lastModified() - 60_000);
        menu(game, "Load state");
        tap("Load");
        assertEquals("Quick state was saved with other game files", 
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tap("Load anyway");
        assertEquals("Quick state loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entriesReachTheGameAndRestartAndExitLeaveIt() throws Exception {
        ActivityController<Game> started = InGame.start();
        Game game = started.get();
        menu(game, "Swap screens");
        menu(game, "Recalibrate motion");
        List<String> said = new ArrayList<>();
        // Collects what the game logged under its tag, to check that the menu entries reached it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Garreria")) said.add(item.msg);
        assertTrue(said.toString(), said.contains("Screens swapped: bottom screen on top"));
        assertTrue(said.toString(), said.stream().anyMatch(line -> line.startsWith("Motion recalibrated")));

        menu(game, "Restart game");
        tap("Restart");
        Intent again = relaunched(started);
        assertEquals(InGame.ID, again.getStringExtra("game_id"));

        // The restarted game is a new activity, so a fresh one is started to test Exit.
        game = InGame.start(InGame.ID).get();
        menu(game, "Exit to library");
        tap("Exit");
        assertTrue(game.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Garreria").stream().anyMatch(item -> item.msg.equals("Game stopped")));
    }

    /** The finishing game is gone, and the Game it starts once destroyed. */
    static Intent relaunched(ActivityController<Game> started) {
        assertTrue(started.get().isFinishing());
        // The lifecycle is driven to destroy and the looper idled, so whatever the finishing game
        // starts is recorded before the next started activity is read.
        started.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Game.class.getName(), again.getComponent().getClassName());
        return again;
    }

    static void rename(String name) {
        ArrayList<View> found = new ArrayList<>();
        // The name field is found by its content description, not by its text.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Game name",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((EditText) found.get(0)).setText(name);
    }

    @Test
    public void settingsInTheGameSaveForTheNextStartOrRestartWithThem() throws Exception {
        ActivityController<Game> started = InGame.start();
        Game game = started.get();
        menu(game, "Settings…");
        rename("Later");
        tap("Save for next start");
        // The new name is stored for the next start, and the running game keeps going.
        assertEquals("Later", GameSettings.load(game, InGame.ID).name);
        assertFalse(game.isFinishing());

        menu(game, "Settings…");
        rename("Now");
        tap("Save & restart");
        Intent again = relaunched(started);
        // A restart passes the new name to the relaunched game in its intent.
        assertEquals("Now", again.getStringExtra("game_name"));
    }
}
