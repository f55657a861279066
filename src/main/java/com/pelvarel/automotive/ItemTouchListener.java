/*
 * Subclasses supply onVerticalSwipe and onTap. onTouch records the down point in screen
 * coordinates and classifies the gesture only at the up event, using the system touch slop as its
 * threshold. Every event is consumed, so the view's own click or long-press handling never sees
 * these touches.
 */
package com.pelvarel.automotive;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns touches on the car screen into taps and vertical swipes. A tap's direction is the third of
 * the screen it lands in, so the side cards and buttons read as left and right wherever they sit.
 */
public abstract class ItemTouchListener implements View.OnTouchListener {

    public enum TapDirection {
        center,
        left,
        right
    }

    public enum SwipeDirection {
        up,
        down
    }

    /**
     * Raw screen coordinates taken at ACTION_DOWN; every gesture is measured from this point.
     */
    private float downX;
    private float downY;

    public abstract void onVerticalSwipe(SwipeDirection swipeDirection);

    public abstract void onTap(TapDirection tapDirection);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // Returning true for the down event is what makes the later ACTION_UP reach this
                // listener.
                return true;

            case MotionEvent.ACTION_UP:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                // A swipe needs vertical travel beyond the slop that is also larger than the
                // horizontal travel. For example, with a slop of 24, dx 10 and dy -60 is an up
                // swipe.
                if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) {
                    onVerticalSwipe(dy < 0 ? SwipeDirection.up : SwipeDirection.down);
                } else if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                    // Reached only when both moves are within the slop, so a mostly horizontal
                    // drag beyond the slop fires nothing.
                    int width = view.getRootView().getWidth();
                    float x = event.getRawX();
                    // Raw x is compared with the root view's width. With a width of 1200, x below
                    // 400 is left, 800 or more is right, and anything else is center.
                    onTap(x < width / 3f ? TapDirection.left : x >= width * 2 / 3f ? TapDirection.right : TapDirection.center);
                }
                return true;

            // Move and cancel events are consumed as well; a cancelled gesture fires nothing
            // because only ACTION_UP classifies.
            default:
                return true;
        }
    }
}
