/*
 * A FrameLayout stacks two full-size backdrop views under a vertical layer holding a status bar, a
 * centered logo or title, and an info panel. The info panel carries the name, publisher line,
 * badge chips and control legend. show takes a Shown snapshot, returns early when nothing differs,
 * cross-fades the backdrop only when the bitmap instance changes, and rebuilds the text and chips
 * each time. clear releases the bitmaps, cancels the fades and resets the stored snapshot, so the
 * next show behaves like the first.
 */
package io.github.garreria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail view for the selected game: a cross-fading backdrop, the title's logo
 * (or its name when there is no logo) and its details over a frosted panel.
 */
final class Showcase extends FrameLayout {
    /**
     * A place equal to this gets no chip; any other place is shown as a highlighted chip.
     */
    static final String INTERNAL = "Internal storage";

    /** Everything one showcase screen needs. */
    static final class Shown {
        final EmblemGames.Entry game;
        final String id, name, publisher, product, place;
        final Bitmap backdrop, logo;
        final boolean failed, hdTextures, hdMovies;

        Shown(EmblemGames.Entry game, String id, Bitmap backdrop, Bitmap logo,
              String name, String publisher, String product, String place,
              boolean failed, boolean hdTextures, boolean hdMovies) {
            this.game = game;
            this.id = id;
            this.backdrop = backdrop;
            this.logo = logo;
            this.name = name;
            this.publisher = publisher;
            this.product = product;
            this.place = place;
            this.failed = failed;
            this.hdTextures = hdTextures;
            this.hdMovies = hdMovies;
        }
    }

    /**
     * Slot 0 holds the outgoing backdrop, and slot 1, drawn above it, fades the new one in.
     */
    private final View[] grounds = new View[2];
    private final Glass.Ground[] groundArt = {new Glass.Ground(), new Glass.Ground()};
    private final ImageView logo;
    private final TextView title, brand, name, publisher, legend, clock;
    private final ChipFlow chips;
    private Shown shown;

