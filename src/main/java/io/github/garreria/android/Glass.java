/*
 * Builds the launcher's look in code: colour and radius constants feed small factories that stack
 * GradientDrawables into LayerDrawables and StateListDrawables, or that create styled TextViews.
 * fill (a rounded vertical gradient) and edge (a transparent rounded stroke) are the shared
 * building blocks, and they are given the same dp radius so an outline follows its fill. Radii and
 * widths are turned into pixels through dp when each drawable is built, using the passed context's
 * density. Ground is a separate window-sized Drawable that rebuilds its cached gradient shader
 * whenever its bounds, backdrop or scrim factor change, and paints from that cache.
 */
package io.github.garreria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * The launcher's visual vocabulary: a dark gradient ground, frosted panels and
 * gold accents. Drawables are built in code.
 */
final class Glass {
    // Ground gradient used when no backdrop picture is set.
    static final int GROUND_TOP = 0xFF17234A;
    static final int GROUND_BOTTOM = 0xFF070B19;

    // Veil drawn over a backdrop picture, scaled by the ground's scrim factor.
    static final int SCRIM_TOP = 0x8C070A16;
    static final int SCRIM_BOTTOM = 0xD9050812;

    /**
     * Corner radii in dp, converted per call through dp; fill and edge share one value so a stroke
     * stays on the fill's rounded outline.
     */
    static final int PANEL_RADIUS = 22;
    static final int ROW_RADIUS = 16;
    static final int CHIP_RADIUS = 12;

    static final int INK = 0xFFFFFFFF;
    static final int MUTED = 0xFFAFB9D6;
    static final int FAINT = 0xFF7A829C;
    static final int DIM = 0x0AFFFFFF;

    // Gold accent for headings, active chips and chosen rows.
    static final int GOLD = 0xFFE2B455;
    static final int CHOSEN_EDGE = 0xFFE2B455;

    static final int CHOSEN = 0x3DE2B455;
    static final int ROW = 0x14FFFFFF;

    static final int EDGE = 0x47FFFFFF;
    static final int ROW_EDGE = 0x24FFFFFF;
    static final int TINT = 0x66080C1E;
    static final int SHEEN_TOP = 0x2EFFFFFF;
    static final int SHEEN_BOTTOM = 0x0AFFFFFF;

    private Glass() {
    }

    /**
     * Scales by display density and rounds to the nearest pixel, e.g. 22 dp at density 2.75 gives
     * 60.5, which rounds to 61.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable fill(Context context, int top, int bottom,
                                         int radius) {
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {top, bottom});
        fill.setCornerRadius(dp(context, radius));
        return fill;
    }

    /**
     * The width is clamped to at least 1 px so a thin stroke cannot round away: 0.5 dp at density
     * 0.75 gives 0.375, which rounds to 0 and is raised to 1.
     */
    private static GradientDrawable edge(Context context, int color, float width,
                                         int radius) {
        GradientDrawable stroke = new GradientDrawable();
        stroke.setColor(Color.TRANSPARENT);
        stroke.setCornerRadius(dp(context, radius));
        stroke.setStroke(Math.max(1, dp(context, width)), color);
        return stroke;
    }

    static Drawable panel(Context context) {
        return panel(context, PANEL_RADIUS);
    }

    /**
     * Three layers painted bottom to top: a flat tint, a faint top-to-bottom sheen and a 1.2 dp
     * outline, all with the same radius so they line up.
     */
    static Drawable panel(Context context, int radius) {
        GradientDrawable base = new GradientDrawable();
        base.setColor(TINT);
        base.setCornerRadius(dp(context, radius));
        return new LayerDrawable(new Drawable[] {
                base,
                fill(context, SHEEN_TOP, SHEEN_BOTTOM, radius),
                edge(context, EDGE, 1.2f, radius)});
    }

