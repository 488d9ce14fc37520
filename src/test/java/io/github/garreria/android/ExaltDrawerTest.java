/*
 * Tests the drawer that opens over a running game, each test starting a fresh game and driving it
 * with keys, swipes and taps. Whether the game runs is judged by reading the native frame counter
 * twice. Leaving the game is checked by destroying the finished activity and reading the next
 * activity it started. The tests cover opening and pausing, state slots, save export and import,
 * live and restart-needing options, the diagnostic log and the exits to the picker, setup and
 * quit.
 */
package io.github.garreria.android;

import static io.github.garreria.android.Drawer.button;
import static io.github.garreria.android.Drawer.file;
import static io.github.garreria.android.Drawer.key;
import static io.github.garreria.android.Drawer.picks;
import static io.github.garreria.android.Drawer.shows;
import static io.github.garreria.android.Drawer.tap;
import static io.github.garreria.android.Drawer.top;
import static io.github.garreria.android.Drawer.until;
import static io.github.garreria.android.InGame.ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.garreria.stubs.SystemPicker;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The drawer over the game: opening and closing it, states, saves, options and leaving the game. */
@RunWith(RobolectricTestRunner.class)
public class ExaltDrawerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Game> controller;
    private Game game;

    @Before
    public void play() throws Exception {
        controller = InGame.start();
        game = controller.get();
    }

    /** How many frames the runtime has run. */
    private int frames() throws Exception {
        // Calls the game's private native nativeFrameTimes through reflection with a 256-int
        // buffer, and takes its int result as the count of frames run.
        Method times = Game.class.getDeclaredMethod("nativeFrameTimes", int[].class);
        times.setAccessible(true);
        return (int) times.invoke(game, (Object) new int[256]);
    }

    private boolean running() throws Exception {
        int before = frames();
        // The game counts as running when the frame count grew over 100 ms; a paused game leaves
        // the count unchanged.
        Thread.sleep(100);
        return frames() > before;
    }

    /** The system ends the finished game; the activity it started next. */
    private Intent next() {
        assertTrue(game.isFinishing());
        // Drives the finished activity through pause, stop and destroy, then idles the main looper
        // so any start it made is recorded.
        controller.pause().stop().destroy();
        Drawer.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Touch down at x = from, move to x = to, then end with the given action, which is UP or
     * CANCEL here; y moves by only 10.
     */
    private void swipe(View view, float from, float to, int end) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, 310, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, end, to, 310, 0));
        Drawer.idle();
    }

    @Test
    public void keysBackAndAnEdgeSwipeOpenAndCloseTheDrawerAndItPausesTheGame() throws Exception {
        assertTrue(running());
        // The menu key opens the drawer and pauses the game; B closes it and the game runs again.
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        assertTrue(shows("Resume"));
        assertFalse(running());
        key(game, KeyEvent.KEYCODE_BUTTON_B);
        InGame.until(() -> top() == null);
        assertTrue(running());
        // With no dialog showing, Back goes to the game and opens the drawer.
        key(game, KeyEvent.KEYCODE_BACK);
        tap("Mods / textures");
        key(game, KeyEvent.KEYCODE_BACK);                 // back to the front page
        assertTrue(shows("Resume"));
        // Both swipes start at the left edge, x = 2. Only the one that travels to 600 and ends
        // with UP closes the drawer.
        swipe(top().getWindow().getDecorView(), 2, 2, MotionEvent.ACTION_CANCEL);  // cancelled before any travel
        assertTrue(shows("Resume"));
        swipe(top().getWindow().getDecorView(), 2, 600, MotionEvent.ACTION_UP);
        InGame.until(() -> top() == null);
        key(game, KeyEvent.KEYCODE_BACK);                 // the swipe's own back: swallowed
        assertTrue(top() == null);
        // Advances the main looper's clock by a second before the next key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The right thumb button opens the drawer too.
        key(game, KeyEvent.KEYCODE_BUTTON_THUMBR);
        tap("Resume");
        InGame.until(() -> top() == null);
        assertTrue(running());
    }

    @Test
    public void statesAreSavedAndLoadedQuickOrInASlot() throws Exception {
        // States live under the path the game's intent passes as data. Quick save writes slot 0,
        // and slot 3 writes 3.state.
        File states = new File(game.getIntent().getStringExtra("data"), "states/" + ID);
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        tap("Quick Save");
        until("Quick state saved");
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        tap("Quick Load");
        // Loading asks for confirmation first.
        button(AlertDialog.BUTTON_POSITIVE);
        until("Quick state loaded");
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        tap("Save to slot");
        tap("Slot 3   Empty");
        until("Saved to slot 3");
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        tap("Load from slot");
        tap("Slot 3");
        button(AlertDialog.BUTTON_POSITIVE);
        until("Loaded slot 3");
        assertTrue(new File(states, "0.state").isFile() && new File(states, "3.state").isFile());
        InGame.until(() -> top() == null);
        assertTrue(running());
    }

    @Test
    public void savesAreExportedToAZipAndImportedFromItAtTheNextStart() throws Exception {
        File save = new File(game.getFilesDir(), "savedata/" + ID + "/user/main");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), new byte[]{1});
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        tap("Export saves");
        picks("Backups").mkdirs();
        // Export writes a saves ZIP into the picked Backups folder. The save is then changed to 2
        // so the import's effect shows.
        SystemPicker.pick(game, picks("Backups"));
        until("Saves exported.");
        Files.write(save.toPath(), new byte[]{2});
        tap("Import saves");
        SystemPicker.pick(game, new File(picks("Backups"), "EmblemDS-saves.zip"));
        until("Import saves?");
        button(AlertDialog.BUTTON_POSITIVE);
        // Confirming the import finishes the game and starts Game again. Building that activity
        // from the intent is what applies the import, bringing the save back to 1.
        Intent again = next();
        assertEquals(Game.class.getName(), again.getComponent().getClassName());
        controller = Robolectric.buildActivity(Game.class, again).setup();
        until("Saves imported.");
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(save.toPath()));
    }

    @Test
    public void thePerformanceMonitorAndDeviceHudApplyLive() throws Exception {
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        View label = Drawer.find(top().getWindow().getDecorView(), "Performance monitor: Off");
        ViewGroup page = (ViewGroup) label.getParent();
        // Focuses the control placed just after the Performance monitor label; two presses of
        // right move the level from Off to 2, FPS + frame time.
        page.getChildAt(page.indexOfChild(label) + 1).requestFocus();
        key(game, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(game, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(shows("Performance monitor: FPS + frame time"));
        assertEquals(2, Exalt.perfLevel(app));
        View gauge = null, hud = null;
        // Looks among the window manager's views for the PerfOverlay gauge and for a plain
        // monospace TextView, which is taken as the device HUD.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (view instanceof PerfOverlay) gauge = view;
            if (view.getClass() == TextView.class && ((TextView) view).getTypeface() == Typeface.MONOSPACE) hud = view;
        }
        assertEquals(2, ((PerfOverlay) gauge).level());
        assertTrue(gauge.isShown());
        View time = hud;
        InGame.until(time::isShown);                      // one screen: the device HUD is the time, top right
        tap("Device HUD");
        // Tapping Device HUD turns its flag off and hides the HUD at once. No Apply and restart
        // row appears, since both options apply live.
        assertFalse(GameSettings.load(app, ID).flag("device_hud"));
        InGame.until(() -> !time.isShown());
        assertFalse(shows("Apply and restart"));
    }

    @Test
    public void optionsThatNeedARestartApplyAndRestart() throws Exception {
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        assertFalse(shows("Apply and restart"));
        // Choosing 3× marks the drawer as needing a restart. Applying finishes the game and passes
        // the resolution as an extra to the next start.
        tap("Resolution: 1× (native)");
        tap("3×");
        assertTrue(shows("Resolution: 3×"));
        tap("Apply and restart");
        InGame.until(game::isFinishing);
        assertEquals(3, next().getIntExtra("resolution", 0));
    }

    @Test
    public void theDiagnosticLogIsSavedToDownloads() throws Exception {
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        tap("Save diagnostic log");
        until("Log saved to Download/exaltds_logs/exaltds_manual_");
        // The toast starts with "Log saved to " (13 characters, counting the space); what follows
        // is the log's path under shared storage.
        String log = new String(Files.readAllBytes(new File(picks(""), Drawer.toast().substring(13)).toPath()));
        assertTrue(log, log.contains("Reason: Saved from the sidebar (Save diagnostic log)."));
    }

    @Test
    public void theGameIsLeftForThePickerTheSetupOrQuit() throws Exception {
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        tap("Switch or add game");
        button(AlertDialog.BUTTON_POSITIVE);
        Intent picker = next();
        assertEquals(GamePicker.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("emblem_choose", false));
        // play starts a new game for each exit tried after the previous one finished.
        play();
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        tap("Set up the game again");
        button(AlertDialog.BUTTON_POSITIVE);
        Intent home = next();
        assertEquals(ExaltHome.class.getName(), home.getComponent().getClassName());
        assertEquals(ID, home.getStringExtra("emblem_game"));
        // Puts an IPS file under the game's layers folder before the next start; the Rebuild for
        // these mods row then asks for confirmation.
        File patch = new File(Exalt.layers(app, ID), "Patch/ips/a.ips");
        patch.getParentFile().mkdirs();
        Files.write(patch.toPath(), new byte[]{1});
        play();
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        tap("Mods / textures");
        tap("Rebuild for these mods");
        assertTrue(shows("Rebuild for these mods?"));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ID, next().getStringExtra("emblem_game"));
        play();
        key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        tap("Quit EmblemDS");
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }
}
