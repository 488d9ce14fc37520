package io.github.garreria.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

/** The Fire Emblem games this port knows, and the per-game state kept for them. */
final class EmblemGames {
    /** Combat frame-rate choices shared by both Awakening releases. */
    private static final String[][] AWAKENING_COMBAT = {
            {"60 fps, original speed", "Combat 60 fps (original speed)"},
            {"60 fps, faster", "Combat 60 fps (faster)"},
    };

    /** One playable title: its title id, the name shown, and which mods it offers. */
    static final class Entry {
        final String id;
        final String name;
        /** Shown next to the name so releases sharing one {@link #name} are told apart. */
        final String note;
        /** Product code; its last letter gives the region. */
        final String code;
        /** Whether the Awakening-only mods may run. */
        final boolean awakeningMods;
        /** Widescreen aspect ratio. */
        final String wide;
        /** Combat frame-rate choices offered for this game. */
        final String[][] combat;
        /** Whether HD movies can be imported. */
        final boolean hdMovies;
        final boolean noGlow;

        Entry(String id, String name, String note, String code, boolean awakeningMods,
                String wide, String[][] combat, boolean hdMovies, boolean noGlow) {
            this.id = id;
            this.name = name;
            this.note = note;
            this.code = code;
            this.awakeningMods = awakeningMods;
            this.wide = wide;
            this.combat = combat;
            this.hdMovies = hdMovies;
            this.noGlow = noGlow;
        }

        /** The region, read from the last letter of the product code. */
        String region() {
            // The code must be non-empty, or charAt throws. Only J and P are mapped, and every
            // other letter means USA, so "CTR-P-AFEP" gives EUR and "CTR-P-AFEE" gives USA.
            switch (code.charAt(code.length() - 1)) {
                case 'J': return "JPN";
                case 'P': return "EUR";
                default:  return "USA";
            }
        }

        /** The region as shown on badges, with USA shown as NA. */
        String regionBadge() {
            String region = region();
            return region.equals("USA") ? "NA" : region;
        }
    }

    /**
     * Both Awakening entries share the AWAKENING_COMBAT array, so editing its rows changes the
     * choices of both releases.
     */
    static final Entry AWAKENING = new Entry("00040000000A0500", "Fire Emblem Awakening",
            "US release", "CTR-P-AFEE", true, "16:9", AWAKENING_COMBAT, true, true);

    static final Entry AWAKENING_EUR = new Entry("000400000009F100", "Fire Emblem Awakening",
            "European release", "CTR-P-AFEP", true, "16:9", AWAKENING_COMBAT, true, true);

    static final Entry ECHOES = new Entry("00040000001B4000", "Fire Emblem Echoes: Shadows of Valentia",
            "US release", "CTR-P-AJJE", false, "16:9",
            new String[][] {{"60 fps", "Combat 60 fps"}}, true, true);

    static final Entry FATES = new Entry("0004000000179800", "Fire Emblem Fates",
            "Special Edition (US): all three paths", "CTR-P-BFZE", false, "16:9",
            new String[][] {{"60 fps", "Combat 60 fps"}}, true, false);

    /**
     * This order decides which game current() falls back to and where each id sits in
     * installedIds().
     */
    static final Entry[] ALL = {AWAKENING, AWAKENING_EUR, ECHOES, FATES};

    /** The game's name without the series prefix and without any subtitle. */
    static String shortName(Entry entry) {
        // "Fire Emblem Echoes: Shadows of Valentia" gives "Echoes". Only a colon after index 0
        // cuts, so a name that starts with a colon is kept whole.
        String name = entry.name.startsWith("Fire Emblem ")
                ? entry.name.substring("Fire Emblem ".length()) : entry.name;
        int colon = name.indexOf(':');
        return colon > 0 ? name.substring(0, colon) : name;
    }

    /** Whether the game may run the Awakening-only mods. */
    static boolean isAwakening(String gameId) {
        Entry entry = entry(gameId);
        return entry != null && entry.awakeningMods;
    }

    /** Title ids of the games already set up. */
    static SortedSet<String> installed(Context context) {
        return GameImport.importedIds(context.getFilesDir());
    }

    static Entry entry(String gameId) {
        if (gameId == null) {
            return null;
        }
        for (Entry game : ALL) {
            // Ids match without regard to case, so "00040000000a0500" finds AWAKENING.
            if (gameId.equalsIgnoreCase(game.id)) {
                return game;
            }
        }
        return null;
    }

