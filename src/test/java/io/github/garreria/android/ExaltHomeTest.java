/*
 * Drives ExaltHome under Robolectric through setting a game up: picking the game file and options,
 * running the build with its progress lines, stopping it, and the game's own page. That page
 * covers retrying a failed launch, rebuilding, setting up again and opening saves. home() builds
 * each screen, and ExaltScreens' find and press reach controls by tag or text. SystemPicker.pick
 * answers the file request a button raised, and until() pumps the main looper while background
 * work runs. next() takes the activity a screen launched and checks its class.
 */
package io.github.garreria.android;

import static io.github.garreria.android.ExaltScreens.AWAKENING;
import static io.github.garreria.android.ExaltScreens.ECHOES;
import static io.github.garreria.android.ExaltScreens.find;
import static io.github.garreria.android.ExaltScreens.gameFile;
import static io.github.garreria.android.ExaltScreens.install;
import static io.github.garreria.android.ExaltScreens.press;
import static io.github.garreria.android.ExaltScreens.shows;
import static io.github.garreria.android.ExaltScreens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import io.github.garreria.stubs.SystemPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** ExaltHome: setting a game up from the user's files, a game's page, its rebuild, saves and play. */
@RunWith(RobolectricTestRunner.class)
public class ExaltHomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ExaltHome home(Intent intent) {
        // setClass pins the intent to ExaltHome whatever it carried, so an intent caught from
        // another screen can be replayed here; setup() takes the activity through create, start
        // and resume.
        return Robolectric.buildActivity(ExaltHome.class, intent.setClass(app, ExaltHome.class)).setup().get();
    }

    /** The activity the screen started next, checked to be cls, with its extras. */
    private Intent next(Activity activity, Class<?> cls) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the set-up screen of ALL[entry] and picks the game file. */
    private ExaltHome setUp(int entry, File game) throws Exception {
        // The tests pair entry 0 with Awakening and entry 2 with Echoes.
        ExaltHome home = home(new Intent().putExtra("emblem_entry", entry));
        press(home, "game-file");
        SystemPicker.pick(home, game);
        return home;
    }

    @Test
    public void aGameIsSetUpFromTheUsersFilesWithItsOptionsAndPlays() throws Exception {
        // The card goes in before the screen is built, so that the screen offers the card option
        // pressed below.
        ExaltScreens.card();
        ExaltHome home = setUp(0, gameFile(AWAKENING));
        press(home, "dlc-file");
        // listFiles()[0] is dlc.cia, the folder's only file.
        SystemPicker.pick(home, TestFiles.folder(new File(Environment.getExternalStorageDirectory(), "dlc"),
                "dlc.cia", new byte[64]).listFiles()[0]);
        press(home, "naga");
        press(home, "card");
        press(home, "start");
        List<String> lines = new ArrayList<>();
        // The progress text is sampled on every looper pass until a play button exists, so that
        // lines shown only midway are recorded too.
        until(() -> {
            if (find(home, "progress") != null) lines.add(((TextView) find(home, "progress")).getText().toString());
            return find(home, "play") != null;
        });
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.startsWith("Building the feet\u2026")));
        assertTrue(shows(home, "Fire Emblem Awakening is set up."));
        assertEquals(GameStorage.Place.CARD, GameStorage.place(app, AWAKENING));
        assertTrue(new File(GameImport.active(app, AWAKENING), "dlc/dlc.cia").isFile());
        List<String> layers = new ArrayList<>();
        // Only layers switched on are kept: the feet built during set-up and the Naga option
        // pressed above, in that order.
        for (Exalt.Layer layer : Exalt.list(app, AWAKENING)) if (layer.on) layers.add(layer.name);
        assertEquals(List.of("Feet", "Naga's Tear"), layers);

        press(home, "play");
        assertEquals(AWAKENING, next(home, GamePicker.class).getStringExtra(GamePicker.EXTRA_LAUNCH));
    }

    @Test
    public void stopEndsTheSetupAndASecondJobMeanwhileIsBusy() throws Exception {
        ExaltHome first = setUp(0, gameFile(AWAKENING));
        press(first, "start");
        until(() -> shows(first, "Building the feet"));
        ExaltHome second = setUp(2, gameFile(ECHOES));
        press(second, "start");
        // While the first build is still running, a second start is answered with ExaltSetup.BUSY.
        until(() -> shows(second, ExaltSetup.BUSY));
        press(first, "stop");
        until(() -> shows(first, "Stopped."));
        assertTrue(find(first, "start").isEnabled());
        // Nothing counts as installed after the stop, so the partly built Awakening was not kept.
        assertTrue(EmblemGames.installed(app).isEmpty());
    }

    @Test
    public void aFailedStartOpensTheGamesPageWherePlayTriesAgain() throws Exception {
        install(AWAKENING);
        // The built code file is removed so the launch fails. Its bytes are written back only once
        // the picker has sent the user to the game's page, so that Play there can succeed.
        File code = new File(GameImport.active(app, AWAKENING), "code/title.so");
        byte[] built = Files.readAllBytes(code.toPath());
        assertTrue(code.delete());
        // Consent is answered first so the diagnostics question does not hold the launch back.
        ExaltTelemetry.setConsent(app, false);
        GamePicker picker = Robolectric.buildActivity(GamePicker.class, new Intent(app, GamePicker.class)
                .putExtra(GamePicker.EXTRA_LAUNCH, AWAKENING)).setup().get();
        Intent page = next(picker, ExaltHome.class);
        Files.write(code.toPath(), built);

        ExaltHome home = home(page);
        assertTrue(shows(home, "It stopped last time."));
        press(home, "play");
        // Pressing play clears the game's failed-launch mark.
        assertFalse(EmblemGames.launchFailed(app, AWAKENING));
        assertEquals(AWAKENING, next(home, GamePicker.class).getStringExtra(GamePicker.EXTRA_LAUNCH));
    }

    @Test
    public void theGamesPageRebuildsSetsUpAgainFromItsOwnFileOnlyAndOpensItsSaves() throws Exception {
        install(ECHOES);
        // A file in a new layer folder leaves the code out of date, which is what puts the rebuild
        // button on the page.
        TestFiles.folder(new File(Exalt.layers(app, ECHOES), "Speed"), "ips/speed.ips", new byte[8]);
        assertTrue(Exalt.codePending(app, ECHOES));
        ExaltHome home = home(new Intent().putExtra("emblem_game", ECHOES).putExtra("home", true));
        press(home, "rebuild");
        until(() -> shows(home, "Rebuilt for the current mods."));
        assertFalse(Exalt.codePending(app, ECHOES));
        assertTrue(find(home, "rebuild") == null);

        press(home, "again");
        press(home, "game-file");
        SystemPicker.pick(home, gameFile(AWAKENING));
        press(home, "start");
        // On Echoes' page another game's file is refused with a message naming the expected title
        // and id.
        until(() -> shows(home, "not Fire Emblem Echoes: Shadows of Valentia (" + ECHOES + ")"));
        assertFalse(EmblemGames.installed(app).contains(AWAKENING));
        press(home, "back");
        press(home, "saves");
        // The saves choice opens a dialog, so its text is searched in the dialog's window and not
        // in the activity's.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Import one save file"));
        press(home, "picker");
        assertTrue(next(home, GamePicker.class).getBooleanExtra(GamePicker.EXTRA_CHOOSE, false));
    }
}
