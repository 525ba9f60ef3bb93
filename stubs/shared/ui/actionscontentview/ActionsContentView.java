/*
 * Stand-in for shared.ui.actionscontentview.ActionsContentView, an outside view library (kept under its
 * obfuscated member names), which cannot be had here: no registry serves it. A small working replacement:
 * a view with two children from its layout, the actions (menu) pane first and the content pane second
 * (give the content a background, as it lies over the actions). The content slides right to show the
 * actions pane and back, through toggleActions() or a horizontal swipe; a tap on the strip of content
 * left showing slides it back. The listener hears every move.
 */
package shared.ui.actionscontentview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ActionsContentView extends ViewGroup {

    /** Hears the content pane move. */
    public interface b {
        /** The content came to rest: shown (true), or slid aside to show the actions (false). */
        void a(ActionsContentView view, boolean contentShown);

        /** The content started (true) or stopped (false) moving. */
        void b(ActionsContentView view, boolean inAction);

        /** The content moved: how much of the actions pane shows now and before, from 0 to 1. */
        void a(ActionsContentView view, float offset, float oldOffset);
    }

    /** Says whether the content pane's own views get touches. */
    public static class ContentController {
        private boolean ignoreTouches;

        /** When true, touches on the content go to this view (swipe, or tap to close), not to its views. */
        public void a(boolean ignoreTouches) {
            this.ignoreTouches = ignoreTouches;
        }
    }

    private static final int ANIMATION_MS = 250;
    private static final int CONTENT_LEFT_SHOWING_DP = 56;

    private final ContentController contentController = new ContentController();
    private final int touchSlop;
    private final int contentLeftShowing;
    private b listener;
    private boolean actionsShown;
    private boolean inAction;
    private boolean swipingEnabled = true;
    private View[] touchDisabledViews = new View[0];
    private int offset;
    private ValueAnimator animator;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;
    private boolean downOnDisabledView;

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        contentLeftShowing = Math.round(CONTENT_LEFT_SHOWING_DP * getResources().getDisplayMetrics().density);
    }

    public void setOnActionsContentListener(b listener) {
        this.listener = listener;
    }

    public ContentController getContentController() {
        return contentController;
    }

    public boolean isActionsShown() {
        return actionsShown;
    }

    public void toggleActions() {
        moveTo(!actionsShown);
    }

    public void setSwipingEnabled(boolean enabled) {
        swipingEnabled = enabled;
    }

    /** Touches that start on either view are left to it and never start a swipe. */
    public void setTouchDisabledView(View first, View second) {
        touchDisabledViews = new View[] {first, second};
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() != 2) {
            throw new IllegalStateException("needs two children: the actions pane, then the content");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(actionsWidth(), MeasureSpec.EXACTLY), exactHeight);
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (animator == null && !dragging) {
            offset = actionsShown ? actionsWidth() : 0;
        }
        int height = bottom - top;
        getChildAt(0).layout(0, 0, actionsWidth(), height);
        getChildAt(1).layout(offset, 0, offset + (right - left), height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                // While the content ignores touches, or is slid aside, its touches are this view's.
                return !downOnDisabledView && downX >= offset && (contentController.ignoreTouches || actionsShown);
            case MotionEvent.ACTION_MOVE:
                return startDragging(event);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startDragging(event)) {
                    setOffset(offset + Math.round(event.getX() - lastX));
                    lastX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                if (dragging) {
                    dragging = false;
                    moveTo(up ? offset > actionsWidth() / 2 : actionsShown);
                } else if (up && actionsShown && event.getX() >= offset) {
                    moveTo(false);
                }
                return true;
            default:
                return true;
        }
    }

    private void touchDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        lastX = downX;
        dragging = false;
        downOnDisabledView = isOnTouchDisabledView(event);
    }

    /** True once the touch is a horizontal swipe that this view follows. */
    private boolean startDragging(MotionEvent event) {
        if (dragging) {
            return true;
        }
        float dx = event.getX() - downX;
        boolean horizontal = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY);
        if (!swipingEnabled || downOnDisabledView || !horizontal) {
            return false;
        }
        dragging = true;
        lastX = event.getX();
        stopAnimation();
        setInAction(true);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private boolean isOnTouchDisabledView(MotionEvent event) {
        int[] mine = new int[2];
        int[] theirs = new int[2];
        getLocationInWindow(mine);
        for (View view : touchDisabledViews) {
            if (view == null || !view.isShown()) {
                continue;
            }
            view.getLocationInWindow(theirs);
            float x = event.getX() + mine[0] - theirs[0];
            float y = event.getY() + mine[1] - theirs[1];
            if (x >= 0 && x < view.getWidth() && y >= 0 && y < view.getHeight()) {
                return true;
            }
        }
        return false;
    }

    private int actionsWidth() {
        return Math.max(0, getMeasuredWidth() - contentLeftShowing);
    }

    private void moveTo(boolean showActions) {
        stopAnimation();
        actionsShown = showActions;
        setInAction(true);
        int target = showActions ? actionsWidth() : 0;
        if (getWidth() == 0 || offset == target) {
            setOffset(target);
            settle();
            return;
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation == animator) {
                    animator = null;
                    settle();
                }
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    private void settle() {
        setInAction(false);
        if (listener != null) {
            listener.a(this, !actionsShown);
        }
    }

    private void setInAction(boolean moving) {
        if (inAction != moving) {
            inAction = moving;
            if (listener != null) {
                listener.b(this, moving);
            }
        }
    }

    private void setOffset(int newOffset) {
        int width = actionsWidth();
        newOffset = Math.max(0, Math.min(width, newOffset));
        int oldOffset = offset;
        if (newOffset == oldOffset) {
            return;
        }
        offset = newOffset;
        getChildAt(1).offsetLeftAndRight(newOffset - oldOffset);
        invalidate();
        if (listener != null && width > 0) {
            listener.a(this, newOffset / (float) width, oldOffset / (float) width);
        }
    }
}
