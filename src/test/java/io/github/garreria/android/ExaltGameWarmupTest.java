/*
 * Checks that pressing A in the game picker, opened in choose mode with one imported game, starts
 * a warm-up service in the process where the Game activity is declared to run. The test installs a
 * game from a picked folder and presses A with a key event. It then polls the shadow's
 * started-service queue and compares the process names the package manager reports for the
 * activity and the service. Finally it runs one start of the service and expects the service to
 * stop itself.
 */
package io.github.garreria.android;

import static io.github.garreria.android.TestFiles.folder;
import static io.github.garreria.android.TestFiles.game;
import static io.github.garreria.android.TestFiles.titleSo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.KeyEvent;

import io.github.garreria.stubs.SystemPicker;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The picker's start of a game warms the game's process: GameWarmup loads the runtime there. */
@RunWith(RobolectricTestRunner.class)
public class ExaltGameWarmupTest {
    @Test
    public void startingAGameLoadsTheRuntimeInTheGamesProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameImport.install(app, SystemPicker.tree(folder(new File(Environment.getExternalStorageDirectory(),
                "picked"), "game.3ds", game(GameImportTest.ID), "title.so", titleSo())));
        GamePicker picker = Robolectric.buildActivity(GamePicker.class,
                new Intent().putExtra(GamePicker.EXTRA_CHOOSE, true)).setup().get();
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        Intent warmup = null;
        // The loop waits up to 100 × 50 ms, about five seconds, because the start is not in the
        // queue at once after the key.
        for (int i = 0; i < 100 && warmup == null; i++) {
            Thread.sleep(50);
            warmup = shadowOf(app).getNextStartedService();
        }
        // Both process names come from the package manager's reading of the manifest, so they
        // match only when both components declare the same process.
        PackageManager pm = app.getPackageManager();
        assertEquals(pm.getActivityInfo(new ComponentName(app, Game.class), 0).processName,
                pm.getServiceInfo(warmup.getComponent(), 0).processName);
        // A recorded start does not run the service, so the service is created and given one start
        // command here, with startId 1.
        ServiceController<GameWarmup> service = Robolectric.buildService(GameWarmup.class, warmup).create();
        service.startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
