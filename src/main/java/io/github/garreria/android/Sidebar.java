/*
 * Runs the pause drawer that slides in over the game. open() pauses the game, builds a fresh view
 * tree from newly loaded settings, shows it in a full-screen Dialog, or a Presentation when the
 * game reports a bottom display, then animates the panel in. The front, mods and driver pages
 * share one scroll view and are switched by visibility. Each setting is saved as soon as it
 * changes and compared with a snapshot taken at construction to decide whether the Apply row
 * shows. Pickers go through launch() and come back through result(), which re-shows the drawer and
 * hands the work to worker threads that report on the UI thread.
 */
package io.github.garreria.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Presentation;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The pause menu: a drawer that slides in from the left. It is shown as a Dialog, a
 * Presentation on the bottom screen when the device has one.
 */
final class Sidebar {

    /**
     * Request codes for the pickers; result() claims only these and returns false for any other
     * code, so each value must stay distinct.
     */
    static final int PICK_MOD = 20736;
    static final int PICK_DRIVER = 20737;
    static final int PICK_CODE = 20738;
    static final int PICK_ZIP = 20739;
    static final int EXPORT_SAVES = 20740;
    static final int IMPORT_SAVES = 20741;
    static final int PICK_VIDEO = 20742;

    /**
     * Shown by the Naga's Tear box whenever it is switched on.
     */
    static final String NAGA_NOTICE = "You'll receive Naga's Tear the next time you enter the world map: Robin and Chrom find it, and Recall Fate appears in the map menu during battles.\n\nNaga's Tear is experimental. It needs a restart: choose Apply and restart.";

    // The window type given to dialogs shown over the menu on the bottom screen.
    private static final int TYPE_PRESENTATION = 2037;

    /**
     * Serves both as the Context for every view and dialog and as the target of pause, resume and
     * the other game commands.
     */
    private final Game game;
    /**
     * The game id passed to every settings, layer, import and movie call.
     */
    private final String id;
    /**
     * Display density used by px() to turn dp into pixels.
     */
    private final float dp;

    /**
     * Reloaded on each open() and after imports that write settings, so edits made elsewhere since
     * the last opening show up.
     */
    private GameSettings settings;
    /**
     * Taken once, in the constructor, and not refreshed by open(): a change saved in an earlier
     * opening and never applied keeps Apply visible in later ones.
     */
    private final String started;

    /**
     * Rebuilt by build() on each open() and moved between dialogs, so it is detached from its old
     * parent before it becomes a dialog's content.
     */
    private FrameLayout root;
    /**
     * The latest dialog shown over a Presentation drawer; onKey() sends keys to it while it is
     * showing.
     */
    private Dialog child;
    /**
     * The window that currently holds root, set to null by the dismiss listener.
     */
    private Dialog dialog;
    private View scrim;
    private LinearLayout panel;
    private ScrollView scroll;
    private LinearLayout main;
    private LinearLayout mods;
    private LinearLayout drivers;
    private LinearLayout modsList;
    private TextView driverStatus;
    private TextView modsStatus;
    private Button driverRow;
    private Button rebuildRow;
    private Button apply;
    /**
     * Set by close(true) and dismissNow() so the dismiss listener skips RESUME; open() clears it
     * again.
     */
    private boolean handedOff;
    /**
     * Set while a restart, import, export or removal worker runs and cleared on the UI thread when
     * it reports; it stops a second job from starting on top.
     */
    private boolean busy;
    /** A layer was switched or imported since the menu opened; show Apply. */
    private boolean modsChanged;
    /**
     * True from open() until the player dismisses the drawer; a dismissal caused by a picker
     * leaves it true.
     */
    private boolean open;
    /**
     * Set by launch() before a picker starts and cleared in result().
     */
    private boolean picking;
    /** True while an HD movie import runs, so its status text is not overwritten. */
    private boolean movieImport;

    Sidebar(Game game, String id) {
        this.game = game;
        this.id = id;
        // Pixels per dp; with a density of 2, 18 dp becomes 36 px.
        dp = game.getResources().getDisplayMetrics().density;
        settings = GameSettings.load(game, id);
        // The settings as they were at start; Apply shows once they differ.
        started = snapshot(settings);
    }

    /** The settings that need a restart; the device HUD applies live, so it is left out. */
    private static String snapshot(GameSettings s) {
        // Null here means the key was absent, so it is removed again afterwards rather than left
        // as true.
        Object hud = s.values.get("device_hud");
        // Forcing the HUD flag to a fixed value means it can never change the key. The old value
        // is then restored, so the map ends up exactly as it was passed in.
        s.values.put("device_hud", true);
        // The map's JSON plus the three settings kept outside the map; any difference from started
        // makes refreshApply() show Apply.
        String key = s.json() + "|" + s.resolution + "|" + s.textures + "|" + s.driver;
        if (hud == null) s.values.remove("device_hud"); else s.values.put("device_hud", hud);
        return key;
    }

    /** An information dialog. */
    private void notice(String title, String message) {
        // ui() gives the drawer's own context once it is up, so on the bottom screen the dialog
        // opens on that display.
        AlertDialog d = new AlertDialog.Builder(ui(), game.palette().dialogTheme())
                .setTitle(title).setMessage(message).setPositiveButton("OK", null).create();
        show(d);
        game.palette().dialog(d, false);
    }

    /** Save the current log off the UI thread and report where it went. */
    private void saveLog() {
        toast("Saving the log…");
        new Thread(() -> {
            try {
                // The path returned by saveCurrent() is appended to the message; any exception is
                // logged and its message shown instead.
                LogExporter.toast(game, "Log saved to " + LogExporter.saveCurrent(game));
            } catch (Exception e) {
                Log.e("Garreria", "Saving the log", e);
                LogExporter.toast(game, "Could not save the log: " + e.getMessage());
            }
        }, "ExaltDS log").start();
    }

    /** Look for a newer release off the UI thread, then ask. */
    private void checkUpdate() {
        toast("Checking for updates…");
        new Thread(() -> {
            ExaltUpdater.Release release = null;
            String error = null;
            try {
                // A thrown exception leaves release null and records the message; the UI-thread
                // branch checks failure first.
                release = ExaltUpdater.latest(game);
            } catch (Exception e) {
                error = e.getMessage();
            }
            // Copied into effectively final locals so the UI-thread lambda can capture them.
            final String failure = error;
            final ExaltUpdater.Release found = release;
            game.runOnUiThread(() -> {
                if (failure != null) {
                    toast("Could not check: " + failure);
                    return;
                }
                // When the release tag is not newer than the installed version, the player is told
                // they are up to date and nothing else happens.
                String installed = ExaltUpdater.currentVersion(game);
                if (!ExaltUpdater.newer(found.tag, installed)) {
                    toast("EmblemDS " + installed + " is the latest version.");
                    return;
                }
                String notes = found.notes == null ? "" : found.notes.trim();
                // Long notes are cut to 600 characters plus an ellipsis so the dialog stays short.
                if (notes.length() > 600) notes = notes.substring(0, 600) + "…";
                // The size is shown in whole MB: 52428800 bytes / 1048576 = 50, shown as "Download
                // 50 MB".
                AlertDialog d = new AlertDialog.Builder(ui(), game.palette().dialogTheme())
                        .setTitle("EmblemDS " + found.tag + " is available")
                        .setMessage((notes.isEmpty() ? "" : notes + "\n\n")
                                + String.format(Locale.ROOT,
                                        "Download %.0f MB and install it? Your game, saves and "
                                        + "settings stay.", found.size / 1048576.0))
                        .setPositiveButton("Update", (x, y) -> update(found))
                        .setNegativeButton("Not now", null)
                        .create();
                show(d);
                game.palette().dialog(d, false);
            });
        }, "exalt-update-check").start();
    }

    /** Download the release and hand it to the installer. */
    private void update(ExaltUpdater.Release release) {
        // Without permission to install apps, it opens the system setting and stops; the player
        // must choose the row again afterwards.
        if (!ExaltUpdater.canInstall(game)) {
            toast("Allow EmblemDS to install apps, then choose Check for updates again.");
            ExaltUpdater.openInstallSettings(game);
            return;
        }
        new Thread(() -> {
            try {
                // Runs on the worker; each progress message from download() is posted to the UI
                // thread as a toast.
                File apk = ExaltUpdater.download(game, release,
                        m -> game.runOnUiThread(() -> toast(m)));
                game.runOnUiThread(() -> toast("Installing " + release.tag + "… "
                        + "EmblemDS closes when it is done."));
                // install() reports through a callback; a null error shows nothing.
                ExaltUpdater.install(game, apk, error -> game.runOnUiThread(() -> {
                    if (error != null) toast("The update was not installed: " + error);
                }));
            } catch (Exception e) {
                // Catches failures from both the download and the install call.
                game.runOnUiThread(() -> toast("The update failed: " + e.getMessage()));
            }
        }, "exalt-update").start();
    }

