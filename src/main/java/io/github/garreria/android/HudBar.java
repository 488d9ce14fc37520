package io.github.garreria.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

/**
 * The top strip: the time on the left, battery and network on the right. It
 * draws everything itself with its own Paints.
 */
final class HudBar extends View {
  /**
   * OTHER is drawn the same way as WIRED.
   */
  private enum Network { NONE, WIFI, CELLULAR, WIRED, OTHER }

  static final float HEIGHT_DP = 22;

  private final float dp;
  private final float textSp;
  private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

  /** Solid shapes: the battery level, its nub, the bolt and the Wi-Fi dot. */
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** The dark outline drawn behind the charging bolt. */
  private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final ConnectivityManager connectivity;

  private String time = "";
  private String percent = "";
  /**
   * -1 means no reading; a negative level hides both the percent and the battery icon.
   */
  private int battery = -1;
  private boolean charging;
  private Network network = Network.NONE;
  /**
   * Stays -1 unless the network is Wi-Fi; otherwise 0 to 3 arcs are lit.
   */
  private int wifiBars = -1;
  /** Pixels per design dp at the current scale. */
  private float unit;

  HudBar(Context context) {
    super(context);
    dp = context.getResources().getDisplayMetrics().density;
    connectivity = context.getSystemService(ConnectivityManager.class);
    unit = dp;
    // Text follows the user's font scale through scaledDensity, so it is not tied to dp.
    textSp = 12 * context.getResources().getDisplayMetrics().scaledDensity;

    text.setColor(0xF2FFFFFF);
    text.setTextSize(textSp);
    text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

    line.setStyle(Paint.Style.STROKE);
    line.setColor(0xF2FFFFFF);
    line.setStrokeWidth(1.2f * dp);
    line.setStrokeCap(Paint.Cap.ROUND);

    fill.setColor(0xF2FFFFFF);
    edge.setStyle(Paint.Style.STROKE);
    edge.setColor(0xFF000000);
    edge.setStrokeWidth(1.6f * dp);
    edge.setStrokeJoin(Paint.Join.ROUND);

    setBackgroundColor(0x8C000000);
    setContentDescription("Time, network and battery");
  }

  /** Grow the bar and everything in it; scales below 1 count as 1. */
  void setScale(float scale) {
    // Returns early when the size is unchanged, which saves a relayout; scales 0.5 and 1 both give
    // unit == dp.
    float grown = dp * Math.max(1, scale);
    if (grown == unit) return;
    unit = grown;
    // Text grows from textSp by the same factor, so the user's font scale is kept.
    text.setTextSize(textSp * Math.max(1, scale));
    line.setStrokeWidth(1.2f * unit);
    edge.setStrokeWidth(1.6f * unit);
    requestLayout();
    invalidate();
  }

  float scale() {
    return unit / dp;
  }

  /** The bar's height at the current size. */
  int barHeight() {
    // Rounded to whole pixels: density 2.75 at scale 1 gives 22 × 2.75 = 60.5, so 61.
    return Math.round(HEIGHT_DP * unit);
  }

  /**
   * The width the clock takes, and the width everything to the right of it
   * takes. The right side is measured the way {@link #onDraw} lays it out.
   */
  float leftSide() {
    // Measured with a sample of the widest clock text.
    return 10 * unit + text.measureText("00:00 PM") + 8 * unit;
  }

  /**
   * Keep these terms in step with onDraw: 67 design dp of fixed widths plus the widest percent
   * text.
   */
  float rightSide() {
    return 10 * unit // end padding
        + text.measureText("100%") + 5 * unit // percent + gap
        + 20 * unit + 10 * unit + 14 * unit + 8 * unit; // battery + gap + network + gap
  }

  /**
   * Takes the clock and battery from the caller and reads the network again
   * on every call.
   */
  void update(String time, int battery, boolean charging) {
    this.time = time;
    this.battery = battery;
    this.charging = charging;
    // A negative level leaves percent empty, and onDraw uses that to skip the percent and the
    // battery.
    percent = battery >= 0 ? battery + "%" : "";
    readNetwork();
    invalidate();
  }

