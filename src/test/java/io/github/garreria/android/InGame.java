package io.github.garreria.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import io.github.garreria.stubs.MediaDownloads;
import io.github.garreria.stubs.SystemPicker;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A game put in as the user does it, and Game started on it the way the library's Play starts it. */
final class InGame {
    static final String ID = "00040000000A0500";
    private static ActivityController<Game> last;

    private InGame() {}

    /** Adds game id (its game file and title.so, picked as a folder) to the library. */
    static void install(String id) throws Exception {
        File picked = TestFiles.folder(new File(Environment.getExternalStorageDirectory(), "picked/" + id),
                "game.3ds", TestFiles.game(id), "title.so", TestFiles.titleSo());
        GameImport.install(RuntimeEnvironment.getApplication(), SystemPicker.tree(picked), false, null);
    }

    /** Installs ID and starts Game on it. */
    static ActivityController<Game> start() throws Exception {
        install(ID);
        return start(ID);
    }

    /**
     * Starts Game, through created, started and resumed, with GameLaunch's intent for an installed
     * game. The game of the Game an earlier call started is stopped first (EXIT), so its runtime
     * runs no more frames.
     */
    static ActivityController<Game> start(String id) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaDownloads.install();
        if (last != null) last.get().command(Game.EXIT);
        last = Robolectric.buildActivity(Game.class, GameLaunch.intent(app, id)).setup();
        return last;
    }

    /**
     * Lets time pass, on the main looper's clock and the runtime's real one, until done holds;
     * fails after 5 seconds.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Waited 5 s in the game");
    }
}
