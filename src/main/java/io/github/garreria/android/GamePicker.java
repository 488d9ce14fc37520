/*
 * Decides at creation whether to start a game at once or show a picker, then builds the picker on
 * one or two displays and carries out the play, move and shortcut actions for the selected game.
 * Shared fields hold the state and are touched only on the main thread. game indexes both
 * EmblemGames.ALL and ids. selected indexes the parallel rows and rowActions lists. starting,
 * moving and confirmMove decide which rows fillList builds and which keys and actions are ignored.
 * Worker threads measure, move, extract art and prepare launches, and hand every result back
 * through handler. placeList rebuilds the layout on resume, on a configuration change and on any
 * display change.
 */
package io.github.garreria.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks, moves and plays one of the DS games set up on the device.
 *
 * With a second screen the picker is split across both displays: one shows the list, the other the game's details. Which screen gets which comes from {@link #MAIN_AT_BOTTOM}.
 *
 * EXTRA_LAUNCH starts the given game directly (launcher shortcuts use it). EXTRA_CHOOSE shows the picker instead of starting the current game. Without it, the current game starts straight away when it is the only one set up or when "Automatically start the last game on boot" is on.
 */
public final class GamePicker extends Activity
        implements android.hardware.display.DisplayManager.DisplayListener {

  /**
   * Extra holding the id of the game to start; launchRequest honours it only when that id is among
   * the installed games, so a shortcut for a removed game just opens the picker.
   */
  static final String EXTRA_LAUNCH = "emblem_launch";
  /**
   * Boolean extra that makes onCreate show the picker instead of the automatic start of the
   * current game; an EXTRA_LAUNCH request still starts its game even when this is set.
   */
  static final String EXTRA_CHOOSE = "emblem_choose";

  /** How long ending the game's process may take before giving up. */
  static final long END_TIMEOUT_MS = 5_000;

  private static final String TAG = "EmblemDS";

  /**
   * Device models whose main display is the bottom (physically lower) screen, so the picker's two screens swap roles.
   */
  private static final Set<String> MAIN_AT_BOTTOM =
      Collections.singleton("Retroid Pocket Duo");

  /**
   * Longest wait for the cart to seat before the game opens anyway.
   */
  private static final int SEAT_TIMEOUT_MS = 1200;

  /**
   * Every post from worker threads and the seat timeout goes through this main-looper handler, and
   * onDestroy removes whatever is still queued on it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Background drawable of the main display's root; showGame puts the selected game's backdrop
   * into it, and releaseArt empties it before the bitmaps are recycled.
   */
  private final Glass.Ground ground = new Glass.Ground();
  /**
   * Background of the second screen's list frame; it always gets the same backdrop as ground.
   */
  private final Glass.Ground secondGround = new Glass.Ground();
  /**
   * Bitmaps keyed by game id, filled by loadArt and recycled by releaseArt; the backdrop thread in
   * loadGames removes one game's entries so that fresh art is read.
   */
  private final Map<String, Bitmap> backdrops = new HashMap<>();
  private final Map<String, Bitmap> logos = new HashMap<>();
  /**
   * A key here marks a game's art as read even when its backdrop or logo was missing, so loadArt
   * skips it until the entry is removed.
   */
  private final Map<String, Map<String, String>> details = new HashMap<>();
  /** The installed games. A null entry is a game that isn't set up. */
  private List<String> ids = new ArrayList<>();
  /**
   * Parallel to rowActions: index i is the view of a row in one list and its action in the other;
   * addRow appends to both, and fillList clears both together.
   */
  private final List<View> rows = new ArrayList<>();
  /**
   * Run by activate for the selected row, whether the row was tapped or chosen with A.
   */
  private final List<Runnable> rowActions = new ArrayList<>();

  /** The column of action rows, on whichever screen shows the list. */
  private LinearLayout listColumn;

  /** The cart shelf on the main display. */
  private CartStage cartStage;

  /** The game's details on the second screen, when that screen shows them. */
  private Showcase showcase;

  /** The second screen's presentation, or null when the picker only has the main display. */
  private SecondScreen lowerScreen;

  /**
   * Obtained in onCreate and used for the listener and for every display lookup; the listener is
   * removed in onDestroy.
   */
  private DisplayManager displayManager;

  /**
   * Index into rows of the highlighted row; refill sets it back to 0, and showSelection clamps it
   * into range.
   */
  private int selected;
  /**
   * Index of the selected game in EmblemGames.ALL, and so also in ids, which is read with the same
   * index.
   */
  private int game;
  /**
   * True from start until the game opens or the start fails; while it is set, placeList drops the
   * second screen and chooseGame, activate and play do nothing.
   */
  private boolean starting;
  /** The latest start's opened flag; onResume sets it, so that start opens nothing later. */
  private boolean[] startOpened;
  /**
   * True while runMove's worker runs; the list then offers only Stop, and B, game changes, new
   * launch intents and play are ignored.
   */
  private boolean moving;
  /**
   * Follows onResume and onPause so placeList never lays out a paused picker.
   */
  private boolean resumed;

  /**
   * A launch was asked for before the picker was showing; it is played once the picker is resumed.
   */
  private boolean playWhenShown;

  /** The move being asked about (true: to the microSD card); null when no move prompt is open. The game being moved is always {@link #game}. */
  private Boolean confirmMove;

  /**
   * Set by askMove's measuring thread once its text is shown; the confirm row does nothing while
   * it is false.
   */
  private boolean moveReady;
  /**
   * Whether the shown measurement warned that the game was running; runMove refuses to end a
   * running game unless that warning was shown.
   */
  private boolean moveWarnedRunning;
  /**
   * Message kept across refills; fillList shows it above the game's own warnings, and chooseGame,
   * Cancel and B clear it.
   */
  private String note;
  /**
   * Status line of the current list, replaced on each fillList; posts from workers write to it
   * only when it is not null.
   */
  private TextView noteText;
  /**
   * Null whenever the current layout has no status bar, in which case showStatus skips it.
   */
  private TextView statusClock;
  private TextView statusName;
  /**
   * Registered in onResume and unregistered in onPause; each time tick, time change or battery
   * broadcast rewrites the status text.
   */
  private final BroadcastReceiver statusReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          showStatus();
        }
      };

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);

    // Runs before anything reads the installed games, so every check below sees the migrated
    // state.
    EmblemGames.migrate(this);
    displayManager = getSystemService(android.hardware.display.DisplayManager.class);
    // Callbacks arrive on the main thread through handler, the same thread that does all other
    // layout work.
    displayManager.registerDisplayListener(this, handler);

    // A requested game, or the current one when it is the only one or auto-start is on, skips the menu.
    boolean wantsMenu =
        getIntent() != null && getIntent().getBooleanExtra(EXTRA_CHOOSE, false);
    // Example: with one game installed, no EXTRA_CHOOSE and a current game, the game starts at
    // once; with two installed, auto-start off and no request, the picker shows.
    Set<String> installed = EmblemGames.installed(this);
    String requested = launchRequest(getIntent());
    // A requested game wins over the current one; without a request, only is the current game,
    // which may be null.
    String only = requested != null ? requested : EmblemGames.current(this);
    boolean skipToGame =
        requested != null
            || (!wantsMenu && only != null && (installed.size() == 1 || EmblemGames.autoStart(this)));
    // A game whose microSD card isn't in the device never starts from here; it falls through to
    // the picker, where fillList shows the card warning.
    if (skipToGame && GameStorage.place(this, only) != GameStorage.Place.CARD_MISSING) {
      // A game that failed to launch (or never finished setting up) goes to its page instead.
      if (EmblemGames.launchFailed(this, only) || EmblemGames.setupUnfinished(this, only)) {
        startActivity(new Intent(this, ExaltHome.class).putExtra("emblem_game", only));
        finish();
        return;
      }
      // When a different game is running, starting here would end it without asking, so the picker
      // opens instead and play, posted from onResume, asks through confirmSwitch.
      String alreadyRunning = runningGame(this);
      if (requested == null || alreadyRunning == null || alreadyRunning.equals(requested)) {
        // If the diagnostics prompt shows, the game starts after it is answered.
        if (!askDiagnostics(() -> launchNow(only))) {
          // launchNow finishes the activity on success and opens the game's page on failure, so
          // this instance builds no picker.
          launchNow(only);
        }
        return;
      } else {
        playWhenShown = true;
      }
    }

    // Reached only when the picker is shown: game points at the requested or current game, or
    // stays 0 when neither is installed.
    loadGames();
    game = 0;
    for (int i = 0; i < ids.size(); i++) {
      if (only != null && only.equals(ids.get(i))) game = i;
    }
    // May start a fresh instance on the default display and finish this one; the layout itself is
    // built later, in onResume through placeList.
    moveToMainDisplay();
    // With no follow-up, the prompt only records consent and the picker stays as it is afterwards.
    // An instance that moved to the default display leaves the prompt to the new one.
    if (!isFinishing()) askDiagnostics(null);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stored so that later getIntent calls, such as the extras copied by moveToMainDisplay, see
    // the newest request.
    setIntent(intent);
    // Only a request for an installed game is acted on, and not during a move.
    String launch = launchRequest(intent);
    if (launch != null && !moving) {
      // ids is read again so that indexOf finds a game set up since the last read; an id missing
      // from the list leaves game at 0.
      loadGames();
      game = Math.max(0, ids.indexOf(launch));
      confirmMove = null;
      note = null;
      // The activity is resumed after a new intent, and onResume posts play for this flag.
      playWhenShown = true;
    }
  }

  /** The game a launch intent asks for - but only a game that is installed; anything else is not a request. */
  private String launchRequest(Intent intent) {
    String id = intent == null ? null : intent.getStringExtra(EXTRA_LAUNCH);
    // Example: an EXTRA_LAUNCH id for a game that isn't installed gives null, so onCreate and
    // onNewIntent treat the intent as having no request.
    return id != null && EmblemGames.installed(this).contains(id) ? id : null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    // A start left unfinished when the picker went to the background is dropped, so the picker
    // responds to input again.
    starting = false;
    if (startOpened != null) startOpened[0] = true;

    loadGames();
    loadArt();
    // Builds the layout; the refill below then puts the highlight back on the first row, even when
    // placeList kept the existing screens.
    placeList();
    if (lowerScreen != null || listColumn != null) {
      refill();
    }
    if (playWhenShown) {
      playWhenShown = false;
      // Posted rather than run at once so the layout from placeList is in place before play shows
      // a dialog or seats the cart.
      handler.post(this::play);
    }

    // Keeps the clock and battery level current while the picker is showing.
    IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
    // The time tick comes only once a minute, which is why showStatus is also called straight away
    // below.
    filter.addAction(Intent.ACTION_TIME_CHANGED);
    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
    registerReceiver(statusReceiver, filter);
    showStatus();
  }

  @Override
  protected void onPause() {
    resumed = false;
    unregisterReceiver(statusReceiver);
    // The second screen is dropped whenever the picker leaves the foreground, and placeList builds
    // it again on resume.
    dismissLowerScreen();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    displayManager.unregisterDisplayListener(this);
    dismissLowerScreen();
    // Removes the seat timeout and any pending posts from workers, so none of them touches this
    // activity after it is gone.
    handler.removeCallbacksAndMessages(null);
    // Runs after the second screen is dismissed, so the showcase has been cleared before the
    // bitmaps are recycled.
    releaseArt();
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // placeList returns early when the same second display already has a presentation; otherwise
    // the main content is rebuilt for the new orientation.
    placeList();
  }

  // A second screen can come, go or change: lay the picker out again.
  @Override
  public void onDisplayAdded(int id) {
    placeList();
  }

  @Override
  public void onDisplayRemoved(int id) {
    placeList();
  }

  @Override
  public void onDisplayChanged(int id) {
    placeList();
  }

  /**
   * Asks once whether to share anonymous diagnostics. {@code then}, if given, runs after the answer. Returns whether the prompt is up; when it isn't, {@code then} doesn't run.
   */
  private boolean askDiagnostics(Runnable then) {
    // Nothing is shown when telemetry isn't available or an answer is already stored; the caller
    // then runs its own follow-up, as onCreate does with launchNow.
    if (!ExaltTelemetry.available(this) || ExaltTelemetry.consent(this) != null) {
      return false;
    }
    // The dialog can't be cancelled, so it closes only through one of its two buttons, and each of
    // them stores the answer before running then.
    new AlertDialog.Builder(
            this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("Share anonymous diagnostics?")
        .setMessage(
            "Help improve ExaltDS by sharing anonymous diagnostics?\n\n"
                + "Shared: device model, chipset and GPU names, Android version, RAM, frame-rate and "
                + "frame-time totals with the device's heat-throttling state, and where a crash happened "
                + "(library and offset), tied to a random ID.\n\n"
                + "Never shared: your name, accounts, IP address, files, saves or game data.\n\n"
                + "You can change this at any time in the sidebar.")
        .setCancelable(false)
        .setPositiveButton(
            "Share",
            (dialog, which) -> {
              ExaltTelemetry.setConsent(this, true);
              if (then != null) then.run();
            })
        .setNegativeButton(
            "No thanks",
            (dialog, which) -> {
              ExaltTelemetry.setConsent(this, false);
              if (then != null) then.run();
            })
        .show();
    return true;
  }

  /** Reads the installed games and extracts, in the background, any cart art and backdrops not extracted yet. */
  private void loadGames() {
    // ids has one entry per entry of EmblemGames.ALL, in the same order; a null at index i means
    // ALL[i] isn't set up.
    ids = EmblemGames.installedIds(this);
    for (String id : ids) {
      // Every call starts a new thread for each set-up game whose cart art isn't extracted yet; a
      // failure is only logged, and a success redraws the shelf.
      if (id != null && !CartArt.extracted(this, id)) {
        // The worker gets the application context rather than the activity, and reaches the
        // activity only through posts to handler.
        Context app = getApplicationContext();
        new Thread(
                () -> {
                  String error = CartArt.extract(app, id);
                  if (error != null) {
                    Log.w(TAG, "Cart art of " + id + ": " + error);
                  } else {
                    handler.post(
                        () -> {
                          // The activity may already be destroyed when extraction ends, and then
                          // the shelf is left alone.
                          if (!isDestroyed()) refreshCarts();
                        });
                  }
                },
                "emblem-cart-art")
            .start();
      }
      if (id != null && !Backdrop.current(this, id)) {
        Context app = getApplicationContext();
        new Thread(
                () -> {
                  // A non-null result is a failure, and nothing changes on screen.
                  if (Backdrop.extract(app, id) != null) return;
                  handler.post(
                      () -> {
                        // Nothing is redrawn during a start, so the launch isn't disturbed by a
                        // relayout.
                        if (isDestroyed() || starting) return;
                        // Drop what was cached for this game and read the fresh art.
                        backdrops.remove(id);
                        // With the entries gone, loadArt below reads this game's new backdrop,
                        // logo and details.
                        logos.remove(id);
                        details.remove(id);
                        loadArt();
                        showGame();
                        // Only the plain menu is refilled here, through fillList rather than
                        // refill so the highlighted row stays; a running move or an open move
                        // prompt keeps its rows.
                        if (listColumn != null && !moving && confirmMove == null)
                          fillList();
                      });
                },
                "emblem-backdrop")
            .start();
      }
    }
  }

  /** Reads the extracted backdrops, logos and details not read yet. */
  private void loadArt() {
    for (String id : ids) {
      // Skips games that aren't set up, games whose backdrop isn't extracted yet and games already
      // read.
      if (id == null || !Backdrop.extracted(this, id) || details.containsKey(id)) continue;
      Bitmap backdrop = Backdrop.backdrop(this, id);
      Bitmap logo = Backdrop.logo(this, id);
      if (backdrop != null) backdrops.put(id, backdrop);
      if (logo != null) logos.put(id, logo);
      // Added whatever the bitmaps were, which marks this game as read.
      details.put(id, Backdrop.info(this, id));
    }
  }

  /** Gives the cached backdrops, logos and cart art back. */
  private void releaseArt() {
    if (showcase != null) showcase.clear();
    // Both grounds let go of the backdrop before it is recycled below.
    ground.set(null);
    secondGround.set(null);
    if (cartStage != null) cartStage.release();
    // The list's views may show bitmaps recycled below.
    if (listColumn != null) listColumn.removeAllViews();
    // The bitmaps are recycled only after every view and drawable that showed them has been
    // cleared.
    for (Bitmap bitmap : backdrops.values()) bitmap.recycle();
    for (Bitmap bitmap : logos.values()) bitmap.recycle();
    backdrops.clear();
    logos.clear();
    details.clear();
  }

  /** One card per game: its key, its label and its back. */
  private List<CartStage.Card> cards(CartStage stage) {
    // One card for each entry of EmblemGames.ALL, with its id read from ids at the same index, so
    // ids must hold exactly one entry per game.
    List<CartStage.Card> cards = new ArrayList<>();
    for (int i = 0; i < EmblemGames.ALL.length; i++) {
      EmblemGames.Entry entry = EmblemGames.ALL[i];
      String id = ids.get(i);
      // The key changes when the game is set up and again when its art is extracted.
      boolean extracted = id != null && CartArt.extracted(this, id);
      // For a game code C, the key reads C while the game isn't set up, then C/set, then C/art.
      cards.add(
          new CartStage.Card(
              entry.code + (id == null ? "" : extracted ? "/art" : "/set"),
              CartArt.label(this, entry, id, stage.labelAspect()),
              CartArt.backCode(entry.code)));
    }
    return cards;
  }

  /** Pushes the cards to the shelf. */
  private void refreshCarts() {
    // Does nothing when the layout has no shelf; otherwise the current game index goes along with
    // the cards.
    if (cartStage != null) cartStage.setCarts(cards(cartStage), game);
  }

  /**
   * Relaunches the picker on the main display when it was opened on another one that is on.
   */
  private void moveToMainDisplay() {
    // Nothing happens when the picker is already on the default display or its display is unknown.
    if (getDisplay() == null || getDisplay().getDisplayId() == Display.DEFAULT_DISPLAY) return;
    Display main = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    // A default display that is missing, invalid or off can't take the picker, so it stays where
    // it is.
    if (main == null || !main.isValid() || main.getState() == Display.STATE_OFF) return;
    try {
      // The new instance gets the same extras, so a launch or choose request survives the move;
      // the launch options put it on display 0.
      startActivity(
          new Intent(this, getClass()).putExtras(getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          ActivityOptions.makeBasic()
              .setLaunchDisplayId(Display.DEFAULT_DISPLAY)
              .toBundle());
      // This instance ends only after the start call returned; on a failure it stays and a warning
      // is logged.
      finish();
    } catch (SecurityException | android.content.ActivityNotFoundException e) {
      Log.w(TAG, "Could not move the picker to the main display: " + e);
    }
  }

  /**
   * Compared with the device's exact model string; any model not in MAIN_AT_BOTTOM keeps the list
   * on the second screen.
   */
  private static boolean mainIsBottom() {
    return MAIN_AT_BOTTOM.contains(Build.MODEL);
  }

  /**
   * The second screen if it is usable: not ours, not the default display, not private, not OFF. Returns null when there is none.
   */
  private Display lowerDisplay() {
    // The activity's own display counts as the main one; when it is unknown, the default display
    // is used.
    int main = getDisplay() == null ? Display.DEFAULT_DISPLAY : getDisplay().getDisplayId();
    Display chosen = null;
    // Example: with valid public displays 3 and 2, display 2 is chosen; if display 2 is off the
    // result is null rather than display 3, because the state is checked only after the choice.
    for (Display d : displayManager.getDisplays()) {
      int id = d.getDisplayId();
      // Both the activity's display and the default display are skipped, so neither can ever
      // become the second screen.
      if (id == main || id == Display.DEFAULT_DISPLAY) continue;
      if (!d.isValid() || (d.getFlags() & Display.FLAG_PRIVATE) != 0) continue;
      // With several, take the one with the lowest id.
      if (chosen == null || id < chosen.getDisplayId()) chosen = d;
    }
    // A display that is OFF counts as absent.
    return chosen != null && chosen.getState() != Display.STATE_OFF ? chosen : null;
  }

  /**
   * Builds the whole picker: the main display's content, plus a presentation on the second screen
   * when lowerDisplay finds one.
   */
  private void placeList() {
    // Only a resumed picker that isn't starting a game is laid out; otherwise the second screen goes.
    if (!resumed || isFinishing() || starting) {
      // The second screen is dismissed whenever the picker is paused, finishing or starting a
      // game.
      dismissLowerScreen();
      return;
    }
    Display lower = lowerDisplay();
    // The same second display already has a presentation, so the layout is kept as it is, together
    // with its list and selection.
    if (lowerScreen != null
        && lower != null
        && lowerScreen.getDisplay().getDisplayId() == lower.getDisplayId()) return;
    // A presentation on another display, or on one that has gone, is dismissed before the new
    // layout is built.
    dismissLowerScreen();
    if (lower == null) {
      // One screen: the shelf and the list share it.
      setContentView(mainScreen(true, true));
      fullscreen(getWindow());
      showGame();
      return;
    }
    // The list goes on the second screen unless the main display is the bottom one.
    boolean listOnLower = !mainIsBottom();
    try {
      // The presentation is shown before the main content is set, because its onCreate creates
      // either the list column or the showcase, which the code that follows uses.
      lowerScreen = new SecondScreen(this, lower, listOnLower);
      lowerScreen.show();
      // Example: list on the second screen gives the main display a status bar and the shelf but
      // no list; main display at the bottom gives it the list and no status bar, and the showcase
      // takes the status text.
      setContentView(mainScreen(listOnLower, !listOnLower));
      fullscreen(getWindow());
      showGame();
    } catch (android.view.WindowManager.InvalidDisplayException
        | android.view.WindowManager.BadTokenException e) {
      // The display went away between lookup and show: fall back to one screen.
      Log.w(TAG, "Could not show the picker on display " + lower.getDisplayId() + ": " + e);
      // The fields a partly built presentation may have set are cleared, so nothing writes to its
      // views.
      lowerScreen = null;
      showcase = null;
      listColumn = null;
      setContentView(mainScreen(true, true));
      fullscreen(getWindow());
      showGame();
    }
  }

  /** Dismisses the second screen's presentation when there is one. */
  private void dismissLowerScreen() {
    if (lowerScreen == null) return;
    // The showcase is cleared before the dismiss, and the try below lets a display that is already
    // gone end the presentation anyway.
    if (showcase != null) showcase.clear();
    try {
      lowerScreen.dismiss();
    } catch (RuntimeException e) {
      // The display may already be gone; the presentation is gone either way.
    }
    lowerScreen = null;
    showcase = null;
  }

  /** Lays the window out under the system bars and hides them; a swipe shows them for a moment. */
  private static void fullscreen(android.view.Window window) {
    // A window that is missing, as a presentation may have before it is shown, is left alone.
    if (window == null) return;
    window.setDecorFitsSystemWindows(false);
    android.view.WindowInsetsController controller = window.getInsetsController();
    if (controller != null) {
      controller.hide(android.view.WindowInsets.Type.systemBars());
      controller.setSystemBarsBehavior(
          android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
  }

  /**
   * The main display's content: an optional status bar above the cart shelf, and an optional list beside the shelf (below it in portrait).
   */
  private View mainScreen(boolean withStatus, boolean withList) {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(ground);
    // dp converts to pixels: 18 dp at density 2.0 gives 36 px of padding on every side.
    int pad = dp(this, 18);
    root.setPadding(pad, pad, pad, pad);
    // A rebuild drops the old status bar's views.
    statusClock = null;
    // The fields are set again only when a status bar is built below.
    statusName = null;

    if (withStatus) {
      LinearLayout.LayoutParams barParams =
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      barParams.bottomMargin = dp(this, 12);
      root.addView(statusBar(), barParams);
    }

    LinearLayout body = new LinearLayout(this);
    // Portrait with a list stacks the shelf over the list; every other case, including no list,
    // lays them out side by side.
    int orientation = withList && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
    body.setOrientation(orientation);
    // With a list, a vertical body gives the shelf 0.8 of 2.0 weight, about 40% of the height, and
    // a horizontal one gives it 1.15 of 2.15, about 53% of the width; without a list the shelf
    // fills the body alone.
    LinearLayout.LayoutParams areaParams = orientation == LinearLayout.VERTICAL ? new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.8f) : new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.MATCH_PARENT, 1.15f);
    cartStage = CartStage.create(this);
    if (cartStage != null) {
      body.addView(cartStage, areaParams);
      // Cards are pushed at once so the new shelf shows the current game.
      refreshCarts();
    } else {
      // No shelf: the app's name stands in its place.
      TextView brand = Glass.text(this, "EmblemDS", 40, Glass.INK, true);
      brand.setGravity(Gravity.CENTER);
      body.addView(brand, areaParams);
    }
    if (withList) {
      LinearLayout.LayoutParams listParams = orientation == LinearLayout.VERTICAL ? new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.2f) : new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
      if (orientation == LinearLayout.VERTICAL) {
        listParams.topMargin = dp(this, 12);
      } else {
        listParams.leftMargin = dp(this, 16);
      }
      // listScreen sets listColumn as it builds the list and fills it straight away.
      body.addView(listScreen(this), listParams);
    }
    // Zero height with weight 1 gives the body all the height left under the status bar.
    root.addView(
        body,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    return root;
  }

  /** The status bar: the selected game's name, the time and the battery level. */
  private View statusBar() {
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setBackground(Glass.panel(this, 16));
    bar.setPadding(dp(this, 18), dp(this, 8), dp(this, 18), dp(this, 8));

    // The name takes the remaining width and is cut with an ellipsis, so the clock on the right
    // always stays whole.
    statusName = Glass.text(this, "", 16, Glass.INK, true);
    statusName.setSingleLine(true);
    statusName.setEllipsize(android.text.TextUtils.TruncateAt.END);
    bar.addView(statusName, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    statusClock = Glass.text(this, "", 16, Glass.INK, true);
    statusClock.setSingleLine(true);
    bar.addView(statusClock);
    // The new views are filled at once instead of waiting for the next broadcast.
    showStatus();
    return bar;
  }

  /** Shows the selected game's name, the time and the battery level. */
  private void showStatus() {
    // game indexes ALL directly, so the name shows even for a game that isn't set up.
    String name = EmblemGames.ALL[game].name;
    if (statusName != null) statusName.setText(name);

    // A narrow no-break space keeps the time and its AM/PM marker together.
    String clock =
        android.text.format.DateFormat.getTimeFormat(this)
            .format(new java.util.Date())
            .replace(' ', '\u202F');
    // With a null receiver nothing is registered; the call only returns the last battery broadcast
    // the system kept, or null.
    Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    // Example: level 45 of scale 100 shows 45%, and level 7 of scale 10 shows 70%; a missing level
    // or a zero scale leaves the percentage out.
    if (level >= 0 && scale > 0) clock += "    " + Math.round(100f * level / scale) + "%";
    if (statusClock != null) statusClock.setText(clock);
    // The showcase gets the same text; that happens only in the layout where the main display has
    // no status bar.
    if (showcase != null) showcase.status(clock);
  }

  /**
   * Puts the selected game's backdrop on both screens, fills the showcase when there is one, and
   * updates the status text.
   */
  private void showGame() {
    EmblemGames.Entry entry = EmblemGames.ALL[game];
    // A game index past the end of ids counts as a game that isn't set up.
    String id = game < ids.size() ? ids.get(game) : null;
    Bitmap backdrop = id == null ? null : backdrops.get(id);
    // Both screens' backgrounds show the game's backdrop.
    ground.set(backdrop);
    // The same bitmap serves both screens, which is why releaseArt clears both grounds before
    // recycling it.
    secondGround.set(backdrop);
    if (showcase != null) {
      Map<String, String> info = id == null ? null : details.get(id);
      GameStorage.Place place = id == null ? null : GameStorage.place(this, id);
      // INTERNAL and CARD get their own wording, and any other place, which is the missing card,
      // gets the third; a game that isn't set up has no storage line.
      String storage =
          place == null
              ? null
              : place == GameStorage.Place.INTERNAL
                  ? Showcase.INTERNAL
                  : place == GameStorage.Place.CARD ? "On microSD card" : "microSD card not in";
      // The version file is what the texture and movie checks below read for this game.
      File version = id == null ? null : EmblemGames.version(this, id);
      showcase.show(
          new Showcase.Shown(
              entry,
              id,
              backdrop,
              id == null ? null : logos.get(id),
              info == null ? null : info.get("name"),
              info == null ? null : info.get("publisher"),
              info == null ? null : info.get("product"),
              storage,
              id != null && EmblemGames.launchFailed(this, id),
              id != null && GameSettings.hasTextures(version, id),
              id != null && GameSettings.hasMovies(version, id)));
    }
    // The status name follows the newly selected game.
    showStatus();
  }

  /**
   * The list: the game strip and the action rows for the selected game, in one ScrollView.
   */
  private View listScreen(Context context) {
    FrameLayout stack = new FrameLayout(context);
    stack.setBackground(Glass.panel(context));

    listColumn = new LinearLayout(context);
    listColumn.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(context, 20);
    listColumn.setPadding(pad, pad, pad, pad);
    listColumn.setClipToPadding(false);
    ScrollView scroll = new ScrollView(context);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.addView(listColumn);
    stack.addView(scroll, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // The column is filled at once, so the list shows before the next refill.
    fillList();
    return stack;
  }

  /**
   * Refills the list for the current game: the strip, a status line, then the rows (the menu, the move prompt or the running move).
   */
  private void fillList() {
    // Rows are dropped before the null check, so a layout without a list keeps no stale actions
    // that activate could run.
    rows.clear();
    rowActions.clear();
    // No list in this layout.
    if (listColumn == null) return;
    Context context = listColumn.getContext();
    listColumn.removeAllViews();
    listColumn.addView(strip(context));

    // Captured by the row actions below, so each action works on the game that was selected when
    // the list was built.
    String id = ids.get(game);
    EmblemGames.Entry entry = EmblemGames.ALL[game];
    noteText = Glass.text(context, "", 13, Glass.MUTED, false);
    noteText.setPadding(dp(context, 4), dp(context, 12), dp(context, 4), dp(context, 2));
    listColumn.addView(noteText);

    // During a move only Stop is offered; it sets the shared GameStorage.stop flag, and the note
    // changes again when runMove's thread posts its result.
    if (moving) {
      noteText.setText(note);
      action(context, "Stop", () -> {
            GameStorage.stop = true;
            noteText.setText("Stopping\u2026");
          });
      return;
    }

    // In the move prompt only confirm and Cancel are offered; B also cancels, through
    // dispatchKeyEvent.
    if (confirmMove != null) {
      boolean toCard = confirmMove;
      noteText.setText(note);
      action(context, toCard ? "Move to microSD card" : "Move to Internal Storage", () -> {
            // Ignored until the measurement is in.
            if (moveReady) runMove(id, toCard);
          });
      action(context, "Cancel", () -> {
            confirmMove = null;
            note = null;
            refill();
          });
      return;
    }

    // A game that isn't set up gets one action, which hands the game's index to ExaltHome and
    // closes the picker.
    if (id == null) {
      noteText.setText("Not set up yet."
              + " Setting it up takes about 5 to 15 minutes, from your own copy of the game.");
      action(context, "Set up " + entry.name, () -> {
            startActivity(
                new Intent(this, ExaltHome.class)
                    .putExtra("emblem_entry", game));
            finish();
          });
    } else {
      GameStorage.Place place = GameStorage.place(this, id);
      // A move to the card is offered only when a card is present, as the rows below show.
      boolean canCard = GameStorage.card(this) != null;
      String cardWarning = place == GameStorage.Place.CARD_MISSING
          ? "This game's files are on a microSD card that isn't in the device."
              + " Put the card back in, then try again. "
          : "";
      String problem = "";
      if (EmblemGames.setupUnfinished(this, id)) {
        problem = "Setup didn't finish.";
      } else if (EmblemGames.launchFailed(this, id)) {
        problem = "It stopped last time.";
      }
      // Example: card missing and setup unfinished give the card warning followed by "Setup didn't
      // finish."; with the card warning alone, its trailing space is trimmed away.
      String shown = (cardWarning + problem).trim();
      // A kept note comes first, with the game's own warnings on the next line.
      if (note != null) shown = shown.isEmpty() ? note : note + "\n" + shown;
      noteText.setText(shown);
      // An empty status line is hidden; showNote makes it visible again.
      if (shown.isEmpty()) noteText.setVisibility(View.GONE);

      // Play is left out while the card is missing, so activate can't reach play for that game.
      if (place != GameStorage.Place.CARD_MISSING) action(context, "Play", this::play);
      action(context, "Add icon to launcher", () -> addToLauncher(id));
      // A move to wherever the game isn't; to the card only when there is one.
      if (place == GameStorage.Place.INTERNAL && canCard)
        action(context, "Move to microSD card", () -> askMove(id, true));
      // A game whose card is missing gets neither move row.
      if (place == GameStorage.Place.CARD) action(context, "Move to Internal Storage", () -> askMove(id, false));
      action(context, "Saves and setup", () -> openPage(id));
    }

    CheckBox autoStart = new CheckBox(context);
    autoStart.setText("Automatically start the last game on boot");
    autoStart.setTextColor(Glass.INK);
    autoStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    autoStart.setButtonTintList(
        ColorStateList.valueOf(Glass.GOLD));
    autoStart.setChecked(EmblemGames.autoStart(this));
    // The row handles presses; the box only shows the setting.
    autoStart.setClickable(false);
    autoStart.setFocusable(false);
    autoStart.setPadding(dp(context, 10), dp(context, 12), dp(context, 14), dp(context, 12));
    autoStart.setBackground(Glass.row(context, true));
    // The 16 dp gap sets the box apart from the action rows; each press flips the stored setting
    // and then shows what was stored.
    addRow(autoStart, 16, () -> {
          EmblemGames.setAutoStart(this, !EmblemGames.autoStart(this));
          autoStart.setChecked(EmblemGames.autoStart(this));
        });

    TextView hint =
        Glass.text(
            context,
            "With one game set up, EmblemDS always starts it."
                + "   Left/right: game   A: choose   B: close",
            12,
            Glass.MUTED,
            false);
    hint.setPadding(dp(context, 4), dp(context, 14), 0, 0);
    listColumn.addView(hint);
    // Applied only once every row exists, so the clamp in showSelection sees the full list.
    showSelection();
  }

  /**
   * The strip: the selected game in the middle, lit, with the previous and next games beside it.
   */
  private View strip(Context context) {
    LinearLayout strip = new LinearLayout(context);
    strip.setOrientation(LinearLayout.HORIZONTAL);
    strip.setGravity(Gravity.CENTER_VERTICAL);
    // The lit cell's shadow may reach past the strip.
    strip.setClipChildren(false);
    strip.setClipToPadding(false);

    int total = EmblemGames.ALL.length;
    // Example with 5 games: game 0 gives left 4 and right 1, and game 4 gives left 3 and right 0;
    // adding total keeps the left index from going negative.
    int left = (game - 1 + total) % total;
    int right = (game + 1) % total;
    strip.addView(
        stripCell(context, left, false),
        new LinearLayout.LayoutParams(0, dp(context, 72), 1f));

    LinearLayout.LayoutParams centerParams =
        new LinearLayout.LayoutParams(0, dp(context, 72), 2f);
    // The center cell gets twice a side cell's weight, plus margins on every side.
    centerParams.setMargins(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 6));
    strip.addView(stripCell(context, game, true), centerParams);

    strip.addView(
        stripCell(context, right, false),
        new LinearLayout.LayoutParams(0, dp(context, 72), 1f));
    return strip;
  }

  /**
   * One cell of the strip: the game's logo (center only), or its icon and name. Games not set up are dimmed.
   */
  private View stripCell(Context context, int index, boolean center) {
    EmblemGames.Entry entry = EmblemGames.ALL[index];
    String id = ids.get(index);

    LinearLayout cell = new LinearLayout(context);
    cell.setOrientation(LinearLayout.VERTICAL);
    cell.setGravity(Gravity.CENTER);
    int pad = dp(context, 6);
    cell.setPadding(pad, pad, pad, pad);
    // The center cell keeps the activated look of the row background.
    Drawable tile = Glass.row(context, id != null);
    if (center) tile.setState(new int[] {android.R.attr.state_activated});
    cell.setBackground(center ? tile.getCurrent() : tile);
    if (center) {
      cell.setElevation(dp(context, 10));
      cell.setOutlineAmbientShadowColor(Glass.GOLD);
      cell.setOutlineSpotShadowColor(Glass.GOLD);
    }

    ImageView logo = new ImageView(context);
    // The center cell of a set-up game prefers the logo read by loadArt and falls back to
    // CartArt.logo; side cells never get a logo.
    Bitmap brandLogo = center && id != null ? logos.containsKey(id) ? logos.get(id) : CartArt.logo(context, id)
        : null;
    // The icon is read for any set-up game, so it is used whenever no logo is shown.
    Bitmap icon = id != null ? CartArt.icon(context, id) : null;
    int iconSize = dp(context, 32);
    if (brandLogo != null) {
      logo.setImageBitmap(brandLogo);
      logo.setAdjustViewBounds(true);
      cell.addView(
          logo,
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 42)));
    } else if (icon != null) {
      logo.setImageBitmap(icon);
      // The icon's pixels stay hard-edged.
      logo.getDrawable().setFilterBitmap(false);
      cell.addView(logo, new LinearLayout.LayoutParams(iconSize, iconSize));
    }

    // Without a logo, the name is shown.
    if (brandLogo == null) {
      TextView label = new TextView(context);
      label.setText(center ? entry.name : EmblemGames.shortName(entry));
      label.setTextColor(center ? Glass.INK : Glass.MUTED);
      label.setTextSize(TypedValue.COMPLEX_UNIT_SP, center ? 14 : 12);
      label.setTypeface(center ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
      label.setGravity(Gravity.CENTER);
      label.setSingleLine(true);
      label.setEllipsize(android.text.TextUtils.TruncateAt.END);
      cell.addView(
          label,
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // Alpha: a game that isn't set up is 0.8 in the center and 0.45 beside it; a set-up game is 1
    // and 0.75.
    cell.setAlpha(id == null ? (center ? 0.8f : 0.45f) : (center ? 1f : 0.75f));
    // Tapping a neighbour selects it.
    if (!center) cell.setOnClickListener(view -> chooseGame(index));
    return cell;
  }

  /** Selects another game, wrapping around; ignored during a move or a start. */
  private void chooseGame(int index) {
    if (moving || starting) return;
    // Example with 5 games: index -1 becomes 4, and index 5 becomes 0; any index from -5 up wraps
    // this way.
    game = (index + EmblemGames.ALL.length) % EmblemGames.ALL.length;
    // A move prompt or a note belongs to the old game, so both are dropped.
    confirmMove = null;
    note = null;
    refill();
    showGame();
  }

  /** One selectable full-width row of the list. */
  private void action(Context context, String label, Runnable onPress) {
    TextView view = Glass.text(context, label, 16, Glass.INK, true);
    int pad = dp(context, 13);
    view.setPadding(pad, pad, pad, pad);
    view.setBackground(Glass.row(context, true));
    // Each action row sits 10 dp below the row above it.
    addRow(view, 10, onPress);
  }

  /**
   * Rebuilds the list with the first row highlighted.
   */
  private void refill() {
    selected = 0;
    fillList();
    showSelection();
  }

  /** Opens the game's page in ExaltHome and leaves the picker. */
  private void openPage(String id) {
    // The game's id goes to ExaltHome, and the picker closes.
    startActivity(new Intent(this, ExaltHome.class).putExtra("emblem_game", id));
    finish();
  }

  /** Opens the move prompt: measures, off the main thread, how much moves and how much room the destination has, and warns when the game is running. The move can't be confirmed until the numbers are in. */
  private void askMove(String id, boolean toCard) {
    // The prompt opens at once with its measuring note; the confirm row stays inert until
    // moveReady is set.
    confirmMove = toCard;
    moveReady = false;
    note = "Measuring the game's files\u2026";
    refill();
    // The selected game is remembered, so a result that arrives after the user moved to another
    // game is dropped.
    int gameAsked = game;
    Context app = getApplicationContext();
    new Thread(
            () -> {
              String preamble;
              boolean running, measured = false;
              try {
                long size = GameStorage.size(app, id);
                // Example: 3.2e9 bytes shows as 3.2 GB; Locale.ROOT keeps the decimal point a dot
                // on every locale.
                long free = toCard ? GameStorage.cardFree(app) : GameStorage.internalFree(app);
                preamble =
                    String.format(
                        java.util.Locale.ROOT,
                        "Moves %.1f GB of the game's files (the game file, DLC, textures, HD movies and mods)"
                            + " to %s, which has %.1f GB free. Its code and saves stay on internal storage.",
                        size / 1e9,
                        toCard ? "the microSD card" : "internal storage",
                        free / 1e9);
                // Checked once, at measuring time; runMove checks again before it moves anything.
                running = id.equals(runningGame(app));
                if (running)
                  preamble +=
                      "\n\n"
                          + name(id)
                          + " is running: moving its files ends it. Unsaved progress will be lost;"
                          + " in-game saves and save states are kept.";
                measured = true;
              } catch (Exception e) {
                // The failure's message becomes the prompt text, the game counts as not running,
                // and the move can't be confirmed.
                preamble = e.getMessage() != null ? e.getMessage() : "Measuring the game's files failed.";
                running = false;
              }
              String shown = preamble;
              boolean wasRunning = running, ready = measured;
              handler.post(
                  () -> {
                    // Only if the same prompt is still open.
                    if (isDestroyed() || game != gameAsked || confirmMove == null || moving) return;
                    // The prompt also ignores a result when it was cancelled, when a move has
                    // started, or when the activity is gone.
                    moveReady = ready;
                    moveWarnedRunning = wasRunning;
                    note = shown;
                    if (noteText != null) noteText.setText(shown);
                  });
            },
            "emblem-measure")
        .start();
  }

  /** Moves the game's files on a worker thread, showing the progress and keeping the screen on until it ends. */
  private void runMove(String id, boolean toCard) {
    moving = true;
    confirmMove = null;
    note = "Starting\u2026";
    refill();
    // The screen stays on until the worker's result is posted, and the flag is cleared there.
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Context app = getApplicationContext();
    new Thread(
            () -> {
              String message;
              try {
                // Checked again, because the game may have been started after the measurement.
                if (id.equals(runningGame(app))) {
                  // Ending a running game needs the warning to have been shown.
                  if (!moveWarnedRunning) {
                    // The message becomes the note and the menu comes back; choosing the move
                    // again measures afresh and can then set moveWarnedRunning.
                    throw new IOException(
                        name(id)
                            + " is running now: moving its files ends it. Choose the move again to"
                            + " confirm.");
                  }
                  // endGame waits up to END_TIMEOUT_MS and throws if the process stays, which ends
                  // the move with that message.
                  endGame(app);
                }
                GameStorage.move(
                    app,
                    id,
                    toCard,
                    (copied, total) ->
                        handler.post(
                            () -> {
                              String progress =
                                  String.format(
                                      java.util.Locale.ROOT,
                                      "Copying\u2026 %.1f of %.1f GB",
                                      copied / 1e9,
                                      total / 1e9);
                              note = progress;
                              // The text changes only while moving, so a report that arrives late
                              // never replaces the final message on screen.
                              if (noteText != null && moving) noteText.setText(progress);
                            }));
                message = toCard ? "Moved to the microSD card." : "Moved to internal storage.";
              } catch (Exception e) {
                // An exception without a message is shown by its toString.
                message = e.getMessage() == null ? e.toString() : e.getMessage();
                Log.w(TAG, "Moving " + id + (toCard ? " to the card" : " to internal storage"), e);
              }
              final String result = message;
              handler.post(
                  () -> {
                    // The moving flag and the keep-screen-on flag are cleared even when the
                    // activity is already destroyed.
                    moving = false;
                    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (isDestroyed()) return;
                    note = result;
                    refill();
                  });
            },
            "emblem-move")
        .start();
  }

  /**
   * Asks the launcher to pin an icon that starts this game; an icon already pinned is updated instead.
   */
  private void addToLauncher(String id) {
    ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
    // Without a launcher that can pin, only a note is shown.
    if (shortcuts == null || !shortcuts.isRequestPinShortcutSupported()) {
      showNote("This device's launcher can't add icons for apps.");
      return;
    }
    EmblemGames.Entry entry = EmblemGames.entry(id);
    // Example: the game's icon is scaled to 192 by 192 pixels with filtering; without an icon the
    // app's own icon is used.
    Bitmap gameIcon = CartArt.icon(this, id);
    // The game's icon scaled up, or the app's icon without one.
    Icon icon =
        gameIcon != null
            ? Icon.createWithBitmap(Bitmap.createScaledBitmap(gameIcon, 192, 192, true))
            : Icon.createWithResource(this, getApplicationInfo().icon);
    Intent launch =
        new Intent(Intent.ACTION_MAIN)
            .setClass(this, GamePicker.class)
            .putExtra(EXTRA_LAUNCH, id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The shortcut id depends only on the game id, so pinning the same game twice finds the first
    // icon in the loop below.
    ShortcutInfo info =
        new ShortcutInfo.Builder(this, "game-" + id)
            .setShortLabel(entry.name)
            .setLongLabel(entry.name)
            .setIcon(icon)
            .setIntent(launch)
            .build();
    try {
      for (ShortcutInfo pinnedInfo : shortcuts.getPinnedShortcuts()) {
        if (pinnedInfo.getId().equals(info.getId())) {
          shortcuts.updateShortcuts(java.util.Collections.singletonList(info));
          showNote(entry.name + " already has an icon on the home screen.");
          return;
        }
      }
      // A false result is reported as a note; on true nothing is shown here.
      if (!shortcuts.requestPinShortcut(info, null)) {
        showNote("The launcher didn't take the icon.");
      }
    } catch (IllegalStateException | IllegalArgumentException e) {
      Log.w(TAG, "Pinning a shortcut for " + id, e);
      showNote("The launcher didn't take the icon: " + e.getMessage());
    }
  }

  /** Shows a message in the list's status line. */
  private void showNote(String message) {
    note = message;
    if (noteText != null) {
      noteText.setText(message);
      // Shown again, because fillList hides an empty status line.
      noteText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Appends a row to the list and to the parallel rows and rowActions, with a gap in dp above it.
   */
  private void addRow(View view, int gap, Runnable onPress) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(view.getContext(), gap);
    listColumn.addView(view, params);
    // The index this row is about to get in rows and rowActions, so a tap selects and runs the
    // matching action.
    int position = rows.size();
    // A tap selects the row and acts.
    view.setOnClickListener(
        unused -> {
          selected = position;
          showSelection();
          activate();
        });
    rows.add(view);
    rowActions.add(onPress);
  }

  /**
   * Shows the selected game on the shelf, lights the selected row and keeps it on screen.
   */
  private void showSelection() {
    // The shelf follows the selected game even in a layout with no list.
    if (cartStage != null) cartStage.choose(game);
    showStatus();
    if (rows.isEmpty()) return;
    // Example with 5 rows: a selected index of 7 becomes 4, and a negative one becomes 0.
    selected = Math.max(0, Math.min(selected, rows.size() - 1));
    for (int i = 0; i < rows.size(); i++) rows.get(i).setActivated(i == selected);
    // Keep the current row on screen when the list scrolls.
    View current = rows.get(selected);
    // Posted so that the row has been laid out; before layout its width and height are still 0.
    current.post(
        () ->
            current.requestRectangleOnScreen(
                new Rect(0, 0, current.getWidth(), current.getHeight()), false));
  }

  /**
   * Whether B went down while this window had focus, so that only a press that started here closes the picker.
   */
  private boolean bPressedHere;

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // A press begun before focus was lost no longer counts when B is released later.
    if (!hasFocus) bPressedHere = false;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int key = event.getKeyCode();
    boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
    // Every handled key returns true on both press and release, so the focused views never act on
    // it as well.
    switch (key) {
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
        if (down && !rows.isEmpty()) {
          // Example with 3 rows: up from row 0 goes to row 2, and down from row 2 goes to row 0.
          selected = (selected + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1) + rows.size()) % rows.size();
          showSelection();
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_BUTTON_L1:
      case KeyEvent.KEYCODE_BUTTON_R1:
        // L1 and R1 act as left and right; chooseGame wraps and ignores presses during a move or a
        // start.
        if (down) chooseGame(game + (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_BUTTON_L1 ? -1 : 1));
        return true;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_BUTTON_A:
        // Only the first press counts, so holding A runs an action once.
        if (down && event.getRepeatCount() == 0) activate();
        return true;
      case KeyEvent.KEYCODE_BUTTON_B:
        // Acts on release, and only for a press that started here and wasn't canceled.
        if (down && event.getRepeatCount() == 0) {
          bPressedHere = true;
        } else if (!down) {
          // The press is forgotten before any check, so each release is paired with at most one
          // press.
          boolean paired = bPressedHere;
          bPressedHere = false;
          if (!paired || event.isCanceled()) return true;
          // The move prompt steps back to the menu; the menu closes the picker, but not during a move.
          if (confirmMove != null) {
            confirmMove = null;
            note = null;
            refill();
          } else if (!moving) {
            finish();
          }
        }
        return true;
      default:
        break;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Runs the selected row's action unless a start is under way or the index is out of range, as it
   * is when the list has no rows.
   */
  private void activate() {
    if (starting || selected < 0 || selected >= rowActions.size()) return;
    rowActions.get(selected).run();
  }

  /**
   * Starts the selected game after checking that it is set up, its card is in, it hasn't failed
   * and no other game would end without asking.
   */
  private void play() {
    String playId = ids.get(game);
    // A game that isn't set up, or a start or move already under way, makes this do nothing.
    if (playId == null || starting || moving) return;
    if (GameStorage.place(this, playId) == GameStorage.Place.CARD_MISSING) {
      // With the card missing, the list is redrawn; that shows the card warning and leaves out
      // Play.
      refill();
      return;
    }
    // A game that failed to launch or never finished setting up goes to its page instead.
    if (EmblemGames.launchFailed(this, playId) || EmblemGames.setupUnfinished(this, playId)) {
      openPage(playId);
      return;
    }
    // Another game running: ask before ending it.
    String running = runningGame(this);
    if (running != null && !running.equals(playId)) {
      // start runs only after Switch; Cancel leaves the picker as it is.
      confirmSwitch(this, running, () -> start(playId));
      return;
    }
    start(playId);
  }

  /** Asks before switching away from the running game; {@code then} runs only when the user agrees. */
  static void confirmSwitch(Context context, String runningId, Runnable then) {
    // Static so that it works with any context; Cancel has no listener and just closes the dialog.
    new android.app.AlertDialog.Builder(
            context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("Switch games?")
        .setMessage(
            name(runningId)
                + " is still running. Unsaved progress in it will be lost;"
                + " in-game saves and save states are kept.")
        .setPositiveButton("Switch", (dialog, which) -> then.run())
        .setNegativeButton("Cancel", null)
        .show();
  }

  /**
   * Starts a game: another game's process is ended and the launch prepared on a worker thread while the cart seats; the game opens once both are done, in either order.
   */
  private void start(String gamePlayed) {
    starting = true;
    // The chosen game becomes current before anything else, so it stays current even if the start
    // later fails.
    EmblemGames.setCurrent(this, gamePlayed);

    // Both halves finish on the main thread; whichever comes second opens the game.
    Intent[] launch = new Intent[] {null};
    // One-element arrays let the lambdas below change these values; they are read and written on
    // the main thread only.
    boolean[] carted = new boolean[] {false};
    boolean[] opened = startOpened = new boolean[] {false};
    Runnable openWhenReady =
        () -> {
          // Example: the cart seats at 400 ms and preparation ends at 900 ms; the first call
          // returns because launch is null, and the second opens the game. opened makes any later
          // call, such as the timeout after the seat callback, do nothing.
          if (opened[0] || launch[0] == null || !carted[0]) return;
          opened[0] = true;
          try {
            // open finishes the activity; a runtime failure there goes to startFailed instead.
            open(launch[0]);
          } catch (RuntimeException e) {
            Log.w(TAG, "Starting " + gamePlayed, e);
            startFailed(gamePlayed);
          }
        };
    Runnable seated = () -> {
          carted[0] = true;
          openWhenReady.run();
        };
    Context app = getApplicationContext();
    new Thread(
            () -> {
              try {
                endOtherGame(app, gamePlayed);
              } catch (IOException e) {
                Log.w(TAG, "Ending the game's process to start " + gamePlayed, e);
                handler.post(
                    () -> {
                      // opened is set so a later seated call can't open anything, starting is
                      // cleared so the picker responds again, and the note tells why.
                      opened[0] = true;
                      starting = false;
                      if (cartStage != null) cartStage.unseat();
                      showNote(e.getMessage());
                    });
                return;
              }
              Intent next;
              try {
                next = prepare(app, gamePlayed);
              } catch (Exception e) {
                Log.w(TAG, "Preparing " + gamePlayed + " to start", e);
                handler.post(
                    () -> {
                      // opened is set for the same reason; startFailed clears starting and moves
                      // the cart back.
                      opened[0] = true;
                      startFailed(gamePlayed);
                    });
                return;
              }
              // Started only after a successful preparation, just before the game can open.
              GameWarmup.start(app);
              handler.post(
                  () -> {
                    launch[0] = next;
                    openWhenReady.run();
                  });
            },
            "emblem-start")
        .start();
    // Without a shelf only the timeout marks the cart as seated, so the game opens SEAT_TIMEOUT_MS
    // after the start, or when preparation ends if that comes later.
    if (cartStage != null) cartStage.seat(seated);
    // Counts the cart as seated if it hasn't reported so in time.
    handler.postDelayed(seated, SEAT_TIMEOUT_MS);
  }

  /**
   * Used by onCreate before any layout exists: preparation runs on the main thread, and there is
   * no cart to wait for.
   */
  private void launchNow(String game) {
    try {
      open(prepare(this, game));
    } catch (Exception e) {
      Log.w(TAG, "Starting " + game, e);
      startFailed(game);
    }
  }

  /**
   * Readies a game to start and returns the intent that starts it.
   */
  private static Intent prepare(Context app, String game) throws Exception {
    // Recovery runs first, then the game is made current, and only then is its launch intent
    // built; the static form lets the worker thread call it with the application context.
    GameImport.recoverBeforeLaunch(app, game);
    EmblemGames.setCurrent(app, game);
    return GameLaunch.intent(app, game);
  }

  /** Starts the game and leaves the picker. */
  private void open(Intent launch) {
    // The picker closes right after the launch call returns.
    GameLaunch.start(this, launch);
    finish();
  }

  /**
   * A start that failed: the cart comes back; unless the game's card is missing, the game is marked as failed and its page opens.
   */
  private void startFailed(String failedGame) {
    // starting is cleared first, so the picker responds again whichever branch follows.
    starting = false;
    if (cartStage != null) cartStage.unseat();
    // A missing card is a storage problem, not a failed launch.
    if (GameStorage.place(this, failedGame) == GameStorage.Place.CARD_MISSING) {
      // The failed game is selected again; an id not in ids gives index -1, which becomes 0.
      game = Math.max(0, ids.indexOf(failedGame));
      refill();
      showGame();
      return;
    }
    // Marked as failed, so later play calls and onCreate send this game to its page instead of
    // starting it.
    EmblemGames.setLaunchFailed(this, failedGame, true);
    startActivity(new Intent(this, ExaltHome.class).putExtra("emblem_game", failedGame));
    finish();
  }

  /**
   * Display name of a game, falling back to the id itself for an id with no entry.
   */
  private static String name(String id) {
    EmblemGames.Entry entry = EmblemGames.entry(id);
    return entry != null ? entry.name : id;
  }

  /**
   * The game the game process is running, found by whose files are held by another process; null when the game process isn't up or holds none.
   */
  static String runningGame(Context context) {
    // With no game process up, no files are checked at all.
    if (processId(context) == -1) return null;
    // The first installed game reported as held elsewhere wins; an IOException for one game is
    // logged and that game is skipped.
    for (String id : EmblemGames.installed(context)) {
      try {
        if (SaveArchive.heldElsewhere(context.getFilesDir(), id)) return id;
      } catch (IOException e) {
        Log.w(TAG, "Checking whether " + id + " is running", e);
      }
    }
    return null;
  }

  /** The pid of the app's ":game" process, or -1 when it isn't running or can't be seen. */
  private static int processId(Context context) {
    ActivityManager activityManager = context.getSystemService(ActivityManager.class);
    List<ActivityManager.RunningAppProcessInfo> processes =
        activityManager == null ? null : activityManager.getRunningAppProcesses();
    // A missing activity manager or a null list counts as not running.
    if (processes == null) return -1;
    // The game process is named after the package with ":game" appended.
    String game = context.getPackageName() + ":game";
    for (ActivityManager.RunningAppProcessInfo process : processes) {
      if (game.equals(process.processName)) return process.pid;
    }
    return -1;
  }

  /**
   * Ends the game process unless it is running {@code except}.
   */
  static void endOtherGame(Context context, String except) throws IOException {
    if (processId(context) == -1) return; // no game open
    String running = runningGame(context);
    // A game process that is up while no game holds its files gives null here, and that process is
    // ended as well.
    if (except.equals(running)) return; // already the wanted game
    Log.i(TAG, "Ending the game's process (" + (running == null ? "no game open" : running) + ") to start " + except);
    endGame(context);
  }

  /** Kills the game process and waits up to {@link #END_TIMEOUT_MS} for it to go. No-op when no game process is up. */
  static void endGame(Context context) throws IOException {
    int pid = processId(context);
    if (pid == -1) return;
    // The kill doesn't wait, so the loop polls every 50 ms; 5000 ms allows about 100 checks. Only
    // the same pid counts as still running.
    android.os.Process.killProcess(pid);
    long deadline = android.os.SystemClock.uptimeMillis() + END_TIMEOUT_MS;
    while (processId(context) == pid) {
      if (android.os.SystemClock.uptimeMillis() >= deadline) {
        throw new IOException(
            "The open game didn't close (process "
                + pid
                + " still running after "
                + (END_TIMEOUT_MS / 1000)
                + " s)."
                + " Close EmblemDS from the recent apps, then try again.");
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        // The interrupt flag is set again before the failure is thrown, so callers can still see
        // it.
        Thread.currentThread().interrupt();
        throw new IOException("Stopped waiting for the open game to close.", e);
      }
    }
  }

  private static int dp(Context context, int dp) {
    // Example: 13 dp at density 1.5 is 19.5, rounded to 20 px.
    return Math.round(
        dp * context.getResources().getDisplayMetrics().density);
  }

  /**
   * The second screen: the list when {@code holdsList} is set, otherwise the game's details.
   */
  private final class SecondScreen extends Presentation {
    /**
     * True makes this screen hold the list, and false the game's details; placeList sets it from
     * whether the main display is the bottom one.
     */
    private final boolean holdsList;

    SecondScreen(Context context, Display display, boolean holdsList) {
      super(context, display);
      this.holdsList = holdsList;
    }

    @Override
    protected void onCreate(Bundle state) {
      super.onCreate(state);
      android.view.Window window = getWindow();
      // Keys stay with the activity; touches outside pass on.
      if (window != null) {
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
      }
      if (holdsList) {
        FrameLayout frame = new FrameLayout(getContext());
        // The frame shares secondGround, so showGame updates this screen's background together
        // with the main one.
        frame.setBackground(secondGround);
        int pad = dp(getContext(), 18);
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(listScreen(getContext()), new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frame);
      } else {
        // The showcase field is set here, and showGame fills it when placeList calls showGame
        // after show.
        showcase = new Showcase(getContext());
        setContentView(showcase);
      }
      // The presentation's window gets the same full-screen treatment as the activity's.
      fullscreen(window);
    }
  }
}
