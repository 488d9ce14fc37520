/*
 * Prepares and starts the game activity for an imported title. intent() checks the ID, optionally
 * verifies the compiled library, and sets paths under the active import before GameSettings.apply
 * adds its own extras. start() launches the result, asking options() for a display only when the
 * game's settings enable dual_display.
 */
package io.github.garreria.android;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

final class GameLaunch {
    /** Builds the launch intent for an imported game, checking its AOT library first when enabled. */
    static Intent intent(Context c, String id) throws Exception {
        // Only upper-case hex passes here; both validId() output and the export scan supply that
        // form.
        if (id == null || !id.matches("[0-9A-F]{16}")) {
            throw new IOException("Invalid game ID");
        }
        File gameDir = GameImport.active(c, id);
        GameSettings settings = GameSettings.load(c, id);
        // With the aot flag on, a missing code/title.so, or one that requireCompatible rejects,
        // throws here, so no intent is built.
        if (settings.flag("aot")) {
            try (FileChannel channel = new FileInputStream(
                    new File(gameDir, "code/title.so")).getChannel()) {
                NativeLibrary.inspect(channel).requireCompatible();
            }
        }
        Intent intent = new Intent(c, Game.class);
        intent.putExtra("game", new File(gameDir, "game").getAbsolutePath());
        intent.putExtra("code", new File(gameDir, "code/title.so").getAbsolutePath());
        intent.putExtra("data", new File(gameDir, "data").getAbsolutePath());
        settings.apply(intent, gameDir);
        return intent;
    }

    /** Chooses the display requested by this game without making launch depend on it. */
    static Bundle options(Context c, Intent intent) {
        String id = intent.getStringExtra("game_id");
        // A missing game_id, an unset flag or a settings failure all yield null, which
        // startActivity treats as no options.
        if (id == null) return null;
        try {
            if (!GameSettings.load(c, id).flag("dual_display")) return null;
        } catch (Exception ignored) {
            return null;
        }
        return ActivityOptions.makeBasic()
                .setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle();
    }

    /** Starts with display options, retrying without them if the system refuses. */
    static void start(Context c, Intent intent) {
        try {
            c.startActivity(intent, options(c, intent));
        } catch (SecurityException unsupported) {
            c.startActivity(intent);
        }
    }
}
