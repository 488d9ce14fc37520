package io.github.garreria.android;

/**
 * A game's page and its set-up. Extras: emblem_game (an installed game's page), emblem_entry (an index
 * into EmblemGames.ALL: set that game up) and home (from the game: set up again or rebuild).
 */
public final class ExaltHome extends Launcher {
    @Override
    void showHome() {
    }
}