    /**
     * Rounds to the nearest pixel: at a density of 2.75, px(18) = round(49.5) = 50.
     */
    private int px(float v) { return Math.round(v * dp); }

    boolean isOpen() { return open; }

    void open() {
        // Ignored while already open or while the activity finishes, so a second call neither
        // pauses twice nor builds a second tree.
        if (open || game.isFinishing()) return;
        open = true;
        // Reset so a hand-off in the last session cannot suppress this session's resume.
        handedOff = false;
        settings = GameSettings.load(game, id);

        // Pause the game while the menu is up.
        game.command(Game.PAUSE);

        // Rebuild the menu from the current settings.
        build();

        // May swap in a plain Dialog if the bottom screen refuses the Presentation.
        showDialog();

        // Slide in: the panel from off-screen, the scrim fading over the game.
        panel.setTranslationX(-panelWidth());
        // The panel starts one full panel width to the left, off-screen, and slides to 0 in 180
        // ms.
        panel.animate().translationX(0).setDuration(180).setListener(null).start();
        scrim.setAlpha(0);
        scrim.animate().alpha(1).setDuration(180).start();
        // main is visible right after build(), so this does not rebuild it; it hides the two
        // sub-pages and focuses the first row.
        show(main);
    }

    private void showDialog() {
        // A view can have only one parent, and root may still sit in a dismissed dialog's window.
        if (root.getParent() instanceof ViewGroup)
            ((ViewGroup) root.getParent()).removeView(root);
        dialog = newDialog();
        try {
            // Showing a Presentation throws InvalidDisplayException when its display cannot take
            // the window; the menu then falls back to a full-screen Dialog on the activity's
            // display.
            prepare(dialog).show();
        } catch (WindowManager.InvalidDisplayException e) {
            Log.w("Garreria", "The bottom screen refused the menu", e);
            // The failed dialog already took root in prepare(), so root is detached again before
            // the fallback adopts it.
            if (root.getParent() instanceof ViewGroup)
                ((ViewGroup) root.getParent()).removeView(root);
            dialog = new Dialog(game, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            prepare(dialog).show();
        }
        // Hide the system bars; a swipe shows them transiently.
        Window window = dialog.getWindow();
        // Lets the drawer draw behind the system bars, which are then hidden.
        window.setDecorFitsSystemWindows(false);
        if (window.getInsetsController() != null) {
            window.getInsetsController().hide(WindowInsets.Type.systemBars());
            window.getInsetsController()
                  .setSystemBarsBehavior(
                          android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    private Dialog prepare(Dialog d) {
        // Routes this window's keys through key() and installs the listener that decides whether a
        // dismissal unpauses the game.
        d.setContentView(root);
        d.setOnKeyListener((di, code, event) -> key(code, event));
        // Runs on every dismissal. The picking check keeps a picker's dismissal from counting as a
        // close, and result() clears this listener before replacing the dialog.
        d.setOnDismissListener(di -> {
            dialog = null;
            if (open && !picking) {
                // Closed by the player: unpause. handedOff marks a hand-off to a dialog
                // (Load, Settings) whose own resume does the unpause, so it is not doubled.
                open = false;
                if (!handedOff) game.command(Game.RESUME);
            }
        });
        Window w = d.getWindow();
        // A transparent window, so only the scrim and the panel cover the game.
        w.setBackgroundDrawable(new ColorDrawable(0));
        w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // Lays the window out over the whole screen, system bar areas included.
        w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // A Presentation takes no focus; its keys arrive through onKey().
        if (d instanceof Presentation)
            w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Underlap the display cutout too.
        w.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams
                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        return d;
    }

    /** Start a picker; the dismiss it causes must not unpause the game. */
    private void launch(Intent intent, int code) {
        // Set before the start so the dismissal it may cause already sees it. If the start throws,
        // no result will come, so it is reset and the exception passed on to the caller's handler.
        picking = true;
        try {
            game.startActivityForResult(intent, code);
        } catch (RuntimeException e) {
            picking = false;
            throw e;
        }
    }

    /** The bottom Display when there are two screens, else null (one-screen device). A
     *  one-screen device falls back to a full-display Dialog. */
    private Display bottom() {
        return game.bottomDisplay();
    }

    private Dialog newDialog() {
        // Both use the same translucent full-screen theme; the Presentation puts its window on the
        // bottom display.
        Display bd = bottom();
        return bd != null ? new Presentation(game, bd, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
                          : new Dialog(game, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    private int panelWidth() {
        Display bd = bottom();
        // One screen: a fixed 360 dp panel. Two screens: the bottom display's real width, so at
        // 1080 px wide the drawer fills it.
        if (bd == null) return px(360);
        DisplayMetrics m = new DisplayMetrics();
        bd.getRealMetrics(m);
        return m.widthPixels;
    }

    /** Show a dialog from inside the menu. On the bottom screen it gets the menu's window
     *  type so it lies above the menu, and its keys are routed through onKey(). */
    private void show(Dialog d) {
        // Only when the drawer itself is a Presentation: the child is made non-focusable and
        // recorded so onKey() can hand it the keys.
        if (dialog instanceof Presentation) {
            d.getWindow().setType(TYPE_PRESENTATION);
            d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            child = d;
        }
        d.show();
    }

    /** Keys for the drawer on the bottom screen, and for a dialog shown over it first. */
    boolean onKey(KeyEvent e) {
        if (!open || !(dialog instanceof Presentation)) return false; // the drawer's Dialog routes its own keys
        int code = e.getKeyCode();
        // Actions fire on key-up; the down event is consumed as well, so nothing below sees half a
        // press.
        boolean up = e.getAction() == KeyEvent.ACTION_UP;
        // A dialog above the drawer has the keys: Back closes just it, the rest navigate it.
        if (child != null && child.isShowing()) {
            View cv = child.getWindow().getDecorView();
            if (code == KeyEvent.KEYCODE_BUTTON_B
                    || code == KeyEvent.KEYCODE_BACK) {
                // Back on key-up only, and it closes just the child, leaving the drawer open.
                if (up) child.onBackPressed();
                return true;
            }
            return navigate(cv, e);
        }
        // The child is gone or hidden; forget it so later keys go to the drawer.
        child = null;
        // The drawer itself.
        if (code == KeyEvent.KEYCODE_BUTTON_A) return navigate(root, e);
        if (key(code, e)) return true;
        return navigate(root, e);
    }

    /** Movement and A within one window's views, so nothing under the menu can be
     *  focused. */
    private boolean navigate(View decor, KeyEvent e) {
        View focused = decor.findFocus();
        int code = e.getKeyCode();
        // DPAD_CENTER clicks the focused view in Android's own key handling, so A acts as the
        // confirm button.
        if (code == KeyEvent.KEYCODE_BUTTON_A)
            e = new KeyEvent(e.getDownTime(), e.getEventTime(), e.getAction(),
                    KeyEvent.KEYCODE_DPAD_CENTER, e.getRepeatCount(),
                    e.getMetaState());
        // The focused view handles the key first, so a SeekBar can take left and right; the D-pad
        // only moves focus when nothing consumed the key.
        if (focused != null && decor.dispatchKeyEvent(e)) return true;
        int dir;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:    dir = View.FOCUS_UP;    break;
            case KeyEvent.KEYCODE_DPAD_DOWN:  dir = View.FOCUS_DOWN;  break;
            case KeyEvent.KEYCODE_DPAD_LEFT:  dir = View.FOCUS_LEFT;  break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: dir = View.FOCUS_RIGHT; break;
            // A and center are consumed even when no view handled them.
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER: return true;
            default: return false;
        }
        // Focus moves on key-down only; the matching up is consumed.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
        // With no target in that direction, focus stays put; with nothing focused yet, the first
        // view downward takes it.
        View next = focused == null ? null : focused.focusSearch(dir);
        // requestFocusFromTouch() leaves touch mode so the focus highlight shows.
        if (next != null) next.requestFocusFromTouch();
        else if (focused == null) decor.requestFocus(View.FOCUS_DOWN);
        return true;
    }

    /** A context for a dialog the drawer opens: the drawer's own once it is up, the
     *  activity's before. */
    private Context ui() {
        return dialog != null ? dialog.getContext() : game;
    }

    /** Dismiss the drawer at once, without unpausing the game. */
    void dismissNow() {
        // No animation; the dismiss listener then clears open without sending RESUME.
        if (dialog != null) { handedOff = true; dialog.dismiss(); }
    }

    /** Slide the drawer closed, then release the game. */
    void close() { close(false); }

    /** Close for a deliberate hand-off to a dialog: the dialog's resume does the unpause,
     *  so the dismiss listener must not also unpause. */
    private void close(boolean handedOff) {
        if (!open || dialog == null) return;
        // Read by prepare()'s dismiss listener when the animation ends.
        this.handedOff = handedOff;
        // Captured so the animation end dismisses this dialog even if the field has changed by
        // then.
        Dialog d = dialog;
        scrim.animate().alpha(0).setDuration(140).start();
        // The reverse of open(), 140 ms instead of 180; the dismissal at the end runs prepare()'s
        // listener.
        panel.animate().translationX(-panelWidth()).setDuration(140)
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator a) { d.dismiss(); }
                }).start();
    }

    private boolean key(int code, KeyEvent event) {
        // Shared key map for the drawer; it returns true for consumed keys, and every action fires
        // on key-up.
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
                if (up) back();
                return true;
            case KeyEvent.KEYCODE_BUTTON_MODE:        // close, continue
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                if (up) close();
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:            // open the focused row
                // Clicks whatever has focus in the drawer's window; with no dialog or no focus it
                // does nothing.
                View focused = dialog == null ? null : dialog.getCurrentFocus();
                if (up && focused != null) focused.performClick();
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:           // page up
            case KeyEvent.KEYCODE_BUTTON_R1:           // page down
                // L1 pages up and R1 pages down through the shared scroll view.
                if (up) scroll.pageScroll(code == KeyEvent.KEYCODE_BUTTON_L1
                        ? View.FOCUS_UP : View.FOCUS_DOWN);
                return true;
            default:
                return false;
        }
    }

    private void back() {
        // On the front page Back closes the drawer; on a sub-page it returns to the front page.
        if (main.getVisibility() == View.VISIBLE) close();
        else show(main);
    }

    private void show(LinearLayout page) {
        // Rebuild the front page when leaving a sub-page, so it shows the current state.
        if (page == main && main.getVisibility() != View.VISIBLE) {
            // The rebuild replaces apply with a new button, so refreshApply() must follow it.
            main.removeAllViews();
            buildMain();
            refreshApply();
        }
        // Exactly one page stays visible; the others are GONE and take no space in the scroll
        // view.
        for (LinearLayout p : new LinearLayout[] { main, mods, drivers })
            p.setVisibility(p == page ? View.VISIBLE : View.GONE);
        // Sub-pages re-read their state from disk and settings each time they are shown.
        if (page == mods) refreshMods();
        if (page == drivers) refreshDrivers();
        scroll.scrollTo(0, 0);
        // Put the focus somewhere real, or the D-pad has nothing to start from.
        View first = null;
        // Picks the first visible, focusable, enabled child, so the Apply row is skipped while
        // hidden and disabled boxes are passed over.
        for (int i = 0; i < page.getChildCount() && first == null; i++) {
            View c = page.getChildAt(i);
            if (c.getVisibility() == View.VISIBLE && c.isFocusable() && c.isEnabled()) first = c;
        }
        // Posted so the focus request runs after the visibility changes above are processed.
        if (first != null) first.post(first::requestFocusFromTouch);
    }

    // ----------------------------------------------------------------- construction

    private void build() {
        // EdgeSwipe gets every touch together with the root's width and reports through
        // game.edgeSwipe.
        EdgeSwipe swipe = new EdgeSwipe(dp, game::edgeSwipe);
        root = new FrameLayout(game) {
            @Override public boolean dispatchTouchEvent(MotionEvent ev) {
                // Watch every touch the menu receives for the edge swipe.
                swipe.onTouch(ev, getWidth());
                // Only observes: the touch is still dispatched to the scrim and panel as usual.
                return super.dispatchTouchEvent(ev);
            }
        };

        scrim = new View(game);
        // Translucent black over the game; a tap on it, outside the panel, closes the drawer.
        scrim.setBackgroundColor(0x99000000);
        scrim.setOnClickListener(v -> close());
        root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A card with rounded right-hand corners over a faint vertical gradient; the
        // outline clip follows the rounded corners.
        panel = new LinearLayout(game);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable lit = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xF7152044, 0xF70A0F22 });
        float r = px(18);
        // The radii come in pairs for top-left, top-right, bottom-right and bottom-left; zeros on
        // the left keep the edge flush with the side of the screen.
        lit.setCornerRadii(new float[] { 0, 0, r, r, r, r, 0, 0 });
        panel.setBackground(lit);
        // Clips children to the rounded outline so nothing paints over the corners.
        panel.setClipToOutline(true);
        panel.setClickable(true);   // keep taps inside from falling through to the scrim
        // Pinned to the start edge at panelWidth(); open() and close() slide it by that same
        // width.
        root.addView(panel, new FrameLayout.LayoutParams(panelWidth(),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

        // Title: the wordmark, with the game's logo beside it when there is one.
        TextView title = text("EmblemDS", 22, 0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // The version follows the wordmark, smaller and dimmer.
        String ver = "";
        // If the lookup throws, ver stays empty and the title is the bare wordmark.
        try {
            ver = "  v" + game.getPackageManager()
                    .getPackageInfo(game.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        SpannableString wm = new SpannableString("EmblemDS" + ver);
        // The spans start at index 8, the end of the wordmark, so only the version suffix is
        // smaller, dimmer and not bold.
        wm.setSpan(new RelativeSizeSpan(0.55f), "EmblemDS".length(), wm.length(), 0);
        wm.setSpan(new ForegroundColorSpan(0xFFAFB9D6), "EmblemDS".length(), wm.length(), 0);
        wm.setSpan(new StyleSpan(Typeface.NORMAL), "EmblemDS".length(), wm.length(), 0);
        title.setText(wm);
        title.setPadding(0, 0, 0, 0);

        ImageView logo = new ImageView(game);
        logo.setScaleType(ImageView.ScaleType.FIT_END);
        logo.setVisibility(View.GONE);      // shown once the image loads
        logo.setContentDescription("Fire Emblem Awakening");

        // The header row: the wordmark, then the logo in a weighted column that ends
        // before the close button.
        LinearLayout headerRow = new LinearLayout(game);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        // The 60 dp end padding leaves room for the 44 dp close button and its 10 dp margin, which
        // sit over this row.
        headerRow.setPadding(px(20), px(14), px(60), px(4));
        headerRow.addView(title);
        LinearLayout.LayoutParams logoParams =
                new LinearLayout.LayoutParams(0, px(28), 1);
        logoParams.setMargins(px(16), px(2), 0, 0);            // a gap after the wordmark
        headerRow.addView(logo, logoParams);
        // A FrameLayout so the close button can sit at the top end over the row.
        FrameLayout header = new FrameLayout(game);
        header.addView(headerRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView close = new ImageView(game);
        close.setImageDrawable(new Glyph(Glyph.Kind.CLOSE, 0xFFFFFFFF, 0x66E2B455));
        close.setBackground(focusBg());
        close.setContentDescription("Close the menu");
        close.setOnClickListener(v -> close());
        close.setPadding(px(6), px(6), px(6), px(6));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(px(44), px(44),
                Gravity.END | Gravity.TOP);
        cp.setMargins(0, px(10), px(10), 0);
        header.addView(close, cp);

        panel.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Load the logo off the UI thread; only an image with transparency is used.
        new Thread(() -> {
            // Awakening uses its logo and other games their cart banner; a null or opaque bitmap
            // leaves the logo hidden.
            Bitmap mark = EmblemGames.isAwakening(id) ? Logo.load(game, id) : CartArt.banner(game, id);
            if (mark != null && mark.hasAlpha()) {
                // View changes go through the UI thread; the worker only loads the bitmap.
                game.runOnUiThread(() -> {
                    logo.setImageBitmap(mark);
                    logo.setVisibility(View.VISIBLE);
                });
            }
        }, "exalt-logo").start();

        // A thin accent rule under the title.
        View accent = new View(game);
        GradientDrawable rule = new GradientDrawable();
        rule.setColor(0xFFE2B455);
        rule.setCornerRadius(px(2));
        accent.setBackground(rule);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(px(32), px(3));
        rp.setMargins(px(20), px(2), 0, px(8));
        panel.addView(accent, rp);

        main = column();
        mods = column();
        drivers = column();

        // The sub-pages share the scroll view with the front page.
        LinearLayout all = column();
        all.addView(main);
        all.addView(mods);
        all.addView(drivers);
        scroll = new ScrollView(game);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(all);
        // Height 0 with weight 1 lets the scroll view fill the panel below the header and accent
        // rule.
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Each page is built once per open(); refreshApply() then hides Apply unless something has
        // changed.
        buildMain();
        buildMods();
        buildDrivers();
        refreshApply();
    }

    private void buildMain() {
        // Shown only once something that needs a restart has changed.
        apply = row("Apply and restart", Glyph.Kind.APPLY, v -> restart());
        apply.setTextColor(0xFFE2B455);
        apply.setTypeface(Typeface.DEFAULT_BOLD);
        // Added first so, when visible, it is the first focus target.
        main.addView(apply);

        main.addView(row("Resume", Glyph.Kind.RESUME, v -> close()));
        // SAVE is sent while the game is paused, then close() resumes it.
        main.addView(row("Quick Save", Glyph.Kind.QUICK_SAVE, v -> { game.command(Game.SAVE); close(); }));
        // close(true) hands off: the dismissal does not resume, and the game's confirmation takes
        // over.
        main.addView(row("Quick Load", Glyph.Kind.QUICK_LOAD, v -> { close(true); game.confirmLoad(); }));
        main.addView(row("Save to slot", Glyph.Kind.SLOT_SAVE, v -> { close(true); game.slotMenu(true); }));
        main.addView(row("Load from slot", Glyph.Kind.SLOT_LOAD, v -> { close(true); game.slotMenu(false); }));
        main.addView(row("Export saves", Glyph.Kind.EXPORT, v -> exportSaves()));
        main.addView(row("Import saves", Glyph.Kind.IMPORT, v -> importSaves()));
        main.addView(divider());

        // The stored level indexes PERF; the seek bar's max of PERF.length - 1, which is 3, keeps
        // values picked on it in range.
        TextView perfLabel = label("Performance monitor: " + PERF[Exalt.perfLevel(game)]);
        main.addView(perfLabel);
        SeekBar perf = seek(PERF.length - 1, Exalt.perfLevel(game));
        perf.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int value, boolean user) {
                perfLabel.setText("Performance monitor: " + PERF[value]);
                // Stored under perf_level and applied at once; it is not part of the snapshot, so
                // it never shows Apply.
                Exalt.prefs(game).edit().putInt("perf_level", value).apply();
                // Applied live.
                game.setPerfLevel(value);
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {}
        });
        main.addView(perf, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(40)));

        // The device HUD applies live, without a restart.
        main.addView(check("Device HUD", settings.flag("device_hud"), on -> {
            settings.values.put("device_hud", on);
            try {
                settings.save(game);
            } catch (Exception e) {
                toast("Could not save: " + e.getMessage());
            }
            game.setDeviceHud(on);
            refreshApply();
        }));

        main.addView(divider());
        main.addView(label("Takes effect after Apply and restart"));

        boolean awakening = EmblemGames.isAwakening(id);
        EmblemGames.Entry entry = EmblemGames.entry(id);
        // Combat frame rate, only for a game that lists choices for it.
        if (entry != null && entry.combat.length > 0) {
            // Index 0 is the original rate and index i + 1 is the first column of entry.combat[i];
            // with two choices listed, the array has 3 labels.
            String[] combatLabels = new String[entry.combat.length + 1];
            combatLabels[0] = "30 fps (original)";
            for (int i = 0; i < entry.combat.length; i++) combatLabels[i + 1] = entry.combat[i][0];
            Button b = row("", null);
            b.setText("Combat: " + combatLabels[Exalt.combat(settings, entry)] + "  ▾");
            b.setOnClickListener(v -> choose("Combat", combatLabels, Exalt.combat(settings, entry),
                    level -> { Exalt.setCombat(settings, entry, level); save();
                               b.setText("Combat: " + combatLabels[level] + "  ▾"); }));
            main.addView(b);
        }
        // The resolution multiplier, 1× to 4×.
        String[] names = { "1× (native)", "2×", "3×", "4×" };
        Button res = row("", null);
        // resolution runs 1 to 4 and the labels 0 to 3: resolution 2 shows "2×", and choosing
        // index 2 stores 3.
        res.setText("Resolution: " + names[settings.resolution - 1] + "  ▾");
        res.setOnClickListener(v -> choose("Resolution", names, settings.resolution - 1,
                level -> { settings.resolution = level + 1; save();
                           res.setText("Resolution: " + names[level] + "  ▾"); }));
        main.addView(res);

        // Widescreen: only for a game that supports it.
        if (entry != null && entry.wide != null)
            main.addView(check("16:9 widescreen", Exalt.wide(settings, entry),
                    on -> { Exalt.setWide(settings, entry, on); save(); }));

        // The Awakening layers: the boxes follow the installed layer, and an absent layer
        // disables its box and names where to get it.
        Exalt.Layer feet = Exalt.feet(game, id);
        CheckBox feetBox = check("Feet on the ground (feet mod)", feet != null && feet.on,
                on -> { Exalt.Layer f = Exalt.feet(game, id);
                        if (f != null) {
                            Exalt.setOn(game, id, f.name, on);
                            modsChanged = true;
                            refreshApply();
                        }});
        // With no layer installed the box is disabled, dimmed and relabelled with where to import
        // it.
        if (feet == null) {
            feetBox.setEnabled(false);
            feetBox.setAlpha(0.45f);
            feetBox.setText("Feet mod: import it in Mods / textures");
        }
        // Built for every game, but added to the page only for Awakening.
        if (awakening) main.addView(feetBox);
        Exalt.Layer naga = Exalt.naga(game, id);
        CheckBox nagaBox = check("Naga's Tear (experimental)", naga != null && naga.on,
                on -> { Exalt.Layer n = Exalt.naga(game, id);
                        if (n != null) {
                            Exalt.setOn(game, id, n.name, on);
                            modsChanged = true;
                            refreshApply();
                        }
                        // The notice shows on every switch-on.
                        if (on) notice("Naga's Tear", NAGA_NOTICE);
                });
        if (naga == null) {
            nagaBox.setEnabled(false);
            nagaBox.setAlpha(0.45f);
            nagaBox.setText("Naga's Tear: set it up from the start page");
        }
        if (awakening) main.addView(nagaBox);

        if (awakening)
            main.addView(check("Unlock bonus box content", settings.flag("bonus_box"), on -> {
                settings.values.put("bonus_box", on);
                save();
            }));

        // HD textures: disabled until a pack is imported.
        boolean hasPack = hasPack();
        CheckBox textures = check("HD textures", hasPack && settings.textures, on -> {
            settings.textures = on;
            save();
        });
        if (!hasPack) {
            textures.setEnabled(false);
            textures.setAlpha(0.45f);
            textures.setText("HD textures: import a pack in Mods / textures");
        }
        main.addView(textures);
        main.addView(divider());
        // Sub-pages open inside the same drawer; Back or their back row returns here.
        main.addView(row("Mods / textures", Glyph.Kind.MODS, v -> show(mods)));
        main.addView(row("GPU driver", Glyph.Kind.GPU, v -> show(drivers)));
        main.addView(row("All settings", Glyph.Kind.SETTINGS, v -> { close(true); game.openSettings(); }));
        main.addView(divider());

        // Opt-in diagnostics, shown only where they are available.
        if (ExaltTelemetry.available(game)) {
            main.addView(check("Share anonymous diagnostics", ExaltTelemetry.enabled(game), on -> {
                ExaltTelemetry.setConsent(game, on);
                game.telemetry(on);
            }));
        }
        main.addView(row("Save diagnostic log", Glyph.Kind.LOG, v -> saveLog()));
        // Only where updates are available.
        if (ExaltUpdater.available(game))
            main.addView(row("Check for updates", Glyph.Kind.UPDATE, v -> checkUpdate()));
        main.addView(divider());

        // Each of these hands off with close(true) so the game's confirmation, not the dismissal,
        // decides what happens next.
        main.addView(row("Restart game", Glyph.Kind.RESTART, v -> { close(true); game.confirmRestart(); }));
        main.addView(row("Switch or add game", Glyph.Kind.SWITCH, v -> { close(true); game.confirmPicker(); }));
        main.addView(row("Set up the game again", Glyph.Kind.SETUP, v -> { close(true); game.confirmHome(); }));
        Button quit = row("Quit EmblemDS", Glyph.Kind.QUIT, v -> { close(true); game.confirmQuit(); });
        // A reddish colour sets the quit row apart.
        quit.setTextColor(0xFFFF8A94);
        main.addView(quit);
    }

    /** Whether a texture pack is imported, false when the check cannot complete: the row
     *  must still render. */
    private boolean hasPack() {
        try {
            return GameSettings.hasTextures(GameImport.active(game, id), id);
        } catch (Exception e) {
            return false;
        }
    }

    /** Persist a changed value and update the Apply row. */
    private void save() {
        try {
            // A failed save only toasts; the value stays changed in memory, so refreshApply()
            // still compares it.
            settings.save(game);
        } catch (Exception e) {
            toast("Could not save: " + e.getMessage());
        }
        refreshApply();
    }

    private void refreshApply() {
        // Null until buildMain() has run.
        if (apply == null) return;
        // Visible while modsChanged is set or the snapshot differs. Changing the resolution from 1
        // to 2 and back to 1 restores the snapshot and hides Apply again, unless a layer was
        // switched.
        apply.setVisibility(modsChanged || !snapshot(settings).equals(started)
                ? View.VISIBLE : View.GONE);
    }

    /** Apply the mods on a worker when they changed, then relaunch the game. */
    private void restart() {
        // Ignores repeated taps while a restart or import is running.
        if (busy) return;
        busy = true;
        toast("Restarting…");
        // Read on the UI thread, before the worker starts.
        boolean mods = modsChanged;
        new Thread(() -> {
            String failure = null;
            // Only changed layers need applying; settings were already written by save().
            if (mods) {
                try {
                    Exalt.apply(game, id);
                } catch (Exception e) {
                    failure = e.getMessage();
                }
            }
            String f = failure;
            game.runOnUiThread(() -> {
                busy = false;
                // On failure the drawer stays open and the game is not relaunched.
                if (f != null) {
                    toast("Mods could not be applied: " + f);
                } else {
                    // close(true) so the dismissal does not resume a game that is being
                    // relaunched.
                    close(true);
                    game.relaunch();
                }
            });
        }, "exalt-apply").start();
    }

    private void buildMods() {
        // The back row comes first, so it takes focus when the page opens.
        mods.addView(backRow("Mods / textures"));
        modsStatus = text("", 14, 0xFFAFB9D6);
        modsStatus.setPadding(px(20), px(10), px(20), px(8));
        mods.addView(modsStatus);
        // Filled by refreshMods() each time the page is shown.
        modsList = column();
        mods.addView(modsList);
        mods.addView(row("Import from ZIP", v -> pick(PICK_ZIP)));
        mods.addView(row("Import from folder", v -> pick(PICK_MOD)));
        // Shown only while code patches are pending (see refreshMods).
        rebuildRow = row("Rebuild for these mods (5-15 minutes)", v -> {
            close(true);
            game.confirmHome("Rebuild for these mods?",
                    "Mods that patch the game's code already work, but the patched parts run in a "
                    + "slower mode. Rebuilding builds them into the game's library. The game closes and "
                    + "the start screen opens: press Rebuild for these mods there. It takes 5 to 15 "
                    + "minutes; keep EmblemDS open and the device charging. Unsaved progress is lost; "
                    + "saves, save states, mods and textures are kept.");
        });
        mods.addView(rebuildRow);
        mods.addView(row("Remove a mod", v -> removeMod()));
        mods.addView(row("Remove texture pack", v -> removePack()));
        // HD movies: only for a game that has movies to replace.
        boolean movies = hasMovies();
        if (movies) mods.addView(row("HD movies from your video", v -> pickVideo()));
        if (movies) mods.addView(row("Remove HD movies", v -> removeMovies()));
        TextView note = text("Choose ZIPs or 7z archives as downloaded (several at once is fine) or "
                + "an extracted folder. A mod holds a romfs folder (like the feet mod), code patches "
                + "(ips) or modpacks; a texture pack holds PNG pictures and is added to the installed "
                + "pack."
                + (movies ? " HD movies: choose your own video of the game's anime movies (a disc rip or a "
                        + "recording); EmblemDS finds each movie in it and plays it in place of the game's. "
                        + "That takes a while." : "")
                + " Changes apply after Apply and restart.", 12, 0xFFAFB9D6);
        note.setPadding(px(20), px(8), px(20), px(12));
        mods.addView(note);
    }

    private void refreshMods() {
        // The layer rows are rebuilt from disk on each refresh, so deleted or newly imported
        // layers show up.
        modsList.removeAllViews();
        List<Exalt.Layer> list = Exalt.list(game, id);
        // One row per layer, with its own on/off box.
        for (Exalt.Layer l : list)
            modsList.addView(check(l.name, l.on, on -> {
                Exalt.setOn(game, id, l.name, on);
                modsChanged = true;
                refreshApply();
            }));
        // A movie import is running: it owns the status text.
        if (movieImport) return;
        // The rebuild offer follows the pending code patches on disk.
        boolean code = Exalt.codePending(game, id);
        rebuildRow.setVisibility(code ? View.VISIBLE : View.GONE);
        // With two mods, pending patches and a pack installed but switched off, this reads "2
        // mods.", then the patch line, then "HD texture pack: installed, off".
        modsStatus.setText((list.isEmpty() ? "No mods imported." : list.size()
                + (list.size() == 1 ? " mod." : " mods."))
                + (code ? "\nCode patches are active. Rebuilding for these mods (below) is "
                        + "optional." : "")
                + "\nHD texture pack: "
                + (hasPack() ? (settings.textures ? "installed, on" : "installed, off") : "none")
                + (hasMovies() ? "\nHD movies: " + (ExaltMovies.installed(game, id)
                        ? "installed" : "none") : ""));
    }

    /** Whether this game has movies that HD versions can replace. */
    private boolean hasMovies() {
        EmblemGames.Entry e = EmblemGames.entry(id);
        return e != null && e.hdMovies;
    }

    private void recallFate() {
        int[] turns = game.recallTurns();
        if (turns.length == 0) {
            toast("Nothing to recall yet: the start of each player phase of this battle is "
                    + "kept from the next one on.");
            return;
        }
        String[] rows = new String[turns.length];
        for (int i = 0; i < turns.length; i++)
            rows[i] = "Turn " + turns[i] + " · Player Phase";
        AlertDialog d = new AlertDialog.Builder(ui(), game.palette().dialogTheme())
                .setTitle("Recall Fate")
                .setItems(rows, (x, i) -> {
                    // The turn goes in the upper bits of the command word.
                    game.command(turns[i] << 4 | Game.RECALL);
                    close();
                })
                .setNegativeButton("Cancel", null).create();
        show(d);
        game.palette().dialog(d, false);
    }

    /** A picker over the installed mods; the chosen one is deleted. */
    private void removeMod() {
        // Read fresh, so the picker lists what is on disk now.
        List<Exalt.Layer> list = Exalt.list(game, id);
        if (list.isEmpty()) {
            toast("No mods to remove.");
            return;
        }
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) names[i] = list.get(i).name;
        AlertDialog d = new AlertDialog.Builder(ui(), game.palette().dialogTheme())
                .setTitle("Remove a mod")
                .setItems(names, (x, i) -> {
                    // Deletes by name; the list is redrawn and Apply shown, since a removed layer
                    // also needs a restart.
                    Exalt.delete(game, id, names[i]);
                    modsChanged = true;
                    refreshMods();
                    refreshApply();
                    toast("Removed " + names[i] + ".");
                })
                .setNegativeButton("Cancel", null).create();
        show(d);
        game.palette().dialog(d, false);
    }

    private void buildDrivers() {
        drivers.addView(backRow("GPU driver"));
        // Its text is set by refreshDrivers() each time the page is shown.
        driverRow = row("", v -> chooseDriver());
        drivers.addView(driverRow);
        drivers.addView(row("Import driver ZIP", v -> pick(PICK_DRIVER)));
        driverStatus = text("A driver ZIP holds meta.json and the driver's .so (Turnip, for example). "
                + "Only import drivers you trust: they run inside the app. The change applies after "
                + "Apply and restart.", 12, 0xFFAFB9D6);
        driverStatus.setPadding(px(20), px(8), px(20), px(12));
        drivers.addView(driverStatus);
    }

    /**
     * Installed drivers as { id, label }. The label is the meta.json name (the library
     * name when there is none) followed by the driver version; unreadable drivers are
     * skipped.
     */
    private List<String[]> installedDrivers() {
        List<String[]> out = new ArrayList<>();
        // Only directories named with 36 hex digits or dashes count; any other entry is ignored.
        File[] dirs = new File(game.getFilesDir(), "drivers").listFiles(
                f -> f.isDirectory()
                        && f.getName().matches("[0-9a-fA-F-]{36}"));   // a UUID, nothing else
        if (dirs != null) for (File d : dirs) {
            try {
                // A driver whose library or meta.json cannot be read throws and is skipped.
                String library = GameSettings.driverLibrary(d);
                JSONObject meta = new JSONObject(new String(
                        Files.readAllBytes(
                                new File(d, "meta.json").toPath()),
                        StandardCharsets.UTF_8));
                // Without a name the library name is used, and without a version the label ends in
                // a space, which callers trim.
                out.add(new String[] { d.getName(),
                        meta.optString("name", library) + " " + meta.optString("driverVersion", "") });
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private void refreshDrivers() {
        // Shows the system driver unless custom_driver is set and an installed id matches
        // settings.driver; a stored id whose folder is gone also shows "System driver".
        boolean custom = settings.flag("custom_driver");
        String label = "System driver";
        if (custom)
            for (String[] d : installedDrivers())
                if (d[0].equals(settings.driver)) label = d[1].trim();
        driverRow.setText("Driver: " + label + "  ▾");
    }

    private void chooseDriver() {
        List<String[]> list = installedDrivers();
        // Index 0 is the system driver and index i + 1 is installed driver i; with the second of
        // two drivers selected, checked is 2.
        String[] titles = new String[list.size() + 1];
        titles[0] = "System driver";
        int checked = 0;
        for (int i = 0; i < list.size(); i++) {
            titles[i + 1] = list.get(i)[1].trim();
            if (settings.flag("custom_driver") && list.get(i)[0].equals(settings.driver))
                checked = i + 1;
        }
        choose("GPU driver", titles, checked, index -> {
            // Choosing the system driver changes only the flag and leaves settings.driver as it
            // was.
            settings.values.put("custom_driver", index > 0);
            if (index > 0) settings.driver = list.get(index - 1)[0];
            save();
            refreshDrivers();
        });
    }

    // ------------------------------------------------------------------- file io

    private void pick(int code) {
        // A folder needs the tree picker.
        Intent i;
        // A folder needs the tree picker; the persistable grant asks for access that can outlast
        // this session.
        if (code == PICK_MOD) {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            // Mod and code archives accept any type; a driver is filtered to ZIPs.
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType(code == PICK_ZIP || code == PICK_CODE
                            ? "*/*"
                            : "application/zip")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Several mod archives can be picked at once.
        if (code == PICK_ZIP)
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            // launch() resets picking before it rethrows, so a missing picker leaves the drawer's
            // normal dismiss behaviour intact.
            launch(i, code);
        } catch (ActivityNotFoundException e) {
            toast("No file picker is available.");
        }
    }

    private void exportSaves() {
        // Creates a new document with a suggested name; result() then writes to it through
        // exportTo().
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("application/zip")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, "EmblemDS-saves.zip");
        try {
            launch(i, EXPORT_SAVES);
        } catch (ActivityNotFoundException e) {
            toast("No file picker is available.");
        }
    }

    /** Pick a save export to import over the in-game saves. */
    private void importSaves() {
        // Every type is allowed, and EXTRA_MIME_TYPES narrows the choice to ZIP types in pickers
        // that honour it.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                        "application/zip", "application/x-zip-compressed",
                        "application/x-zip", "application/octet-stream" });
        try {
            launch(i, IMPORT_SAVES);
        } catch (ActivityNotFoundException e) {
            toast("No file picker is available.");
        }
    }

    private void exportTo(Uri uri) {
        // Set here on the UI thread; the worker clears it through runOnUiThread.
        busy = true;
        toast("Exporting saves…");
        new Thread(() -> {
            String done;
            // Mode "w" writes the chosen file; try-with-resources closes the stream even when the
            // export throws.
            try (OutputStream out = game.getContentResolver().openOutputStream(uri, "w")) {
                if (out == null) throw new IOException("Cannot write the chosen file.");
                SaveArchive.exportZip(game.getFilesDir(), id, out);
                done = "Saves exported.";
            } catch (Exception e) {
                done = "Export failed: " + e.getMessage();
            }
            String message = done;
            // The outcome toast and the busy reset run together on the UI thread.
            game.runOnUiThread(() -> { busy = false; toast(message); });
        }, "exalt-saves").start();
    }

    /**
     * Stage the file's saves, then ask: importing replaces the in-game saves and restarts
     * the game.
     */
    private void importFrom(Uri uri) {
        busy = true;
        // Read on the UI thread and captured for the worker and the dialog callbacks.
        File files = game.getFilesDir();
        new Thread(() -> {
            String error = null;
            try (InputStream in = game.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("Cannot read the chosen file.");
                // The file is first copied to a draft; the in-game saves change only in
                // confirmImport().
                try (OutputStream out = Files.newOutputStream(
                        SaveArchive.importDraft(files, id))) {
                    byte[] buffer = new byte[65536];
                    long total = 0;
                    // read() returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Cap before writing: a bigger file is not a save export.
                        total += n;
                        // The running total is checked before each write, so an oversized file
                        // stops without writing the chunk that crossed the cap.
                        if (total > 1090519040L)
                            throw new IOException("This file is too large to be a save export.");
                        out.write(buffer, 0, n);
                    }
                }
            } catch (Exception e) {
                error = e.getMessage();
                discardImport(files);   // a foreign file must not sit next to the saves
            }
            String failure = error;
            game.runOnUiThread(() -> {
                busy = false;
                if (failure != null) {
                    toast("Import failed: " + failure);
                    return;
                }
                // Confirming calls confirmImport() and relaunches. Cancel, a back press or an
                // outside tap discards the draft, and so does a failing confirmImport().
                show(new AlertDialog.Builder(ui())
                        .setTitle("Import saves?")
                        .setMessage("Your current in-game saves are replaced (a recovery copy "
                                + "is kept) and the game restarts. Save states are not touched.")
                        .setPositiveButton("Import and restart", (x, y) -> {
                            try {
                                SaveArchive.confirmImport(files, id);
                            } catch (IOException e) {
                                discardImport(files);
                                toast("Import failed: " + e.getMessage());
                                return;
                            }
                            close(true);
                            game.relaunch();
                        })
                        .setNegativeButton("Cancel", (x, y) -> discardImport(files))
                        .setOnCancelListener(x -> discardImport(files))
                        .create());
            });
        }, "exalt-saves").start();
    }

    /** Best-effort staging cleanup: a cleanup failure must not mask what happened. */
    private void discardImport(File files) {
        try {
            SaveArchive.discardImport(files, id);
        } catch (IOException e) {
            Log.w("Garreria", "Discarding a save import draft", e);
        }
    }

    /** Pick the video to pull the movies from. */
    private void pickVideo() {
        // Refused while any other job holds busy.
        if (busy) {
            toast("Another import is running.");
            return;
        }
        // unavailable() returns a reason when movies cannot be imported here, or null.
        String problem = ExaltMovies.unavailable();
        if (problem != null) {
            toast(problem);
            return;
        }
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("video/*")
                .addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            launch(i, PICK_VIDEO);
        } catch (ActivityNotFoundException e) {
            toast("No file picker is available.");
        }
    }

