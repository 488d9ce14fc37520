package io.github.garreria.android;

import android.view.MotionEvent;

/**
 * Recognises a horizontal swipe that starts at the left or right edge and runs
 * the given action once it has travelled far enough.
 */
final class EdgeSwipe {
    private final float edge;
    private final float travel;
    private final Runnable fire;

    private boolean tracking;
    private boolean fired;
    /** The direction of travel: +1 from the left edge, -1 from the right edge. */
    private int side;
    private float startX;
    private float startY;

    EdgeSwipe(float density, Runnable fire) {
        // At density 2.75, edge is 66 px and travel is 176 px.
        this.edge = 24 * density;
        this.travel = 64 * density;
        this.fire = fire;
    }

    /** True while this handler continues a gesture the controls must not see. */
    boolean onTouch(MotionEvent event, int width) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fired = false;
                tracking = false;
                // When both edges are within reach (width under twice edge), the left edge wins.
                if (event.getX() <= edge || event.getX() >= width - edge) {
                    tracking = true;
                    startX = event.getX();
                    startY = event.getY();
                    side = event.getX() <= edge ? 1 : -1;
                }
                return tracking;
            case MotionEvent.ACTION_MOVE:
                // Fires at most once per gesture.
                if (tracking && !fired && travelled(event)) {
                    fired = true;
                    fire.run();
                }
                return tracking;
            case MotionEvent.ACTION_UP: {
                // The up event of a tracked gesture is consumed as well. An up before travel is
                // reached does not fire.
                boolean consumed = tracking;
                tracking = false;
                return consumed;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled edge swipe fires only if its last position had already travelled far
                // enough, as a move there would have.
                boolean consumed = tracking;
                if (tracking && !fired && travelled(event)) {
                    fired = true;
                    fire.run();
                }
                tracking = false;
                return consumed;
            }
        }
        return tracking;
    }

    /** Whether the gesture has travelled far enough, and more sideways than vertically. */
    private boolean travelled(MotionEvent event) {
        // Multiplying by side makes travel toward the opposite edge positive from either edge.
        float horizontal = (event.getX() - startX) * side;
        float vertical = Math.abs(event.getY() - startY);
        return horizontal >= travel && horizontal > vertical;
    }
}
