package io.github.garreria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.List;

/** The cart shelf on the picker's main display: the games' carts, the selected one in front. */
final class CartStage extends View {
    /** One game's cart: its key changes when its art does. */
    static final class Card {
        final String key;
        final Bitmap label;
        final Bitmap back;

        Card(String key, Bitmap label, Bitmap back) {
            this.key = key;
            this.label = label;
            this.back = back;
        }
    }

    /** The shelf, or null where it can't be shown; the picker then shows its name instead. */
    static CartStage create(Context context) {
        return new CartStage(context);
    }

    private CartStage(Context context) {
        super(context);
    }

    /** Width over height of a cart's label. */
    float labelAspect() {
        return 1f;
    }

    void setCarts(List<Card> cards, int selected) {
    }

    void choose(int selected) {
    }

    /** Puts the selected cart in, then runs seated once on the main thread. */
    void seat(Runnable seated) {
    }

    /** Brings a seated cart back out. */
    void unseat() {
    }

    /** Frees the carts' bitmaps. */
    void release() {
    }
}
