/*
 * Robolectric tests that run the library screen, Launcher, as a user would: they click views found
 * by tag or text, answer its pickers through SystemPicker.pick, and then check the files, settings
 * and intents left behind. A test first installs a game if it needs one, then calls start(), which
 * sets the launcher field that find, click and result all read. Worker jobs post their results to
 * the main looper, so the helpers keep running that looper until the launcher is no longer busy or
 * a wanted view appears. Each job ends in a dialog that result() reads and closes with OK.
 */
package io.github.garreria.android;

import static io.github.garreria.android.GameImportTest.ID;
import static io.github.garreria.android.TestFiles.folder;
import static io.github.garreria.android.TestFiles.game;
import static io.github.garreria.android.TestFiles.png;
import static io.github.garreria.android.TestFiles.titleSo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import io.github.garreria.stubs.SystemPicker;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The generic build's library screen, driven as a user drives it: one test per job. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Set again by setUp before each test; it is the context passed to GameImport, GameSettings
     * and SaveArchive.
     */
    private Application app;
    /**
     * The "picked" folder on external storage, where each test builds the folders and files it
     * hands to the picker.
     */
    private File picks;
    /**
     * Null until start() runs, so find, click and result can be used only after start().
     */
    private Launcher launcher;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        picks = new File(Environment.getExternalStorageDirectory(), "picked");
        // Runs before each test, ahead of any start() or SystemPicker.pick call.
        SystemPicker.install();
    }

    /**
     * Installs game ID from a folder named "game"; the library then shows it under the title
     * "Awakening", as the first test checks.
     */
    private void installGame() throws Exception {
        GameImport.install(app, SystemPicker.tree(folder(new File(picks, "game"), "Awakening.3ds", game(ID),
                "title.so", titleSo())));
    }

    /** Starts the build as the device's launcher does, through the MAIN/LAUNCHER entry. */
    private void start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The resolved entry's targetActivity is compared, so the MAIN/LAUNCHER entry in the
        // manifest must point at Launcher and not at some other activity.
        ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        assertEquals(Launcher.class.getName(), info.targetActivity);
        // setup() takes the activity through created, started and resumed before the test clicks
        // anything.
        launcher = Robolectric.buildActivity(Launcher.class, main).setup().get();
    }

    private static void idle() {
        // Runs only the tasks already queued on the main looper; unlike InGame.until, it does not
        // move the looper's clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where the worker threads post their results, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of running the looper and then sleeping 10 ms, about 10 seconds in
        // all, so worker threads get real time to post their results.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Checks the condition once more, so a wait that runs out fails here and not at some later
        // step.
        assertTrue(done.getAsBoolean());
    }

    /** The view with this tag or text in the topmost showing dialog that has it, else on the screen. */
    private View find(String label) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the dialogs from the one shown last back to the first, and skips those no longer
        // showing, so a dismissed dialog never answers.
        for (int i = shown.size() - 1; i >= 0; i--) {
            View view = shown.get(i).isShowing() ? find(shown.get(i).getWindow().getDecorView(), label) : null;
            if (view != null) return view;
        }
        // Only when no showing dialog has the label does the search fall back to the launcher's
        // own window.
        return find(launcher.getWindow().getDecorView(), label);
    }

    private static View find(View view, String label) {
        // Since && binds tighter than ||, a view matches on its tag, or, if it is a TextView, on
        // text equal to the label; contentEquals also accepts styled text.
        if (label.equals(view.getTag()) || view instanceof TextView && label.contentEquals(((TextView) view).getText()))
            return view;
        // Searches depth first in child order and returns the first match, so an earlier view wins
        // when two share a label.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    private void click(String label) {
        View view = find(label);
        // The label is the failure message, so a missing button names itself.
        assertNotNull(label, view);
        view.performClick();
        // Runs what the click queued, such as a dialog opening, before the next step looks for it.
        idle();
    }

    /** Waits for the running job and returns the text of its result, closing it with OK. */
    private String result() throws Exception {
        // A job's result dialog appears only once the launcher stops being busy, so reading it any
        // earlier would find the previous dialog.
        await(() -> !launcher.busy());
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Closing the dialog keeps its OK button and text out of later find calls.
        click("OK");
        return text;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theLibraryListsItsGamesAndPlaysOne() throws Exception {
        installGame();
        start();
        assertEquals("Awakening", ((TextView) find("play." + ID)).getText().toString());
        click("play." + ID);
        // Polls until the launcher has started an activity; peek leaves the intent in place for
        // the get on the next line.
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent launch = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Game.class.getName(), launch.getComponent().getClassName());
        assertEquals(ID, launch.getStringExtra("game_id"));
        // The code extra is the title.so inside the game's active install, not the copy in the
        // picked folder.
        assertEquals(new File(GameImport.active(app, ID), "code/title.so").getPath(), launch.getStringExtra("code"));
        // Play also starts the GameWarmup service alongside the Game activity.
        assertEquals(GameWarmup.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aPickedFolderIsAddedAndItsCodeReported() throws Exception {
        start();
        click("add");
        SystemPicker.pick(launcher, folder(new File(picks, "New game"), "game.cxi", game(ID), "title.so", titleSo()));
        String report = result();
        // The report names the picked folder, "New game", and not the game file inside it.
        assertTrue(report, report.startsWith("New game is ready to play.\n\nSHA-256 of title.so:"));
        assertNotNull(find("play." + ID));
        assertTrue(GameImport.active(app, ID).isDirectory());
    }

    @Test
    public void aGamesSettingsImportATexturePackAModAndNewCode() throws Exception {
        installGame();
        start();
        // The mods folder belongs to the active install, where both the texture pack and the mod
        // are expected to land.
        File mods = GameImport.modsDir(GameImport.active(app, ID), ID);
        click("settings." + ID);
        click("Import texture pack\u2026");
        SystemPicker.pick(launcher, folder(new File(picks, "pack"), "tex1_4x4_00AB_0.png", png()));
        assertTrue(result().startsWith("Texture pack imported for Awakening."));
        assertTrue(new File(mods, "textures/tex1_4x4_00AB_0.png").isFile());

        click("Import mod\u2026");
        // A one-byte mod file whose content, 7, is checked later to prove it was copied unchanged.
        SystemPicker.pick(launcher, folder(new File(picks, "mod"), "romfs/a.bin", new byte[]{7}));
        assertTrue(result().startsWith("Mod imported"));
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(new File(mods, "romfs/a.bin").toPath()));

        click("Replace native game code\u2026");
        File code = folder(new File(picks, "code"), "title.so", titleSo(8, 4, false));
        // New code is picked as a single file, not as a folder.
        SystemPicker.pick(launcher, new File(code, "title.so"));
        assertTrue(result().contains("made by an older generator"));
        // Although the result warns about the older generator, the new title.so replaces the old
        // one byte for byte.
        assertArrayEquals(titleSo(8, 4, false), Files.readAllBytes(
                new File(GameImport.active(app, ID), "code/title.so").toPath()));
    }

    @Test
    public void savesAreRestoredFromAFileAndFromAzaharAndUndone() throws Exception {
        installGame();
        // Two existing slots, Chapter0 = {1} and Chapter1 = {2}, so the restore and the undo can
        // be told apart.
        File slots = folder(new File(app.getFilesDir(), "savedata/" + ID + "/user/savedata/" + ID),
                "Chapter0", new byte[]{1}, "Chapter1", new byte[]{2});
        start();
        click("settings." + ID);
        click("Manage saves\u2026");
        click("saves.file");
        SystemPicker.pick(launcher, new File(folder(picks, "chapter1.sav", new byte[]{5, 5}), "chapter1.sav"));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // After chapter1.sav is picked, the slot list opens with position 1, Chapter1, already
        // checked.
        assertEquals(1, list.getCheckedItemPosition());
        // Choosing position 1 confirms that slot as the target.
        list.performItemClick(null, 1, 1);
        assertTrue(result().startsWith("Chapter1 restored."));
        // Chapter1 now holds the picked file's bytes {5, 5}.
        assertArrayEquals(new byte[]{5, 5}, Files.readAllBytes(new File(slots, "Chapter1").toPath()));

        click("saves.undo");
        result();
        // Undo brings back Chapter1's earlier content {2}.
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(new File(slots, "Chapter1").toPath()));

        // The sdmc layout that restoreAzahar reads: a Nintendo 3DS folder, two ID folders, then
        // the title's data folder.
        String save = "Nintendo 3DS/0123/4567/title/00040000/000a0500/data/";
        click("saves.azahar");
        SystemPicker.pick(launcher, folder(new File(picks, "sdmc"), save + "00000001/Chapter2", new byte[]{3},
                save + "00000001.metadata", new byte[]{9}));
        assertTrue(result().startsWith("Azahar's saves restored."));
        // After the Azahar restore only Chapter2 is listed, so Chapter0 and Chapter1 are gone: the
        // restore replaces the slots and does not merge with them.
        assertEquals(List.of("Chapter2"), SaveArchive.slots(app.getFilesDir(), ID));
    }

    @Test
    public void aDriverZipIsInstalledAndSelectedForTheGame() throws Exception {
        installGame();
        start();
        File zip = new File(picks, "turnip.zip");
        // The driver ZIP's meta.json names libvulkan_test.so, which the ZIP also carries.
        Files.write(zip.toPath(), TestFiles.zip("meta.json",
                "{\"name\":\"Turnip\",\"libraryName\":\"libvulkan_test.so\"}".getBytes(StandardCharsets.UTF_8),
                "libvulkan_test.so", new byte[]{1}));
        click("settings." + ID);
        click("Import Vulkan driver ZIP\u2026");
        click("Choose ZIP");
        SystemPicker.pick(launcher, zip);
        assertTrue(result().startsWith("Driver imported and selected for Awakening."));
        GameSettings settings = GameSettings.load(app, ID);
        assertTrue(settings.flag("custom_driver"));
        assertEquals("libvulkan_test.so", GameLaunch.intent(app, ID).getStringExtra("driver_name"));
        // The drivers folder holds exactly one entry, the one GameSettings records as the selected
        // driver.
        assertEquals(List.of(settings.driver), List.of(new File(app.getFilesDir(), "drivers").list()));
    }

    @Test
    public void aDriverZipWithoutItsLibraryIsRefusedAndLeavesNothing() throws Exception {
        installGame();
        File zip = new File(picks, "bad.zip");
        // This meta.json names a library that the ZIP does not carry; this test calls
        // Launcher.installDriver directly, with no screen.
        Files.write(zip.toPath(), TestFiles.zip("meta.json", "{\"libraryName\":\"libvulkan_test.so\"}".getBytes()));
        GameImportTest.refused("must name a bundled .so", () -> {
            Launcher.installDriver(app, ID, SystemPicker.document(zip));
            return null;
        });
        // The drivers folder is expected to exist but be empty; list() on a missing folder would
        // return null and fail here.
        assertEquals(0, new File(app.getFilesDir(), "drivers").list().length);
        assertFalse(GameSettings.load(app, ID).flag("custom_driver"));
    }

    @Test
    public void theLosslessDllShadersAreTranslated() throws Exception {
        installGame();
        start();
        // A Windows DLL holding 26 compiled shaders (DXBC containers of 32 bytes).
        ByteBuffer dll = ByteBuffer.allocate(4096 + 26 * 32).order(ByteOrder.LITTLE_ENDIAN);
        // The first 4096 bytes are a bare PE file whose header lies at 128.
        dll.put(LosslessImportTest.dll(128), 0, 4096);
        for (int i = 0; i < 26; i++)
            dll.put(4096 + i * 32, "DXBC".getBytes()).putInt(4096 + i * 32 + 4, i).putInt(4096 + i * 32 + 20, 1)
                    .putInt(4096 + i * 32 + 24, 32);
        File file = new File(picks, "Lossless.dll");
        Files.write(file.toPath(), dll.array());
        click("settings." + ID);
        click("Performance");
        click("Import your Lossless.dll\u2026");
        SystemPicker.pick(launcher, file);
        assertEquals(LosslessImport.DONE, result());
        assertTrue(LosslessImport.ready(app.getFilesDir()));
        // Only the translated result is kept: the picked DLL is not left in lsfg.
        assertFalse(new File(app.getFilesDir(), "lsfg/Lossless.dll").exists());
    }

    @Test
    public void storageDeletesWhatAnUnfinishedImportLeft() throws Exception {
        // A leftover folder under component-imports, holding a 1 KiB title.so, as an unfinished
        // import would leave.
        File left = folder(new File(app.getFilesDir(), "component-imports/0b7e1a52-6f2e-4b8c-9d3a-1e2f3a4b5c6d"),
                "code/title.so", new byte[1024]);
        start();
        click("storage");
        // The storage list fills in after a scan, so the test waits for the row tagged with the
        // folder's name.
        await(() -> find("storage." + left.getName()) != null);
        click("storage." + left.getName());
        click("Delete");
        // Deletion also finishes in the background, so the test waits for the folder to vanish.
        await(() -> !left.exists());
    }

    @Test
    public void theLibraryIsExportedForOtherLaunchersAndAnIisuCatalogPatched() throws Exception {
        installGame();
        start();
        click("frontend");
        click("Choose folder");
        SystemPicker.pick(launcher, picks);
        assertTrue(result().startsWith("Exported 1 game(s)"));
        // Each game is exported as "Title [ID].zkr" inside "Garreria frontend/Games".
        assertTrue(new File(picks, "Garreria frontend/Games/Awakening [" + ID + "].zkr").isFile());

        File catalog = new File(picks, "emuladores.json");
        // The smallest catalog shape used here: one n3ds console with no emulators.
        String original = "{\"consoles\":[{\"shortName\":\"n3ds\",\"emulators\":[],\"romExtensions\":[\".3ds\"]}]}";
        Files.write(catalog.toPath(), original.getBytes(StandardCharsets.UTF_8));
        click("frontend");
        click("Patch iiSU catalog\u2026");
        SystemPicker.pick(launcher, catalog);
        // The first pick reads the catalog in the background; the second pick, the output folder,
        // must wait until that read is done.
        await(() -> !launcher.busy());
        SystemPicker.pick(launcher, picks);
        assertTrue(result().startsWith("The patched catalog is saved as a new file"));
        // The picked catalog is left exactly as it was written; the patched copy goes to a new
        // file beside it, "emuladores (1).json".
        assertEquals(original, read(catalog));
        assertTrue(read(new File(picks, "emuladores (1).json")).contains("GARRERIA_ANDROID"));
    }

    @Test
    public void allSettingsAreExportedAndImported() throws Exception {
        installGame();
        start();
        click("settings.export");
        SystemPicker.pick(launcher, picks);
        assertEquals("Settings of 1 game(s) exported.", result());
        JSONObject exported = new JSONObject(read(new File(picks, "Garreria-settings.json")));
        // The export is keyed games → title ID; resolution is changed to 3 so the import has a
        // visible effect.
        exported.getJSONObject("games").getJSONObject(ID).put("resolution", 3);
        File edited = new File(picks, "edited.json");
        Files.write(edited.toPath(), exported.toString().getBytes(StandardCharsets.UTF_8));
        click("settings.import");
        SystemPicker.pick(launcher, edited);
        assertEquals("Settings of 1 game(s) imported.", result());
        assertEquals(3, GameSettings.load(app, ID).resolution);
    }

    @Test
    public void theDiagnosticsReportIsShownAndSaved() throws Exception {
        installGame();
        start();
        click("diagnostics");
        await(() -> !launcher.busy());
        // The Save… button is used only once the report has finished building.
        click("Save\u2026");
        SystemPicker.pick(launcher, picks);
        assertEquals("Report saved.", result());
        // The saved report lists the imported title IDs, one line ending in a newline.
        assertTrue(read(new File(picks, "Garreria-diagnostics.txt")).contains("Imported title IDs: " + ID + "\n"));
    }
}
