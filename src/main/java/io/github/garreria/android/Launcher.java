package io.github.garreria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The library: the imported games, their settings and saves, and the app's imports and exports. */
public class Launcher extends Activity {
    Palette p;
    /** Set while an import runs; StorageDialog refuses to delete meanwhile. */
    private volatile boolean busy;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        p = new Palette(this);
        showHome();
    }

    /** Shows this screen's content: the library here; ExaltHome shows a game's page instead. */
    void showHome() {
    }

    boolean busy() {
        return busy;
    }

    int dp(int value) {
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
        button.setMinHeight(dp(56));
        button.setPadding(dp(18), dp(12), dp(18), dp(12));
        button.setBackground(p.button(primary ? Palette.PRIMARY : Palette.SECONDARY));
        button.setTextColor(p.label(p.ink));
        return button;
    }

    /** Styles the dialog when shown and lets a controller drive it: A clicks, B closes. Not shown here. */
    AlertDialog controllerDialog(AlertDialog dialog, boolean destructive) {
        dialog.setOnShowListener(shown -> p.dialog(dialog, destructive));
        dialog.setOnKeyListener((ignored, code, event) -> {
            if (code == KeyEvent.KEYCODE_BUTTON_A) {
                View focused = dialog.getCurrentFocus();
                if (event.getAction() == KeyEvent.ACTION_UP && focused != null) focused.performClick();
                return true;
            }
            if (code == KeyEvent.KEYCODE_BUTTON_B) {
                if (event.getAction() == KeyEvent.ACTION_UP) dialog.cancel();
                return true;
            }
            return false;
        });
        return dialog;
    }

    /** Puts focus on the first control of a shown dialog, so a controller can start at once. */
    void focusFirst(AlertDialog dialog) {
        View content = dialog.getWindow().getDecorView();
        content.post(() -> {
            View first = content.focusSearch(View.FOCUS_DOWN);
            if (first == null) first = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (first != null) first.requestFocus();
        });
    }

    void saves(String id) {
    }

    void importDriver(String id) {
    }

    void importLossless() {
    }

    static void installDriver(Context context, String id, Uri zip) throws Exception {
    }
}
