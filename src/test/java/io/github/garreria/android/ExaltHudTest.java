package io.github.garreria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

/** The HUD bar, the performance gauge and the stats panel over the running game. */
@RunWith(RobolectricTestRunner.class)
public class ExaltHudTest {
    /** The views of every window on the displays, panels and presentations included. */
    static List<View> onScreen() {
        List<View> views = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = 0; i < views.size(); i++)
            if (views.get(i) instanceof ViewGroup group)
                for (int c = 0; c < group.getChildCount(); c++) views.add(group.getChildAt(c));
        return views;
    }

    /** The texts a view draws. */
    static String drawn(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 60, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
            text.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
        return text.toString();
    }

    static <T extends View> T shown(Class<T> kind) {
        for (View view : onScreen())
            if (kind.isInstance(view) && view.getVisibility() == View.VISIBLE) return kind.cast(view);
        return null;
    }

    /** The clock's time that text starts with: now, or a minute ago when the minute just turned. */
    static String clock(String text) {
        java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(RuntimeEnvironment.getApplication());
        String now = format.format(new Date());
        return text.startsWith(now) ? now : format.format(new Date(System.currentTimeMillis() - 60_000));
    }

    @Test
    public void theGaugeAndPanelShowTheGamesFramesTheBatteryAndTheTimeThenTheBarTakesThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Exalt.prefs(app).edit().putInt("perf_level", 1).commit();
        InGame.install(InGame.ID);
        GameSettings settings = GameSettings.load(app, InGame.ID);
        settings.values.put("device_hud", true);
        settings.values.put("show_fps", true);
        settings.values.put("dual_display", true);
        settings.save(app);
        InGame.start(InGame.ID);
        // One screen: the panel shows the time and battery, then the game's stats line.
        InGame.until(() -> shown(TextView.class) != null && shown(TextView.class).getText().toString().contains("FPS"));
        String panel = shown(TextView.class).getText().toString();
        assertTrue(panel, panel.matches(clock(panel) + "  90%\\+\n\\d+ FPS  \\d+\\.\\d ms"));
        InGame.until(() -> drawn(shown(PerfOverlay.class)).matches("\\d+\\| FPS\\|"));

        // A second display takes the bottom screen, with the bar showing the time and battery; the
        // gauge docks in it.
        ShadowDisplayManager.addDisplay("w640dp-h480dp", Display.FLAG_PRESENTATION);
        InGame.until(() -> shown(HudBar.class) != null);
        String bar = drawn(shown(HudBar.class));
        assertTrue(bar, bar.startsWith(clock(bar) + "|90%|"));
        panel = shown(TextView.class).getText().toString();
        assertTrue(panel, panel.matches("\\d+ FPS  \\d+\\.\\d ms"));
        assertEquals(1, onScreen().stream().filter(view -> view instanceof PerfOverlay
                && view.getVisibility() == View.VISIBLE).count());
    }
}
