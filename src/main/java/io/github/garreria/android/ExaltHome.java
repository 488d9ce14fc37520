package io.github.garreria.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * A game's page and its set-up. Extras: emblem_game (an installed game's page), emblem_entry (an index
 * into EmblemGames.ALL: set that game up) and home (from the game: set up again or rebuild).
 */
public final class ExaltHome extends Launcher {
    /** Request codes of the document picker: the game file and the DLC file. */
    private static final int GAME_FILE = 0x4501, DLC_FILE = 0x4502;

    private final Glass.Ground ground = new Glass.Ground();
    /** The game being set up, and the installed id it is set up again for (null for a first setup). */
    private EmblemGames.Entry entry;
    private String again;
    /** The picked files, and the set-up options. */
    private Uri gameFile, dlcFile;
    private boolean naga, onCard;
    /** What the last job said, shown on the next screen; failed shows it as an error. */
    private String message;
    private boolean failed;
    private volatile boolean stopped;

    @Override
    void showHome() {
        Intent intent = getIntent();
        String id = intent.getStringExtra("emblem_game");
        int index = intent.getIntExtra("emblem_entry", -1);
        if (id != null && EmblemGames.installed(this).contains(id)) {
            showGame(id, intent.getBooleanExtra("home", false));
        } else if (index >= 0 && index < EmblemGames.ALL.length) {
            showSetup(EmblemGames.ALL[index], null);
        } else if (EmblemGames.entry(id) != null) {
            // A game that is no longer set up is set up afresh.
            showSetup(EmblemGames.entry(id), null);
        } else {
            toPicker();
        }
    }

    /** The game's page: play, rebuild for its mods, its saves, set it up again, back to the picker. */
    private void showGame(String id, boolean fromGame) {
        EmblemGames.Entry game = EmblemGames.entry(id);
        GameStorage.Place place = GameStorage.place(this, id);
        LinearLayout page = screen(id, "Your game", game.name, game.note + "  \u00b7  "
                + (place == GameStorage.Place.INTERNAL ? "Internal storage" : "microSD card"));
        boolean unfinished = EmblemGames.setupUnfinished(this, id);
        if (place == GameStorage.Place.CARD_MISSING) page.addView(line(GameStorage.CARD_OUT, 14, Exalt.DANGER));
        if (unfinished) {
            page.addView(line("Setup didn't finish. Set the game up again.", 14, Exalt.DANGER));
        } else if (EmblemGames.launchFailed(this, id)) {
            page.addView(line("It stopped last time. Play tries again; if it stops again, set the game up again.",
                    14, Exalt.DANGER));
        }
        showMessage(page);
        boolean pending = Exalt.codePending(this, id);
        if (pending) page.addView(line("Mods that patch the game's code changed since its code was built. They "
                + "already work, in a slower mode; rebuilding builds them in (5 to 15 minutes).", 14, Exalt.MUTED));

        View first = null;
        if (!unfinished && place != GameStorage.Place.CARD_MISSING) {
            first = action(page, "Play", true, "play", () -> play(id));
        }
        View rebuild = pending ? action(page, "Rebuild for these mods", first == null, "rebuild", () -> rebuild(id)) : null;
        action(page, "Saves", false, "saves", () -> saves(id));
        View setUp = action(page, "Set up the game again", false, "again", () -> {
            message = null;
            gameFile = dlcFile = null;
            onCard = place != GameStorage.Place.INTERNAL;
            showSetup(game, id);
        });
        action(page, "Back to the game list", false, "picker", this::toPicker);
        // From the game, the page opens on what the game sent the player here for.
        if (fromGame) first = rebuild != null ? rebuild : setUp;
        focus(first != null ? first : setUp);
    }

