/*
 * Builds the per-game settings dialogs and their gamepad navigation. root() opens a category list
 * plus import, cache and name controls, and each category opens group(). group() edits a copy of
 * the loaded GameSettings and copies it back into the shared settings object only on Done. Saving
 * from the root persists that object through GameSettings.save and runs the saved callback, while
 * any other dismissal of the root runs closed. Every dialog goes through show(), which attaches
 * one key handler that maps controller buttons to clicks, paging and back, and, when given a dirty
 * check, asks before discarding edits.
 */
package io.github.garreria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accessible settings editor. Users pick a category first; simple setting
 * groups open without scrolling through unrelated controls. Every edit in a
 * category remains a draft until they press Done; Save stores the settings.
 */
final class SettingsDialog {
  private final Activity activity;
  private final File version;
  private final String title;
  private final boolean inGame;
  private final Runnable saved;
  private final Runnable closed;
  private final Runnable repair;
  private final Runnable textures;
  private final Runnable mods;
  /**
   * Loaded once per dialog instance. Group Done writes into it and root Save persists it, so every
   * page of one instance shares the same object.
   */
  private final GameSettings settings;
  private final Palette palette;
  /**
   * Set just before the Save button dismisses the root, so the dismiss listener skips the closed
   * callback on that path only.
   */
  private boolean saving;
  /**
   * Kept so the remove-mods, saves and driver paths can dismiss the root. Those dismissals leave
   * saving false, so closed still runs.
   */
  private AlertDialog rootDialog;

  /**
   * Entry point. The instance lives on only through the listeners of the dialogs it opens.
   */
  static void show(Activity activity, String id, File version, String title,
      boolean inGame, Runnable saved, Runnable closed, Runnable repair,
      Runnable textures, Runnable mods) {
    new SettingsDialog(activity, id, version, title, inGame, saved, closed,
        repair, textures, mods).root();
  }

  private SettingsDialog(Activity activity, String id, File version,
      String title, boolean inGame, Runnable saved, Runnable closed,
      Runnable repair, Runnable textures, Runnable mods) {
    this.activity = activity;
    this.version = version;
    this.title = title;
    this.inGame = inGame;
    this.saved = saved;
    this.closed = closed;
    this.repair = repair;
    this.textures = textures;
    this.mods = mods;
    // Loads the stored settings for id up front. Edits reach storage only through save in root().
    settings = GameSettings.load(activity, id);
    palette = new Palette(activity);
  }

  /**
   * Converts density-independent units to pixels, rounding to the nearest; at density 2.75, dp(20)
   * gives 55.
   */
  private int dp(int value) {
    return Math.round(value
        * activity.getResources().getDisplayMetrics().density);
  }

