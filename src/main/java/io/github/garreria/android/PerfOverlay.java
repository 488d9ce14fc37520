/*
 * Draws a small performance readout. While the level is above 0, a posted tick runs every 100 ms
 * and pulls frame times in microseconds from the Source into a ring, then copies the newest into a
 * bar array. It recomputes the FPS and average frame-time text at most every 500 ms and the
 * temperature text at most every 2 s. onMeasure sizes text and graph to fit the docked width and
 * shrinks both when needed. onDraw lays out FPS, frame time, graph and temperatures left to right
 * with the same pad and gap that textWidth measures, so the two must stay in step.
 */
package io.github.garreria.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Locale;

/**
 * Performance HUD: FPS text derived from frame times plus a rolling frame-time
 * bar graph. The FPS/ms text refreshes at 2 Hz for readability; the bars follow
 * every sample. Levels: 1 = FPS, 2 = + frame time and graph, 3 = + temperatures.
 */
final class PerfOverlay extends View
{
    /**
     * Supplies frame times in microseconds. The returned count is read as the running number of
     * samples written, with the newest at index count - 1 modulo the array length. A negative
     * count makes all RING slots count as filled.
     */
    interface Source
    {
        int frameTimes(int[] out);
    }

    private static final int RING = 256;
    private static final int BARS = 90;

    private final Source source;
    /**
     * Filled by the Source; sample indexes it modulo RING, so it acts as a circular buffer.
     */
    private final int[] ring = new int[RING];
    /**
     * Newest sample sits at index BARS - 1, older ones to its left; only the last barCount entries
     * are current and drawn.
     */
    private final float[] bars = new float[BARS];
    private final float density;
    private int barCount;

    private int level;
    /**
     * Set by dock and never cleared. It switches to a full-width centered layout with no rounded
     * background and smaller base text sizes.
     */
    private boolean docked;
    private String fps = "--", ms = "--.-", temps = "";
    private float target = 16667F;       // frame budget in µs, text-rate stable
    private long nextText, nextTemps;

    // Graph width, computed at measure time.
    private float graphW;

    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint();
    private final RectF box = new RectF();

    private float dockScale = 1F;
    /**
     * Width limit used by onMeasure; it stays MAX_VALUE until docked, so an undocked overlay never
     * shrinks.
     */
    private int span = Integer.MAX_VALUE;
    private int dockedHeight;
    /**
     * Effective scale after onMeasure's shrink; pad and gap read it, so they follow the last
     * measure.
     */
    private float scale = 1F;

    PerfOverlay(Context context, Source source)
    {
        super(context);
        this.source = source;
        density = context.getResources().getDisplayMetrics().density;

        Typeface mono = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        text.setTypeface(mono);
        text.setColor(0xFFFFFFFF);
        text.setFontFeatureSettings("tnum");

        unit.setTypeface(mono);
        unit.setColor(0xFFAFB9D6);
        unit.setFontFeatureSettings("tnum");

        textScale(1F);

        fill.setColor(0xB30A0F22);
        line.setColor(0x66E2B455);
        line.setStrokeWidth(Math.max(1F, density));

        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Starts hidden, because level 0 means GONE.
        setLevel(0);
    }

    void setLevel(int newLevel)
    {
        // Clamps to 0..3, so any out-of-range value turns the overlay off or to full detail.
        level = Math.max(0, Math.min(3, newLevel));
        setVisibility(level == 0 ? GONE : VISIBLE);
        // Fresh stats immediately on each re-enable, not up to 2 s later
        nextTemps = nextText = 0;
        // Removing pending ticks before posting keeps a single 100 ms loop alive however often the
        // level changes.
        removeCallbacks(tick);
        if (level > 0) post(tick);
        requestLayout();
        invalidate();
    }

    int level()
    {
        return level;
    }

    /** Lay out across the given width and height, content centered. */
    void dock(float scale, int width, int height)
    {
        // Returns early when all values match, so repeated identical calls cause no relayout.
        if (docked && dockScale == scale && span == width && dockedHeight == height) return;
        docked = true;
        dockScale = scale;
        span = Math.max(0, width);
        dockedHeight = height;
        requestLayout();
        invalidate();
    }

