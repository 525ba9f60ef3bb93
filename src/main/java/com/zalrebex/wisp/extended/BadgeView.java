/*
 * Builds a rounded count badge as a TextView sized in density-independent units, then adds itself
 * into the view of one tab of a TabLayout, with layout params that match that view's container
 * type. It starts hidden; show makes it visible and plays two animations one after the other, and
 * hide stops the animation and takes the badge out of the layout again.
 */
package com.zalrebex.wisp.extended;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** A red count badge at the top end of one tab of a TabLayout, hidden until shown. */
public class BadgeView extends TextView {

    public BadgeView(Context context, TabLayout tabLayout, int tabIndex) {
        super(context);
        // Sizes are scaled by screen density so the badge looks the same on every screen: at
        // density 2 the corner radius is 20px and the minimum size is 40px.
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#E53935"));
        background.setCornerRadius(10 * density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        // The minimum width equals the minimum height, and the corner radius is half of either, so
        // a single digit sits in a circle; longer text widens it into a pill with the side
        // padding.
        setMinWidth(Math.round(20 * density));
        setMinHeight(Math.round(20 * density));
        int padding = Math.round(5 * density);
        setPadding(padding, 0, padding, 0);
        setVisibility(View.GONE);
        // Attaching comes last, after the look is set; a tab index out of range gives a null tab,
        // and the badge is then never put on screen.
        attach(tabLayout.getTabAt(tabIndex));
    }

    /** Inside the tab's own view, at its top end; a tab with no view gets no badge on screen. */
    private void attach(TabLayout.Tab tab) {
        if (tab == null) {
            return;
        }
        // A custom view is used only if it is a ViewGroup that can hold the badge; otherwise the
        // tab's own view is the host.
        View host = tab.getCustomView() instanceof ViewGroup ? tab.getCustomView() : tab.view;
        // Each container type needs its own params to place the badge at the top end; a plain
        // ViewGroup gets wrap-content params with no placement, and a host that is not a ViewGroup
        // gets nothing.
        if (host instanceof FrameLayout) {
            ((ViewGroup) host).addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        } else if (host instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            ((ViewGroup) host).addView(this, params);
        } else if (host instanceof ViewGroup) {
            ((ViewGroup) host).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Shows the badge, playing the first animation and then the second. */
    public void show(Animation first, final Animation then) {
        setVisibility(View.VISIBLE);
        // The listener is set before the first animation starts, so the second one begins only
        // once the first has ended.
        first.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startAnimation(then);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(first);
    }

    public void hide() {
        clearAnimation();
        setVisibility(View.GONE);
    }
}