    Showcase(Context context) {
        super(context);
        for (int i = 0; i < grounds.length; i++) {
            grounds[i] = new View(context);
            grounds[i].setBackground(groundArt[i]);
            // Added before the content layer, so both backdrops draw behind everything else.
            addView(grounds[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        var layer = new LinearLayout(context);
        layer.setOrientation(LinearLayout.VERTICAL);
        layer.setPadding(dp(32), dp(18), dp(32), dp(22));
        addView(layer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        var bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(Glass.panel(context, 16));
        bar.setPadding(dp(18), dp(8), dp(18), dp(8));
        brand = Glass.brand(context);
        // Zero width with weight 1 lets the brand take the free space, pushing the clock to the
        // right end.
        bar.addView(brand, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Text is set only through status().
        clock = Glass.text(context, "", 15, Glass.INK, true);
        bar.addView(clock);
        layer.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        var center = new FrameLayout(context);
        logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        var logoParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        logoParams.setMargins(dp(40), dp(26), dp(40), dp(26));
        center.addView(logo, logoParams);
        // Shown in place of the logo when the game has none; show toggles the two as alternatives.
        title = Glass.text(context, "", 38, Glass.INK, true);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(dp(10), 0, dp(2), 0xcc000000);
        center.addView(title, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Zero height with weight 1 makes the centre fill whatever the bar and info panel leave.
        layer.addView(center, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            0, 1));

        var info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setBackground(Glass.panel(context));
        info.setPadding(dp(24), dp(18), dp(24), dp(18));
        name = Glass.text(context, "", 24, Glass.INK, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);
        publisher = Glass.text(context, "", 14, Glass.MUTED, false);
        publisher.setSingleLine(true);
        publisher.setEllipsize(TextUtils.TruncateAt.END);
        publisher.setPadding(0, dp(2), 0, 0);
        info.addView(publisher);
        chips = new ChipFlow(context, dp(8), dp(8));
        var chipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        chipParams.topMargin = dp(14);
        info.addView(chips, chipParams);
        legend = Glass.text(context, "", 13, Glass.MUTED, false);
        legend.setPadding(0, dp(14), 0, 0);
        info.addView(legend);
        layer.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private int dp(float value) {
        return Glass.dp(getContext(), value);
    }

    void status(String text) {
        clock.setText(text);
    }

    /** Update the panel. Updating to an identical state is a no-op. */
    void show(Shown next) {
        // Reference equality on id means an equal but distinct String instance still counts as a
        // change.
        if (shown != null && shown.game == next.game && shown.id == next.id
            && shown.backdrop == next.backdrop && shown.logo == next.logo
            && TextUtils.equals(shown.place, next.place) && TextUtils.equals(shown.name, next.name)
            && TextUtils.equals(shown.publisher, next.publisher) && TextUtils.equals(shown.product, next.product)
            && shown.failed == next.failed
            && shown.hdTextures == next.hdTextures && shown.hdMovies == next.hdMovies) return;
        // Text-only changes skip the cross-fade; only a different backdrop instance triggers one.
        boolean sceneChanged = shown == null || shown.backdrop != next.backdrop;
        Shown previous = shown;
        shown = next;
        if (sceneChanged) {
            Bitmap fromScene = previous == null ? null : previous.backdrop;
            groundArt[0].set(fromScene);
            groundArt[1].set(next.backdrop);
            // A cancelled fade does not run its end action. Without this, an earlier fade could
            // finish later and clear slot 0, which now holds the previous backdrop.
            grounds[1].animate().cancel();
            // On the very first show there is no previous state, so the new backdrop appears at
            // full alpha. Otherwise it starts transparent over the old one.
            grounds[1].setAlpha(fromScene == null && previous == null ? 1f : 0f);
            // After the 260 ms fade, slot 0's old bitmap is dropped, since slot 1 now covers it.
            grounds[1].animate().alpha(1).setDuration(260)
                .withEndAction(() -> groundArt[0].set(null)).start();
        }
        logo.setImageBitmap(next.logo);
        logo.setVisibility(next.logo != null ? VISIBLE : GONE);
        // Breaks titles after a colon, so "Foo: Bar" shows as "Foo:" over "Bar".
        title.setText(next.game.name.replace(": ", ":\n"));
        title.setVisibility(next.logo == null ? VISIBLE : GONE);
        Glass.fadeIn(next.logo != null ? logo : title);
        // Falls back to the catalogue name when the shown name is null or empty.
        name.setText(next.name != null && !next.name.isEmpty() ? next.name : next.game.name);
        String publisherName = next.publisher != null && !next.publisher.isEmpty() ? next.publisher : null;
        // A null id marks a game that is not set up, which replaces the whole publisher line with
        // a hint.
        publisher.setText(next.id == null ? "Not set up: choose it to set it up from your own copy"
            : (publisherName == null ? "" : publisherName + "  \u00b7  ") + next.game.note);
        chips.removeAllViews();
        var items = new ArrayList<String[]>();
        // Each item is {text, style}. A non-empty style makes Glass.chip draw the highlighted
        // variant. The product falls back to the game code.
        items.add(new String[]{next.product != null && !next.product.isEmpty() ? next.product : next.game.code, ""});
        items.add(new String[]{next.game.regionBadge(), ""});
        // An unset game shows only product, region and "Not set up". The remaining badges need an
        // id.
        if (next.id == null) {
            items.add(new String[]{"Not set up", ""});
        } else {
            if (next.failed) items.add(new String[]{"Stopped last time", "gold"});
            if (next.place != null && !next.place.equals(INTERNAL)) items.add(new String[]{next.place, "gold"});
            if (next.game.wide != null) items.add(new String[]{"16:9", ""});
            if (next.game.combat.length > 0) items.add(new String[]{"60 fps combat", ""});
            if (next.hdTextures) items.add(new String[]{"HD textures", ""});
            if (next.hdMovies) items.add(new String[]{"HD Movies", ""});
        }
        for (String[] item : items) chips.addView(Glass.chip(getContext(), item[0], !item[1].isEmpty()));
        // The A-button label follows the same set-up state as the chips.
        String play = next.id == null ? "A  Set up" : "A  Play";
        legend.setText(play + "      \u25c0 \u25b6  Game      B  Close");
    }

    /** Drop the screen's bitmaps and stop the backdrop animations. */
    void clear() {
        // Bitmaps are released before the animations stop; the ground views stay attached.
        for (var ground : groundArt) ground.set(null);
        for (var ground : grounds) ground.animate().cancel();
        logo.setImageDrawable(null);
        // A null snapshot makes the next show skip the equality check and treat the backdrop as
        // new.
        shown = null;
    }

    /** Minimal wrapping flow layout for the badge chips. */
    private static final class ChipFlow extends ViewGroup {
        private final int hGap, vGap;

        ChipFlow(Context context, int hGap, int vGap) {
            super(context);
            this.hGap = hGap;
            this.vGap = vGap;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // A child wraps to a new row when it would overflow, unless it is first in its row. A
            // chip wider than the row therefore still gets a row of its own. Example: width 300,
            // chips 120 each, gap 8. Chip two ends at 248, the third would end at 376, so it wraps
            // and the height is two rows plus vGap.
            int width = MeasureSpec.getSize(widthSpec), x = 0, y = 0, rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // AT_MOST caps each chip at the row width; height is left unconstrained.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    x = 0;
                    y += rowHeight + vGap;
                    rowHeight = 0;
                }
                x += child.getMeasuredWidth() + hGap;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            // Takes the spec size as its width whatever the spec mode is.
            setMeasuredDimension(width, y + rowHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Repeats onMeasure's wrapping rule on the same measured sizes, so rows land where
            // measurement counted them.
            int width = right - left, x = 0, y = 0, rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                if (x > 0 && x + w > width) {
                    x = 0;
                    y += rowHeight + vGap;
                    rowHeight = 0;
                }
                child.layout(x, y, x + w, y + h);
                x += w + hGap;
                rowHeight = Math.max(rowHeight, h);
            }
        }
    }
}
