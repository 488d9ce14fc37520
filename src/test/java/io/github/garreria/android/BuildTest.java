/*
 * Checks the generic build's manifest through the package manager: its package name, which
 * activity the launcher opens, and the separate process and native library name given to the game
 * activity.
 */
package io.github.garreria.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The generic build: its package, its start and the game's process. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    /**
     * Resolves the launcher entry of the app's own package. When that entry is an alias, it
     * returns the activity the alias points to, so aliases and real activities compare alike.
     */
    static String start(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveActivity(main, 0);
        return found.activityInfo.targetActivity != null ? found.activityInfo.targetActivity : found.activityInfo.name;
    }

    @Test
    public void genericBuildStartsAtTheLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("io.github.garreria.android", app.getPackageName());
        assertEquals("io.github.garreria.android.Launcher", start(app));
        ActivityInfo game = app.getPackageManager().getActivityInfo(
                new android.content.ComponentName(app, "io.github.garreria.android.Game"),
                PackageManager.GET_META_DATA);
        // The game runs in its own process, named by the package plus the :game suffix.
        assertEquals(app.getPackageName() + ":game", game.processName);
        assertEquals("garreria_android", game.metaData.getString("android.app.lib_name"));
    }
}