    /** Import the movies off the UI thread, showing progress. */
    private void importVideo(Uri uri) {
        // Both flags are set before the worker starts, so refreshMods() leaves the status line to
        // the importer.
        busy = true;
        movieImport = true;
        importStatus("HD movies: starting…");
        Thread worker = new Thread(() -> {
            String result;
            try {
                result = "HD movies imported. " + ExaltMovies.importFrom(game, id, uri)
                        + " Apply and restart to see them.";
            } catch (Exception e) {
                result = "HD movie import failed: " + e.getMessage();
            }
            String message = result;
            game.runOnUiThread(() -> {
                busy = false;
                movieImport = false;
                // An installed set needs Apply; a failure installed nothing.
                if (message.startsWith("HD movies imported")) modsChanged = true;
                toast(message);
                // The drawer may have closed while the import ran; its views are refreshed only
                // when it is open.
                if (open) {
                    refreshMods();
                    refreshApply();
                }
            });
        }, "exalt-hd-movies");
        worker.start();
        // Mirror the importer's status into the section text while it runs.
        new Thread(() -> {
            // Polls every 500 ms while the worker lives and ends with it; importStatus() posts
            // each line to the UI thread.
            while (worker.isAlive()) {
                String s = ExaltMovies.status();
                if (s != null && !s.isEmpty()) importStatus("HD movies: " + s);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "exalt-hd-movies-status").start();
    }

    /** Remove the installed HD movies, after a confirmation. */
    private void removeMovies() {
        // Refused while an import holds busy.
        if (busy) {
            toast("An import is running.");
            return;
        }
        if (!ExaltMovies.installed(game, id)) {
            toast("No HD movies are installed.");
            return;
        }
        AlertDialog d = new AlertDialog.Builder(ui(), game.palette().dialogTheme())
                .setTitle("Remove HD movies")
                .setMessage("Remove the HD movies? The game plays its own movies again. Import "
                        + "them from your video to get them back.")
                .setPositiveButton("Remove", (x, y) -> {
                    // remove() reports whether it removed anything; only then does Apply need to
                    // show. The list is refreshed either way.
                    if (ExaltMovies.remove(game, id)) {
                        modsChanged = true;      // removal needs a restart like an import
                        toast("HD movies removed.");
                    }
                    refreshMods();
                    refreshApply();
                })
                .setNegativeButton("Cancel", null)
                .create();
        show(d);
        game.palette().dialog(d, false);
    }

    // --------------------------------------------------------------- results

    boolean result(int code, int result, Intent data) {
        // Only a result after a picker re-shows the drawer.
        if (picking) {
            picking = false;
            // Show the menu again in a fresh dialog after the picker.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (open && !game.isFinishing()) {
                    if (dialog != null) {
                        dialog.setOnDismissListener(null); // replacement must not unpause
                        dialog.dismiss();
                    }
                    // Builds a new dialog around the same root, re-running the Presentation
                    // fallback.
                    showDialog();
                }
            });
        }
        // Each of its own codes returns true even when cancelled or busy, so the caller treats it
        // as handled.
        if (code == PICK_VIDEO) {
            if (result == android.app.Activity.RESULT_OK && data != null && data.getData() != null
                    && !busy) {
                importVideo(data.getData());
            }
            return true;
        }
        if (code == EXPORT_SAVES || code == IMPORT_SAVES) {
            if (result == android.app.Activity.RESULT_OK && data != null
                    && data.getData() != null && !busy) {
                if (code == EXPORT_SAVES) exportTo(data.getData());
                else importFrom(data.getData());
            }
            return true;
        }
        if (code == PICK_MOD || code == PICK_ZIP
                || code == PICK_DRIVER || code == PICK_CODE) {
            // A result that arrives while busy is dropped without a message.
            if (result == android.app.Activity.RESULT_OK && data != null && !busy) {
                List<Uri> uris = new ArrayList<>();
                // Several picks arrive as ClipData and a single pick as getData().
                if (data.getClipData() != null)
                    for (int i = 0; i < data.getClipData().getItemCount(); i++)
                        uris.add(data.getClipData().getItemAt(i).getUri());
                else if (data.getData() != null)
                    uris.add(data.getData());
                // Nothing usable was picked: return before busy is set.
                if (uris.isEmpty()) return true;
                busy = true;
                // Mods import one source after another.
                if (code == PICK_MOD || code == PICK_ZIP) {
                    // Mods and textures go one source at a time through importNext(), which clears
                    // busy at the end.
                    importNext(uris, 0, code == PICK_ZIP, new ArrayList<>());
                    return true;
                }
                // Code and driver imports use only the first URI.
                Uri source = uris.get(0);
                toast(code == PICK_CODE ? "Replacing native game code…" : "Importing driver…");
                new Thread(() -> {
                    String msg;
                    try {
                        if (code == PICK_CODE) {
                            // The progress callback ignores its arguments; only the final message
                            // is shown.
                            GameImport.replaceCode(game, id, source, (w, n, name) -> {});
                            msg = "Native game code replaced. Apply and restart to use it.";
                        } else {
                            Launcher.installDriver(game, id, source);
                            msg = "Driver imported and selected.";
                        }
                    } catch (Exception e) {
                        msg = "Import failed: " + e.getMessage();
                    }
                    String m = msg;
                    game.runOnUiThread(() -> {
                        busy = false;
                        settings = GameSettings.load(game, id);   // re-read what was written
                        // A driver import needs no flag: if it changed the stored driver, the
                        // reloaded settings make the snapshot differ and Apply shows.
                        if (code == PICK_CODE && !m.startsWith("Import failed"))
                            modsChanged = true;                   // native code changed
                        toast(m);
                        // The menu can have closed mid-import.
                        if (open) {
                            refreshDrivers();
                            refreshApply();
                        }
                    });
                }, "exalt-import").start();
            }
            return true;   // cancelled pickers are handled too
        }
        // Not one of this menu's codes.
        return false;
    }

    /** Show an import's progress in the mods section. */
    private void importStatus(String line) {
        // Can be called from any thread, since the text is set on the UI thread; before
        // buildMods() has made the view it does nothing.
        game.runOnUiThread(() -> {
            if (modsStatus != null) modsStatus.setText(line);
        });
    }

    /** " (1 of 3)" once several files are in the same import, else nothing. */
    private static String part(List<Uri> uris, int i) {
        // With i = 0 of three URIs this gives " (1 of 3)"; with one URI, nothing.
        return uris.size() > 1 ? " (" + (i + 1) + " of " + uris.size() + ")" : "";
    }

    private GameImport.Progress progress(String part) {
        // 5242880 bytes and 12 files read as "Importing (2 of 3)… 5.0 MB, 12 files".
        return (bytes, files, current) -> importStatus(String.format(
                Locale.ROOT, "Importing%s… %.1f MB, %d files",
                part, bytes / 1048576.0, files));
    }

    /**
     * Import one source per call, then move on to the next; the results are listed when
     * the last one is done.
     *
     * <p>A texture pack that collides with the installed one stops for a decision before
     * anything is copied.</p>
     */
    private void importNext(List<Uri> uris, int i, boolean zip, List<String> results) {
        // Past the last source: the chain ends here, on the UI thread.
        if (i >= uris.size()) {
            busy = false;
            // Imports may write settings, so they are re-read before the textures flag is tested.
            settings = GameSettings.load(game, id);
            boolean installed = false;
            // A result counts as installed unless it starts with "Import failed", "Skipped" or
            // "Nothing".
            for (String done : results)
                if (!done.startsWith("Import failed") && !done.startsWith("Skipped")
                        && !done.startsWith("Nothing")) installed = true;
            // Something landed: offer Apply, and turn HD textures on once a pack exists.
            if (installed) {
                modsChanged = true;
                // The first pack switches HD textures on; an existing choice to keep them off
                // stands only while no new file lands.
                if (hasPack() && !settings.textures) {
                    settings.textures = true;
                    save();
                }
            }
            boolean failed = false;
            for (String done : results)
                if (done.startsWith("Import failed")) failed = true;
            // One clean result is a toast; several results, or any failure, are listed in a
            // dialog.
            if (results.size() <= 1 && !failed)
                toast(String.join("\n", results));
            else {
                AlertDialog d = new AlertDialog.Builder(ui(), game.palette().dialogTheme())
                        .setTitle(failed ? "Import finished with problems" : "Import finished")
                        .setMessage(String.join("\n\n", results))
                        .setPositiveButton("OK", null)
                        .create();
                show(d);
                game.palette().dialog(d, false);
            }
            // The menu may have closed mid-import.
            if (open) {
                refreshMods();
                refreshApply();
            }
            return;
        }
        // Steps run one after another: each worker appends its result before next() starts the
        // next step, so results is never written by two threads at once.
        String part = part(uris, i);
        importStatus("Checking" + part + "…");
        new Thread(() -> {
            Exalt.Picked picked;
            try {
                // pick() reads the source on this worker and reports progress through the section
                // text.
                picked = Exalt.pick(game, id, uris.get(i), zip, progress(part));
            } catch (ZipSource.NotZip e) {
                String name = GameImport.documentName(game.getContentResolver(), uris.get(i));
                results.add("Skipped " + (name.isEmpty() ? "a file" : name)
                        + ": not a ZIP or 7z archive.");
                next(uris, i, zip, results);
                return;
            } catch (Exception e) {
                results.add("Import failed" + part + ": " + e.getMessage());
                next(uris, i, zip, results);
                return;
            }
            try {
                // A non-null done is a finished result, so there is no pack left to copy.
                if (picked.done != null) {
                    results.add(picked.done);
                    next(uris, i, zip, results);
                    picked.close();
                } else if (picked.pack.clashing.isEmpty()) {
                    // addPack closes the pick once it is done.
                    addPack(picked, false, uris, i, zip, results);
                } else {
                    // Clashes need a decision; the chain waits in the dialog until it is answered.
                    game.runOnUiThread(() -> askClashes(picked, uris, i, zip, results));
                }
            } catch (Exception e) {
                results.add("Import failed" + part + ": " + e.getMessage());
                next(uris, i, zip, results);
                picked.close();
            }
        }, "exalt-import").start();
    }

    private void next(List<Uri> uris, int i, boolean zip, List<String> results) {
        // Runs the next step on the UI thread, where the end-of-chain work touches views.
        game.runOnUiThread(() -> importNext(uris, i + 1, zip, results));
    }

    /** Copy a planned pack on a worker, then close the pick and move on. */
    private void addPack(Exalt.Picked picked, boolean replace, List<Uri> uris, int i,
            boolean zip, List<String> results) {
        // replace true overwrites installed pictures; false adds only the new files.
        String part = part(uris, i);
        importStatus("Importing" + part + "…");
        new Thread(() -> {
            try {
                results.add(GameImport.addTextures(game, picked.pack, replace,
                        progress(part)));
            } catch (Exception e) {
                results.add("Import failed" + part + ": " + e.getMessage());
            } finally {
                // The pick is closed whether or not the copy succeeded, before the chain moves on.
                picked.close();
            }
            next(uris, i, zip, results);
        }, "exalt-import").start();
    }

    private void askClashes(Exalt.Picked picked, List<Uri> uris, int i, boolean zip,
            List<String> results) {
        GameImport.TextureImport pack = picked.pack;
        // With 3 clashes out of 10 files, Skip adds the other 7.
        int clash = pack.clashing.size();
        int files = pack.plan.files.size();
        String name = GameImport.documentName(game.getContentResolver(), uris.get(i));

        String message = (name.isEmpty() ? "This texture pack" : "“" + name + "”")
                + " has " + clash + (clash == 1 ? " file" : " files")
                + " (of " + files + ") for textures the installed pack already covers."
                + " The game uses one picture per texture.\n\n"
                + "Overwrite: use this pack's pictures and remove the installed ones.\n"
                + "Skip: keep the installed pictures and add only the "
                + (files - clash) + " new files.";
        // A one-element array so the lambdas can set it; the dismiss listener runs after the
        // buttons too and must not continue the chain twice.
        boolean[] answered = { false };
        AlertDialog d = new AlertDialog.Builder(ui(), game.palette().dialogTheme())
                .setTitle("Some pictures are already installed")
                .setMessage(message)
                .setPositiveButton("Overwrite", (x, y) -> {
                    answered[0] = true;
                    addPack(picked, true, uris, i, zip, results);
                })
                .setNeutralButton("Skip", (x, y) -> {
                    answered[0] = true;
                    addPack(picked, false, uris, i, zip, results);
                })
                .setNegativeButton("Cancel", null)
                .setCancelable(false)
                .create();
        // Cancel skips this pack before a single file moves.
        d.setOnDismissListener(x -> {
            if (answered[0]) return;
            picked.close();
            results.add("Skipped " + (name.isEmpty() ? "the texture pack" : name)
                    + ": cancelled.");
            importNext(uris, i + 1, zip, results);
        });
        show(d);
        game.palette().dialog(d, false);
    }

    /**
     * Remove the installed pack after a confirmation; HD textures are turned off and the
     * restart is offered like every other pack change.
     */
    private void removePack() {
        if (!hasPack()) {
            toast("No texture pack is installed.");
            return;
        }
        AlertDialog d = new AlertDialog.Builder(ui(), game.palette().dialogTheme())
                .setTitle("Remove texture pack")
                .setMessage("Remove every imported HD picture? Import the pack again to get them back.")
                .setPositiveButton("Remove", (x, y) -> {
                    // Checked at confirmation time, since an import may have started while the
                    // dialog was up.
                    if (busy) {
                        toast("An import is running.");
                        return;
                    }
                    busy = true;
                    importStatus("Removing the texture pack…");
                    new Thread(() -> {
                        String failure = null;
                        try {
                            GameImport.removeTextures(game, id);
                        } catch (Exception e) {
                            failure = "Could not remove the pack: " + e.getMessage();
                        }
                        String f = failure;
                        game.runOnUiThread(() -> {
                            busy = false;
                            if (f == null) {
                                // The pack is gone, so the setting goes off and Apply is offered
                                // like any other pack change.
                                settings.textures = false;
                                save();
                                modsChanged = true;
                                toast("Texture pack removed.");
                            } else
                                toast(f);
                            if (open) {
                                refreshMods();
                                refreshApply();
                            }
                        });
                    }, "exalt-remove-pack").start();
                })
                .setNegativeButton("Cancel", null)
                .create();
        show(d);
        game.palette().dialog(d, false);
    }

    // --------------------------------------------------------------------- helpers

    @FunctionalInterface private interface Choice { void pick(int index); }

    /**
     * The pick runs first and the dialog is dismissed after it; Cancel leaves everything
     * unchanged.
     */
    private void choose(String title, String[] items, int checked, Choice choice) {
        AlertDialog d = new AlertDialog.Builder(ui(), game.palette().dialogTheme())
                .setTitle(title)
                .setSingleChoiceItems(items, checked, (x, i) -> {
                    choice.pick(i);
                    x.dismiss();
                })
                .setNegativeButton("Cancel", null)
                .create();
        show(d);
        game.palette().dialog(d, false);
    }

    private interface Toggle { void on(boolean checked); }

    private void toast(String s) { Toast.makeText(game, s, Toast.LENGTH_LONG).show(); }

    /**
     * A plain vertical LinearLayout, used for the pages and the mod list.
     */
    private LinearLayout column() {
        LinearLayout l = new LinearLayout(game);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(game);
        t.setText(s);
        // setTextSize() takes sp, so the text follows the system font scale.
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    private TextView label(String s) {
        TextView t = text(s, 13, 0xFFAFB9D6);
        t.setLetterSpacing(0.02f);
        t.setPadding(px(20), px(8), px(20), 0);
        return t;
    }

    private View divider() {
        View v = new View(game);
        v.setBackgroundColor(0x1FFFFFFF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, px(1)));
        lp.setMargins(px(20), px(6), px(20), px(6));
        v.setLayoutParams(lp);
        return v;
    }

    private LinearLayout.LayoutParams rowParams() {
        // Fixed-height rows with small gaps between them.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(42));
        lp.setMargins(px(8), px(1), px(8), px(1));
        return lp;
    }

    /** The shared row background: a filled, outlined shape when focused, a deeper fill
     *  when pressed, and clear at rest so the drawer's gradient shows through. */
    private StateListDrawable focusBg() {
        StateListDrawable sd = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xFF223463);
        focused.setCornerRadius(px(10));
        focused.setStroke(Math.max(1, px(1)), 0x66E2B455);
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(0xFF2D4482);
        pressed.setCornerRadius(px(10));
        // A StateListDrawable uses the first matching state, so pressed comes before focused and
        // the empty state set, added last, is the fallback.
        sd.addState(new int[] { android.R.attr.state_pressed }, pressed);
        sd.addState(new int[] { android.R.attr.state_focused }, focused);
        sd.addState(new int[0], new ColorDrawable(0));   // at rest: clear, over the gradient
        return sd;
    }

    private Button row(String s, Glyph.Kind icon, View.OnClickListener on) {
        Button b = row(s, on);
        Glyph glyph = new Glyph(icon, 0xFFE2B455, 0x66E2B455);
        // setCompoundDrawables() uses the drawable's own bounds, so they are set to 30 dp first or
        // the glyph would not show.
        glyph.setBounds(0, 0, px(30), px(30));
        b.setCompoundDrawables(glyph, null, null, null);
        b.setCompoundDrawablePadding(px(12));
        return b;
    }

    private Button row(String s, View.OnClickListener on) {
        Button b = new Button(game);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setTextColor(0xFFFFFFFF);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        b.setPadding(px(14), 0, px(14), 0);
        // Removes the button's default press elevation, leaving only the background to show state.
        b.setStateListAnimator(null);
        b.setBackground(focusBg());
        b.setOnClickListener(on);
        b.setLayoutParams(rowParams());
        return b;
    }

    private Button backRow(String title) {
        // Returns to the front page, which rebuilds it.
        Button b = row("‹  " + title, v -> show(main));
        b.setTypeface(Typeface.DEFAULT_BOLD);
        return b;
    }

    private CheckBox check(String s, boolean checked, Toggle toggle) {
        CheckBox c = new CheckBox(game);
        c.setText(s);
        c.setTextSize(16);
        c.setTextColor(0xFFFFFFFF);
        c.setButtonTintList(ColorStateList.valueOf(0xFFE2B455));
        c.setChecked(checked);
        c.setPadding(px(8), 0, px(14), 0);
        c.setBackground(focusBg());
        // The listener is added after setChecked(), so setting the initial state does not run the
        // toggle.
        c.setOnCheckedChangeListener((v, on) -> toggle.on(on));
        c.setLayoutParams(rowParams());
        return c;
    }

    // Performance monitor level names, indexed by the stored level.
    private static final String[] PERF = { "Off", "FPS", "FPS + frame time", "FPS + frame time + temps" };


    private SeekBar seek(int max, int value) {
        SeekBar s = new SeekBar(game);
        // A muted track, an accent fill and a plain dot thumb instead of the stock knob.
        float r = px(3);
        GradientDrawable track = new GradientDrawable();
        track.setColor(0x40FFFFFF);
        track.setCornerRadius(r);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(0xFFE2B455);
        fill.setCornerRadius(r);
        // The ids tell the SeekBar which layer is the track and which the fill; the ClipDrawable
        // shows the fill in proportion to the progress.
        LayerDrawable progress = new LayerDrawable(new Drawable[] {
                track, new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL) });
        progress.setId(0, android.R.id.background);
        progress.setId(1, android.R.id.progress);
        // Both layers are 6 dp high and centred vertically in the 40 dp bar.
        progress.setLayerHeight(0, px(6));
        progress.setLayerHeight(1, px(6));
        progress.setLayerGravity(0, Gravity.CENTER_VERTICAL);
        progress.setLayerGravity(1, Gravity.CENTER_VERTICAL);
        s.setProgressDrawable(progress);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(0xFFFFFFFF);
        thumb.setSize(px(18), px(18));
        s.setThumb(thumb);
        s.setMax(max);
        s.setKeyProgressIncrement(1);   // arrows step through the labelled choices
        s.setProgress(value);
        // The 28 dp side padding keeps the 18 dp thumb inside the row at either end.
        s.setPadding(px(28), px(8), px(28), px(8));
        s.setBackground(focusBg());
        return s;
    }
}