    private void textScale(float s)
    {
        // Base sizes are in dp, multiplied by density and the given scale; docked text is slightly
        // smaller.
        text.setTextSize((docked ? 12 : 13) * density * s);
        unit.setTextSize((docked ? 9.5F : 10F) * density * s);
    }

    private float contentWidth()
    {
        return textWidth() + graphW;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            // Ends the loop if the level is 0 when this run fires.
            if (level <= 0) return;
            sample();
            invalidate();
            postDelayed(this, 100);   // resample every 100 ms
        }
    };

    private void sample()
    {
        int written = source.frameTimes(ring);
        // Examples: written 40 reads 40 samples; written 1000 reads the newest 256, slots 999 down
        // to 744 modulo 256; a negative count reads all 256 slots.
        int n = Math.min(written < 0 ? RING : written, RING);
        barCount = Math.min(n, BARS);

        // Copy the newest BARS samples once; the two sums just read subsets.
        float sum500 = 0, sum1 = 0;
        int count500 = 0, count1 = 0;
        for (int age = 0; age < n; age++)
        {
            int t = ring[Math.floorMod(written - 1 - age, RING)];
            if (age < BARS) bars[BARS - 1 - age] = t;
            // Each window adds samples newest first until its sum reaches the limit, including the
            // sample that crosses it. For example, 60 frames of 16667 µs reach 1,000,020 at the
            // 60th, giving round(1e6 × 60 / 1,000,020) = 60 FPS.
            if (sum1 < 1_000_000F) { sum1 += t; count1++; }
            if (sum500 < 500_000F) { sum500 += t; count500++; }
        }

        long now = SystemClock.uptimeMillis();
        if (now >= nextText)
        {
            // Throttles the text to 2 Hz while the bars update on every tick.
            nextText = now + 500;

            fps = count1 == 0 || sum1 <= 0 ? "--"
                    : String.valueOf(Math.round(1_000_000F * count1 / sum1));

            float average = count500 == 0 ? 0F : sum500 / count500;
            ms = count500 == 0 ? "--.-" : String.format(Locale.ROOT, "%.1f", average / 1000F);
            // The half-second average picks the budget: above 25 ms it uses 33333 µs, otherwise
            // 16667 µs.
            target = average > 25_000F ? 33_333F : 16_667F;
        }
        if (level >= 3 && now >= nextTemps)
        {
            nextTemps = now + 2000;
            int[] temp = Exalt.temperatures();
            // A negative reading is left out; the two spaces separate CPU and GPU only when both
            // are present.
            String cpu = temp[0] < 0 ? "" : "CPU " + temp[0] + "\u00b0";
            String gpu = temp[1] < 0 ? "" : (temp[0] < 0 ? "" : "  ") + "GPU " + temp[1] + "\u00b0";
            temps = cpu + gpu;
            // The temperature string's width feeds textWidth, so layout must run again.
            requestLayout();
        }
    }

    private float pad()
    {
        return 8F * density * scale;
    }

    private float gap()
    {
        return 10F * density * scale;
    }

    private float textWidth()
    {
        // Reserves room for the widest expected values ("000", "00.0") rather than the current
        // strings, so the layout does not shift as digits change; temps is measured as it is.
        float w = pad() * 2 + text.measureText("000") + unit.measureText(" FPS");

        if (level >= 2)
            w += gap() + text.measureText("00.0") + unit.measureText(" ms") + gap();

        if (level >= 3 && !temps.isEmpty())
            w += gap() + text.measureText(temps);

        return w;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        // Restarts from dockScale on each pass, so the shrink below does not compound across
        // measures.
        scale = dockScale;
        textScale(scale);
        float textWidth = textWidth();

        graphW = level >= 2 ? 135F * density * scale : 0;
        // First narrows the graph to the remaining space, but never below half its 135 dp width.
        // With span 300 px, text 250 px and density 1, the graph becomes max(67.5, 50) = 67.5.
        if (textWidth + graphW > span && level >= 2)
            graphW = Math.max(67.5F * density * scale, span - textWidth);

        if (textWidth + graphW > span)
        {
            // If still too wide, text and graph shrink together with 1% slack; continuing the
            // example, 0.99 × 300 / 317.5 ≈ 0.935.
            float shrink = 0.99F * span / (textWidth + graphW);
            scale *= shrink;
            textScale(scale);
            graphW *= shrink;
        }

        // Docked takes the full given box; undocked wraps the content at a fixed 26 dp height.
        if (docked)
            setMeasuredDimension(span, dockedHeight);
        else
            setMeasuredDimension((int) Math.ceil(contentWidth()), (int) Math.ceil(26F * density));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float h = getHeight();

        if (!docked)
        {
            float radius = 7F * density;
            box.set(0, 0, getWidth(), h);
            canvas.drawRoundRect(box, radius, radius, fill);
        }

        // Baseline that puts the midpoint between ascent and descent at half the view height.
        float base = h / 2F - (text.descent() + text.ascent()) / 2F;
        // Docked content is centered in the full width; undocked content starts at the left edge.
        float start = docked ? (getWidth() - contentWidth()) / 2F : 0F;
        float x = start + pad();

        x = value(canvas, fps, " FPS", x, base, fpsColor());

        if (level >= 2)
        {
            x = value(canvas, ms, " ms", x + gap(), base, 0xFFFFFFFF) + gap();

            // The graph is inset top and bottom by a fixed fraction of the height.
            float pad = h * (docked ? 0.18F : 0.15384616F), graphH = h - 2 * pad;
            graph(canvas, x, pad, graphW, graphH);
            x += graphW;
        }

        if (level >= 3 && !temps.isEmpty())
            canvas.drawText(temps, x + gap(), base, text);
    }

    /** number in the given color, unit dimmed; returns the x after the unit. */
    private float value(Canvas canvas, String number, String label, float x, float base, int color)
    {
        text.setColor(color);
        canvas.drawText(number, x, base, text);
        x += text.measureText(number);
        canvas.drawText(label, x, base, unit);
        x += unit.measureText(label);
        // Resets to white because the shared text paint draws the temperatures afterward.
        text.setColor(0xFFFFFFFF);
        return x;
    }

    private int fpsColor()
    {
        try
        {
            int v = Integer.parseInt(fps);
            // With a 60 FPS target, 58 and up is green, 45 (60 × 3 / 4) and up is amber, and lower
            // is red; with 30 the limits are 28 and 22 by integer division. The "--" placeholder
            // fails to parse and draws white.
            int targetFps = this.target > 25_000F ? 30 : 60;
            return v >= targetFps - 2 ? 0xFF8BE0A4
                    : v >= targetFps * 3 / 4 ? 0xFFE2B455 : 0xFFFF8A94;
        }
        catch (NumberFormatException e)
        {
            return 0xFFFFFFFF;
        }
    }

    /** Per-frame bars, oldest left, linear scale capped at 2× the frame budget. */
    private void graph(Canvas canvas, float x, float y, float gw, float gh)
    {
        // Times at or above twice the budget fill the full height, so the midline drawn at the end
        // marks the budget itself.
        float ceiling = target * 2F;
        float barW = gw / BARS;

        for (int i = BARS - barCount; i < BARS; i++)
        {
            float t = bars[i];
            float barH = gh * Math.min(1F, t / ceiling);
            // Red above 1.5× the budget, amber above the budget plus 4 ms, green otherwise; at the
            // 16667 µs budget these limits are 25000.5 µs and 20667 µs.
            bar.setColor(t > target * 1.5F ? 0xFFFF8A94
                    : t > target + 4000 ? 0xFFE2B455 : 0xFF8BE0A4);
            // The top is clamped so every drawn bar is at least one dp tall, and each bar leaves a
            // quarter-dp gap on its right.
            canvas.drawRect(x + i * barW, Math.min(y + gh - barH, y + gh - density),
                    x + (i + 1) * barW - 0.25F * density, y + gh, bar);
        }

        canvas.drawLine(x, y + gh / 2F, x + gw, y + gh / 2F, line);
    }
}
