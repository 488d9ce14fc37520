/*
 * Builds the app's colors and its shape drawables from a Context. The constructor picks a fixed
 * dark scheme when Exalt.is(context) holds, and otherwise a light or dark scheme that follows the
 * system night mode. Sizes are given in dp and converted with the display density. button(),
 * row(), dialog() and legend() compose their looks from shape() and the chosen colors.
 */
package io.github.garreria.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Palette {
    /**
     * Style codes for button(); any other value gets the same look as TEXT, since only PRIMARY and
     * SECONDARY change the fill or outline.
     */
    static final int TEXT = 0;
    static final int SECONDARY = 1;
    static final int PRIMARY = 2;

    private final Context context;
    final boolean dark;
    /**
     * ARGB colors, each with a full alpha byte.
     */
    final int background, surface, raised, ink, muted, accent, onAccent, soft, border, ring, danger;

    Palette(Context context) {
        this.context = context;
        // This scheme sets dark to true whatever the night mode, and returns before the mode-based
        // scheme is read.
        if (Exalt.is(context)) {
            dark = true;
            background = 0xFF0B1022;
            surface = 0xFF131B36;
            raised = 0xFF1A2446;
            ink = 0xFFF3F5FB;
            muted = 0xFFAFB9D6;
            accent = 0xFFE2B455;
            onAccent = 0xFF1A1405;
            soft = 0xFF3A3420;
            border = 0xFF2C3966;
            ring = 0xFFF5D58C;
            danger = 0xFFFF8A94;
            return;
        }

        // Only the night bits of uiMode are compared, so any other mode flags do not matter.
        dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        background = dark ? 0xFF15100D : 0xFFF6EFE9;
        surface = dark ? 0xFF211915 : 0xFFFFFAF6;
        raised = dark ? 0xFF2D221C : 0xFFFFFFFF;
        ink = dark ? 0xFFF7EFE9 : 0xFF2B1D15;
        muted = dark ? 0xFFC9B6A8 : 0xFF6A5446;
        accent = dark ? 0xFFFB7A05 : 0xFFB84400;
        onAccent = dark ? 0xFF1F0D02 : 0xFFFFFFFF;
        soft = dark ? 0xFF4A2812 : 0xFFFDE3CF;
        border = dark ? 0xFF4D3C31 : 0xFFDCC8B9;
        ring = dark ? 0xFFFFC58A : 0xFF2B1D15;
        danger = dark ? 0xFFFF7A66 : 0xFFB3261E;
    }

    int dp(float value) {
        // With a density of 2.75, dp(12) rounds 33.0 to 33.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    int dialogTheme() {
        return dark ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    GradientDrawable shape(int fill, int strokeColor, int strokeDp, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        // A strokeDp of 0 means no outline; a fill of 0 is fully transparent.
        if (strokeDp > 0) {
            drawable.setStroke(dp(strokeDp), strokeColor);
        }
        return drawable;
    }

    /** Focused or pressed: an accent fill inside a ring in the focus color. */
    private Drawable lit(int radiusDp) {
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{
                shape(0, ring, 3, radiusDp + 5),
                shape(accent, 0, 0, radiusDp)
        });
        // The accent layer is inset 5dp, inside the 3dp ring, which leaves a 2dp gap. Its radius
        // is 5dp smaller than the ring's, so the corners stay concentric.
        drawable.setLayerInset(1, dp(5), dp(5), dp(5), dp(5));
        return drawable;
    }

    private Drawable idle(int fill, int strokeColor, int radiusDp) {
        // Inset by the same amount as the ring of the lit states.
        return new InsetDrawable(shape(fill, strokeColor, strokeColor == 0 ? 0 : 1, radiusDp), dp(5));
    }

    /**
     * Fill by intent: primary is filled soft, secondary raised and outlined,
     * text plain. Focused and pressed states get the ringed accent.
     */
    Drawable button(int style) {
        int fill = style == PRIMARY ? soft : style == SECONDARY ? raised : 0;
        int stroke = style == SECONDARY ? border : 0;
        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches, so the disabled look outranks
        // focus and press, and the empty set catches everything else last.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, idle(0, border, 12));
        drawable.addState(new int[]{android.R.attr.state_focused}, lit(12));
        drawable.addState(new int[]{android.R.attr.state_pressed}, lit(12));
        drawable.addState(new int[]{}, idle(fill, stroke, 12));
        return drawable;
    }

    ColorStateList label(int normal) {
        // The states are listed in the same order as in button(), so labels change together with
        // their backgrounds.
        return new ColorStateList(new int[][]{
                {-android.R.attr.state_enabled},
                {android.R.attr.state_focused},
                {android.R.attr.state_pressed},
                {}},
                new int[]{muted, onAccent, onAccent, normal});
    }

    /** A selectable row: outlined in the accent when focused or pressed. */
    Drawable row() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused},
                shape(soft, accent, 3, 10));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                shape(soft, accent, 3, 10));
        drawable.addState(new int[]{}, shape(surface, border, 1, 10));
        return drawable;
    }

    /** Styles a shown dialog; a destructive one gets a danger-colored positive button. */
    void dialog(AlertDialog dialog, boolean destructive) {
        // The window background becomes a rounded raised shape.
        dialog.getWindow().setBackgroundDrawable(shape(raised, border, 1, 20));
        dialog.getWindow().setDimAmount(dark ? 0.6f : 0.45f);
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            // getButton() returns null for a button the dialog does not have.
            Button button = dialog.getButton(which);
            if (button == null) {
                continue;
            }
            button.setAllCaps(false);
            button.setBackground(button(TEXT));
            button.setTextColor(label(which == DialogInterface.BUTTON_POSITIVE && destructive
                    ? danger : accent));
            button.setMinHeight(dp(58));
        }
    }

    /** A row of legend entries split at " · ": the first word on a chip, the rest beside it. */
    LinearLayout legend(String rows) {
        LinearLayout container = new LinearLayout(context);
        container.setGravity(Gravity.CENTER_VERTICAL);
        // "A Ready · B Busy" gives chips "A" and "B" with labels "Ready" and "Busy"; an entry
        // without a space gets an empty label.
        for (String row : rows.split(" \u00b7 ")) {
            String[] parts = row.split(" ", 2);
            TextView chip = new TextView(context);
            chip.setText(parts[0]);
            chip.setTextSize(12);
            chip.setTypeface(null, Typeface.BOLD);
            chip.setGravity(Gravity.CENTER);
            // The chip reverses the usual colors: surface-colored text on an ink fill.
            chip.setTextColor(surface);
            chip.setBackground(shape(ink, 0, 0, 11));
            chip.setPadding(dp(6), 0, dp(6), 0);
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(22));
            chipParams.setMargins(0, 0, dp(6), 0);
            container.addView(chip, chipParams);

            TextView label = new TextView(context);
            label.setText(parts.length > 1 ? parts[1] : "");
            label.setTextSize(14);
            label.setTextColor(muted);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.setMargins(0, 0, dp(14), 0);
            container.addView(label, labelParams);
        }
        return container;
    }
}
