/*
 * Runs a game on a native library loaded at class load and surrounds it with Android UI: overlay
 * sub-windows for stats, a pause button and touch controls, pause, slot and confirm dialogs, and
 * an optional second-screen presentation. Java drives the game through int command codes and the
 * native input methods. The public methods can be called from other threads because each hops to
 * the UI thread through runOnUiThread. The menuOpen and errorDialog fields decide which menus may
 * open and when RESUME is sent. Leaving the game sets pendingHome or pendingRestart and finishes;
 * onDestroy tears everything down, releases the save lock, then starts the stored intent.
 */
package io.github.garreria.android;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PerformanceHintManager;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class Game extends NativeActivity {
    static {
        System.loadLibrary("garreria_android");
    }

    /**
     * The native side fills a 16-slot buffer and returns how many entries it wrote; the copy keeps
     * min(count, 16) entries, so a count of 5 gives the first five turns and a count of 20 gives
     * all 16.
     */
    int[] recallTurns() {
        int[] turns = new int[16];
        return Arrays.copyOf(turns, Math.min(nativeRecallTurns(turns), turns.length));
    }

    /**
     * The low four bits hold one of the codes below. Slot commands put the slot number above them,
     * for example save to slot 3 is 1 | 3 << 4 = 49.
     */
    void command(int command) {
        nativeCommand(command);
    }

    Palette palette() {
        return palette;
    }


    /**
     * The level the player picked for the frame-time gauge; placePerf decides which of the two
     * overlays receives it.
     */
    private int perfLevel;

    void setPerfLevel(int level) {
        perfLevel = level;
        placePerf();
    }

    /**
     * The docked gauge wins only while a presentation is showing and its HUD bar is visible. The
     * active overlay gets perfLevel and the other gets 0. For example, with level 2 and the bar
     * shown on the second screen, perf goes to 0 and dockedPerf to 2. The once-per-second clock
     * calls this again, so the choice follows the bar's visibility.
     */
    private void placePerf() {
        boolean docked = dockedPerf != null && secondDisplay != null
                && hudBar != null && hudBar.getVisibility() == View.VISIBLE;
        setPerfLevel(perf, docked ? 0 : perfLevel);
        setPerfLevel(dockedPerf, docked ? perfLevel : 0);
    }

    /**
     * Setting the level only when it differs means repeated placement from the clock touches an
     * overlay only when its level really changes.
     */
    private static void setPerfLevel(PerfOverlay overlay, int level) {
        if (overlay != null && overlay.level() != level) overlay.setLevel(level);
    }

    /**
     * Changes the in-memory settings only. The clock applies it on its next tick, and it does
     * nothing before overlays() has loaded settings.
     */
    void setDeviceHud(boolean on) {
        if (settings != null) settings.values.put("device_hud", on);
    }

    /**
     * Set once in onCreate. It switches on the sidebar instead of the pause menu, the docked HUD
     * bar, telemetry, the extra start button and launch-attempt tracking.
     */
    private boolean exalt;
    private Palette palette;
    private PerfOverlay perf;
    private PerfOverlay dockedPerf;
    private HudBar hudBar;

    private Sidebar sidebar;

    private ExaltTelemetry telemetry;

    /**
     * Works only in exalt mode. The telemetry object is created on first use and kept, so turning
     * telemetry off and on again restarts the same instance.
     */
    void telemetry(boolean on) {
        if (!exalt) return;
        if (on) {
            if (telemetry == null) {
                telemetry = new ExaltTelemetry(this, (out) -> nativeFrameTimes(out));
            }
            telemetry.start();
        } else if (telemetry != null) {
            telemetry.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (telemetry != null) telemetry.pause();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (sidebar != null) sidebar.result(request, result, data);
    }

    /**
     * After an edge swipe, a back key within this window is treated as part of the swipe.
     */
    private static final long SWIPE_BACK_MS = 1000L;


    /**
     * Starts at -SWIPE_BACK_MS so backOfSwipe is false from the first moment: at uptime 0 the
     * difference is already 1000, which is not below 1000.
     */
    private long edgeSwiped = -SWIPE_BACK_MS;

    /**
     * How long the launch-attempt mark set in prepareSaves stays set before it is cleared again.
     */
    private static final long LAUNCH_SETTLE_MS = 20_000L;

    /**
     * Command codes for nativeCommand. Each fits in the low four bits, leaving the higher bits for
     * slot numbers.
     */
    static final int PAUSE = 0;
    static final int SAVE = 1;
    static final int LOAD = 2;
    static final int RESTART = 3;
    static final int RECALIBRATE = 4;
    static final int SWAP = 5;


    static final int RESUME = 6;
    static final int EXIT = 7;


    static final int RECALL = 8;


    /**
     * Sent with the slot shifted into the upper bits, so a state can load even though its game
     * files changed.
     */
    static final int LOAD_ANYWAY = 9;

    /**
     * Rebuilds the launch intent from the current one with freshly loaded settings and the active
     * import applied. It then finishes, and onDestroy starts that intent. If applying fails, the
     * game resumes and a toast shows the error.
     */
    void relaunch() {
        String id = getIntent().getStringExtra("game_id");
        Intent next = new Intent(getIntent());
        try {
            GameSettings.load(this, id).apply(next, GameImport.active(this, id));
            pendingRestart = next;
            finish();
        } catch (Exception error) {
            showNativeMessage(error.getMessage());
            command(RESUME);
        }
    }

    /**
     * Set only by Continue in confirmLeave. onDestroy starts it after teardown. The dialog's
     * dismiss listener also reads it to tell Continue apart from Cancel.
     */
    private Intent pendingHome;

    void confirmHome() {
        confirmHome("Set up the game again?",
                "The game closes and the setup screen opens. Unsaved progress is lost;"
                        + " in-game saves, save states, mods and textures are kept.");
    }

    void confirmHome(String title, String message) {
        confirmLeave(title, message, new Intent(getApplicationContext(), ExaltHome.class)
                .putExtra("home", true)
                .putExtra("emblem_game",
                        getIntent().getStringExtra("game_id")));
    }


    void confirmPicker() {
        confirmLeave("Switch or add a game?",
                "The game closes and the game picker opens. Unsaved progress will be lost;"
                        + " in-game saves, save states, mods and textures are kept.",
                new Intent(getApplicationContext(), GamePicker.class)
                        .putExtra("emblem_choose", true));
    }

    /**
     * AlertDialog runs the dismiss listener after a button click as well, so the listener checks
     * pendingHome. Without that check, a game that is already closing would be sent RESUME.
     */
    private void confirmLeave(String title, String message, Intent intent) {
        confirm(new AlertDialog.Builder(this, palette.dialogTheme())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Continue", (d, i) -> {
                    pendingHome = intent;
                    finish();
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(d -> {
                    if (pendingHome == null) command(RESUME);
                }));
    }

    /**
     * EXIT goes to the native side before the task is finished and removed from recents.
     */
    void confirmQuit() {
        confirm(new AlertDialog.Builder(this, palette.dialogTheme())
                .setTitle("Quit EmblemDS?")
                .setMessage("Unsaved progress is lost. In-game saves and save states are kept.")
                .setPositiveButton("Quit", (d, i) -> {
                    command(EXIT);
                    finishAndRemoveTask();
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(d -> command(RESUME)));
    }

    /**
     * True for one second after an edge swipe: a swipe at uptime 5000 and a back key at 5600 give
     * 600 < 1000, so the back is swallowed instead of toggling the menu a second time.
     */
    private boolean backOfSwipe() {
        return SystemClock.uptimeMillis() - edgeSwiped < SWIPE_BACK_MS;
    }

    /**
     * The time is stored before toggling, so the back event that may follow the same gesture finds
     * the window already open.
     */
    void edgeSwipe() {
        edgeSwiped = SystemClock.uptimeMillis();
        toggleMenu();
    }

    private void menu() {
        if (!backOfSwipe()) toggleMenu();
    }

    /**
     * In exalt mode the sidebar opens only while no pause menu and no error dialog are showing,
     * but it can always be closed. Elsewhere the toggle always goes to the pause menu, which has
     * its own guards.
     */
    private void toggleMenu() {
        if (exalt && sidebar != null) {
            if (sidebar.isOpen()) sidebar.close();
            else if (!menuOpen && errorDialog == null) sidebar.open();
        } else {
            pauseMenu();
        }
    }

    /**
     * Null when no presentation is currently showing.
     */
    Display bottomDisplay() {
        return secondDisplay == null ? null : secondDisplay.getDisplay();
    }


    /**
     * Shared bookkeeping for second-display presentations. A generation counter marks each new
     * surface so late callbacks from replaced ones can be ignored. A failure count drives an
     * exponential back-off, and a flag limits the player notice to one per round.
     */
    static final class SecondDisplayRetry {

        /**
         * With these values the waits run 1000, 2000, 4000, 8000 and 16000 ms for failures one to
         * five. The sixth failure gives up until reset().
         */
        static final int RETRIES = 5;
        static final long FIRST_DELAY_MS = 1_000L;
        static final long MAX_DELAY_MS = 16_000L;

        private int generation;
        private int failures;
        private boolean told;

        /**
         * Called once per new presentation; each surface callback captures the value it got here.
         */
        int next() { return ++generation; }

        /** A callback from a surface we've already replaced. */
        boolean stale(int callback) { return callback != generation; }

        /** Records a failure and says how long to wait before trying again,
         *  or negative when we have given up. */
        long failed() {
            // The shift doubles the wait per failure: the third failure gives 1000 << 2 = 4000 ms.
            // The cap keeps the wait at or below 16000 ms.
            failures++;
            if (failures > RETRIES) return -1;
            return Math.min(MAX_DELAY_MS, FIRST_DELAY_MS << (failures - 1));
        }

        /** Whether to tell the player: only for the first failure since the
         *  last reset. */
        boolean tell() {
            boolean first = !told;
            told = true;
            return first;
        }

        /**
         * Stays true from the sixth failure until reset(), so updateSecondDisplay stops building
         * presentations.
         */
        boolean givenUp() { return failures > RETRIES; }

        /** Starts a fresh round of retries. */
        void reset() {
            // The generation is left alone, so stale-callback checks keep working across rounds.
            failures = 0;
            told = false;
        }
    }

    private final SecondDisplayRetry secondRetry = new SecondDisplayRetry();


    /**
     * Display id of the most recent presentation attempt, or -1 before any. A failure copies it
     * into failedDisplay.
     */
    private int secondTarget = -1;


    /**
     * The failed display and the state it had when it failed. onDisplayChanged starts a fresh
     * retry round once that display reports a different state.
     */
    private int failedDisplay = -1;
    private int failedDisplayState;


    /**
     * True while a delayed retry is queued; updateSecondDisplay then leaves the display alone
     * until the retry runs.
     */
    private boolean secondRetryPending;
    /**
     * The flag is cleared first, otherwise updateSecondDisplay would see the pending retry and
     * skip its own attempt.
     */
    private final Runnable retrySecondDisplay = () -> {
        secondRetryPending = false;
        updateSecondDisplay();
    };

    /**
     * Entry point for reporting that a second-display surface failed; the generation lets a report
     * about an already replaced surface be ignored.
     */
    public void closeSecondDisplay(int generation, String message) {
        runOnUiThread(() -> secondDisplayFailed(generation, message));
    }


    /**
     * A stale report is only logged. Otherwise the presentation is dismissed, the failed display
     * and its state are remembered, and the next back-off wait is taken. Only the first failure of
     * a round shows a toast. A retry is queued only while the activity is visible and the count
     * has not given up. When hidden, onStart resets and tries again.
     */
    private void secondDisplayFailed(int generation, String message) {
        if (secondRetry.stale(generation)) {
            Log.i("Garreria", "Ignored a failure of replaced second-display surface "
                    + generation + ": " + message);
            return;
        }
        if (secondDisplay != null) {
            secondDisplay.dismiss();
            secondDisplay = null;
        }
        failedDisplay = secondTarget;
        Display failed = displays == null ? null : displays.getDisplay(failedDisplay);
        failedDisplayState = failed == null ? Display.STATE_UNKNOWN : failed.getState();


        long wait = secondRetry.failed();
        Log.w("Garreria", "Second display " + failedDisplay + " closed after a failure ("
                + message + "); " + (wait < 0
                        ? "not tried again until the game is on screen again or a display changes"
                        : "trying again in " + wait + " ms"));

        if (secondRetry.tell()) showNativeMessage(message);
        if (wait >= 0 && visible) {
            secondRetryPending = true;
            hud.postDelayed(retrySecondDisplay, wait);
        }
    }

    /**
     * Starts a fresh retry round and drops any queued retry, so the next updateSecondDisplay can
     * try at once.
     */
    private void resetSecondDisplay() {
        secondRetry.reset();
        hud.removeCallbacks(retrySecondDisplay);
        secondRetryPending = false;
    }

    /**
     * True between onStart and onStop; presentations are built and retries queued only while it
     * holds.
     */
    private boolean visible;

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;

        // Each return to the screen gets a fresh round of retries, even after an earlier give-up.
        resetSecondDisplay();
        updateSecondDisplay();
    }

    @Override
    protected void onStop() {
        visible = false;
        // Queued retries are cancelled and the presentation dismissed before super.onStop;
        // updateSecondDisplay refuses to rebuild until onStart sets visible again.
        hud.removeCallbacks(retrySecondDisplay);
        secondRetryPending = false;

        if (secondDisplay != null) {
            secondDisplay.dismiss();
            secondDisplay = null;
        }
        super.onStop();
    }

    private void updateSecondDisplay() {
        // Does nothing without a display manager or loaded settings, while finishing, or while
        // hidden. With dual_display off, an existing presentation is removed.
        if (displays == null || settings == null || isFinishing() || !visible) return;
        if (!settings.flag("dual_display")) {
            if (secondDisplay != null) {
                secondDisplay.dismiss();
                secondDisplay = null;
            }
            return;
        }
        Display[] presentationDisplays = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // A missing display is treated as the default display, so another display can still be
        // chosen.
        int currentId = getDisplay() == null ? Display.DEFAULT_DISPLAY : getDisplay().getDisplayId();
        Display target = null;

        // The first valid presentation-category display other than the one the activity is on is
        // preferred.
        for (Display candidate : presentationDisplays) {
            if (candidate.getDisplayId() != currentId && candidate.isValid()) {
                target = candidate;
                break;
            }
        }

        if (target == null) {
            // If no presentation-category display qualifies, any other valid display is used.
            for (Display candidate : displays.getDisplays()) {
                if (candidate.getDisplayId() != currentId && candidate.isValid()) {
                    target = candidate;
                    break;
                }
            }
        }
        // The current presentation is kept when it already sits on the chosen target, so repeated
        // display events do not rebuild it.
        if (secondDisplay != null && target != null
                && secondDisplay.getDisplay().getDisplayId() == target.getDisplayId()
                && target.isValid()) {
            return;
        }
        if (secondDisplay != null) {
            secondDisplay.dismiss();
            secondDisplay = null;
        }
        if (target == null || !target.isValid()) {
            Log.i("Garreria", "No second display for the bottom screen");
            return;
        }


        // A queued retry or a give-up blocks a new attempt here; a display being added or removed
        // resets the round first.
        if (secondRetryPending || secondRetry.givenUp()) {
            Log.i("Garreria", "Second display " + target.getDisplayId() + " failed; "
                    + (secondRetryPending ? "tried again shortly" : "not tried again for now"));
            return;
        }
        Log.i("Garreria", "Bottom screen goes to display " + target.getDisplayId()
                + " (" + target.getName() + ")");
        Presentation presentation = new Presentation(this, target);
        // Each attempt gets a new generation before its surface exists, so callbacks from older
        // surfaces no longer match.
        final int generation = secondRetry.next();
        secondTarget = target.getDisplayId();
        SurfaceView screen = new SurfaceView(presentation.getContext());
        screen.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The latest created or resized surface records its generation so a later destroy
                // of an older surface can be told apart.
                secondSurfaceGeneration = generation;
                nativeSecondSurface(holder.getSurface(), generation);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                secondSurfaceGeneration = generation;
                nativeSecondSurface(holder.getSurface(), generation);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the surface still current tells native code that the second surface is
                // gone, so an old surface's destroy cannot clear a newer one.
                if (generation == secondSurfaceGeneration) {
                    nativeSecondSurface(null, generation);
                }
            }
        });

        // The swipe callback may arrive off the UI thread, so it hops back before toggling the
        // menu.
        EdgeSwipe swipe = new EdgeSwipe(getResources().getDisplayMetrics().density,
                () -> runOnUiThread(this::edgeSwipe));
        screen.setOnTouchListener((view, event) -> {

            // The edge-swipe detector sees each event first. While the activity window has no
            // focus, touches are consumed without reaching the game.
            if (swipe.onTouch(event, view.getWidth())) return true;
            if (!hasWindowFocus()) return true;
            int action = event.getActionMasked();
            // Down and move report a pressed point, while up and cancel report a release. The view
            // size is passed so native code can scale the coordinates.
            nativeSecondTouch(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL,
                    event.getX(), event.getY(), view.getWidth(), view.getHeight());
            return true;
        });

        // In exalt mode the surface sits in a frame with a HUD bar, hidden until the clock shows
        // it, and a frame-time gauge docked to the bar.
        if (exalt) {
            FrameLayout stack = new FrameLayout(presentation.getContext());
            stack.addView(screen, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            HudBar bar = new HudBar(presentation.getContext());
            bar.setVisibility(View.GONE);
            stack.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            PerfOverlay gauge = new PerfOverlay(presentation.getContext(),
                    out -> nativeFrameTimes(out));
            stack.addView(gauge, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.START));

            stack.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, orr, ob) -> {
                int w = r - l;
                int h = b - t;

                // Room left below a 4:3 picture, unless the picture is stretched
                boolean stretchedFit = settings.flag("external_stretch");
                // For a 1080 by 1080 frame, extra = 1080 - 1080 * 3 / 4 = 270 px. If the bar's
                // minimum came to 150 px, the bar fits, its scale is min(1.4, 1.8) = 1.4, and it
                // moves to the top.
                int extra = stretchedFit
                        ? 0
                        : h - w * 3 / 4;
                float barMin = HudBar.HEIGHT_DP * getResources().getDisplayMetrics().density;
                boolean hasRoom = extra >= barMin;
                bar.setScale(hasRoom ? Math.min(1.4f, extra / barMin) : 1f);

                FrameLayout.LayoutParams slot = (FrameLayout.LayoutParams) bar.getLayoutParams();
                int gravity = hasRoom ? Gravity.TOP : Gravity.BOTTOM;
                // The gravity changes only when it differs. setLayoutParams is posted so the
                // change runs after the current layout pass instead of from inside it.
                if (slot.gravity != gravity) {
                    slot.gravity = gravity;

                    bar.post(() -> bar.setLayoutParams(slot));
                }
                // The gauge width is the frame width minus the bar's side insets, and its left
                // margin matches the left inset. Its params are reapplied only when they differ,
                // because each setLayoutParams starts another layout that calls this listener
                // again.
                gauge.post(() -> {
                    int pad = Math.round(bar.leftSide());
                    gauge.dock(bar.scale(), w - pad - Math.round(bar.rightSide()), bar.barHeight());
                    FrameLayout.LayoutParams place = (FrameLayout.LayoutParams)
                            gauge.getLayoutParams();
                    int want = gravity | Gravity.START;
                    if (place.gravity != want || place.leftMargin != pad) {
                        place.gravity = want;
                        place.leftMargin = pad;
                        gauge.setLayoutParams(place);
                    }
                });
            });
            // These fields point at the newest presentation's views and stay set after a dismiss,
            // so placePerf and the clock also check secondDisplay.
            hudBar = bar;
            dockedPerf = gauge;
            presentation.setContentView(stack);
        } else {
            presentation.setContentView(screen);
        }
        // Not focusable, so keys keep going to the activity while the presentation stays awake on
        // its display.
        presentation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // secondDisplay is assigned only after show() succeeds. A refused display counts as a
        // failure of this generation and enters the back-off.
        try {
            presentation.show();
            secondDisplay = presentation;
        } catch (WindowManager.InvalidDisplayException error) {

            Log.w("Garreria", "Second display " + target.getDisplayId()
                + " refused the bottom screen", error);
            presentation.dismiss();
            secondDisplayFailed(generation,
                    "The second display refused the bottom screen. Using the main display.");
        }
    }


    private Presentation secondDisplay;

    private DisplayManager displays;
    private GameSettings settings;
    /**
     * Runs on the main handler about once a second and reschedules itself even before settings
     * exist; onDestroy removes it with every other message on the handler. Exalt mode sends time
     * and battery to the second-screen HUD bar when present, otherwise into the stats label as,
     * for example, 12:30  87%+. Other modes add clock, battery text and power as their flags
     * allow. Native stats follow on a second line.
     */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (stats != null && settings != null) {
                String time = android.text.format.DateFormat.getTimeFormat(Game.this)
                        .format(new Date());
                String label = "";
                if (exalt) {

                    boolean deviceHud = settings.flag("device_hud");
                    HudBar bar = secondDisplay != null ? hudBar : null;
                    if (bar != null) {
                        bar.setVisibility(deviceHud ? View.VISIBLE : View.GONE);
                        if (deviceHud) {
                            bar.update(time, batteryLevel, batteryCharging);
                        }
                    }



                    // Runs every tick so the gauge follows the HUD bar's visibility that was just
                    // set.
                    placePerf();
                    if (deviceHud && bar == null) {

                        label = time;
                        if (batteryLevel >= 0) {
                            label += "  " + batteryLevel + "%"
                                    + (batteryCharging ? "+" : "");
                        }
                    }
                } else {
                    if (settings.flag("show_clock")) label = time;
                    if (settings.flag("show_battery")) {
                        label += "  " + batteryText + batteryPower();
                    }
                }
                if ((settings.flag("show_fps") || settings.flag("warm_before_start"))
                        && !nativeStats.isEmpty()) {
                    label += "\n" + nativeStats;
                }
                stats.setText(label.trim());
                stats.setVisibility(label.trim().isEmpty() ? View.GONE : View.VISIBLE);
            }
            hud.postDelayed(this, 1_000);
        }
    };
    /**
     * Main-thread handler shared by the clock, retries, display and input listeners and the
     * launch-settle timer; onDestroy clears all of them at once.
     */
    private final Handler hud = new Handler(Looper.getMainLooper());
    /**
     * Registered on the hud handler, so every callback runs on the main thread alongside
     * updateSecondDisplay.
     */
    private final DisplayManager.DisplayListener displayListener =
            new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                    // A new or removed display gives the second screen a fresh round of retries.
                    resetSecondDisplay();
                    updateSecondDisplay();
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                    resetSecondDisplay();
                    updateSecondDisplay();
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    Display current = displays.getDisplay(displayId);
                    // A change resets the back-off only when it is the failed display and its
                    // state has moved, for example from off to on; other changes just re-check the
                    // target.
                    if (displayId == failedDisplay && current != null
                            && current.getState() != failedDisplayState) {
                        resetSecondDisplay();
                    }
                    updateSecondDisplay();
                }
            };
    private TextView stats;
    private int batteryLevel = -1;
    private boolean batteryCharging;
    private String batteryText = "";
    private float batteryVolts;
    private boolean currentInMicroamps;
    /**
     * Sticky battery broadcast handler: level 45 of scale 50 gives 90, a full battery counts as
     * charging, temperature arrives in tenths (312 becomes 31.2°C), and millivolts become volts
     * (3850 becomes 3.85). With an unusable level or scale, the percentage is -1 and the text is
     * empty.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,
                    Integer.MIN_VALUE);

            batteryVolts = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000f;
            batteryLevel = level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : -1;
            batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            batteryText = level < 0 || scale <= 0
                    ? ""
                    : Math.round(level * 100f / scale) + "%"
                            + (status == BatteryManager.BATTERY_STATUS_CHARGING
                               || status == BatteryManager.BATTERY_STATUS_FULL ? " charging" : "")
                            + (temperature == Integer.MIN_VALUE ? ""
                               : String.format(Locale.ROOT, " %.1f°C", temperature / 10f));
        }
    };
    /**
     * Set only when overlays() registered the receiver, so onDestroy unregisters only what was
     * registered.
     */
    private boolean batteryRegistered;

    /**
     * Power is current times voltage: -450000 µA at 3.85 V gives 0.45 × 3.85, shown as 1.7 W.
     * Missing or zero current or no voltage yet gives an empty string.
     */
    private String batteryPower() {
        BatteryManager manager = (BatteryManager) getSystemService(BATTERY_SERVICE);
        int microamps = manager == null
                ? Integer.MIN_VALUE
                : manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);

        if (microamps == Integer.MIN_VALUE || microamps == 0 || batteryVolts <= 0) return "";

        // Some devices report milliamps; only trust the value once it looks like microamps
        if (Math.abs(microamps) >= 20_000) currentInMicroamps = true;
        if (!currentInMicroamps) return "";
        return String.format(Locale.ROOT, " %.1f W",
                Math.abs(microamps) / 1_000_000f * batteryVolts);
    }
    /**
     * panels lists every view added as a sub-window so onDestroy can remove it; touchViews lists
     * the touch controls that updateTouchVisibility shows and hides.
     */
    private final List<View> panels = new ArrayList<>();
    private final List<View> touchViews = new ArrayList<>();

    private AlertDialog pauseDialog;
    /**
     * True while the pause menu owns the pause. Actions that open a follow-up dialog clear it so
     * the menu's dismiss does not resume; the follow-up sends RESUME itself.
     */
    private boolean menuOpen;

    private boolean hudWarned;

    /**
     * Starts true so the first hide also releases every touch input held on the native side.
     */
    private boolean touchShown = true;
    /**
     * Bits of the touch buttons currently held; each press or release sends the whole mask.
     */
    private int touchMask;
    private InputManager inputManager;

    /**
     * Any device change re-checks whether a physical pad should hide the touch controls.
     */
    private final InputManager.InputDeviceListener inputListener =
            new InputManager.InputDeviceListener() {
                @Override
                public void onInputDeviceAdded(int deviceId) {
                    updateTouchVisibility();
                }

                @Override
                public void onInputDeviceRemoved(int deviceId) {
                    updateTouchVisibility();
                }

                @Override
                public void onInputDeviceChanged(int deviceId) {
                    updateTouchVisibility();
                }
            };

    /**
     * Wrap-content panel placed 8 dp in from the corner its gravity picks.
     */
    private void panel(View view, int gravity, boolean touchable) {
        panel(view, gravity, touchable, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, dp(8), dp(8));
    }

    private void panel(View view, int gravity, boolean touchable, int width, int height,
            int x, int y) {
        // Posted to the decor view so the window token exists before the sub-window is added. A
        // destroyed or finishing activity skips the add.
        getWindow().getDecorView().post(() -> {

            if (isFinishing() || isDestroyed()) return;
            // Touchable panels use NOT_TOUCH_MODAL, so touches outside them still reach the game.
            // The others ignore touches. None take focus, so keys stay with the activity.
            var params = new WindowManager.LayoutParams(width, height,
                    WindowManager.LayoutParams.FIRST_SUB_WINDOW,
                    (touchable ? WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = gravity;
            params.x = x;
            params.y = y;
            params.token = getWindow().getDecorView().getWindowToken();

            try {
                getWindowManager().addView(view, params);
                // Only views that were really added are recorded, so onDestroy removes nothing
                // that was refused.
                panels.add(view);
            } catch (RuntimeException error) {


                android.util.Log.w("Garreria", "Could not show a HUD window", error);
                // A refused window is logged each time, but the player is told only once.
                if (!hudWarned) {
                    hudWarned = true;
                    showNativeMessage(
                            "This device refused the on-screen controls and info. They will not be shown.");
                }
            }
            // Touch views are re-checked once attached, because their touchable flag can only be
            // updated on an attached window.
            if (touchViews.contains(view)) updateTouchVisibility();
        });
    }

    /**
     * A physical pad is a non-virtual device with a gamepad or joystick source. Controls show when
     * touch_controls is on, unless touch_auto_hide is also on and such a pad is present.
     */
    private void updateTouchVisibility() {
        if (touchViews.isEmpty() || settings == null) return;


        boolean physicalPad = false;
        if (inputManager != null) {
            for (int id : inputManager.getInputDeviceIds()) {
                InputDevice device = inputManager.getInputDevice(id);
                if (device != null && !device.isVirtual()
                        && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                        || device.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
                    physicalPad = true;
                    break;
                }
            }
        }
        boolean show = settings.flag("touch_controls")
                && !(settings.flag("touch_auto_hide") && physicalPad);
        // On the switch from shown to hidden, everything the controls could hold is released: the
        // mask, buttons 106 and 107, and both sticks, so nothing stays pressed under hidden views.
        if (!show && touchShown) {

            touchMask = 0;
            nativeTouch(0, -1, -1);
            nativeButton(106, false);
            nativeButton(107, false);
            nativeStick(0, Float.NaN, Float.NaN);
            nativeStick(1, Float.NaN, Float.NaN);
        }
        touchShown = show;
        for (View view : touchViews) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
            // Only attached views with window params get their touchable flag switched, and
            // updateViewLayout runs only when the flags really change.
            if (view.getLayoutParams() instanceof WindowManager.LayoutParams params
                    && view.isAttachedToWindow()) {
                int before = params.flags;

                params.flags = show
                        ? params.flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        : params.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                if (params.flags != before) {
                    getWindowManager().updateViewLayout(view, params);
                }
            }
        }
    }

    /**
     * Stored on the UI thread; the clock shows it within about a second when show_fps or
     * warm_before_start is set.
     */
    public void updateNativeStats(String text) {
        runOnUiThread(() -> nativeStats = text == null ? "" : text);
    }

    private String nativeStats = "";

    /**
     * Labels are newline-separated. The last label is the positive button and reports its own
     * index, the first is negative with index 0, and the second is neutral with index 1. For
     * Cancel, Back and OK, choice is 2, so OK reports 2, Cancel 0 and Back 1. Empty labels give a
     * single OK that reports 0. The dialog cannot be cancelled, so it ends through a button.
     */
    public void showKeyboard(String title, String text, int length, String labels,
            boolean rejected) {
        runOnUiThread(() -> {
            EditText input = new EditText(this);
            input.setSingleLine();
            input.setText(text);
            input.setSelection(input.length());
            // A positive length caps how many characters can be typed; zero or less leaves the
            // input unlimited.
            if (length > 0) input.setFilters(
                    new InputFilter[] { new InputFilter.LengthFilter(length) });
            String[] names = labels.isEmpty() ? new String[] { "OK" } : labels.split("\n", -1);
            int choice = names.length - 1;
            AlertDialog.Builder builder = new AlertDialog.Builder(this, palette.dialogTheme())
                    .setCancelable(false)
                    .setView(input)
                    .setTitle(title.isEmpty() ? "Enter text" : title)
                    .setMessage(rejected ? "That text isn't accepted. Try again." : null)
                    .setPositiveButton(names[choice].isEmpty() ? "OK" : names[choice],
                            (d, i) -> nativeKeyboard(input.getText().toString(), choice));
            if (choice >= 1) builder.setNegativeButton(names[0],
                    (d, i) -> nativeKeyboard(input.getText().toString(), 0));
            if (choice >= 2) builder.setNeutralButton(names[1],
                    (d, i) -> nativeKeyboard(input.getText().toString(), 1));
            AlertDialog dialog = builder.create();



            // The soft keyboard opens together with the dialog, and focus goes to the field after
            // show().
            if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
            input.requestFocus();
        });
    }

    private native void nativeKeyboard(String text, int choice);

    /**
     * Callable from any thread; the toast is built on the UI thread.
     */
    public void showNativeMessage(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Converts dp to pixels, rounding: dp(8) at density 2.75 is 22 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void overlays() {

        // Without a game id nothing is set up and settings stay null, which makes the clock, touch
        // visibility and second display do nothing.
        String game = getIntent().getStringExtra("game_id");
        if (game == null) return;
        settings = GameSettings.load(this, game);
        String orientation = (String) settings.values.get("orientation");
        // portrait picks sensor portrait, auto picks full sensor, and any other value locks to
        // sensor landscape.
        setRequestedOrientation(orientation.equals("portrait")
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : orientation.equals("auto")
                  ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                  : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Exalt mode always needs battery data for its HUD. Other modes need it only when
        // show_battery is on.
        if (settings.flag("show_battery") || exalt) {
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            batteryRegistered = true;
        }
        Button pause = new Button(this);
        pause.setText("Pause");
        pause.setContentDescription("Open game pause menu");
        pause.setOnClickListener(view -> pauseMenu());
        if (settings.flag("show_pause_button")) {
            panel(pause, Gravity.END | Gravity.TOP, true);
        }
        stats = new TextView(this);
        stats.setTextColor(0xffffffff);
        stats.setBackgroundColor(0x99000000);
        stats.setTextSize(13);
        stats.setTypeface(android.graphics.Typeface.MONOSPACE);
        stats.setPadding(dp(6), dp(3), dp(6), dp(3));
        stats.setVisibility(View.GONE);

        // The stats label sits top right in exalt mode, leaving the top-left corner to the
        // frame-time gauge.
        panel(stats, (exalt ? Gravity.END : Gravity.START) | Gravity.TOP, false);

        if (exalt) {
            sidebar = new Sidebar(this, game);

            perf = new PerfOverlay(this, out -> nativeFrameTimes(out));
            // The saved level is placed before the gauge's window exists, so the first tick
            // already shows the right overlay.
            perfLevel = Exalt.perfLevel(this);
            placePerf();
            panel(perf, Gravity.START | Gravity.TOP,
                    false, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, dp(6), dp(6));


            telemetry(ExaltTelemetry.enabled(this));
        }
        if (settings.flag("touch_controls")) {
            LinearLayout buttons = new LinearLayout(this);
            String[] names = { "L", "↑", "↓", "←", "→",
                    "Select", "Start", "Y", "X", "B", "A", "R",
                    "ZL", "ZR", "L3", "R3" };
            // Positive entries are touch-mask bits; negative ones are button codes sent on their own
            int[] masks = { 512, 64, 128, 32, 16, 4, 8, 2048, 1024, 2, 1, 256,
                    16384, 32768,
                    -106, -107 };
            HorizontalScrollView scroller = new HorizontalScrollView(this);
            for (int i = 0; i < names.length; i++) {
                Button button = new Button(this);
                button.setText(names[i]);
                button.setContentDescription("Game button " + names[i]);
                int mask = masks[i];
                // Press sets the button's bit and sends the whole mask, and release clears it
                // again; negative entries instead send their own code down and up. On a real
                // release performClick runs, which keeps accessibility click handling working.
                button.setOnTouchListener((view, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if (mask < 0) nativeButton(-mask, true);
                        else {
                            touchMask |= mask;
                            nativeTouch(touchMask, -1, -1);
                        }
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        if (mask < 0) nativeButton(-mask, false);
                        else {
                            touchMask &= ~mask;
                            nativeTouch(touchMask, -1, -1);
                        }
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
                    }
                    return true;
                });
                buttons.addView(button, new LinearLayout.LayoutParams(dp(56), dp(56)));
            }
            scroller.addView(buttons);
            touchViews.add(scroller);
            panel(scroller, Gravity.BOTTOM, true, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
            for (int i = 0; i < 2; i++) {
                TextView pad = new TextView(this);
                pad.setText(i == 0 ? "Circle Pad" : "C-stick");
                pad.setGravity(Gravity.CENTER);
                pad.setTextColor(0xffffffff);
                pad.setBackgroundColor(0x99555555);
                pad.setContentDescription(i == 0 ? "Touch Circle Pad" : "Touch C-stick");
                int stick = i;
                // Touches map to -1 to 1 on each axis with y pointing up: in a 100 by 100 pad, a
                // touch at (25, 75) gives x = -0.5 and y = -0.5. Positions outside the pad clamp
                // to the edge. Lifting or cancelling sends NaN for both axes.
                pad.setOnTouchListener((view, event) -> {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        nativeStick(stick, Float.NaN, Float.NaN);
                    } else {
                        float x = Math.max(-1, Math.min(1, event.getX() / view.getWidth() * 2 - 1));
                        float y = Math.max(-1, Math.min(1, 1 - event.getY() / view.getHeight() * 2));
                        nativeStick(stick, x, y);
                    }
                    return true;
                });
                touchViews.add(pad);
                // The pads are 100 dp squares lifted 64 dp off the bottom, above the 56 dp button
                // row.
                panel(pad, (i == 0 ? Gravity.START : Gravity.END) | Gravity.BOTTOM,
                        true, dp(100), dp(100), 0, dp(64));
            }
        }
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        // The listener runs on the hud handler. The first visibility check and the clock start
        // only after every panel has been queued.
        inputManager.registerInputDeviceListener(inputListener, hud);
        updateTouchVisibility();
        hud.post(clock);
    }

    @Override
    public void onBackPressed() {
        // Goes through menu(), so a back that is part of an edge swipe is ignored.
        menu();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The order matters: swipe-window backs are swallowed first, then the sidebar gets the
        // event in exalt mode. Only then are the start keys checked.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backOfSwipe()) {
            return true;
        }
        if (exalt && sidebar != null && sidebar.onKey(event)) {
            return true;
        }
        boolean start = event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_MODE
                || event.getKeyCode() == KeyEvent.KEYCODE_BACK
                || exalt && event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_THUMBR;
        // Keys pass to the default handling unless they are start keys and no pause menu or error
        // dialog is showing.
        if (!start || menuOpen || errorDialog != null) return super.dispatchKeyEvent(event);
        // The toggle fires on key release, and the press is consumed too, so neither half reaches
        // the game.
        if (event.getAction() == KeyEvent.ACTION_UP) menu();
        return true;
    }

    /**
     * Callable from any thread; it takes the same path as the back key, swipe window included.
     */
    public void showPauseMenu() {
        runOnUiThread(this::menu);
    }

    private void pauseMenu() {
        // Only one pause menu at a time, none over the error dialog, and none while finishing.
        // PAUSE is sent before any UI is built.
        if (menuOpen || errorDialog != null || isFinishing()) return;
        menuOpen = true;
        command(PAUSE);
        String[] names = { "Resume", "Save state", "Load state", "Restart game",
                "Swap screens", "Recalibrate motion", "Settings…", "Exit to library",
                "Save to slot…", "Load from slot…" };
        // Indices into names, in the order the buttons are laid out
        int[] actions = { 0, 1, 2, 4, 8, 9, 5, 6, 3, 7 };
        Palette p = palette;
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(p.dp(24), p.dp(22), p.dp(24), p.dp(22));


        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("Paused");
        title.setTextSize(24);
        title.setTextColor(p.ink);
        TextView game = new TextView(this);
        game.setText(getIntent().getStringExtra("game_name"));
        game.setTextSize(14);
        game.setTextColor(p.muted);
        game.setSingleLine(true);
        game.setEllipsize(TextUtils.TruncateAt.END);
        game.setGravity(Gravity.END);
        header.addView(title);
        header.addView(game, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(header);

        pauseDialog = new AlertDialog.Builder(this, p.dialogTheme()).setView(content).create();
        Button focus = null;
        LinearLayout currentRow = null;
        for (int shown = 0; shown < names.length; shown++) {
            final int action = actions[shown];
            if (shown % 2 == 0) {
                currentRow = new LinearLayout(this);
                content.addView(currentRow, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            Button button = new Button(this);
            button.setText(names[action]);
            button.setAllCaps(false);
            button.setTextSize(17);
            button.setStateListAnimator(null);
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            button.setMinHeight(p.dp(66));
            button.setBackground(p.button(Palette.SECONDARY));
            button.setPadding(p.dp(23), 0, p.dp(18), 0);
            button.setTextColor(p.label(action == 7 || action == 3 ? p.danger : p.ink));
            // The action runs before the dismiss, so actions that clear menuOpen do so before the
            // dismiss listener decides on RESUME.
            button.setOnClickListener(view -> {
                pauseAction(action);
                pauseDialog.dismiss();
            });
            currentRow.addView(button, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (focus == null) focus = button;
        }
        content.addView(p.legend("A Select · B Resume · ✚ Move"));
        // Resume, Save state, Swap and Recalibrate leave menuOpen set, so closing the menu sends
        // RESUME. The other actions clear it and leave RESUME to their own dialog.
        pauseDialog.setOnDismissListener(d -> {
            pauseDialog = null;


            if (!menuOpen) return;
            menuOpen = false;
            command(RESUME);
        });
        // Gamepad B cancels the menu and A clicks the focused button, each on key release; the
        // press is consumed as well.
        pauseDialog.setOnKeyListener((dialog, key, event) -> {
            if (key == KeyEvent.KEYCODE_BUTTON_B) {
                if (event.getAction() == KeyEvent.ACTION_UP) dialog.cancel();
                return true;
            }
            if (key == KeyEvent.KEYCODE_BUTTON_A) {
                if (event.getAction() == KeyEvent.ACTION_UP && pauseDialog.getCurrentFocus() != null) {
                    pauseDialog.getCurrentFocus().performClick();
                }
                return true;
            }
            return false;
        });
        pauseDialog.show();
        p.dialog(pauseDialog, false);
        // Width is set after show(): at density 2 the dialog is 1120 px wide, with height fitting
        // the buttons.
        pauseDialog.getWindow().setLayout(p.dp(560), ViewGroup.LayoutParams.WRAP_CONTENT);
        focus.setFocusableInTouchMode(true);
        focus.post(focus::requestFocus);
    }

    /** Runs the pause-menu entry with the given index into the menu names. */
    private void pauseAction(int action) {
        // Index 0, Resume, does nothing here; the dismiss that follows sends RESUME.
        switch (action) {
            case 1 -> command(SAVE);
            case 2 -> confirmLoad();
            case 3 -> confirmRestart();
            case 4 -> command(SWAP);
            case 5 -> command(RECALIBRATE);
            case 6 -> openSettings();
            case 7 -> confirmExit();
            case 8 -> slotMenu(true);
            case 9 -> slotMenu(false);
            default -> { }
        }
    }

    /**
     * A confirmed restart relaunches the activity with settings reapplied. If that fails, the
     * native RESTART command restarts in place instead.
     */
    void confirmRestart() {
        menuOpen = false;
        confirm(new AlertDialog.Builder(this, palette.dialogTheme())
                .setTitle("Restart game?")
                .setMessage("Unsaved progress will be lost. Saved states and in-game saves are kept.")
                .setPositiveButton("Restart", (d, i) -> {
                    String game = getIntent().getStringExtra("game_id");
                    Intent next = new Intent(getIntent());
                    try {
                        GameSettings.load(this, game).apply(next, GameImport.active(this, game));
                        pendingRestart = next;
                        finish();
                    } catch (Exception error) {
                        command(RESTART);
                    }
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(d -> command(RESUME)));
    }

    void confirmLoad() {
        menuOpen = false;
        confirm(new AlertDialog.Builder(this, palette.dialogTheme())
                .setTitle("Load quick state?")
                .setMessage("Progress since it was saved is lost.")
                .setPositiveButton("Load", (d, i) -> command(LOAD))
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(d -> command(RESUME)));
    }

    /**
     * Slot 0 means the quick state. The retry packs the slot above the code, so slot 4 gives 4 <<
     * 4 | 9 = 73.
     */
    public void askLoadAnyway(int slot, String changed) {
        runOnUiThread(() -> {
            command(PAUSE);
            confirm(new AlertDialog.Builder(this, palette.dialogTheme())
                    .setTitle((slot == 0 ? "Quick state" : "Slot " + slot)
                            + " was saved with other game files")
                    .setMessage("The game, update, DLC or mods changed since this state was saved: "
                            + changed + ".\n\nLoading it anyway may crash the game or make it act strangely "
                            + "until you load an in-game save. Your in-game saves are not changed unless "
                            + "you save.")
                    .setPositiveButton("Load anyway", (d, i) -> command(slot << 4 | LOAD_ANYWAY))
                    .setNegativeButton("Cancel", null)
                    .setOnDismissListener(d -> command(RESUME)));
        });
    }

    /**
     * States live at <data>/states/<game_id>/<slot>.state under the data path from the launch
     * intent.
     */
    private File stateFile(int slot) {
        return new File(getIntent().getStringExtra("data"),
                "states/" + getIntent().getStringExtra("game_id") + "/" + slot + ".state");
    }

    /**
     * Covers slots 1 to 9. Saving lists every slot, with Empty for unused ones, while loading
     * lists only existing files. The three lists stay index-aligned with the dialog rows. An empty
     * list can only happen when loading, and then the game resumes with a toast.
     */
    void slotMenu(boolean saving) {
        menuOpen = false;
        java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
        List<String> labels = new ArrayList<>();
        List<Integer> numbers = new ArrayList<>();
        List<String> whenUsed = new ArrayList<>();
        for (int slot = 1; slot <= 9; slot++) {
            File file = stateFile(slot);
            boolean existing = file.isFile();
            if (!saving && !existing) continue;
            String date = existing ? format.format(new Date(file.lastModified())) : null;
            labels.add("Slot " + slot + "   " + (existing ? date : "Empty"));
            numbers.add(slot);
            whenUsed.add(date);
        }
        if (labels.isEmpty()) {
            showNativeMessage("No saved slots yet");
            command(RESUME);
            return;
        }
        boolean[] chosen = { false };
        AlertDialog dialog = new AlertDialog.Builder(this, palette.dialogTheme())
                .setTitle(saving ? "Save to slot" : "Load from slot")
                .setItems(labels.toArray(new String[0]), (group, index) -> {
                    int slot = numbers.get(index);
                    String date = whenUsed.get(index);
                    // Saving to slot 3 gives 1 | 48 = 49 and loading it gives 2 | 48 = 50.
                    int command = (saving ? SAVE : LOAD) | (slot << 4);
                    // Writing to an empty slot needs no confirmation. chosen stays false, so the
                    // list's dismiss sends RESUME.
                    if (saving && date == null) {
                        command(command);
                        return;
                    }
                    // Marks that a confirm dialog takes over, so the list's dismiss does not
                    // resume and the confirm's own dismiss does.
                    chosen[0] = true;
                    confirm(new AlertDialog.Builder(this, palette.dialogTheme())
                            .setTitle((saving ? "Overwrite slot " : "Load slot ") + slot + "?")
                            .setMessage(saving
                                    ? "It holds the state saved " + date + "."
                                    : "Progress since it was saved (" + date + ") is lost.")
                            .setPositiveButton(saving ? "Overwrite" : "Load",
                                    (d, i) -> command(command))
                            .setNegativeButton("Cancel", null)
                            .setOnDismissListener(d -> command(RESUME)));
                })
                .setNegativeButton("Cancel", null)
                .create();

        dialog.setOnDismissListener(d -> {
            if (!chosen[0]) command(RESUME);
        });
        // A clicks the highlighted row and B cancels, on key release, so gamepad players can pick
        // a slot.
        dialog.setOnKeyListener((keyDialog, key, event) -> {
            if (key != KeyEvent.KEYCODE_BUTTON_A && key != KeyEvent.KEYCODE_BUTTON_B) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ListView list = dialog.getListView();
                int selected = list.getSelectedItemPosition();
                if (key == KeyEvent.KEYCODE_BUTTON_B) dialog.cancel();
                else if (selected >= 0) list.performItemClick(list.getSelectedView(),
                        selected, list.getItemIdAtPosition(selected));
            }
            return true;
        });
        dialog.show();
        palette.dialog(dialog, false);
        ListView list = dialog.getListView();
        list.setItemsCanFocus(false);
        list.setFocusableInTouchMode(true);
        // Posted so focus and the first-row selection land after the list is laid out.
        list.post(() -> {
            list.requestFocusFromTouch();
            list.setSelection(0);
        });
    }

    /**
     * Finishes without a pending intent, so onDestroy starts nothing afterwards.
     */
    private void confirmExit() {
        menuOpen = false;
        confirm(new AlertDialog.Builder(this, palette.dialogTheme())
                .setTitle("Exit to library?")
                .setMessage("Unsaved progress is lost. In-game saves are kept.")
                .setPositiveButton("Exit", (d, i) -> {
                    command(EXIT);
                    finish();
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(d -> command(RESUME)));
    }

    /**
     * Every confirmation uses this path. Gamepad A clicks the focused button and B cancels. Focus
     * starts on the negative button, which every caller here sets, so a stray A press cancels
     * rather than confirms.
     */
    private void confirm(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.setOnKeyListener((d, key, event) -> {
            if (key != KeyEvent.KEYCODE_BUTTON_A && key != KeyEvent.KEYCODE_BUTTON_B) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (key == KeyEvent.KEYCODE_BUTTON_B) dialog.cancel();
                else if (dialog.getCurrentFocus() != null) dialog.getCurrentFocus().performClick();
            }
            return true;
        });
        dialog.show();
        palette.dialog(dialog, true);
        Button focus = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        focus.setFocusableInTouchMode(true);
        focus.post(focus::requestFocus);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Another launch for the same game id, including two missing ids, is ignored. getIntent()
        // is not replaced here, so later id lookups still refer to the running game.
        if (Objects.equals(getIntent().getStringExtra("game_id"),
                intent.getStringExtra("game_id"))) return;

        command(PAUSE);
        confirm(new AlertDialog.Builder(this, palette.dialogTheme())
                .setTitle("Switch games?")
                .setMessage("Unsaved progress in the current game will be lost. In-game saves are kept.")
                .setPositiveButton("Switch", (d, i) -> {
                    // The incoming intent is started from onDestroy once this activity is gone.
                    pendingRestart = intent;
                    finish();
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(d -> command(RESUME)));
    }

    /**
     * The first callback rebuilds the launch intent with the new settings and restarts the
     * activity, or resumes with a toast if applying fails. The second only resumes. An exception
     * while opening the dialog also resumes.
     */
    void openSettings() {
        menuOpen = false;
        String game = getIntent().getStringExtra("game_id");
        try {
            SettingsDialog.show(this, game, GameImport.active(this, game),
                    getIntent().getStringExtra("game_name"),
                    true, () -> {
                        Intent next = new Intent(getIntent());
                        try {
                            GameSettings.load(this, game).apply(next, GameImport.active(this, game));
                        } catch (Exception error) {
                            showNativeMessage(error.getMessage());
                            command(RESUME);
                            return;
                        }
                        pendingRestart = next;
                        finish();
                    },
                    () -> command(RESUME), null, null, null);
        } catch (Exception error) {
            showNativeMessage(error.getMessage());
            command(RESUME);
        }
    }

    public boolean recallFate() {
        Exalt.Layer naga = Exalt.naga(this, getIntent().getStringExtra("game_id"));
        // False when the layer is missing for this game.
        return naga != null && naga.on;
    }

    /**
     * Returns null on success or a message for the caller to show. The save lock is taken first
     * and held until onDestroy. In exalt mode a launch attempt is marked, then cleared after
     * LAUNCH_SETTLE_MS or when the activity finishes.
     */
    public String prepareSaves() {
        try {
            String game = getIntent().getStringExtra("game_id");
            saveGuard = SaveArchive.lock(getFilesDir(), game);

            SaveArchive.recover(getFilesDir(), game);
            applyPendingSaves(game);
            if (exalt) {
                EmblemGames.setLaunchAttempt(this, game, true);
                hud.postDelayed(() -> EmblemGames.setLaunchAttempt(this, game, false),
                        LAUNCH_SETTLE_MS);
            }
            return null;
        } catch (Exception error) {
            return "Cannot open saves. " + error.getMessage();
        }
    }

    /**
     * Any leftover pending-saves.zip is deleted first. An interrupted import sets a notice, and a
     * waiting import then replaces that notice with its own result. The import file is deleted
     * whether or not it restored. At most one toast is shown, on the UI thread.
     */
    private void applyPendingSaves(String game) throws IOException {
        File pending = new File(getFilesDir(), "pending-saves.zip");
        pending.delete();
        String notice = null;

        if (SaveArchive.dropInterruptedImport(getFilesDir(), game)) {
            notice = "A save import was interrupted when the app closed. "
                    + "Check your saves; the copy from before it is kept as a recovery copy.";
        }
        Path saves = SaveArchive.takeImport(getFilesDir(), game);
        if (saves != null) {
            try (InputStream stream = Files.newInputStream(saves)) {
                SaveArchive.restoreZip(getFilesDir(), game, stream);
                notice = "Saves imported. Your previous saves are kept as a recovery copy.";
            } catch (Exception error) {
                notice = "Saves were not imported: " + error.getMessage();
            }
            Files.deleteIfExists(saves);
        }
        if (notice == null) return;
        String message = notice;
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // exalt and palette are set before overlays() and any dialog, since both read them.
        exalt = Exalt.is(this);
        palette = new Palette(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fullscreen();
        overlays();
        // The display manager is fetched after overlays() so updateSecondDisplay finds settings
        // already loaded.
        displays = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        displays.registerDisplayListener(displayListener, hud);
        updateSecondDisplay();
        if (exalt) LogExporter.checkPreviousRun(this);
        // A runtime error saved before recreation is shown again in the new instance.
        if (state != null && state.getString("runtimeError") != null) {
            showRuntimeError(state.getString("runtimeError"));
        }
    }


    /**
     * Saved into the instance state so the error dialog comes back after recreation.
     */
    private String runtimeError;


    /**
     * While set, the pause menu, sidebar and start keys stay closed.
     */
    private AlertDialog errorDialog;


    private Intent pendingRestart;

    /**
     * volatile because prepareSaves writes it and onDestroy reads it, possibly on different
     * threads.
     */
    private volatile SaveArchive.Guard saveGuard;

    public void showRuntimeError(String message) {
        runOnUiThread(() -> {
            // Shows at most one error dialog, and none while finishing. A blank message gets a
            // generic text.
            if (isFinishing() || isDestroyed() || errorDialog != null) return;
            runtimeError = message == null || message.trim().isEmpty()
                    ? "The game could not start. Please check the imported build."
                    : message;
            if (exalt) {
                EmblemGames.setLaunchFailed(this,
                        getIntent().getStringExtra("game_id"), true);
            }
            errorDialog = new AlertDialog.Builder(this, palette.dialogTheme())
                    .setTitle("Game stopped")
                    .setMessage(runtimeError)
                    .setCancelable(false)
                    .setPositiveButton(exalt ? "Close" : "Return to library",
                            (dialog, button) -> finish())
                    .create();
            errorDialog.setCanceledOnTouchOutside(false);
            // On release, either gamepad button closes the activity, like the dialog's only
            // button.
            errorDialog.setOnKeyListener((dialog, key, event) -> {
                if (key != KeyEvent.KEYCODE_BUTTON_A && key != KeyEvent.KEYCODE_BUTTON_B) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) finish();
                return true;
            });
            errorDialog.show();
            palette.dialog(errorDialog, false);
            errorDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
        });
    }

    public void showNativeError(String message) {
        showRuntimeError(message);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        if (runtimeError != null) state.putString("runtimeError", runtimeError);
        super.onSaveInstanceState(state);
    }


    private PerformanceHintManager.Session hintSession;


    /**
     * Requires API 31. The first call creates a session for the given threads, and later calls
     * only update the target. Targets below 1 ns are raised to 1. Failures are logged and leave
     * hints off.
     */
    public void startPerformanceHints(int[] threadIds, long targetNs) {
        if (Build.VERSION.SDK_INT < 31) return;
        try {
            if (hintSession != null) {
                hintSession.updateTargetWorkDuration(Math.max(1, targetNs));
                return;
            }
            PerformanceHintManager manager = getSystemService(PerformanceHintManager.class);
            if (manager != null) {
                hintSession = manager.createHintSession(threadIds, Math.max(1, targetNs));
            }
        } catch (Throwable error) {
            android.util.Log.w("Garreria", "PerformanceHintManager", error);
        }
    }

    public void reportFrame(long workNs) {
        // A local copy is used because a failure drops the session, after which later frames skip
        // reporting.
        PerformanceHintManager.Session session = hintSession;
        if (session == null) return;
        try {
            session.reportActualWorkDuration(workNs);
        } catch (Throwable error) {
            android.util.Log.w("Garreria", "reportActualWorkDuration", error);
            hintSession = null;
        }
    }

    @Override
    protected void onDestroy() {

        // The launch-attempt mark is cleared only when the activity is really finishing, not when
        // it is destroyed for recreation.
        if (exalt && isFinishing() && getIntent().getStringExtra("game_id") != null) {
            EmblemGames.setLaunchAttempt(this,
                    getIntent().getStringExtra("game_id"), false);
        }
        if (hintSession != null) {
            try {
                hintSession.close();
            } catch (Throwable error) {
                android.util.Log.w("Garreria", "Closing hint session", error);
            }
            hintSession = null;
        }
        if (inputManager != null) inputManager.unregisterInputDeviceListener(inputListener);
        if (batteryRegistered) {
            unregisterReceiver(batteryReceiver);
            batteryRegistered = false;
        }
        if (displays != null) displays.unregisterDisplayListener(displayListener);
        if (secondDisplay != null) {
            secondDisplay.dismiss();
            secondDisplay = null;
        }
        // After the presentation is gone, native code is told with the last generation that no
        // second surface remains.
        nativeSecondSurface(null, secondSurfaceGeneration);
        hud.removeCallbacksAndMessages(null);
        for (View view : panels) {
            try {
                getWindowManager().removeViewImmediate(view);
            } catch (RuntimeException error) {
                android.util.Log.w("Garreria", "Removing a HUD window", error);
            }
        }
        panels.clear();
        if (pauseDialog != null) pauseDialog.dismiss();
        if (sidebar != null) sidebar.dismissNow();
        if (telemetry != null) telemetry.stop();
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        super.onDestroy();

        // The save lock is released only after super.onDestroy has run.
        if (saveGuard != null) {
            try {
                saveGuard.close();
            } catch (IOException error) {
                android.util.Log.w("Garreria", "Closing save lock", error);
            }
            saveGuard = null;
        }
        // The next activity starts from a fresh main-thread post, using the application context
        // and a new task because this activity is already gone. pendingHome is handled before
        // pendingRestart.
        if (pendingHome != null) {
            Intent intent = pendingHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingHome = null;
            Context context = getApplicationContext();
            new Handler(Looper.getMainLooper())
                    .post(() -> context.startActivity(intent));
        }
        if (pendingRestart != null) {
            Intent intent = pendingRestart;
            pendingRestart = null;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Context context = getApplicationContext();
            new Handler(Looper.getMainLooper())
                    .post(() -> GameLaunch.start(context, intent));
        }
    }

    private native int nativeRecallTurns(int[] out);

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Regaining focus hides the system bars again. Losing it clears only the local touch mask,
        // so the next press sends a fresh mask.
        if (focused) fullscreen();
        else touchMask = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSecondDisplay();
        fullscreen();
    }

    /**
     * Draws behind the system bars and hides them; a swipe shows them briefly.
     */
    private void fullscreen() {
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }
    private native void nativeCommand(int command);
    private native int nativeFrameTimes(int[] out);
    /**
     * Generation of the surface most recently passed to native code; it guards surfaceDestroyed
     * and the final clear in onDestroy.
     */
    private int secondSurfaceGeneration;

    private native void nativeSecondSurface(Surface surface, int generation);
    private native void nativeSecondTouch(boolean down, float x, float y, int width, int height);
    /**
     * NaN for both axes releases the stick; otherwise x and y lie in -1 to 1.
     */
    private native void nativeStick(int which, float x, float y);
    /**
     * Button-only updates pass -1 for both coordinates.
     */
    private native void nativeTouch(int mask, float x, float y);
    private native void nativeButton(int code, boolean down);
}
