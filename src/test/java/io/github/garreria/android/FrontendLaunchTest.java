/*
 * Checks how FrontendLaunch answers a VIEW intent from another launcher. view builds the intent as
 * the system would and asserts that the package manager resolves it to the exported component. It
 * then starts FrontendLaunch with the intent and returns the activity that FrontendLaunch started.
 * A lower-case game link, a .zkr reference file and a matching ROM each start Game with the
 * installed game's path. Four other inputs start nothing, and each shows a dialog whose positive
 * button opens Launcher.
 */
package io.github.garreria.android;

import static io.github.garreria.android.TestFiles.folder;
import static io.github.garreria.android.TestFiles.game;
import static io.github.garreria.android.TestFiles.titleSo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import io.github.garreria.stubs.SystemPicker;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Another launcher's VIEW of a game link, a .zkr reference or a ROM, as Android delivers it. */
@RunWith(RobolectricTestRunner.class)
public class FrontendLaunchTest {
    static final String ID = GameImportTest.ID;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Resolves the VIEW as the system does, starts what it found, and returns what that started. */
    private Intent view(Uri uri) {
        // Read permission is granted as a launcher handing over a content document would grant it.
        Intent view = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_DEFAULT)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The system resolves with the type the content's provider gives.
        ResolveInfo found = app.getPackageManager().resolveActivity(
                new Intent(view).setDataAndType(uri, view.resolveType(app)), 0);
        // The URI is the assertion message, so a failure names the input that didn't resolve to
        // the export.
        assertEquals(uri.toString(), FrontendExport.COMPONENT,
                new ComponentName(found.activityInfo.packageName, found.activityInfo.name).flattenToShortString());
        // The intent is then aimed at that component explicitly, so FrontendLaunch receives
        // exactly what was resolved.
        view.setComponent(ComponentName.unflattenFromString(FrontendExport.COMPONENT));
        Robolectric.buildActivity(FrontendLaunch.class, view).setup();
        // Null when FrontendLaunch started nothing, which is what anythingElseOffersTheLibrary
        // expects.
        return shadowOf(app).getNextStartedActivity();
    }

    private Uri file(String name, byte[] bytes) throws IOException {
        // The file goes into a roms folder on external storage and is passed on as the picked
        // document's URI, not as a file path.
        File dir = folder(new File(Environment.getExternalStorageDirectory(), "roms"), name, bytes);
        return SystemPicker.document(new File(dir, name));
    }

    @Test
    public void aLinkAReferenceOrARomStartsTheInstalledGame() throws Exception {
        GameImport.install(app, SystemPicker.tree(folder(new File(Environment.getExternalStorageDirectory(),
                "picked"), "game.3ds", game(ID), "title.so", titleSo())));
        String game = new File(GameImport.active(app, ID), "game").getAbsolutePath();
        // The link carries the id in lower case; the same id in upper case is among the inputs the
        // next test expects to be refused.
        for (Uri uri : new Uri[]{Uri.parse("garreria://game/" + ID.toLowerCase()),
                file("Fire [" + ID + "].zkr", FrontendReference.encode(ID)), file("Fire.3ds", game(ID))}) {
            Intent started = view(uri);
            assertEquals(uri.toString(), Game.class.getName(), started.getComponent().getClassName());
            assertEquals(game, started.getStringExtra("game"));
        }
    }

    @Test
    public void anythingElseOffersTheLibrary() throws Exception {
        // Refused cases: the upper-case link, a ROM of a title that isn't installed, a .zkr of 40
        // zero bytes, and a link whose id isn't hex.
        for (Uri uri : new Uri[]{Uri.parse("garreria://game/" + ID), file("Other.3ds", game("0004000000055D00")),
                file("notes.zkr", new byte[40]), Uri.parse("garreria://game/nothex")}) {
            assertEquals(null, view(uri));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Couldn't launch this game", shadowOf(dialog).getTitle().toString());
            // Idling after the click lets the dialog's action start Launcher before the next
            // started activity is read.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
