package io.github.garreria.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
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

    /** Width over height of a cart's label. */
    private static final float LABEL_ASPECT = 1.25f;
    /** A cart's height over its width. */
    private static final float CART_HEIGHT = 0.95f;
    private static final int BODY = 0xFF2B2F3A, BODY_LIGHT = 0xFF3C4252, RIDGE = 0xFF1D2029, SLOT = 0xFF05070F;

    private final List<Card> cards = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private int selected;
    /** The shelf's position in cards, animated towards selected; between two cards while it turns. */
    private float position;
    /** 0 with the cart on the shelf, 1 once it is in the slot: it turns round, then goes down. */
    private float seat;
    private ValueAnimator turning, seating;
    /** Runs once when the cart is in; null when nothing waits for it. */
    private Runnable seated;

    /** The shelf, or null where it can't be shown; the picker then shows its name instead. */
    static CartStage create(Context context) {
        return new CartStage(context);
    }

    private CartStage(Context context) {
        super(context);
    }

    /** Width over height of a cart's label. */
    float labelAspect() {
        return LABEL_ASPECT;
    }

    /** Shows these carts; a cart whose key is unchanged keeps the art it has, and the new copy is freed. */
    void setCarts(List<Card> next, int selected) {
        List<Card> kept = new ArrayList<>();
        for (Card card : next) {
            Card old = null;
            for (Card shown : cards) if (shown.key.equals(card.key)) old = shown;
            if (old != null) {
                cards.remove(old);
                recycle(card);
            }
            kept.add(old != null ? old : card);
        }
        for (Card gone : cards) recycle(gone);
        cards.clear();
        cards.addAll(kept);
        this.selected = wrap(selected);
        position = this.selected;
        invalidate();
    }

    /** Turns the shelf to the selected cart. */
    void choose(int selected) {
        int n = cards.size();
        if (n == 0 || wrap(selected) == this.selected) return;
        this.selected = wrap(selected);
        // The shelf turns the short way round: from the last cart to the first is one step on.
        float step = this.selected - position;
        if (step > n / 2f) step -= n;
        if (step < -n / 2f) step += n;
        if (turning != null) turning.cancel();
        turning = ValueAnimator.ofFloat(position, position + step).setDuration(260);
        turning.addUpdateListener(animation -> {
            position = (Float) animation.getAnimatedValue();
            invalidate();
        });
        turning.start();
    }

    /** Puts the selected cart in, then runs seated once on the main thread. */
    void seat(Runnable seated) {
        this.seated = seated;
        animateSeat(1, 700);
    }

    /** Brings a seated cart back out. */
    void unseat() {
        seated = null;
        animateSeat(0, 300);
    }

    private void animateSeat(float to, long ms) {
        if (seating != null) seating.cancel();
        seating = ValueAnimator.ofFloat(seat, to).setDuration(ms);
        seating.addUpdateListener(animation -> {
            seat = (Float) animation.getAnimatedValue();
            invalidate();
        });
        seating.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Runnable then = to == 1 ? CartStage.this.seated : null;
                if (then == null) return;
                CartStage.this.seated = null;
                then.run();
            }
        });
        seating.start();
    }

    /** Frees the carts' bitmaps. */
    void release() {
        if (turning != null) turning.cancel();
        seated = null;
        if (seating != null) seating.cancel();
        for (Card card : cards) recycle(card);
        cards.clear();
        invalidate();
    }

    private static void recycle(Card card) {
        if (card.label != null) card.label.recycle();
        if (card.back != null) card.back.recycle();
    }

    private int wrap(int index) {
        int n = Math.max(1, cards.size());
        return (index % n + n) % n;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = cards.size();
        if (n == 0) return;
        float width = getWidth(), height = getHeight();
        float cart = Math.min(width * 0.44f, height * 0.78f / CART_HEIGHT);
        float centerX = width / 2, top = (height - cart * CART_HEIGHT) * 0.4f;
        float slot = top + cart * CART_HEIGHT + (height - top - cart * CART_HEIGHT) * 0.55f;

        // The neighbours first, the nearest last, and the selected cart over them all.
        for (int away = n / 2; away >= 1; away--) {
            for (int side : new int[] {-1, 1}) {
                if (side == 1 && away * 2 == n) continue;
                int index = ((Math.round(position) + side * away) % n + n) % n;
                float offset = offset(index, n);
                if (Math.abs(offset) > 1.6f) continue;
                float scale = 1 - 0.35f * Math.min(1, Math.abs(offset));
                float size = cart * scale;
                paint.setAlpha(Math.round(255 * (1 - 0.45f * Math.min(1, Math.abs(offset))) * (1 - seat)));
                drawCart(canvas, cards.get(index), centerX + offset * cart * 0.72f - size / 2,
                        top + (cart - size) * CART_HEIGHT / 2, size, 1, false);
            }
        }

        // The slot the selected cart goes into.
        paint.setAlpha(255);
        paint.setShader(null);
        paint.setColor(SLOT);
        rect.set(centerX - cart * 0.58f, slot - cart * 0.03f, centerX + cart * 0.58f, slot + cart * 0.05f);
        canvas.drawRoundRect(rect, cart * 0.03f, cart * 0.03f, paint);

        int index = ((Math.round(position)) % n + n) % n;
        float offset = offset(index, n);
        // Turning round takes the first 40% of the seating, going down the rest.
        float turn = Math.min(1, seat / 0.4f), down = Math.max(0, (seat - 0.4f) / 0.6f);
        canvas.save();
        canvas.clipRect(0, 0, width, slot);
        paint.setAlpha(255);
        drawCart(canvas, cards.get(index), centerX + offset * cart * 0.72f - cart / 2,
                top + down * (slot - top), cart, (float) Math.cos(Math.PI * turn), seat == 0 && offset == 0);
        canvas.restore();
    }

    /** Where a cart stands from the shelf's position, in carts, the short way round. */
    private float offset(int index, int n) {
        float offset = index - position;
        if (offset > n / 2f) offset -= n;
        if (offset < -n / 2f) offset += n;
        return offset;
    }

    /** One cart at left, top: its label, or its back when it is turned round (turn below 0). */
    private void drawCart(Canvas canvas, Card card, float left, float top, float size, float turn, boolean lit) {
        int alpha = paint.getAlpha();
        float height = size * CART_HEIGHT, radius = size * 0.06f;
        canvas.save();
        canvas.scale(turn, 1, left + size / 2, top);
        paint.setColor(BODY);
        paint.setShader(new LinearGradient(0, top, 0, top + height, BODY_LIGHT, BODY, Shader.TileMode.CLAMP));
        paint.setAlpha(alpha);
        rect.set(left, top, left + size, top + height);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);
        paint.setColor(RIDGE);
        paint.setAlpha(alpha);
        // The grip's ridges under the label.
        for (int i = 0; i < 3; i++) {
            float y = top + height * (0.88f + 0.035f * i);
            rect.set(left + size * 0.3f, y, left + size * 0.7f, y + size * 0.012f);
            canvas.drawRect(rect, paint);
        }
        float labelWidth = size * 0.86f;
        rect.set(left + size * 0.07f, top + size * 0.1f, left + size * 0.93f,
                top + size * 0.1f + labelWidth / LABEL_ASPECT);
        Bitmap art = turn >= 0 ? card.label : card.back;
        if (art != null && !art.isRecycled()) {
            if (turn < 0) rect.inset(0, (rect.height() - labelWidth * art.getHeight() / art.getWidth()) / 2);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha(alpha);
            canvas.drawBitmap(art, null, rect, paint);
        }
        if (lit) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2, size * 0.012f));
            paint.setColor(Glass.GOLD);
            rect.set(left, top, left + size, top + height);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.restore();
        paint.setAlpha(alpha);
    }
}
