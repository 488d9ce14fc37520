/*
 * Builds the game library screen in code and routes every file job through one cycle. Each action
 * calls pick, which records the game in target and opens a system document picker.
 * onActivityResult then chooses a job by request code and hands it to work, which runs it on a
 * worker thread behind a progress dialog. The busy flag stops a second picker or job from starting
 * while one runs. catalog and report carry data from one job to a later picker result. Key
 * handling on the screen and in each dialog lets a game controller drive it with A, B and X.
 */
package io.github.garreria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

/** The library: the imported games, their settings and saves, and the app's imports and exports. */
public class Launcher extends Activity {
    /** Request codes of the document pickers; each result names the job that goes on with it. */
    private static final int ADD = 0x4C01, TEXTURES = 0x4C02, MODS = 0x4C03, CODE = 0x4C04,
            SAVE_FILE = 0x4C05, AZAHAR = 0x4C06, DRIVER = 0x4C07, LOSSLESS = 0x4C08, FRONTEND = 0x4C09,
            CATALOG = 0x4C0A, PATCHED = 0x4C0B, SETTINGS_OUT = 0x4C0C, SETTINGS_IN = 0x4C0D, REPORT = 0x4C0E;

    /**
     * Set in onCreate before any view is built; every view, button and dialog helper takes its
     * colours, sizes and theme from it.
     */
    Palette p;
    /** Set while an import runs; StorageDialog refuses to delete meanwhile. */
    private volatile boolean busy;
    /** The game a picker was opened for; kept across a recreation while the picker is up. */
    private String target;
    /** The patched iiSU catalog waiting for the document it is written to. */
    private byte[] catalog;
    /** The last diagnostics report, for Save. */
    private String report;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        p = new Palette(this);
        // Restoring target lets a picker result that arrives after the activity was recreated
        // still know which game it belongs to.
        if (state != null) target = state.getString("target");
        // A fresh start clears a Lossless.dll copy that an import stopped by the system left behind.
        else LosslessImport.clean(getFilesDir());
        showHome();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved because the picker is a separate activity, and this one can be destroyed and
        // recreated while the picker is on screen.
        state.putString("target", target);
    }

    /** Shows this screen's content: the library here; ExaltHome shows a game's page instead. */
    void showHome() {
        // Rebuilds the whole screen from scratch, so calling it again after an import, or after
        // settings close, shows the current list of games.
        LinearLayout column = column();
        column.setPadding(dp(24), dp(24), dp(24), dp(24));
        TextView title = text(getApplicationInfo().loadLabel(getPackageManager()).toString(), 28, p.ink);
        title.setTypeface(null, Typeface.BOLD);
        column.addView(title);
        column.addView(p.legend("A Select \u00b7 X Settings \u00b7 B Close"));
        column.addView(heading("Your games"));
        // Tracks the first Play button so controller focus starts on a game; if there are no games
        // it falls back to the Add button below.
        Button first = null;
        for (String id : GameImport.importedIds(getFilesDir())) {
            String name = name(id);
            LinearLayout row = new LinearLayout(this);
            Button play = button(name, true, "play." + id);
            play.setContentDescription("Play " + name);
            play.setOnClickListener(v -> play(id));
            // A long press opens settings, and dispatchKeyEvent turns X into a long click, so X on
            // a Play button opens that game's settings.
            play.setOnLongClickListener(v -> {
                settings(id);
                return true;
            });
            // A weight of 1 with zero width lets Play take all the width the wrapped Settings
            // button leaves over.
            row.addView(play, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button settings = button("Settings", false, "settings." + id);
            settings.setContentDescription("Settings for " + name);
            settings.setOnClickListener(v -> settings(id));
            row.addView(settings, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            add(column, row);
            if (first == null) first = play;
        }
        if (first == null) column.addView(text("No games yet. Choose Add a game and pick the folder that holds "
                + "the game file (.3ds, .cci or .cxi) and its title.so.", 14, p.muted));
        // Add is drawn as the primary button only when the list is empty, because then it is the
        // action the user needs.
        Button add = button("Add a game\u2026", first == null, "add");
        add.setOnClickListener(v -> pick(ADD, null, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)));
        add(column, add);
        if (first == null) first = add;
        // Default focus lets a controller act at once without first moving focus.
        first.setFocusedByDefault(true);
        column.addView(heading("Tools"));
        add(column, button("Storage\u2026", false, "storage"), v -> StorageDialog.show(this));
        add(column, button("Export for other launchers\u2026", false, "frontend"), v -> frontends());
        add(column, button("Export all settings\u2026", false, "settings.export"),
                v -> pick(SETTINGS_OUT, null, create("application/json", "Garreria-settings.json")));
        add(column, button("Import settings\u2026", false, "settings.import"),
                v -> pick(SETTINGS_IN, null, open("application/json")));
        add(column, button("Diagnostics report", false, "diagnostics"), v -> {
            // Cleared first so that, if building fails, showReport finds null and shows nothing
            // stale; the job returns null, so showReport runs straight after it.
            report = null;
            work("Diagnostics report", progress -> {
                report = Diagnostics.build(this);
                return null;
            }, this::showReport);
        });
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(p.background);
        // fillViewport stretches the column to the screen height, so the background covers the
        // whole screen even when the list is short.
        scroll.setFillViewport(true);
        scroll.addView(column);
        setContentView(scroll);
    }

    private TextView heading(String value) {
        TextView view = text(value, 18, p.accent);
        view.setPadding(0, dp(20), 0, dp(4));
        // Marking the view as a heading lets screen readers jump between the Your games and Tools
        // sections.
        view.setAccessibilityHeading(true);
        return view;
    }

    private void add(LinearLayout column, View view) {
        // Full width, height wrapping the content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, 0);
        column.addView(view, params);
    }

    private void add(LinearLayout column, Button button, View.OnClickListener click) {
        button.setOnClickListener(click);
        add(column, button);
    }

    /** The name the user gave the game, else the one stored at import, else its ID. */
    private String name(String id) {
        // A settings name that is not empty wins. Otherwise the name comes from the game's
        // metadata, and an IOException from locating the game's files falls back to the raw ID.
        String name = GameSettings.load(this, id).name;
        if (!name.isEmpty()) return name;
        try {
            return GameMetadata.name(GameImport.pointed(this, id), id);
        } catch (IOException e) {
            return id;
        }
    }

    /** A controller drives the screen: A clicks, X opens the focused game's settings, B closes. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys other than A, X and B go to the normal handling, so D-pad navigation still moves
        // focus.
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_BUTTON_A && code != KeyEvent.KEYCODE_BUTTON_X
                && code != KeyEvent.KEYCODE_BUTTON_B) return super.dispatchKeyEvent(event);
        // Handled on release, and the press is consumed too, so one press acts once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            View focused = getCurrentFocus();
            // B closes the activity even with nothing focused. A and X need a focused view, and
            // with none they do nothing except consume the key.
            if (code == KeyEvent.KEYCODE_BUTTON_B) finish();
            else if (focused != null && code == KeyEvent.KEYCODE_BUTTON_A) focused.performClick();
            else if (focused != null) focused.performLongClick();
        }
        // Returning true for both press and release keeps these buttons from reaching the focused
        // view's own key handling. Without it, A could click once on the press and again here on
        // the release.
        return true;
    }

    /** Readies the game on a worker thread as GamePicker does, then starts it. */
    private void play(String id) {
        // The application context is used on the worker thread. The activity itself is touched
        // only through runOnUiThread.
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                // The order matters: recover the game's files first, then build the launch intent
                // from them, then start warm-up. Only the final start runs on the UI thread.
                // Unlike work, this neither sets busy nor shows a progress dialog.
                GameImport.recoverBeforeLaunch(app, id);
                Intent launch = GameLaunch.intent(app, id);
                GameWarmup.start(app);
                runOnUiThread(() -> GameLaunch.start(this, launch));
            } catch (Exception e) {
                // Any failure in the three steps becomes a message holding the exception text.
                // name(id) is called inside the UI-thread block.
                runOnUiThread(() -> message("Couldn't start " + name(id), e.getMessage(), null));
            }
        }, "launcher-play").start();
    }

    private void settings(String id) {
        File version = null;
        try {
            // version stays null when the active copy cannot be resolved; the dialog still opens
            // with null.
            version = GameImport.active(this, id);
        } catch (IOException unavailable) {
            // The settings still open; what needs the game's files says so itself.
        }
        // The last three callbacks open pickers whose results onActivityResult sends to the code,
        // texture and mod jobs, with target set to this game.
        SettingsDialog.show(this, id, version, name(id), false, this::showHome, null,
                () -> pick(CODE, id, open("*/*")),
                () -> pick(TEXTURES, id, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)),
                () -> pick(MODS, id, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)));
    }

    private void frontends() {
        // Three ways out: Choose folder leads to the FRONTEND export, Patch leads to CATALOG and
        // then PATCHED, and Cancel does nothing.
        AlertDialog dialog = controllerDialog(new AlertDialog.Builder(this, p.dialogTheme())
                .setTitle("Export for other launchers")
                .setMessage("Writes a launch file for each game, with set-up files for Cocoon and iiSU, "
                        + "into a folder you choose. Or add this app to a copy of your iiSU catalog "
                        + "(emuladores.json): the patched copy is saved as a new file.")
                .setPositiveButton("Choose folder", (d, w) ->
                        pick(FRONTEND, null, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)))
                .setNeutralButton("Patch iiSU catalog\u2026", (d, w) -> pick(CATALOG, null, open("*/*")))
                .setNegativeButton("Cancel", null).create(), false);
        dialog.show();
        focusFirst(dialog);
    }

    private void showReport() {
        // report is null when the build failed. It is also null when work refused to start because
        // another job was running, since the button clears it first.
        if (report == null) return;
        TextView text = text(report, 12, p.ink);
        text.setTypeface(Typeface.MONOSPACE);
        // Selectable text lets the user copy parts of the report. Save instead writes the whole
        // report field through the REPORT picker result.
        text.setTextIsSelectable(true);
        text.setPadding(dp(24), dp(8), dp(24), dp(8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        AlertDialog dialog = controllerDialog(new AlertDialog.Builder(this, p.dialogTheme())
                .setTitle("Diagnostics report")
                .setView(scroll)
                .setPositiveButton("Save\u2026", (d, w) ->
                        pick(REPORT, null, create("text/plain", "Garreria-diagnostics.txt")))
                .setNegativeButton("Close", null).create(), false);
        dialog.show();
        focusFirst(dialog);
    }

    boolean busy() {
        // Read from outside this class, such as StorageDialog, which refuses deletes while a job
        // runs.
        return busy;
    }

    int dp(int value) {
        // Converts density-independent pixels through the palette, so every size scales with
        // screen density.
        return p.dp(value);
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Vertical padding only, so the caller controls the horizontal spacing.
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    /** A full-width button; the tag names it for focus and tests. */
    Button button(String label, boolean primary, String tag) {
        Button button = new Button(this);
        button.setText(label);
        button.setTag(tag);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // 56 dp gives each button a large target that is easy to see when focused by a controller.
        button.setMinHeight(dp(56));
        // The background comes first: setting it replaces the padding with the drawable's own.
        button.setBackground(p.button(primary ? Palette.PRIMARY : Palette.SECONDARY));
        button.setPadding(dp(18), dp(12), dp(18), dp(12));
        button.setTextColor(p.label(p.ink));
        return button;
    }

    /** Styles the dialog when shown and lets a controller drive it: A clicks, B closes. Not shown here. */
    AlertDialog controllerDialog(AlertDialog dialog, boolean destructive) {
        // Styling waits for the show listener, because the dialog's buttons and window exist only
        // once it is shown. destructive is passed through to the palette's styling.
        dialog.setOnShowListener(shown -> p.dialog(dialog, destructive));
        dialog.setOnKeyListener((ignored, code, event) -> {
            // A is consumed on both press and release but clicks only on release, so one press
            // clicks exactly once.
            if (code == KeyEvent.KEYCODE_BUTTON_A) {
                View focused = dialog.getCurrentFocus();
                if (event.getAction() == KeyEvent.ACTION_UP && focused != null) focused.performClick();
                return true;
            }
            if (code == KeyEvent.KEYCODE_BUTTON_B) {
                // cancel also dismisses, so a dismiss listener set by message still runs when B
                // closes the dialog.
                if (event.getAction() == KeyEvent.ACTION_UP) dialog.cancel();
                return true;
            }
            // Other keys return false, so the dialog's own D-pad navigation keeps working.
            return false;
        });
        return dialog;
    }

    /** Puts focus on the first control of a shown dialog, so a controller can start at once. */
    void focusFirst(AlertDialog dialog) {
        // Must be called after show, since the decor view is only set up then. Every caller here
        // shows the dialog first.
        View content = dialog.getWindow().getDecorView();
        // Posted so the search runs after the dialog has laid out its views. Searching downward
        // from the decor view finds the first focusable control. If none is found, the negative
        // button is used, such as Close or Cancel.
        content.post(() -> {
            View first = content.focusSearch(View.FOCUS_DOWN);
            if (first == null) first = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (first != null) first.requestFocus();
        });
    }

    /** The game's saves: restore one file into a slot, import another emulator's, undo a restore. */
    void saves(String id) {
        String name = name(id);
        List<String> slots;
        boolean previous;
        try {
            // Reads the slot list and whether an undo point exists. If either read fails, only a
            // message is shown and the dialog is not built.
            slots = SaveArchive.slots(getFilesDir(), id);
            previous = SaveArchive.hasPrevious(getFilesDir(), id);
        } catch (IOException e) {
            message("Saves of " + name, e.getMessage(), null);
            return;
        }
        LinearLayout column = column();
        column.setPadding(dp(24), dp(8), dp(24), dp(12));
        column.addView(text(slots.isEmpty()
                ? "No save files yet. Play the game and save once; then a save file can replace one."
                : "Save files: " + String.join(", ", slots), 14, p.muted));
        // A one-element array lets the button listeners, created before the dialog, dismiss it
        // later. box[0] is filled before show, so it is set by the time any button can be clicked.
        AlertDialog[] box = new AlertDialog[1];
        Button file = button("Import one save file\u2026", true, "saves.file");
        file.setOnClickListener(v -> {
            // Dismissing before the picker opens means the picker result later reopens a fresh
            // saves dialog instead of one with old contents.
            box[0].dismiss();
            pick(SAVE_FILE, id, open("*/*"));
        });
        add(column, file);
        Button azahar = button("Import saves from Azahar\u2026", false, "saves.azahar");
        azahar.setOnClickListener(v -> {
            box[0].dismiss();
            pick(AZAHAR, id, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
        });
        add(column, azahar);
        column.addView(text("Choose Azahar's sdmc folder, or the Nintendo 3DS folder inside it.", 14, p.muted));
        if (previous) {
            Button undo = button("Undo last restore", false, "saves.undo");
            undo.setOnClickListener(v -> {
                box[0].dismiss();
                work("Undo last restore", progress -> {
                    // The archive lock is held for the whole undo and released by
                    // try-with-resources even if the undo throws. Afterwards, saves(id) reopens so
                    // the user sees the new state.
                    try (SaveArchive.Guard guard = SaveArchive.lock(getFilesDir(), id)) {
                        SaveArchive.undoRestore(getFilesDir(), id);
                    }
                    return "The saves from before the last restore are back. Undo again to return to the restored ones.";
                }, () -> saves(id));
            });
            add(column, undo);
        }
        column.addView(text("Each restore keeps the saves it replaced, so it can be undone.", 14, p.muted));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        box[0] = controllerDialog(new AlertDialog.Builder(this, p.dialogTheme())
                .setTitle("Saves of " + name)
                .setView(scroll)
                .setNegativeButton("Close", null)
                .create(), false);
        box[0].show();
        focusFirst(box[0]);
    }

    /** Asks which slot a picked save file replaces, checking the one its name or header suggests. */
    private void chooseSlot(String id, Uri uri) {
        // The file's display name and its first 4 bytes are the clues suggestSlot uses to
        // preselect a slot.
        String picked = GameImport.documentName(getContentResolver(), uri);
        List<String> slots;
        byte[] magic;
        // Only the header is read here. The job below opens the document a second time to read all
        // of it.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Cannot read the chosen file.");
            magic = Streams.readUpTo(input, 4);
            slots = SaveArchive.slots(getFilesDir(), id);
        } catch (IOException e) {
            message("Import one save file", e.getMessage(), () -> saves(id));
            return;
        }
        // An empty slot list means there is nothing to replace, so the user is sent back to the
        // saves dialog.
        if (slots.isEmpty()) {
            message("Import one save file", "This game has no save files yet. Play it and save once, then try again.",
                    () -> saves(id));
            return;
        }
        String[] names = slots.toArray(new String[0]);
        // If the suggested slot is not in the list, indexOf gives -1 and no item starts checked.
        // Tapping an item closes the dialog and restores at once; there is no separate confirm
        // step.
        AlertDialog dialog = controllerDialog(new AlertDialog.Builder(this, p.dialogTheme())
                .setTitle("Replace which save with " + picked + "?")
                .setSingleChoiceItems(names, slots.indexOf(SaveArchive.suggestSlot(slots, picked, magic)),
                        (d, which) -> {
                            d.dismiss();
                            work("Import one save file", progress -> {
                                try (SaveArchive.Guard guard = SaveArchive.lock(getFilesDir(), id);
                                     InputStream input = getContentResolver().openInputStream(uri)) {
                                    if (input == null) throw new IOException("Cannot read the chosen file.");
                                    // names[which] is the slot the user tapped. Restoring runs
                                    // under the same archive lock as undo, so the two cannot
                                    // overlap.
                                    SaveArchive.restoreFile(getFilesDir(), id, names[which], input);
                                }
                                return names[which] + " restored. The saves it replaced are kept: Undo last restore goes back.";
                            }, () -> saves(id));
                        })
                .setNegativeButton("Cancel", null).create(), false);
        dialog.show();
        focusFirst(dialog);
    }

    void importDriver(String id) {
        // target becomes the game, so the DRIVER result installs the driver for it.
        pick(DRIVER, id, open("application/zip"));
    }

    void importLossless() {
        // Passes null for the game because the LOSSLESS job does not use target.
        pick(LOSSLESS, null, open("*/*"));
    }

    /**
     * Unpacks a driver ZIP (meta.json and the library it names, at the top of the archive) into
     * files/drivers/<uuid>/ and selects it for the game.
     */
    static void installDriver(Context context, String id, Uri zip) throws Exception {
        // Settings are loaded before unpacking but changed and saved only after the move succeeds.
        // A failed import therefore leaves the game's current driver selected.
        GameSettings settings = GameSettings.load(context, id);
        File drivers = new File(context.getFilesDir(), "drivers");
        // A random UUID names the driver folder, so a new import does not collide with an existing
        // driver folder.
        String name = UUID.randomUUID().toString();
        // Unpacked beside the drivers under a name no driver list takes, then moved in whole.
        File stage = new File(drivers, name + ".part");
        GameImport.mkdir(stage);
        try (ZipSource source = GameImport.openZip(context, zip)) {
            // Only files at the archive's top level are copied, and folder entries are skipped.
            // Files.copy without options throws if two entries resolve to the same name.
            for (ImportPlan.Entry entry : source.children(ZipSource.ROOT)) {
                if (entry.directory) continue;
                try (InputStream input = source.read(entry.id)) {
                    Files.copy(input, GameImport.child(stage, entry.name).toPath());
                }
            }
            // Called on the staged folder before the move. If it throws, the move is skipped and
            // the finally block deletes the stage.
            GameSettings.driverLibrary(stage);
            GameImport.MOVE.move(stage, new File(drivers, name));
        } finally {
            // Runs on success and failure alike, so no .part folder is left behind by this method.
            GameImport.remove(stage);
        }
        settings.driver = name;
        settings.values.put("custom_driver", true);
        settings.save(context);
    }

    private static Intent open(String type) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, which
        // read and write rely on.
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE);
    }

    private static Intent create(String type, String name) {
        return new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, name);
    }

    /** Opens the system's document picker; onActivityResult goes on with what the user chose. */
    private void pick(int request, String id, Intent intent) {
        // The same check as in work. Refusing here keeps target from being overwritten while a
        // running job still needs it.
        if (busy) {
            Toast.makeText(this, "An import is running. Wait for it to finish.", Toast.LENGTH_LONG).show();
            return;
        }
        // target is set before the picker starts. It stays set even when no picker exists and the
        // toast is shown instead.
        target = id;
        try {
            startActivityForResult(intent, request);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, "No file picker is available.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The URI is taken only when the result is OK and data was returned; otherwise it stays
        // null.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        // A picker the user backed out of changes nothing.
        if (uri == null) return;
        // Read once into id, so each job keeps the game it was picked for even if target changes
        // later.
        String id = target;
        switch (request) {
            case ADD -> work("Add a game", progress -> {
                // install returns the ID of the game it added. That ID, not target, names the game
                // in the report, and showHome then refreshes the list.
                String added = GameImport.install(this, uri, progress);
                return name(added) + " is ready to play.\n\n"
                        + GameImport.codeReport(new File(GameImport.active(this, added), "code/title.so"));
            }, this::showHome);
            case TEXTURES -> work("Import texture pack", progress -> {
                GameImport.replaceTextures(this, id, uri, progress);
                return "Texture pack imported for " + name(id) + ". It is used while HD texture pack is on in Display settings.";
            }, null);
            case MODS -> work("Import mod", progress -> {
                GameImport.replaceRomfs(this, id, uri, progress);
                return "Mod imported for " + name(id) + ". It applies the next time you play.";
            }, null);
            case CODE -> work("Replace native game code", progress -> {
                GameImport.replaceCode(this, id, uri, progress);
                return "Native game code replaced for " + name(id) + ".\n\n"
                        + GameImport.codeReport(new File(GameImport.active(this, id), "code/title.so"));
            }, null);
            // A save file does not run a job directly; the slot question comes first.
            case SAVE_FILE -> chooseSlot(id, uri);
            case AZAHAR -> work("Import saves from Azahar", progress -> {
                String note;
                try (SaveArchive.Guard guard = SaveArchive.lock(getFilesDir(), id)) {
                    note = SaveArchive.restoreAzahar(getFilesDir(), id,
                            new GameImport.DocumentsSource(getContentResolver(), uri),
                            DocumentsContract.getTreeDocumentId(uri));
                }
                return "Azahar's saves restored. The saves they replaced are kept: Undo last restore goes back."
                        + (note == null ? "" : "\n\n" + note);
            }, () -> saves(id));
            case DRIVER -> work("Import Vulkan driver", progress -> {
                installDriver(this, id, uri);
                return "Driver imported and selected for " + name(id) + ". It is used the next time you play.";
            }, null);
            case LOSSLESS -> work("Import Lossless.dll", progress -> {
                LosslessImport.install(this, uri);
                return LosslessImport.DONE;
            }, null);
            case FRONTEND -> work("Export for other launchers", progress -> "Exported "
                    + FrontendExport.export(this, uri) + " game(s) to the folder Garreria frontend. "
                    + "Its README.txt tells how to set up each launcher.", null);
            case CATALOG -> {
                // Cleared first so the follow-up does not open the save picker with a stale
                // catalog. If patching throws, the error message appears, then the follow-up runs,
                // finds null, and does nothing.
                catalog = null;
                work("Patch iiSU catalog", progress -> {
                    // Reads at most 1048577 bytes, which is 1 MiB plus one.
                    catalog = FrontendExport.patchIisu(read(uri, 1048577));
                    return null;
                }, () -> {
                    // The job returns null, so no message is shown and this follow-up runs
                    // straight away, opening a save picker for the patched copy.
                    if (catalog != null) pick(PATCHED, null, create("application/json", "emuladores.json"));
                });
            }
            case PATCHED -> work("Patch iiSU catalog", progress -> {
                // Writes the bytes kept from the CATALOG step into the new document the user just
                // created.
                write(uri, catalog);
                return "The patched catalog is saved as a new file; your own is unchanged. "
                        + "Import it through iiSU Settings > Updates.";
            }, null);
            case SETTINGS_OUT -> work("Export all settings", progress -> {
                write(uri, SettingsTransfer.export(this).getBytes(StandardCharsets.UTF_8));
                return "Settings of " + GameImport.importedIds(getFilesDir()).size() + " game(s) exported.";
            }, null);
            case SETTINGS_IN -> work("Import settings", progress -> {
                // Reading one byte past the limit reveals an oversize file without reading all of
                // it. With a limit of N, a file of N+1 bytes or more yields N+1 bytes, which fails
                // the check before anything is imported.
                byte[] text = read(uri, SettingsTransfer.MAX_BYTES + 1);
                if (text.length > SettingsTransfer.MAX_BYTES)
                    throw new IOException("Nothing was changed. This file is too large to be a settings file.");
                return "Settings of " + SettingsTransfer.importJson(this, new String(text, StandardCharsets.UTF_8))
                        + " game(s) imported.";
            }, this::showHome);
            case REPORT -> work("Diagnostics report", progress -> {
                // report is the text kept from the diagnostics job whose dialog offered Save.
                write(uri, report.getBytes(StandardCharsets.UTF_8));
                return "Report saved.";
            }, null);
            default -> { }
        }
    }

    private byte[] read(Uri uri, int limit) throws IOException {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Cannot read the chosen file.");
            // readUpTo stops at limit bytes, so a huge document is never read in full here.
            return Streams.readUpTo(input, limit);
        }
    }

    private void write(Uri uri, byte[] bytes) throws IOException {
        // "wt" truncates, so a shorter file leaves no stale tail.
        try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
            // openOutputStream can return null, and this turns that into an IOException whose text
            // the job shows.
            if (output == null) throw new IOException("Cannot write the chosen file.");
            output.write(bytes);
        }
    }

    /** Long work: returns the text to show when done, or null to show nothing. */
    private interface Job {
        /**
         * The progress callback passes bytes copied, files copied and the current file name. work
         * turns these into updates of the dialog text.
         */
        String run(GameImport.Progress progress) throws Exception;
    }

    /**
     * Runs a job off the UI thread with busy set, its progress in a dialog; then shows its result
     * or failure, and runs then (if any) once that is closed.
     */
    private void work(String title, Job job, Runnable then) {
        // busy is read and set on the UI thread here and cleared on the UI thread when the job
        // ends. It is volatile because busy() may be read from elsewhere.
        if (busy) {
            Toast.makeText(this, "An import is running. Wait for it to finish.", Toast.LENGTH_LONG).show();
            return;
        }
        busy = true;
        AlertDialog progress = controllerDialog(new AlertDialog.Builder(this, p.dialogTheme())
                .setTitle(title).setMessage("Working\u2026").setCancelable(false).create(), false);
        progress.show();
        new Thread(() -> {
            String done;
            try {
                // Progress calls come from the worker thread, so each one posts its text change to
                // the UI thread.
                done = job.run((bytes, files, name) -> runOnUiThread(() -> progress.setMessage(
                        "Copied " + StorageDialog.size(bytes) + " in " + files + " file(s)\n" + name)));
            } catch (Exception e) {
                // A failure's message becomes the result text. When the message is null, toString
                // supplies the exception type instead.
                done = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Copied into a final local because the lambda below can only capture an effectively
            // final variable, and done is assigned on two paths.
            String shown = done;
            runOnUiThread(() -> {
                // busy is cleared before anything else, so a then that opens a picker or starts
                // another job is not refused.
                busy = false;
                progress.dismiss();
                // If the activity is closing, no dialog is shown and then is skipped.
                if (isFinishing()) return;
                if (shown != null) message(title, shown, then);
                else if (then != null) then.run();
            });
        }, "launcher-work").start();
    }

    private void message(String title, String text, Runnable then) {
        AlertDialog dialog = controllerDialog(new AlertDialog.Builder(this, p.dialogTheme())
                .setTitle(title).setMessage(text).setPositiveButton("OK", null).create(), false);
        // Running then on dismiss means it runs however the dialog closes: by OK, by back, or by B
        // through cancel.
        if (then != null) dialog.setOnDismissListener(d -> then.run());
        dialog.show();
        focusFirst(dialog);
    }
}
