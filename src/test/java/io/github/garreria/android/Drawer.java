package io.github.garreria.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import io.github.garreria.stubs.SystemPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Game's drawer driven as a user drives it: keys, taps on rows and on dialogs' buttons and items. */
final class Drawer {
    private Drawer() {}

    /** Shared storage, where the user's picks lie. */
    static File picks(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /** A file in shared storage holding bytes. */
    static File file(String name, byte[] bytes) throws Exception {
        File file = picks(name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Presses and releases a key: the newest dialog showing has the focus, else the game. */
    static void key(Game game, int code) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, code);
            if (top() != null) top().dispatchKeyEvent(event);
            else game.dispatchKeyEvent(event);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest dialog on screen. */
    static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** Taps the shown row, box, item or button whose text starts with text, on the newest dialog showing it. */
    static void tap(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        View found = null;
        for (int i = shown.size() - 1; i >= 0 && found == null; i--)
            if (shown.get(i).isShowing()) found = find(shown.get(i).getWindow().getDecorView(), text);
        assertNotNull("Nothing shows " + text, found);
        if (found.getParent() instanceof ListView list) {
            int at = list.indexOfChild(found) + list.getFirstVisiblePosition();
            list.performItemClick(found, at, list.getItemIdAtPosition(at));
        } else {
            found.performClick();
        }
        idle();
    }

    /** Taps the drawer's row showing text, opening the drawer with the menu key when it isn't showing. */
    static void tapRow(Game game, String text) {
        if (!shows(text)) key(game, KeyEvent.KEYCODE_BUTTON_MODE);
        tap(text);
    }

    /** Presses a button of the newest dialog: AlertDialog.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    static void button(int which) {
        ((AlertDialog) top()).getButton(which).performClick();
        idle();
    }

    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView t && t.getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Whether a shown dialog shows text. */
    static boolean shows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return true;
        return false;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a toast or a dialog starting with text. */
    static void until(String text) throws Exception {
        InGame.until(() -> String.valueOf(toast()).startsWith(text) || shows(text));
    }

    /** Picks file (or folder) in the picker the drawer opened, then waits for a toast or dialog starting with done. */
    static void pick(Game game, File choice, String done) throws Exception {
        ShadowToast.reset();
        SystemPicker.pick(game, choice);
        until(done);
    }
}