    /** The set-up screen: the game file, the DLC, the options, and Start. */
    private void showSetup(EmblemGames.Entry game, String againId) {
        if (entry != game) gameFile = dlcFile = null;
        entry = game;
        again = againId;
        LinearLayout page = screen(againId, againId == null ? "Set up" : "Set up again", game.name, game.note);
        page.addView(line("Sets the game up from your own copy: its game file (.3ds or .cci, decrypted) and, "
                + "if you have it, its DLC (.cia). It takes about 5 to 15 minutes; keep the device charging.",
                14, Exalt.MUTED));
        showMessage(page);
        View pickGame = action(page, "Game file: " + (gameFile == null ? "choose\u2026"
                : ExaltSetup.displayName(this, gameFile)), gameFile == null, "game-file", () -> pick(GAME_FILE));
        action(page, "DLC (optional): " + (dlcFile == null ? "none" : ExaltSetup.displayName(this, dlcFile)),
                false, "dlc-file", () -> pick(DLC_FILE));
        if (game.awakeningMods) option(page, "Also build Naga's Tear", "naga", naga, on -> naga = on);
        if (GameStorage.card(this) != null) option(page, "Keep the game on the microSD card", "card", onCard,
                on -> onCard = on);
        Button start = action(page, "Start setup", gameFile != null, "start", this::setUp);
        start.setEnabled(gameFile != null);
        action(page, "Back", false, "back", () -> {
            message = null;
            if (again != null) showGame(again, false);
            else toPicker();
        });
        page.addView(line("Your files stay as they are; the game is copied into the app.", 12, Glass.FAINT));
        focus(gameFile == null ? pickGame : start);
    }