    /** The entry a setup of gameId is for. The second id is the title being
     *  set up again, or null; a file for another release or another game is
     *  refused. */
    static Entry setupEntry(String gameId, String alreadyInstalled) throws IOException {
        Entry entry = entry(gameId);
        if (entry == null) {
            throw new IOException("Setup found title " + gameId
                    + ", which EmblemDS has no entry for. Nothing was changed.");
        }
        // The same-name check runs before the general mismatch check so two releases of one game
        // get the region-specific message. installed is null when alreadyInstalled is null or has
        // no entry.
        Entry installed = entry(alreadyInstalled);
        if (alreadyInstalled != null && installed != null && installed != entry
                && installed.name.equals(entry.name)) {
            throw new IOException("This file is the " + entry.region() + " release of "
                    + entry.name + " (" + gameId + "), not the " + installed.region()
                    + " release (" + alreadyInstalled + ") being set up again. "
                    + "Choose that release's file, or set up the " + entry.region()
                    + " release from its own cart in the game list. Nothing was changed.");
        }
        // gameId is non-null here because entry() found it. An alreadyInstalled id with no entry
        // is still refused and shown by its raw id.
        if (alreadyInstalled != null && !gameId.equalsIgnoreCase(alreadyInstalled)) {
            throw new IOException("This file is " + entry.name + " (" + gameId
                    + "), not "
                    + (installed == null ? alreadyInstalled : installed.name + " (" + alreadyInstalled + ")")
                    + ". Choose that game's file to set it up again, or set up "
                    + entry.name + " from the game list. Nothing was changed.");
        }
        return entry;
    }

    /** The set-up title id belonging to this entry, or null. */
    static String installedId(Context context, Entry entry) {
        for (String id : installed(context)) {
            // Identity comparison works because entry() only returns the instances held in ALL.
            if (entry(id) == entry) {
                return id;
            }
        }
        return null;
    }

    /** One set-up title id per entry, in {@link #ALL} order, null where that
     *  title isn't set up. */
    static List<String> installedIds(Context context) {
        List<String> ids = new ArrayList<>();
        for (Entry entry : ALL) {
            // A missing title adds null, so the list always has one slot per entry of ALL.
            ids.add(installedId(context, entry));
        }
        return ids;
    }

    private EmblemGames() {}

    private static SharedPreferences prefs(Context context) {
        return Exalt.prefs(context);
    }

    /** The last launched game while it is still set up, otherwise the first
     *  set-up game in {@link #ALL} order. */
    static String current(Context context) {
        SortedSet<String> installed = installed(context);
        String last = prefs(context).getString("last_game", null);
        // A stored id whose game is no longer set up is ignored, and the first set-up game is
        // chosen instead.
        if (last != null && installed.contains(last)) {
            return last;
        }
        for (Entry entry : ALL) {
            String id = installedId(context, entry);
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    static boolean autoStart(Context context) {
        return prefs(context).getBoolean("auto_start_last", false);
    }

    static void setAutoStart(Context context, boolean on) {
        prefs(context).edit().putBoolean("auto_start_last", on).apply();
    }

    static void setCurrent(Context context, String gameId) {
        // commit() writes before returning, unlike the apply() in setAutoStart.
        prefs(context).edit().putString("last_game", gameId).commit();
    }

    static boolean setupUnfinished(Context context, String gameId) {
        return prefs(context).getBoolean("setup_unfinished_" + gameId, false);
    }

    static void setSetupUnfinished(Context context, String gameId, boolean unfinished) {
        prefs(context).edit().putBoolean("setup_unfinished_" + gameId, unfinished).commit();
    }

    /** True when a failure was recorded or a launch attempt was never cleared. */
    static boolean launchFailed(Context context, String gameId) {
        // An attempt flag that was set and never cleared counts as a failure on its own.
        return prefs(context).getBoolean("launch_failed_" + gameId, false)
                || prefs(context).getBoolean("launch_attempt_" + gameId, false);
    }

    static void setLaunchFailed(Context context, String gameId, boolean failed) {
        SharedPreferences.Editor edit = prefs(context).edit()
                .putBoolean("launch_failed_" + gameId, failed);
        // Clearing a failure also clears a pending attempt. Recording a failure leaves the attempt
        // flag as it is.
        if (!failed) {
            edit.putBoolean("launch_attempt_" + gameId, false);
        }
        edit.commit();
    }

    static void setLaunchAttempt(Context context, String gameId, boolean attempted) {
        prefs(context).edit().putBoolean("launch_attempt_" + gameId, attempted).commit();
    }

    /** Moves the old single-game launch flag over to Awakening's key, then
     *  drops the old one. */
    static void migrate(Context context) {
        SharedPreferences p = prefs(context);
        // After the first run the old key is gone, so later calls return here and change nothing.
        if (!p.contains("launch_failed")) {
            return;
        }
        p.edit()
                .putBoolean("launch_failed_" + AWAKENING.id, p.getBoolean("launch_failed", false))
                .remove("launch_failed")
                .commit();
    }

    /** The game's active version, or null when it is not set up. */
    static File version(Context context, String gameId) {
        try {
            // Any exception yields null, not only a missing game.
            return GameImport.active(context, gameId);
        } catch (Exception noGame) {
            return null;
        }
    }
}