    /**
     * StateListDrawable uses the first entry whose state set matches, so the three highlight
     * states come first and the empty set, which matches any state, must stay last. selected only
     * changes the resting look; an activated, focused or pressed row always shows the gold chosen
     * layers.
     */
    static Drawable row(Context context, boolean selected) {
        StateListDrawable states = new StateListDrawable();
        Drawable chosen = new LayerDrawable(new Drawable[] {
                fill(context, CHOSEN, 0x24E2B455, ROW_RADIUS),
                edge(context, CHOSEN_EDGE, 2f, ROW_RADIUS)});
        states.addState(new int[] {android.R.attr.state_activated}, chosen);
        states.addState(new int[] {android.R.attr.state_focused}, chosen);
        states.addState(new int[] {android.R.attr.state_pressed}, chosen);
        states.addState(new int[] {}, new LayerDrawable(new Drawable[] {
                fill(context, selected ? ROW : DIM,
                        selected ? 0x08FFFFFF : 0x04FFFFFF, ROW_RADIUS),
                edge(context, ROW_EDGE, 1f, ROW_RADIUS)}));
        return states;
    }

    /**
     * Focused or pressed shows a lighter gold gradient with a 2 dp INK edge; any other state falls
     * through to the catch-all, which is added last and has no edge.
     */
    static Drawable primary(Context context) {
        StateListDrawable states = new StateListDrawable();
        Drawable hover = new LayerDrawable(new Drawable[] {
                fill(context, 0xFFF5D58C, GOLD, ROW_RADIUS),
                edge(context, INK, 2f, ROW_RADIUS)});
        states.addState(new int[] {android.R.attr.state_focused}, hover);
        states.addState(new int[] {android.R.attr.state_pressed}, hover);
        states.addState(new int[] {}, fill(context, 0xFFEBC36A, 0xFFD3A445, ROW_RADIUS));
        return states;
    }

    /**
     * Text colour, fill and border all switch on the on flag, gold-tinted when on and neutral
     * translucent otherwise; single-line text and fixed 12 by 5 dp padding keep every chip one
     * height.
     */
    static TextView chip(Context context, String label, boolean on) {
        TextView chip = new TextView(context);
        chip.setText(label);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chip.setTextColor(on ? GOLD : INK);
        chip.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        chip.setSingleLine(true);
        chip.setPadding(dp(context, 12), dp(context, 5), dp(context, 12), dp(context, 5));
        chip.setBackground(new LayerDrawable(new Drawable[] {
                fill(context, on ? 0x26E2B455 : 0x1FFFFFFF,
                        on ? 0x14E2B455 : 0x0DFFFFFF, CHIP_RADIUS),
                edge(context, on ? 0x8CE2B455 : 0x38FFFFFF, 1f, CHIP_RADIUS)}));
        return chip;
    }

    static TextView heading(Context context, String text) {
        TextView view = new TextView(context);
        // Locale.ROOT keeps the uppercasing independent of the device language, so for example an
        // i does not become a dotted capital under a Turkish locale.
        view.setText(text.toUpperCase(Locale.ROOT));
        view.setTextColor(GOLD);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setLetterSpacing(0.16f);
        return view;
    }

    /** The name as a gold heading, followed by the app's version in muted, non-bold text. */
    static TextView brand(Context context) {
        TextView view = heading(context, "EmblemDS");
        // The name is read back from the view because heading has uppercased it, so split is the
        // exact length of the displayed name and both spans start where the version begins.
        String name = view.getText().toString();
        String version = "  v" + ExaltUpdater.currentVersion(context);
        SpannableString label = new SpannableString(name + version);
        int split = name.length();
        // Span flags of 0; both spans run from split to the end, so they cover only the version
        // text.
        label.setSpan(new ForegroundColorSpan(MUTED), split, label.length(), 0);
        // The span replaces the heading's bold typeface; a normal style span would only add to it.
        label.setSpan(new TypefaceSpan(Typeface.DEFAULT), split, label.length(), 0);
        view.setText(label);
        return view;
    }

