/*
 * Draws one icon chosen by Kind as line strokes that scale to whatever bounds the drawable gets.
 * draw takes the largest centred square, strokes a diamond frame inside it (skipped for CLOSE),
 * then maps a 24 by 24 design grid onto the middle of that square, and shape strokes the chosen
 * icon in grid units. Small helpers build polylines, arrows, a base tray and a circular arrow, so
 * each kind's case stays short. setAlpha and setColorFilter apply to both paints, so the frame and
 * the icon change together.
 */
package io.github.garreria.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Monochrome action glyphs drawn as strokes on a 24-unit grid, framed by a
 * diamond outline (except for CLOSE).
 */
final class Glyph extends Drawable {
    enum Kind {
        APPLY, RESUME, QUICK_SAVE, QUICK_LOAD, SLOT_SAVE, SLOT_LOAD, EXPORT, IMPORT,
        MODS, GPU, SETTINGS, LOG, UPDATE, RESTART, SETUP, SWITCH, QUIT, CLOSE
    }

    private final Kind kind;
    /**
     * line strokes the icon in grid units with round caps and joins; outline strokes the diamond
     * in pixels, its width set on each draw.
     */
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);

    Glyph(Kind kind, int color, int border) {
        this.kind = kind;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setColor(color);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeJoin(Paint.Join.ROUND);
        outline.setColor(border);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bounds = new RectF(getBounds());
        float side = Math.min(bounds.width(), bounds.height());
        float half = side / 2f;
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        // Outline width is one grid unit of the square: side 48 gives 2 px, and any side under 24
        // px is held at 1 px.
        outline.setStrokeWidth(Math.max(1f, side / 24f));
        Path diamond = new Path();
        // The diamond's corners are pulled 1 px in from the square's edges, keeping them off the
        // bounds edge.
        diamond.moveTo(cx, cy - half + 1f);
        diamond.lineTo(cx + half - 1f, cy);
        diamond.lineTo(cx, cy + half - 1f);
        diamond.lineTo(cx - half + 1f, cy);
        diamond.close();
        if (kind != Kind.CLOSE) {
            canvas.drawPath(diamond, outline);
        }
        // Maps the grid onto 60% of the square (55% for CLOSE, which has no frame) and centres it:
        // side 48 gives scale 48 * 0.6 / 24 = 1.2, so the grid spans 28.8 px and starts 14.4 px
        // left of and above the centre.
        float scale = side * (kind == Kind.CLOSE ? 0.55f : 0.6f) / 24f;
        // save and restore keep the translate and scale from affecting anything drawn later on the
        // same canvas.
        canvas.save();
        canvas.translate(cx - 12f * scale, cy - 12f * scale);
        canvas.scale(scale, scale);
        // Set after canvas.scale, so 1.7 is in grid units; at scale 1.2 the stroke renders about 2
        // px wide.
        line.setStrokeWidth(1.7f);
        shape(canvas);
        canvas.restore();
    }

    private void stroke(Canvas canvas, Path path) {
        canvas.drawPath(path, line);
    }

    /**
     * Reads x,y pairs: the first pair moves and each later pair adds a line, so it needs an even
     * count of at least two values; callers close the path themselves when they need a closed
     * outline.
     */
    private Path path(float... pairs) {
        Path path = new Path();
        path.moveTo(pairs[0], pairs[1]);
        for (int i = 2; i < pairs.length; i += 2) {
            path.lineTo(pairs[i], pairs[i + 1]);
        }
        return path;
    }

    private void arrow(Canvas canvas, float x, float from, float to) {
        // The head's wings sit 4 units back from the tip, away from the direction of travel;
        // arrow(12, 4, 14) points down, giving a shaft from y 4 to 14 and wings (8, 10) and (16,
        // 10) meeting at (12, 14).
        float dir = to > from ? -1f : 1f;
        stroke(canvas, path(x, from, x, to));
        stroke(canvas, path(x - 4f, to + dir * 4f, x, to, x + 4f, to + dir * 4f));
    }

    private void tray(Canvas canvas) {
        // Open-topped U from y 15 to 20 across x 4 to 20, sitting just below the quick save and
        // load arrows, which end or start at y 14.
        stroke(canvas, path(4, 15, 4, 20, 20, 20, 20, 15));
    }

    /**
     * Angles run in degrees clockwise from three o'clock, so both variants leave a 60 degree gap
     * at the top; the chevron sits at the gap's right end when clockwise and at its left end
     * otherwise.
     */
    private void circleArrow(Canvas canvas, boolean clockwise) {
        canvas.drawArc(new RectF(4f, 4f, 20f, 20f),
                clockwise ? -60f : 240f, clockwise ? 300f : -300f, false, line);
        if (clockwise) {
            stroke(canvas, path(14.5f, 1.5f, 19.2f, 5f, 14.2f, 7.4f));
        } else {
            stroke(canvas, path(9.5f, 1.5f, 4.8f, 5f, 9.8f, 7.4f));
        }
    }

    /**
     * Coordinates here are on the 24-unit grid that draw has set up, so colour, alpha and filter
     * come only from the line paint.
     */
    private void shape(Canvas canvas) {
        switch (kind) {
            case APPLY:
                circleArrow(canvas, true);
                // Check mark inside the clockwise circular arrow.
                stroke(canvas, path(9, 12.2f, 11.2f, 14.4f, 15.2f, 9.6f));
                break;
            case RESUME: {
                Path play = path(8, 5, 18, 12, 8, 19);
                play.close();
                stroke(canvas, play);
                break;
            }
            case QUICK_SAVE:
                // Save runs its arrow down toward the tray and load runs it up out of it.
                arrow(canvas, 12, 4, 14);
                tray(canvas);
                break;
            case QUICK_LOAD:
                arrow(canvas, 12, 14, 4);
                tray(canvas);
                break;
            case SLOT_SAVE:
            case SLOT_LOAD: {
                // Rectangle with a vertical line at x 8; the arrow beside it points down for
                // SLOT_SAVE and up for SLOT_LOAD.
                Path frame = path(5, 4, 19, 4, 19, 20, 5, 20);
                frame.close();
                stroke(canvas, frame);
                stroke(canvas, path(8, 4, 8, 20));
                if (kind == Kind.SLOT_SAVE) {
                    arrow(canvas, 13.5f, 7.5f, 16.5f);
                } else {
                    arrow(canvas, 13.5f, 16.5f, 7.5f);
                }
                break;
            }
            case EXPORT:
                // Box outline with a gap in its top edge between x 9 and 15 for the shaft; export
                // points up out through the gap, import points down into the box.
                stroke(canvas, path(9, 8, 4, 8, 4, 20, 20, 20, 20, 8, 15, 8));
                arrow(canvas, 12, 15, 3.5f);
                break;
            case IMPORT:
                stroke(canvas, path(9, 8, 4, 8, 4, 20, 20, 20, 20, 8, 15, 8));
                arrow(canvas, 12, 3.5f, 15);
                break;
            case MODS:
                for (int i = 0; i < 3; i++) {
                    // Three rhombi centred at y 6, 11 and 16, each 16 wide and 7 tall, so
                    // neighbours overlap by 2 units.
                    float y = 6f + i * 5f;
                    stroke(canvas, path(12, y - 3.5f, 20, y, 12, y + 3.5f, 4, y, 12, y - 3.5f));
                }
                break;
            case GPU:
                // Square body with three pins per side at 9.5, 12 and 14.5, each reaching from the
                // body edge out to 3.5 or 20.5.
                canvas.drawRoundRect(new RectF(7, 7, 17, 17), 1.5f, 1.5f, line);
                for (int i = 0; i < 3; i++) {
                    float p = 9.5f + i * 2.5f;
                    stroke(canvas, path(p, 3.5f, p, 7));
                    stroke(canvas, path(p, 17, p, 20.5f));
                    stroke(canvas, path(3.5f, p, 7, p));
                    stroke(canvas, path(17, p, 20.5f, p));
                }
                break;
            case SETTINGS:
                canvas.drawCircle(12, 12, 3.2f, line);
                // Eight teeth at 45 degree steps, each a radial segment from the outer ring at
                // radius 6.2 out to radius 9.
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4d;
                    float cosA = (float) Math.cos(angle);
                    float sinA = (float) Math.sin(angle);
                    stroke(canvas, path(12 + 6.2f * cosA, 12 + 6.2f * sinA,
                            12 + 9f * cosA, 12 + 9f * sinA));
                }
                canvas.drawCircle(12, 12, 6.2f, line);
                break;
            case LOG: {
                // Page outline with its top-right corner cut, plus the fold line and three text
                // lines.
                Path page = path(6, 3.5f, 14.5f, 3.5f, 18.5f, 7.5f, 18.5f, 20.5f, 6, 20.5f);
                page.close();
                stroke(canvas, page);
                stroke(canvas, path(14.5f, 3.5f, 14.5f, 7.5f, 18.5f, 7.5f));
                stroke(canvas, path(9, 12, 15.5f, 12));
                stroke(canvas, path(9, 15, 15.5f, 15));
                stroke(canvas, path(9, 18, 13, 18));
                break;
            }
            case UPDATE:
                canvas.drawCircle(12, 12, 8.5f, line);
                arrow(canvas, 12, 7, 16.5f);
                break;
            case RESTART:
                circleArrow(canvas, false);
                break;
            case SETUP:
                stroke(canvas, path(3.5f, 11.5f, 12, 4, 20.5f, 11.5f));
                stroke(canvas, path(6, 10, 6, 20, 18, 20, 18, 10));
                stroke(canvas, path(10, 20, 10, 14.5f, 14, 14.5f, 14, 20));
                break;
            case SWITCH:
                stroke(canvas, path(9, 3.5f, 19.5f, 3.5f, 19.5f, 15, 17, 15));
                stroke(canvas, path(4.5f, 8.5f, 15, 8.5f, 15, 20.5f, 4.5f, 20.5f, 4.5f, 8.5f));
                stroke(canvas, path(7, 12, 12.5f, 12, 12.5f, 17, 7, 17, 7, 12));
                break;
            case QUIT:
                // Starting at -50 and sweeping 280 degrees leaves an 80 degree opening at the top,
                // through which the vertical bar is drawn.
                canvas.drawArc(new RectF(4.5f, 4.5f, 19.5f, 19.5f), -50f, 280f, false, line);
                stroke(canvas, path(12, 3, 12, 11.5f));
                break;
            case CLOSE:
                // Two crossing diagonals; draw skips the diamond and uses the smaller scale for
                // this kind.
                stroke(canvas, path(5, 5, 19, 19));
                stroke(canvas, path(19, 5, 5, 19));
                break;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        line.setAlpha(alpha);
        outline.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        line.setColorFilter(filter);
        outline.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means no intrinsic size, so the glyph takes whatever bounds its host sets and scales
        // to them.
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }
}