  private LinearLayout column() {
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(20), dp(8), dp(20), dp(16));
    box.setBackgroundColor(palette.raised);
    return box;
  }

  /**
   * Muted text is smaller help text; the other style is for labels.
   */
  private TextView text(String value, boolean muted) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextColor(muted ? palette.muted : palette.ink);
    view.setTextSize(muted ? 14 : 17);
    view.setPadding(0, dp(6), 0, dp(10));
    return view;
  }

  private TextView heading(String value) {
    TextView view = text(value, false);
    view.setTextColor(palette.accent);
    view.setTextSize(17);
    view.setAccessibilityHeading(true);
    return view;
  }

  private View legend(String value) {
    View view = palette.legend(value);
    view.setPadding(0, dp(6), 0, dp(10));
    return view;
  }

  private Button button(String value) {
    Button button = new Button(activity);
    button.setText(value);
    button.setTextColor(palette.ink);
    button.setTextSize(16);
    button.setAllCaps(false);
    button.setMinHeight(dp(52));
    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    button.setPadding(dp(14), dp(12), dp(14), dp(12));
    focusRing(button);
    return button;
  }

  /**
   * Every focusable control uses the palette row background, so gamepad focus is drawn the same
   * way everywhere.
   */
  private void focusRing(View view) {
    view.setBackground(palette.row());
  }

  /**
   * The vertical margins keep a gap between consecutive rows.
   */
  private void addButton(LinearLayout box, Button button) {
    // MATCH_PARENT makes buttons span the column width.
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(5), 0, dp(5));
    box.addView(button, params);
  }

  /**
   * Wraps content in a ScrollView tagged "page". The L1/R1 handler in show finds it by that tag,
   * so dialogs not built here don't page with the shoulder buttons.
   */
  private AlertDialog.Builder dialog(String value, LinearLayout content) {
    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    scroll.setTag("page");
    scroll.addView(content);
    return new AlertDialog.Builder(activity, palette.dialogTheme())
        .setTitle(value).setView(scroll);
  }

  /**
   * Shows without a dirty check, so Cancel and Back close at once.
   */
  private void show(AlertDialog dialog) {
    show(dialog, null);
  }

  private void show(AlertDialog dialog, java.util.function.BooleanSupplier dirty) {
    show(dialog, dirty, false);
  }

  /**
   * Posted so focus moves once the button is laid out. With focus on the negative button, an
   * immediate A press picks it rather than the positive action.
   */
  private void focusCancel(AlertDialog dialog) {
    Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    button.post(button::requestFocus);
  }

  /**
   * Flattens the draft's JSON, the given name and three fields kept beside it into one string.
   * Dirty checks compare a snapshot taken at open with a fresh one, so any differing part counts
   * as an edit.
   */
  private String snapshot(GameSettings draft, String name) {
    return draft.json()+"|"+name+"|"+draft.resolution+"|"
        +draft.textures+"|"+draft.driver;
  }

  /**
   * Shows a two-button prompt styled as destructive. run executes only from the positive button;
   * the negative one just closes.
   */
  private void confirm(String title, String message, String action,
      String cancelAction, Runnable run) {
    AlertDialog dialog = new AlertDialog.Builder(activity, palette.dialogTheme())
        .setTitle(title).setMessage(message)
        .setPositiveButton(action, (ignored, which) -> run.run())
        .setNegativeButton(cancelAction, null).create();
    show(dialog, null, true);
    focusCancel(dialog);
  }

  /**
   * Closes through cancel. It first asks to discard when a dirty check is given and reports
   * changes, and confirming then cancels the original dialog.
   */
  private void leave(AlertDialog dialog,
      java.util.function.BooleanSupplier dirty) {
    if (dirty != null && dirty.getAsBoolean()) {
      confirm("Discard changes?",
          "Changes you made here will be lost.", "Discard", "Keep editing",
          dialog::cancel);
    } else dialog.cancel();
  }

  private void show(AlertDialog dialog, java.util.function.BooleanSupplier dirty,
      boolean destructive) {
    // Buttons and the list exist only once the dialog is shown, so their setup waits for this
    // listener.
    dialog.setOnShowListener(shown -> {
      if (dirty != null) {
        // With a dirty check, outside taps can't close the page, and Cancel is rerouted through
        // leave, which may ask before discarding.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setOnClickListener(ignored -> leave(dialog, dirty));
      }
      palette.dialog(dialog, destructive);
      android.widget.ListView list = dialog.getListView();
      if (list != null) list.setSelector(palette.row());
      // Keeps the soft keyboard from opening on its own when a text field gets focus.
      dialog.getWindow()
          .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    });
    // Each handled key returns true on both down and up but acts only on up. The default handling
    // never sees half of the press, and one press acts once.
    dialog.setOnKeyListener((ignored, code, event) -> {
      if (code == KeyEvent.KEYCODE_BUTTON_A) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
          android.widget.ListView list = dialog.getListView();
          int position = list == null ? -1
              : list.getSelectedItemPosition();
          // A inside a focused list clicks the selected row. Elsewhere it clicks the focused view,
          // and nothing happens when nothing has focus.
          if (position >= 0 && list.hasFocus()) {
            list.performItemClick(list.getSelectedView(), position,
                list.getItemIdAtPosition(position));
          } else if (dialog.getCurrentFocus() != null)
            dialog.getCurrentFocus().performClick();
        }
        return true;
      }
      Button done = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      // Start presses the positive button. Dialogs without one let Start fall through to default
      // handling.
      if (code == KeyEvent.KEYCODE_BUTTON_START && done != null) {
        if (event.getAction() == KeyEvent.ACTION_UP) done.performClick();
        return true;
      }
      if (code == KeyEvent.KEYCODE_BUTTON_L1
          || code == KeyEvent.KEYCODE_BUTTON_R1) {
        // Looks up the page scroll view by tag. Dialogs built without dialog() have none, so the
        // key is left unhandled.
        ScrollView page = (ScrollView) dialog.getWindow().getDecorView()
            .findViewWithTag("page");
        if (page == null) return false;
        if (event.getAction() == KeyEvent.ACTION_UP)
          page.pageScroll(code == KeyEvent.KEYCODE_BUTTON_L1
              ? View.FOCUS_UP : View.FOCUS_DOWN);
        return true;
      }
      // X long-clicks the focused view; on binding rows that clears the target's bindings.
      if (code == KeyEvent.KEYCODE_BUTTON_X) {
        View focused = dialog.getCurrentFocus();
        if (focused == null) return false;
        if (event.getAction() == KeyEvent.ACTION_UP)
          focused.performLongClick();
        return true;
      }
      if (code == KeyEvent.KEYCODE_BUTTON_B
          || code == KeyEvent.KEYCODE_BACK) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
          // B or Back first closes the soft keyboard if it is showing. Only when it is hidden does
          // the press leave the dialog, with the discard check when dirty is set.
          android.view.WindowInsets insets = dialog.getWindow().getDecorView()
              .getRootWindowInsets();
          if (insets != null
              && insets.isVisible(android.view.WindowInsets.Type.ime())) {
            dialog.getWindow().getInsetsController()
                .hide(android.view.WindowInsets.Type.ime());
          } else leave(dialog, dirty);
        }
        return true;
      }
      return false;
    });
    dialog.show();
  }

  /** Import a mod for this game, asking whether to add it to or replace the
   *  current mods when there are any. */
  private void importMod() {
    // With no existing mods there is nothing to merge with, so the import runs in replace mode
    // without asking.
    if (!GameImport.hasMods(version, settings.id)) {
      // The mode travels through a static flag on GameImport, which must be set before mods runs.
      GameImport.addToMods = false;
      mods.run();
      return;
    }
    // Cancel is the neutral button with no listener, so it closes without running the import.
    show(new AlertDialog.Builder(activity, palette.dialogTheme())
        .setTitle("Import mod for "+title)
        .setMessage("This game already has mods. Add the new mod on top of "
            +"them (its files win where they overlap), or replace them?")
        .setPositiveButton("Add to current mods", (ignored, which) -> {
          GameImport.addToMods = true;
          mods.run();
        })
        .setNegativeButton("Replace current mods", (ignored, which) -> {
          GameImport.addToMods = false;
          mods.run();
        })
        .setNeutralButton("Cancel", null).create());
  }

  /** Confirmed deletion of every mod imported for this game. The texture
   *  pack, ROM and saves are kept. */
  private void removeMods() {
    confirm("Remove mods for "+title+"?",
        "Deletes the mods imported for this game. Its texture pack, ROM "
            +"and saves are kept.", "Remove", "Cancel", () -> {
      String id = settings.id;
      // Removal runs on its own thread. The result goes back to the UI thread for the toast and
      // the dismissal.
      new Thread(() -> {
        String failure;
        try {
          GameImport.removeMods(activity, id);
          failure = null;
        } catch (Exception e) {
          // Falls back to a fixed message when the exception carries none.
          failure = e.getMessage() == null
              ? "Could not remove the mods." : e.getMessage();
        }
        // Copied into a final local so the UI-thread lambda can read it.
        final String error = failure;
        activity.runOnUiThread(() -> {
          android.widget.Toast.makeText(activity,
              error == null ? "Mods removed." : error,
              android.widget.Toast.LENGTH_LONG).show();
          // On success the root is dismissed; saving is still false, so the closed callback runs.
          if (error == null && rootDialog != null) rootDialog.dismiss();
        });
      }, "remove-mods").start();
    });
  }

  /**
   * Builds the top page: one row per GameSettings.GROUPS entry, extra tool rows outside a game,
   * and the editable name.
   */
  private void root() {
    LinearLayout box = column();
    box.addView(text(inGame
        ? "Changes apply after Save & restart. In-game saves are preserved; unsaved progress restarts."
        : "Settings are saved for this game and apply the next time you play.", true));
    Button firstGroup = null;
    for (String group : GameSettings.GROUPS) {
      Button row = button(group);
      row.setContentDescription(group+" settings for "+title);
      row.setOnClickListener(ignored -> group(group));
      addButton(box, row);
      // Remembers the first group row so initial focus can go there once the dialog shows.
      if (firstGroup == null) firstGroup = row;
    }
    // Import, repair and tool rows appear only outside a game, and each import row also needs its
    // callback to be non-null.
    if (!inGame) {
      if (textures != null) {
        Button texturePack = button("Import texture pack…");
        texturePack.setOnClickListener(ignored -> textures.run());
        addButton(box, texturePack);
        box.addView(text("Optional. Attach a pack without copying your game again.", true));
      }
      if (mods != null) {
        Button importMods = button("Import mod…");
        importMods.setOnClickListener(ignored -> importMod());
        addButton(box, importMods);
        box.addView(text("Optional. Choose a Luma3DS or Citra mod folder. You can add it to the current mods or replace them. A mod that changes game code runs best with a title.so built with it, and only one code mod can be active.", true));
        // Whether the Remove mods row appears is decided when the page is built, so it reflects
        // the mods present at open time.
        if (GameImport.hasMods(version, settings.id)) {
          Button removeMods = button("Remove mods");
          removeMods.setOnClickListener(ignored -> removeMods());
          addButton(box, removeMods);
          box.addView(text("Removes this game's mods. Its texture pack, ROM and saves stay.", true));
        }
      }
      if (repair != null) {
        Button trustedRepair = button("Replace native game code…");
        trustedRepair.setOnClickListener(ignored -> repair.run());
        addButton(box, trustedRepair);
        box.addView(text("Choose a trusted Android ABI 8 title.so (ABI 4 to 7 still run). The ROM, textures and saves stay in place.", true));
      }
    }
    // The saves, shader cache and driver rows call into the Launcher activity, so they appear only
    // when the activity is one.
    if (!inGame && activity instanceof Launcher) {
      Button saves = button("Manage saves…");
      saves.setOnClickListener(ignored -> {
        // The root is dismissed before handing over to the saves screen; saving is false, so
        // closed also runs.
        rootDialog.dismiss();
        ((Launcher) activity).saves(settings.id);
      });
      addButton(box, saves);
      Button clearShaders = button("Clear shader cache");
      clearShaders.setOnClickListener(ignored -> {
        AlertDialog dialog = new AlertDialog.Builder(activity, palette.dialogTheme())
            .setTitle("Clear shader cache for "+title+"?")
            .setMessage("Removes compiled GPU shaders for this game. The next play recompiles them, which can cause brief stutters.")
            .setPositiveButton("Clear", (dialogIgnored, which) -> {
              long bytes = 0;
              boolean cleared = false;
              // Cache files are named with the upper-cased game id, under cache/garreria in the
              // app's files directory.
              String id = settings.id.toUpperCase(Locale.ROOT);
              for (String entry : new String[]{
                  "pipelines/"+id+".bin", "pipelines/"+id+".keys",
                  "programs/"+id+".bin"}) {
                File file = new File(activity.getFilesDir(),
                    "cache/garreria/"+entry);
                // Length is read before deleting, since a deleted file reports zero. A missing
                // file also reports zero and fails isFile, so it isn't counted.
                long length = file.length();
                if (file.isFile() && file.delete()) {
                  bytes += length;
                  cleared = true;
                }
              }
              // Rounds up to whole kilobytes: 1 byte gives 1 KB, 2048 gives 2 and 2049 gives 3.
              long kilobytes = (bytes + 1023) / 1024;
              // cleared stays false when none of the three files existed or could be deleted.
              android.widget.Toast.makeText(activity, cleared
                  ? "Shader cache cleared ("+kilobytes+" KB)."
                  : "No shader cache to clear.",
                  android.widget.Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Cancel", null).create();
        // Shown as destructive with focus on Cancel, the same handling confirm uses.
        show(dialog, null, true);
        focusCancel(dialog);
      });
      addButton(box, clearShaders);
      box.addView(text("Removes compiled GPU shaders for this game. The next play recompiles them, which can cause brief stutters.",
          true));
      Button customDriver = button("Import Vulkan driver ZIP…");
      customDriver.setOnClickListener(ignored -> {
        AlertDialog dialog = new AlertDialog.Builder(activity, palette.dialogTheme())
            .setTitle("Import a trusted driver for "+title+"?")
            .setMessage("A custom Vulkan driver runs native code inside this app and can access its games and saves. Only choose a ZIP from a source you trust.")
            .setPositiveButton("Choose ZIP", (dialogIgnored, which) -> {
              // The root is dismissed first so the Launcher's import takes over; closed runs
              // because saving is false.
              rootDialog.dismiss();
              ((Launcher) activity).importDriver(settings.id);
            })
            .setNegativeButton("Cancel", null).create();
        show(dialog);
        focusCancel(dialog);
      });
      addButton(box, customDriver);
      box.addView(text("Only import drivers you trust: they run native code inside this app. Driver support must be included in the app build.", true));
    }
    box.addView(text("Game name", true));
    EditText name = new EditText(activity);
    // An empty stored name shows the title instead, so saving without edits stores the title as
    // the name.
    name.setText(settings.name.isEmpty() ? title : settings.name);
    name.setSingleLine(true);
    name.setTextColor(palette.ink); name.setMinHeight(dp(48)); name.setTextSize(17);
    name.setContentDescription("Game name");
    name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
    box.addView(name);
    // Taken after the name is filled in. The root counts as dirty when a group's Done changed
    // settings or the trimmed name differs; spaces added at the ends don't count.
    String originalSnapshot = snapshot(settings, name.getText().toString().trim());
    java.util.function.BooleanSupplier rootDirty = () -> !originalSnapshot
        .equals(snapshot(settings, name.getText().toString().trim()));
    box.addView(text("Game ID: "+settings.id, true));
    // The positive and neutral buttons get null listeners here and real ones after show. Listeners
    // set through getButton replace the builder's auto-dismiss, so a failed save keeps the dialog
    // open.
    AlertDialog.Builder builder = dialog("Game settings", box)
        .setNegativeButton("Cancel", null);
    if (inGame) builder.setNeutralButton("Save for next start", null);
    AlertDialog dialog = builder.setPositiveButton(inGame
        ? "Save & restart" : "Save", null).create();
    rootDialog = dialog;
    // Any dismissal except the Save path runs closed, including Save for next start and the
    // dismissals from removal, saves and driver import.
    dialog.setOnDismissListener(ignored -> {
      if (!saving && closed != null) closed.run();
    });
    show(dialog, rootDirty);
    // Focusable in touch mode so focus can land on the first group even after touch input.
    firstGroup.setFocusableInTouchMode(true);
    firstGroup.post(firstGroup::requestFocus);
    // Save for next start persists and closes without setting saving, so closed runs and saved
    // does not.
    if (inGame)
      dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(ignored -> {
        settings.name = name.getText().toString().trim();
        try {
          settings.save(activity);
          dialog.dismiss();
        } catch (RuntimeException e) {
          android.widget.Toast.makeText(activity,
              "Settings could not be saved. Please try again.",
              android.widget.Toast.LENGTH_LONG).show();
        }
      });
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
      // The trimmed name is assigned before saving, so it stays in settings even if save throws.
      settings.name = name.getText().toString().trim();
      try {
        settings.save(activity);
        // saving is set only after save succeeds and before dismiss. That suppresses closed, and
        // then saved runs.
        saving = true;
        dialog.dismiss();
        if (saved != null) saved.run();
      } catch (RuntimeException e) {
        android.widget.Toast.makeText(activity,
            "Settings could not be saved. Please try again.",
            android.widget.Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Lists every physical button bound to target. Binding keys are decimal key codes: 96 becomes
   * KEYCODE_BUTTON_A and then A, and KEYCODE_DPAD_UP becomes DPAD UP. With none bound, the default
   * text is shown.
   */
  private String bindingLabel(GameSettings draft, String target) {
    java.util.List<String> buttons = new java.util.ArrayList<>();
    for (Map.Entry<String, String> binding
        : draft.controllerBindings.entrySet()) {
      if (binding.getValue().equals(target))
        buttons.add(KeyEvent.keyCodeToString(Integer.parseInt(binding.getKey()))
            .replace("KEYCODE_", "").replaceFirst("^BUTTON_", "")
            .replace('_', ' '));
    }
    return label(target)+" · "+(buttons.isEmpty() ? "Default / unassigned"
        : String.join(", ", buttons));
  }

  /**
   * Rewrites the text of each Button child tagged with a String, treating the tag as a binding
   * target. Binding rows carry their target as tag for this.
   */
  private void refreshBindings(LinearLayout content, GameSettings draft) {
    for (int i = 0; i < content.getChildCount(); i++) {
      View child = content.getChildAt(i);
      if (child instanceof Button && child.getTag() instanceof String) {
        ((Button) child).setText(bindingLabel(draft, (String) child.getTag()));
      }
    }
  }

  /**
   * Builds one category page over a copy of the settings. Nothing reaches settings unless Done
   * runs; Cancel or Back drop the copy after the discard check.
   */
  private void group(String group) {
    GameSettings draft = settings.copy();
    LinearLayout box = column();
    // The name isn't edited on these pages, so the name part only keeps the snapshot format shared
    // with root.
    String originalSnapshot = snapshot(draft, draft.name);
    java.util.function.BooleanSupplier dirty = () -> !originalSnapshot
        .equals(snapshot(draft, draft.name));
    // Only the binding page lists X, since there X clears a target's bindings.
    box.addView(legend(group.equals("Button mapping")
        ? "A Change · B Back · X Clears · Start Done · L/R Page"
        : "A Change · B Back · Start Done · L/R Page"));
    if (group.equals("Display")) {
      box.addView(heading("Picture quality"));
      // Resolution is a draft field of its own, so numbers receives a null setting and writes
      // draft.resolution.
      Button resolution = button("Rendering resolution · "
          +draft.resolution+"×");
      resolution.setOnClickListener(ignored -> numbers(draft, resolution, null,
          "Rendering resolution", new float[] { 1, 2, 3, 4 },
          new String[] { "1× · Best performance", "2× · Sharper picture",
              "3× · Highest detail", "4× · Highest detail, most GPU load" }));
      addButton(box, resolution);
      // Without an attached pack the switch is shown off and disabled, while draft.textures keeps
      // whatever it held.
      boolean availableTextures = GameSettings.hasTextures(version, settings.id);
      Switch textureSwitch = toggle("HD texture pack (optional)",
          availableTextures && draft.textures);
      textureSwitch.setEnabled(availableTextures);
      textureSwitch.setOnCheckedChangeListener((ignored, checked) -> draft.textures = checked);
      box.addView(textureSwitch);
      box.addView(text(availableTextures
          ? "Uses the imported pack. Higher resolutions and large textures use more GPU memory."
          : "No texture pack attached. Original textures are used. Import a pack from Game settings if you want one.", true));
    }
    for (GameSettings.Setting setting : GameSettings.ALL) {
      if (!setting.group.equals(group)) continue;
      // Section headings go before particular keys, so where each section starts follows the order
      // of GameSettings.ALL.
      String heading = switch (setting.key) {
        case "filter" -> "Scaling & shape";
        case "stereo" -> "3D";
        case "speed_limit" -> "Everyday";
        case "frame_generation" -> "Frame generation";
        case "warm_before_start" -> "Shader warm-up · fewer stutters";
        case "custom_driver" -> "Custom Vulkan driver";
        case "touch_controls" -> "Touch screen";
        case "motion_enabled" -> "Device motion";
        case "stick_motion" -> "Right stick as motion";
        case "audio_queue_managed" -> "Sound timing";
        case "hardware_renderer" -> "Core · leave at defaults unless troubleshooting";
        case "shader_mode" -> "Shaders";
        case "fast_texture_decode" -> "HD texture loading";
        case "dual_display" -> "Screens";
        case "show_fps" -> "On-screen info";
        case "gpu_readback" -> "Driver workarounds";
        default -> null;
      };
      if (heading != null) box.addView(heading(heading));
      control(box, draft, setting);
      // The import row and its status line follow the flow setting, and only on the Launcher.
      if (setting.key.equals("frame_generation_flow") && activity instanceof Launcher) {
        Button lossless = button("Import your Lossless.dll…");
        lossless.setOnClickListener(ignored -> ((Launcher) activity).importLossless());
        addButton(box, lossless);
        TextView state = text(losslessState(), true);
        box.addView(state);
        // Refresh the status once the picker returns focus.
        state.getViewTreeObserver().addOnWindowFocusChangeListener(has ->
            state.setText(losslessState()));
      }
    }
    if (group.equals("Performance"))  {
      // Driver folders are listed once when the page is built. Only directories whose names are 36
      // hex digits or dashes count, and a null from listFiles means there are none.
      File[] drivers = new File(activity.getFilesDir(), "drivers")
          .listFiles(file -> file.isDirectory()
              && file.getName().matches("[0-9a-fA-F-]{36}"));
      Button selectedDriver = button("Select Vulkan driver…");
      selectedDriver.setOnClickListener(ignored -> {
        java.util.List<String> ids = new java.util.ArrayList<>();
        java.util.List<String> labels = new java.util.ArrayList<>();
        if (drivers != null) for (File driver : drivers) {
          try {
            // The label is the meta.json name, or the driver library name when that key is
            // missing, plus the first eight characters of the folder name. Any failure reading a
            // folder skips that driver.
            String fallback = GameSettings.driverLibrary(driver);
            labels.add(new org.json.JSONObject(new String(
                java.nio.file.Files.readAllBytes(new File(driver,
                "meta.json").toPath()), java.nio.charset.StandardCharsets.UTF_8))
                .optString("name", fallback)+" · "+driver.getName().substring(0, 8));
            // Added after its label, so a driver whose label can't be read leaves both lists as
            // they were.
            ids.add(driver.getName());
          } catch (Exception e) {}
        }
        // With no readable drivers, the user is told to import one and no list opens.
        if (ids.isEmpty()) {
          android.widget.Toast.makeText(activity, "Import a Vulkan driver ZIP from Game settings first.", android.widget.Toast.LENGTH_LONG).show();
          return;
        }
        // The current choice is checked by its position in ids. A driver not in the list gives -1,
        // so nothing is checked.
        show(new AlertDialog.Builder(activity, palette.dialogTheme())
            .setTitle("Vulkan driver")
            .setSingleChoiceItems(labels.toArray(new String[0]), ids
                .indexOf(draft.driver), (dialog, which) -> {
              // Only the draft changes; settings get the driver on Done.
              draft.driver = ids.get(which);
              selectedDriver.setText("Driver · "+labels.get(which));
              dialog.dismiss();
            }).setNegativeButton("Cancel", null).create());
      });
      addButton(box, selectedDriver);
      box.addView(text("Select a driver and enable Use selected custom Vulkan driver. A missing or incompatible driver reports its error when the game starts.", true));
    }
    if (group.equals("Controls")) {
      Button reset = button("Reset touch controls to defaults");
      reset.setOnClickListener(ignored -> {
        // Resets the two touch values in the draft, then syncs their switches, found by label
        // text. Their listeners write the same values again.
        draft.values.put("touch_controls", false);
        draft.values.put("touch_auto_hide", true);
        for (int i = 0; i < box.getChildCount(); i++) {
          View child = box.getChildAt(i);
          if (child instanceof Switch) {
            Switch option = (Switch) child;
            if (option.getText().toString().equals("Show touch controls"))
              option.setChecked(false);
            if (option.getText().toString().equals("Hide touch controls with a gamepad"))
              option.setChecked(true);
          }
        }
        android.widget.Toast.makeText(activity, "Touch-control defaults restored in this draft", android.widget.Toast.LENGTH_SHORT).show();
      });
      addButton(box, reset);
    }
    if (group.equals("Button mapping")) {
      box.addView(heading("Controller bindings"));
      box.addView(text("Select an action, then press a physical controller button. Back cancels capture. Press X on an action here (or hold it) to clear its custom bindings; while capturing, choose Clear binding. Touch buttons keep their printed actions. Fast-forward restores normal speed when released.", true));
      // One row per binding target, tagged with the target so refreshBindings can rewrite its
      // label.
      for (String target : GameSettings.BINDING_TARGETS) {
        Button choose = button(bindingLabel(draft, target));
        choose.setOnClickListener(ignored -> {
          AlertDialog waiting = new AlertDialog.Builder(activity, palette.dialogTheme())
              .setTitle("Bind "+label(target))
              .setMessage("Press a physical controller button. Back cancels.")
              .setNegativeButton("Cancel", null)
              .setNeutralButton("Clear binding", (buttonIgnored, which) -> {
                // Removes every physical button mapped to this target and leaves other targets'
                // bindings alone.
                draft.controllerBindings.values().removeIf(target::equals);
                refreshBindings(box, draft);
              }).create();
          show(waiting);
          // Set after show, replacing the shared key handler, so A, B, Start and the shoulder
          // buttons are captured as bindings instead of navigating.
          waiting.setOnKeyListener((dialog, code, event) -> {
            // Back and codes outside 0 to 1024 pass through to default handling, so Back cancels
            // capture.
            if (code == KeyEvent.KEYCODE_BACK || code < 0 || code > 1024) return false;
            // Keys count only from sources that carry all the gamepad or D-pad source bits; other
            // keys are ignored.
            if ((event.getSource() & android.view.InputDevice.SOURCE_GAMEPAD) != android.view.InputDevice.SOURCE_GAMEPAD
                && (event.getSource() & android.view.InputDevice.SOURCE_DPAD) != android.view.InputDevice.SOURCE_DPAD) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) {
              // Keyed by code, so binding a button moves it off any target it had, while one
              // target can hold several buttons.
              draft.controllerBindings.put(Integer.toString(code), target);
              refreshBindings(box, draft);
              dialog.dismiss();
            }
            return true;
          });
        });
        // A long click clears the target's bindings; the shared handler's X press triggers it too.
        choose.setOnLongClickListener(ignored -> {
          draft.controllerBindings.values().removeIf(target::equals);
          refreshBindings(box, draft);
          return true;
        });
        choose.setTag(target);
        addButton(box, choose);
      }
      Button reset = button("Reset controller bindings");
      reset.setOnClickListener(ignored -> {
        // Clearing the map returns every target to its default, which bindingLabel shows as
        // unassigned.
        draft.controllerBindings.clear();
        refreshBindings(box, draft);
        android.widget.Toast.makeText(activity, "Default controller bindings restored in this draft", android.widget.Toast.LENGTH_SHORT).show();
      });
      addButton(box, reset);
    }
    if (group.equals("Motion"))
      box.addView(text("To recalibrate during play, open the game menu and choose Recalibrate motion, then hold the device still.", true));
    if (group.equals("System")) enhancements(box, draft);
    // Done copies every draft field back into settings, replacing the maps and the set wholesale.
    // It doesn't persist; only root Save does.
    AlertDialog dialog = dialog(group, box)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Done", (ignored, which) -> {
          settings.driver = draft.driver;
          settings.controllerBindings.clear();
          settings.controllerBindings.putAll(draft.controllerBindings);
          settings.values.clear(); settings.values.putAll(draft.values);
          settings.resolution = draft.resolution;
          settings.textures = draft.textures;
          settings.enhancements.clear(); settings.enhancements.addAll(draft.enhancements);
        }).create();
    show(dialog, dirty);
  }

  private String losslessState() {
    return LosslessImport.ready(activity.getFilesDir())
        ? "Shaders imported. They apply to every game with Frame generation on."
        : "Not imported yet. Copy Lossless.dll from your own Lossless Scaling folder to this device and choose it here. It is translated on the device and the app keeps no copy of the file.";
  }

  /**
   * Builds a styled Switch. When checked, the thumb uses the accent colour; otherwise it uses the
   * muted colour.
   */
  private Switch toggle(String value, boolean checked) {
    Switch result = new Switch(activity);
    result.setText(value); result.setTextColor(palette.ink); result.setTextSize(16);
    result.setMinHeight(dp(56)); result.setPadding(dp(8), dp(8), dp(8), dp(8));
    result.setChecked(checked); focusRing(result);
    result.setThumbTintList(new android.content.res.ColorStateList(
        new int[][]{{android.R.attr.state_checked},{}},
        new int[]{palette.accent, palette.muted}));
    // The checked track keeps the accent's RGB and swaps its alpha byte for a fixed partial
    // opacity.
    result.setTrackTintList(new android.content.res.ColorStateList(
        new int[][]{{android.R.attr.state_checked},{}},
        new int[]{(palette.accent & 0x00ffffff)|0x73000000, palette.border}));
    return result;
  }

  /**
   * Gives display text for choice values. Unknown values get their first letter capitalised and
   * underscores turned to spaces, so dual_display shows as Dual display.
   */
  private static String label(String value) {
    return switch (value) {
      case "cpu" -> "CPU";
      case "gpu" -> "GPU";
      case "side_by_side" -> "Side by side";
      case "stacked" -> "Top over bottom";
      case "large_top" -> "Large top, small bottom";
      case "half_side_by_side" -> "Side by side, half width";
      case "anaglyph" -> "Red/cyan glasses";
      case "top_only" -> "Top screen only";
      case "bottom_only" -> "Bottom screen only";
      case "circle_pad" -> "Circle Pad";
      case "c_stick" -> "C-stick";
      case "cursor" -> "Touch cursor";
      case "fast_forward" -> "Fast-forward (hold)";
      case "async" -> "Asynchronous";
      case "wait" -> "Wait for compilation";
      default -> Character.toUpperCase(value.charAt(0))+value.substring(1).replace('_', ' ');
    };
  }

  /**
   * Picks the control from the value: a Boolean gives a switch, a setting with choices gives a
   * pick list, a listed numeric key gives a fixed-value list, and anything else gives a slider.
   * Help text follows each control.
   */
  private void control(LinearLayout box, GameSettings draft, GameSettings.Setting setting) {
    Object current = draft.values.get(setting.key);
    if (current instanceof Boolean) {
      Switch option = toggle(setting.label, (Boolean) current);
      // The key is used as the tag so the frame generation pair can find each other.
      option.setTag(setting.key);
      option.setOnCheckedChangeListener((ignored, checked) -> {
        draft.values.put(setting.key, checked);
        // frame_generation and interpolate exclude each other. Checking one unchecks the other,
        // whose own listener then stores false.
        String partner = setting.key.equals("frame_generation") ? "interpolate"
            : setting.key.equals("interpolate") ? "frame_generation" : null;
        if (checked && partner != null)
          ((Switch) box.findViewWithTag(partner)).setChecked(false);
      });
      box.addView(option);
    } else if (setting.choices != null) {
      Button choice = button(setting.label+" · "+label((String) current));
      choice.setOnClickListener(ignored -> {
        String[] labels = Arrays.stream(setting.choices)
            .map(SettingsDialog::label).toArray(String[]::new);
        // The list marks the setting's initial value with (default), while the row keeps the plain
        // label.
        String[] defaultLabels = labels.clone();
        for (int i = 0; i < defaultLabels.length; i++)
          if (setting.choices[i].equals(setting.initial))
            defaultLabels[i] += " (default)";
        // The checked row is the draft value's position in choices, or none when the value isn't
        // there.
        show(new AlertDialog.Builder(activity, palette.dialogTheme())
            .setTitle(setting.label).setSingleChoiceItems(defaultLabels,
            Arrays.asList(setting.choices).indexOf(draft.values.get(setting.key)),
            (dialog, which) -> {
              draft.values.put(setting.key, setting.choices[which]);
              choice.setText(setting.label+" · "+labels[which]);
              dialog.dismiss();
            }).setNegativeButton("Cancel", null).create());
      });
      addButton(box, choice);
    } else {
      if (setting.key.equals("top_width") || setting.key.equals("frame_cap")
          || setting.key.equals("speed_limit")
          || setting.key.equals("fast_forward_speed")
          || setting.key.equals("region") || setting.key.equals("language")
          || setting.key.equals("frame_generation_multiplier")
          || setting.key.equals("frame_generation_flow")) {
        float[] numericChoices;
        String[] numericLabels;
        switch (setting.key) {
        case "top_width" -> {
          numericChoices = new float[] { 400f, 426.66666f, 560f };
          numericLabels = new String[] { "Original · 5:3", "16:9", "21:9" };
        }
        case "frame_cap" -> {
          numericChoices = new float[] { 0, 30, 60, 90, 120, 144, 240 };
          numericLabels = new String[] { "Unlimited", "30 FPS", "60 FPS",
              "90 FPS", "120 FPS", "144 FPS", "240 FPS" };
        }
        // Both speed settings share one list, where 0 is labelled Unlimited.
        case "speed_limit", "fast_forward_speed" -> {
          numericChoices = new float[] { 0, 100, 150, 200, 300, 400 };
          numericLabels = new String[] { "Unlimited", "Normal · 100%",
              "1.5× · 150%", "2× · 200%", "3× · 300%", "4× · 400%" };
        }
        case "frame_generation_multiplier" -> {
          numericChoices = new float[] { 2, 4 };
          numericLabels = new String[] { "2×", "4×" };
        }
        case "frame_generation_flow" -> {
          numericChoices = new float[] { 25, 50, 75, 100 };
          numericLabels = new String[] { "25%", "50%", "75%", "100%" };
        }
        case "region" -> {
          numericChoices = new float[] { -1, 0, 1, 2, 3, 4, 5, 6 };
          numericLabels = new String[] { "Automatic", "Japan", "USA",
              "Europe", "Australia", "China", "Korea", "Taiwan" };
        }
        default -> {
          numericChoices = new float[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
          numericLabels = new String[] { "Japanese", "English", "French",
              "German", "Italian", "Spanish", "Chinese (Simplified)",
              "Korean", "Dutch", "Portuguese", "Russian",
              "Chinese (Traditional)" };
        }
        }
        // Matches the stored number to a choice within 0.01 to absorb float rounding. With no
        // match, the row shows the raw stored value.
        int selected = -1;
        for (int i = 0; i < numericChoices.length; i++)
          if (Math.abs(numericChoices[i]-draft.number(setting.key)) < .01f)
            selected = i;
        Button numeric = button(setting.label+" · "+(selected >= 0
            ? numericLabels[selected]
            : String.valueOf(draft.values.get(setting.key))));
        numeric.setOnClickListener(ignored -> numbers(draft, numeric, setting,
            setting.label, numericChoices, numericLabels));
        addButton(box, numeric);
      } else {
        // Step is 0.05 for ranges whose max is at most 1, 0.1 for cursor_speed, and 0.25
        // otherwise.
        float step = setting.max <= 1f ? .05f
            : setting.key.equals("cursor_speed") ? .1f : .25f;
        TextView valueLabel = text(setting.label+" · "+format(
            draft.number(setting.key)), false);
        box.addView(valueLabel);
        SeekBar slider = new SeekBar(activity);
        slider.setMinHeight(dp(48));
        slider.setPadding(dp(16), 0, dp(16), 0);
        focusRing(slider);
        slider.setProgressTintList(ColorStateList.valueOf(palette.accent));
        slider.setProgressBackgroundTintList(ColorStateList.valueOf(palette.border));
        slider.setThumbTintList(ColorStateList.valueOf(palette.accent));
        // Progress counts steps from min: with min 0.5, max 2 and step 0.25 the bar has 6 ticks,
        // and 1.25 sits at tick 3.
        slider.setMax(Math.round((setting.max-setting.min)/step));
        slider.setProgress(Math.round((draft.number(setting.key)-setting.min)/step));
        // One D-pad press moves exactly one step.
        slider.setKeyProgressIncrement(1);
        slider.setContentDescription(valueLabel.getText());
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              @Override public void onProgressChanged(SeekBar seekBar, int value, boolean humanChange) {
                // Ignores programmatic changes, so setting the initial progress doesn't write the
                // draft.
                if (!humanChange) return;
                // Capped at max in case rounding the tick count overshoots the range.
                float filtered = Math.min(setting.max, setting.min + value * step);
                draft.values.put(setting.key, filtered);
                valueLabel.setText(setting.label + " · " + format(filtered));
                seekBar.setContentDescription(valueLabel.getText());
              }
              @Override public void onStartTrackingTouch(SeekBar seekBar) {}
              @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        box.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }
    box.addView(text(setting.help, true));
  }

  /**
   * Uses the device locale, so 1.5 may appear as 1,50.
   */
  private static String format(float value) {
    return String.format(Locale.getDefault(), "%.2f", value);
  }

  /**
   * Shows a fixed list of numeric choices; a null setting means the rendering resolution field.
   */
  private void numbers(GameSettings draft, Button button,
      GameSettings.Setting setting, String title, float[] choices, String[] labels) {
    float current = setting == null ? draft.resolution
        : draft.number(setting.key);
    int checked = -1;
    for (int i = 0; i < choices.length; i++)
      if (Math.abs(choices[i]-current) < .01f) checked = i;
    // Resolution's default is 1, marked the same way as setting defaults.
    float initial = setting == null ? 1
        : ((Number) setting.initial).floatValue();
    String[] defaultLabels = labels.clone();
    for (int i = 0; i < choices.length; i++)
      if (Math.abs(choices[i]-initial) < .01f)
        defaultLabels[i] += " (default)";
    show(new AlertDialog.Builder(activity, palette.dialogTheme())
        .setTitle(title).setSingleChoiceItems(defaultLabels, checked,
        (dialog, which) -> {
          // Resolution is stored as an int; other values pass through the setting's normalize.
          if (setting == null)
            draft.resolution = (int) choices[which];
          else
            draft.values.put(setting.key, setting.normalize(choices[which]));
          button.setText(title + " · " + labels[which]);
          dialog.dismiss();
        }).setNegativeButton("Cancel", null).create());
  }

  /**
   * Lists the enhancements recorded for this game version as switches that add names to or remove
   * them from the draft set.
   */
  private void enhancements(LinearLayout box, GameSettings draft) {
    box.addView(heading("Game enhancements"));
    File file = version == null ? null
        : new File(version, "data/available-enhancements.json");
    // Without a version folder or the recorded file there is nothing to list.
    if (file == null || !file.isFile()) {
      box.addView(text("Start this game once to discover enhancements supported for this exact game revision.", true));
      return;
    }
    try (InputStream input = new FileInputStream(file)) {
      // The buffer is one byte larger than the limit, so filling it proves the file exceeds 65536
      // bytes without reading further.
      byte[] data = new byte[65537];
      int used = 0, read;
      while (used < data.length && (read = input.read(data, used, data.length-used)) != -1)
        used += read;
      if (used > 65536) throw new IOException("Enhancement metadata is too large");
      JSONArray entries = new JSONArray(new String(data, 0, used,
          java.nio.charset.StandardCharsets.UTF_8));
      // More than 32 entries rejects the whole list.
      if (entries.length() > 32) throw new IOException("Too many enhancements");
      if (entries.length() == 0) box.addView(text("No upstream enhancements are listed for this game revision.", true));
      for (int index = 0; index < entries.length(); index++) {
        JSONObject entry = entries.getJSONObject(index);
        String enhancement = entry.getString("name");
        // Empty names and names longer than 120 characters are skipped.
        if (enhancement.isEmpty() || enhancement.length() > 120) continue;
        Switch option = toggle(enhancement, draft.enhancements.contains(enhancement));
        option.setOnCheckedChangeListener((ignored, checked) -> {
          if (checked) draft.enhancements.add(enhancement);
          else draft.enhancements.remove(enhancement);
        });
        box.addView(option);
        box.addView(text(entry.optString("note", ""), true));
      }
    } catch (IOException | JSONException ignored) {
      box.addView(text("Enhancement information is unavailable. Start the game again to refresh it.", true));
    }
  }
}