    /**
     * Bold uses a medium sans-serif face with the BOLD style; when bold is false the TextView
     * keeps its default typeface.
     */
    static TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        }
        return view;
    }

    static void fadeIn(View view) {
        // Alpha is forced to 0 first, so calling this on a view that is already visible makes it
        // vanish and fade back in over 220 ms.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(220).start();
    }

    /**
     * The launcher's background, painted in one window-sized fill. A backdrop
     * picture is cover-fit and center-cropped, then veiled by a scrim gradient.
     */
    static final class Ground extends Drawable {
        /**
         * Bitmap filtering smooths the picture when draw scales it; the matrix is reused on each
         * draw instead of being allocated.
         */
        private final Paint picture = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final Paint shade = new Paint(Paint.DITHER_FLAG);
        private final Matrix matrix = new Matrix();
        /**
         * Null selects the opaque ground gradient; a bitmap selects the picture plus the scaled
         * scrim.
         */
        private Bitmap backdrop;
        // Multiplier applied to the scrim alphas when a backdrop is shown.
        private float scrim = 1f;

        /**
         * Both setters rebuild the shader before invalidateSelf, because draw only reads the
         * cached shader and would otherwise paint the previous look.
         */
        void set(Bitmap bitmap) {
            backdrop = bitmap;
            shaders();
            invalidateSelf();
        }

        void scrim(float factor) {
            scrim = factor;
            shaders();
            invalidateSelf();
        }

        /**
         * Gradient coordinates are absolute, so a shader built for old bounds would be misplaced;
         * rebuilding here keeps it spanning bounds.top to bounds.bottom.
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            shaders();
        }

        private void shaders() {
            Rect bounds = getBounds();
            // Leaves the shader untouched while bounds are empty; onBoundsChange calls this again
            // once real bounds arrive.
            if (bounds.isEmpty()) {
                return;
            }
            shade.setShader(backdrop == null
                    ? new LinearGradient(0, bounds.top, 0, bounds.bottom,
                    Glass.GROUND_TOP, Glass.GROUND_BOTTOM, Shader.TileMode.CLAMP)
                    : new LinearGradient(0, bounds.top, 0, bounds.bottom,
                    scale(Glass.SCRIM_TOP, scrim), scale(Glass.SCRIM_BOTTOM, scrim),
                    Shader.TileMode.CLAMP));
        }

        /**
         * Scales only the alpha channel, capping at 255 and rounding: alpha 200 with factor 1.5
         * gives 300, capped to 255, and factor 0.5 gives 100; red, green and blue pass through
         * unchanged.
         */
        private static int scale(int color, float factor) {
            return Color.argb(Math.round(Math.min(255f, Color.alpha(color) * factor)),
                    Color.red(color), Color.green(color), Color.blue(color));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) {
                return;
            }
            // The field is read once into a local, so the null and recycled checks and the drawing
            // all use the same reference.
            Bitmap bitmap = backdrop;
            if (bitmap != null && !bitmap.isRecycled()) {
                // Cover-fit takes the larger ratio so the picture fills both dimensions: bounds
                // 1080x1920 over a 1000x1000 bitmap give max(1.08, 1.92) = 1.92, a 1920x1920 image
                // shifted by (1080 - 1920) / 2 = -420 on x and 0 on y, cropping equal amounts from
                // the left and right.
                float scale = Math.max(bounds.width() / (float) bitmap.getWidth(),
                        bounds.height() / (float) bitmap.getHeight());
                matrix.setScale(scale, scale);
                matrix.postTranslate(
                        bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2f,
                        bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2f);
                canvas.drawBitmap(bitmap, matrix, picture);
            }
            // Painted after the picture so the scrim veils it; with no backdrop this gradient
            // alone fills the bounds.
            canvas.drawRect(bounds, shade);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