  /**
   * Resets to NONE first, so every early return and every failure shows no network.
   */
  private void readNetwork() {
    network = Network.NONE;
    wifiBars = -1;
    if (connectivity == null) return;
    try {
      android.net.Network active = connectivity.getActiveNetwork();
      NetworkCapabilities caps = connectivity.getNetworkCapabilities(active);
      if (caps == null) return;
      // Wi-Fi is tested first, so a network with several transports shows as Wi-Fi.
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        network = Network.WIFI;
        // Thresholds in dBm: -55 gives 3 arcs, -65 gives 2, -75 gives 1 and -85 gives 0.
        int dbm = caps.getSignalStrength();
        // No reading counts as full strength.
        wifiBars = dbm == Integer.MIN_VALUE ? 3 : (dbm >= -60) ? 3 : (dbm >= -70) ? 2 : (dbm >= -80) ? 1 : 0;
      } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        network = Network.CELLULAR;
      } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        network = Network.WIRED;
      } else {
        network = Network.OTHER;
      }
    } catch (SecurityException ignored) {
      // Without permission to read the network, show none rather than crash.
      network = Network.NONE;
    }
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // Takes whatever width it is offered, but always its own height.
    setMeasuredDimension(MeasureSpec.getSize(widthSpec), barHeight());
  }

  /**
   * The clock sits at the left padding; percent, battery and network follow from right to left,
   * each moving x leftwards.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    float centre = getHeight() / 2f;
    float u = unit;
    float pad = 10 * u;
    // Baseline that centres the text vertically.
    float baseline = centre - (text.descent() + text.ascent()) / 2;

    canvas.drawText(time, pad, baseline, text);

    float x = getWidth() - pad;
    if (!percent.isEmpty()) {
      x -= text.measureText(percent);
      canvas.drawText(percent, x, baseline, text);
      x -= 5 * u;
      // drawBattery returns its left edge, and the padding becomes the gap before the network
      // icon.
      x = drawBattery(canvas, x, centre) - pad;
    }
    // Also drawn when there is no battery reading, in that case at the right padding.
    drawNetwork(canvas, x, centre);
  }

  /** A 20x10 design-dp battery with a 2-dp nub; returns its left edge. */
  private float drawBattery(Canvas c, float right, float centre) {
    float u = unit;
    float width = 20 * u;
    float height = 10 * u;
    float nub = 2 * u;
    RectF box = new RectF(right - width, centre - height / 2, right - nub, centre + height / 2);
    c.drawRoundRect(box, 2 * u, 2 * u, line);
    c.drawRect(right - nub, centre - height / 5, right, centre + height / 5, fill);

    // The fill follows the level and turns red at 15% or less when not charging.
    float padding = 2 * u;
    // Clamped to 0..100, so a level of 150 fills the box.
    float level = Math.max(0, Math.min(100, battery)) / 100f;
    // fill is shared with the nub, the bolt and the Wi-Fi dot, so the red is undone right after
    // use.
    int saved = fill.getColor();
    if (battery >= 0 && battery <= 15 && !charging) fill.setColor(0xFFFF6B6B);
    c.drawRect(box.left + padding, box.top + padding,
        box.left + padding + (box.width() - padding * 2) * level, box.bottom - padding, fill);
    fill.setColor(saved);

    if (charging) {
      Path bolt = new Path();
      // The bolt reaches 2 dp past the box at the top and the bottom.
      float cx = box.centerX(), t = box.top - 2 * u, b = box.bottom + 2 * u;
      bolt.moveTo(cx + 1.5f * u, t);
      bolt.lineTo(cx - 3 * u, centre + 0.5f * u);
      bolt.lineTo(cx, centre + 0.5f * u);
      bolt.lineTo(cx - 1.5f * u, b);
      bolt.lineTo(cx + 3 * u, centre - 0.5f * u);
      bolt.lineTo(cx, centre - 0.5f * u);
      bolt.close();
      // The edge is drawn first so the bolt keeps a dark contour.
      c.drawPath(bolt, edge);
      c.drawPath(bolt, fill);
    }
    return right - width;
  }

  private void drawNetwork(Canvas c, float right, float centre) {
    float u = unit;
    float size = 14 * u;
    RectF box = new RectF(right - size, centre - size / 2, right, centre + size / 2);
    // All arcs share this centre, 1 dp above the box bottom.
    float cx = box.left + size / 2, cy = box.bottom - 1 * u;
    switch (network) {
      case NONE: {
        // Faded Wi-Fi arcs with a slash through them.
        line.setAlpha(110);
        // line is shared with the battery outline, so its alpha goes back to 242, its colour's
        // alpha, after the arcs.
        for (int bar = 1; bar <= 3; ++bar) {
          float r = 4 * bar * u;
          // A 90° sweep from 225° is the upper quarter; the radii are 4, 8 and 12 dp.
          c.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 225, 90, false, line);
        }
        line.setAlpha(242);
        c.drawLine(box.left + 1 * u, box.top + 1 * u, right - 1 * u, box.bottom - 1 * u, line);
        break;
      }
      case WIFI: {
        c.drawCircle(cx, cy - 0.5f * u, 1.4f * u, fill);
        for (int bar = 1; bar <= 3; ++bar) {
          float r = 4 * bar * u;
          // Arcs up to wifiBars are solid and the rest faint; 0 bars leaves all three faint.
          line.setAlpha(bar <= wifiBars ? 242 : 80);
          c.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 225, 90, false, line);
        }
        line.setAlpha(242);
        break;
      }
      case CELLULAR: {
        // Four bars 2.4 dp wide, one every 3.6 dp, rising from 2.8 to 11.2 dp tall; the last ends
        // at 13.2 dp, inside the 14-dp box.
        for (int bar = 0; bar < 4; ++bar) {
          float bw = 2.4f * u;
          float h = (2.8f * (bar + 1)) * u;
          float lx = box.left + (3.6f * bar) * u;
          c.drawRect(lx, cy - h, lx + bw, cy, fill);
        }
        break;
      }
      case WIRED:
      case OTHER: {
        // Two pads joined by a cable.
        float prong = 4 * u;
        // Each pad is 6.4 dp wide and 8 dp tall, centred on the bar.
        float top = centre - prong, bottom = centre + prong;
        float padWidth = 1.6f * prong;
        float leftEnd = box.left + padWidth;
        float rightStart = right - padWidth;
        c.drawRect(box.left, top, leftEnd, bottom, line);
        c.drawRect(rightStart, top, right, bottom, line);
        c.drawLine(leftEnd, centre, rightStart, centre, line);
        break;
      }
      default:
        break;
    }
  }
}
