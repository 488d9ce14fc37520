package io.github.garreria.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.garreria.stubs.SystemPicker;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What the Exalt build's tests share: installing a game, waiting for the screen, finding and pressing on it. */
final class ExaltScreens {
    static final String AWAKENING = EmblemGames.AWAKENING.id, ECHOES = EmblemGames.ECHOES.id;

    private ExaltScreens() {}

    /** A game file whose icon names it "Title <id>" and whose header holds the product code CTR-TEST. */
    static byte[] game(String id) {
        byte[] game = TestFiles.game(id, "Title " + id);
        System.arraycopy("CTR-TEST".getBytes(), 0, game, 0x350, 8);
        return game;
    }

    /** A game file in shared storage, as the user has it. */
    static File gameFile(String id) throws Exception {
        return new File(TestFiles.folder(new File(Environment.getExternalStorageDirectory(), "roms/" + id),
                "game.3ds", game(id)), "game.3ds");
    }

    /** Installs a game ready-made, as the generic build adds one. */
    static String install(String id) throws Exception {
        return GameImport.install(RuntimeEnvironment.getApplication(), SystemPicker.tree(TestFiles.folder(
                new File(Environment.getExternalStorageDirectory(), "built/" + id),
                "game.3ds", game(id), "title.so", TestFiles.titleSo())));
    }

    /** Puts a microSD card in: a removable external files folder, as GameStorage finds one. */
    static File card() {
        ShadowEnvironment.addExternalDir("card");
        File[] roots = RuntimeEnvironment.getApplication().getExternalFilesDirs(null);
        File card = roots[roots.length - 1];
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        return card;
    }

    /** Runs the main thread until the condition holds, while workers do their part. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The view showing this text, or tagged with it; null when there is none. */
    static View find(View root, String text) {
        if (text.equals(root.getTag()) || root instanceof TextView
                && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Whether the text shows anywhere on the screen, as part of a line. */
    static boolean shows(View root, String part) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), part)) return true;
        return false;
    }

    static boolean shows(Activity activity, String part) {
        return shows(activity.getWindow().getDecorView(), part);
    }

    static void press(Activity activity, String text) {
        View view = find(activity, text);
        if (view == null) fail("no " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A controller key, pressed and released. */
    static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