    private void pick(int request) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request != GAME_FILE && request != DLC_FILE) {
            super.onActivityResult(request, result, data);
            return;
        }
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null || entry == null) return;
        if (request == GAME_FILE) gameFile = uri;
        else dlcFile = uri;
        message = null;
        showSetup(entry, again);
    }

    private void setUp() {
        Context app = getApplicationContext();
        Uri game = gameFile, dlc = dlcFile;
        boolean tear = naga, card = onCard;
        String againId = again;
        EmblemGames.Entry shown = entry;
        run("Setting up", shown.name, againId,
                ui -> ExaltSetup.run(app, game, dlc, tear, card, againId, ui),
                code -> {
                    gameFile = dlcFile = null;
                    message = EmblemGames.entry(code).name + " is set up.";
                    showGame(code, false);
                },
                () -> showSetup(shown, againId));
    }

    private void rebuild(String id) {
        Context app = getApplicationContext();
        run("Rebuilding", EmblemGames.entry(id).name, id, ui -> {
            ExaltSetup.rebuild(app, id, ui);
            return id;
        }, done -> {
            message = "Rebuilt for the current mods.";
            showGame(id, false);
        }, () -> showGame(id, false));
    }

    interface Job {
        String run(ExaltSetup.Ui ui) throws Exception;
    }

    /** Runs a set-up or rebuild off the main thread, showing its progress lines and a Stop button. */
    private void run(String heading, String name, String id, Job job, Consumer<String> done, Runnable back) {
        LinearLayout page = screen(id, heading, name, null);
        TextView progress = line("Starting\u2026", 15, Exalt.INK);
        progress.setTag("progress");
        GradientDrawable box = new GradientDrawable();
        box.setColor(Glass.DIM);
        box.setStroke(Math.max(1, dp(1)), Exalt.BLUE);
        box.setCornerRadius(dp(Glass.CHIP_RADIUS));
        progress.setBackground(box);
        progress.setPadding(dp(16), dp(14), dp(16), dp(14));
        page.addView(progress);
        stopped = false;
        Button stop = action(page, "Stop", false, "stop", () -> {
            stopped = true;
            ExaltSetup.nativeCancel();
            progress.setText("Stopping\u2026");
        });
        page.addView(line("Keep the app open until it is done.", 12, Glass.FAINT));
        focus(stop);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ExaltSetup.Ui ui = new ExaltSetup.Ui() {
            @Override
            public void say(String line) {
                runOnUiThread(() -> {
                    if (!stopped) progress.setText(line);
                });
            }

            @Override
            public boolean cancelled() {
                return stopped;
            }
        };
        new Thread(() -> {
            String result = null;
            Exception error = null;
            try {
                result = job.run(ui);
            } catch (Exception e) {
                error = e;
            }
            String code = result;
            String problem = error == null ? null : error.getMessage() != null ? error.getMessage() : error.toString();
            runOnUiThread(() -> {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (isDestroyed()) return;
                failed = problem != null;
                message = problem;
                if (problem == null) done.accept(code);
                else back.run();
            });
        }, "exalt-home-job").start();
    }

    /** Starts the game through the picker, which readies it; a failed start comes back to this page. */
    private void play(String id) {
        EmblemGames.setLaunchFailed(this, id, false);
        startActivity(new Intent(this, GamePicker.class).putExtra(GamePicker.EXTRA_LAUNCH, id));
        finish();
    }

    private void toPicker() {
        startActivity(new Intent(this, GamePicker.class).putExtra(GamePicker.EXTRA_CHOOSE, true));
        finish();
    }

    /** A screen over the game's backdrop: a panel with a heading, the name and a note. Returns its column. */
    private LinearLayout screen(String id, String heading, String name, String note) {
        ground.set(id != null ? Backdrop.backdrop(this, id) : null);
        ground.scrim(1.3f);
        FrameLayout root = new FrameLayout(this);
        root.setBackground(ground);
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = column();
        GradientDrawable panel = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {Exalt.PANEL_TOP, Exalt.PANEL_BOTTOM});
        panel.setCornerRadius(dp(Glass.PANEL_RADIUS));
        panel.setStroke(Math.max(1, dp(1)), Exalt.GOLD_SOFT);
        page.setBackground(panel);
        page.setPadding(dp(22), dp(20), dp(22), dp(20));
        page.addView(Glass.heading(this, heading));
        page.addView(line(name, 26, Exalt.INK));
        if (note != null) page.addView(line(note, 14, Exalt.MUTED));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(16), dp(16), dp(16), dp(16));
        FrameLayout frame = new FrameLayout(this);
        frame.addView(page, params);
        scroll.addView(frame);
        root.addView(scroll);
        setContentView(root);
        return page;
    }

    private TextView line(String value, int sp, int color) {
        TextView view = text(value, sp, color);
        if (sp > 20) view.setTypeface(android.graphics.Typeface.create("serif", android.graphics.Typeface.BOLD));
        return view;
    }

    /** The last job's message, once: an error in the danger colour. */
    private void showMessage(LinearLayout page) {
        if (message == null) return;
        page.addView(line(message, 15, failed ? Exalt.DANGER : Exalt.GOLD));
        message = null;
        failed = false;
    }

    /** A button on the page: gold for the main action, glass for the others. */
    private Button action(LinearLayout page, String label, boolean primary, String tag, Runnable onPress) {
        Button button = button(label, primary, tag);
        button.setBackground(primary ? Glass.primary(this) : glass());
        button.setTextColor(primary ? 0xFF1A1405 : Exalt.INK);
        button.setOnClickListener(view -> onPress.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        page.addView(button, params);
        return button;
    }

    private Drawable glass() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, fill(Exalt.FOCUS, Exalt.GOLD));
        states.addState(new int[] {android.R.attr.state_pressed}, fill(Exalt.PRESS, Exalt.GOLD));
        states.addState(new int[] {}, fill(Glass.DIM, Glass.ROW_EDGE));
        return states;
    }

    private GradientDrawable fill(int color, int edge) {
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(color);
        fill.setStroke(Math.max(1, dp(1)), edge);
        fill.setCornerRadius(dp(Glass.ROW_RADIUS));
        return fill;
    }

    private void option(LinearLayout page, String label, String tag, boolean on, Consumer<Boolean> changed) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTag(tag);
        box.setTextColor(Exalt.INK);
        box.setTextSize(15);
        box.setButtonTintList(ColorStateList.valueOf(Exalt.GOLD));
        box.setChecked(on);
        box.setOnCheckedChangeListener((view, checked) -> changed.accept(checked));
        page.addView(box);
    }

    private static void focus(View view) {
        view.post(view::requestFocus);
    }
}
