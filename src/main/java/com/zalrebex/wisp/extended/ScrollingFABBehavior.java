package com.zalrebex.wisp.extended;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/** Slides the floating action button out while a list scrolls down and back in when it scrolls up. */
public class ScrollingFABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int axes, int type) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        animateFab(child, dyConsumed);
    }

    /**
     * dy > 0 (content scrolled down) slides the button below the screen's edge, dy < 0 brings it
     * back; 0 leaves it. The button stays VISIBLE, so it keeps getting the scroll callbacks.
     */
    public static void animateFab(FloatingActionButton fab, int dy) {
        if (dy > 0) {
            int margin = 0;
            if (fab.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                margin = ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin;
            }
            fab.animate().translationY(fab.getHeight() + margin).setInterpolator(new AccelerateInterpolator(2)).start();
        } else if (dy < 0) {
            fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
        }
    }
}
