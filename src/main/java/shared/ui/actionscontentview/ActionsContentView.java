package shared.ui.actionscontentview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A side pane under a sliding content view: the first child is the actions pane, the second the content.
 * The content slides aside (by a button or a horizontal swipe) to show the actions pane, and back.
 */
public class ActionsContentView extends ViewGroup {

    /**
     * Told when the content is shown or slid aside, when a slide starts or ends, and of each offset.
     */
    public interface b {
        void a(ActionsContentView view, boolean contentShown);

        void b(ActionsContentView view, boolean inAction);

        void a(ActionsContentView view, float offset, float oldOffset);
    }

    /**
     * The content side: while it ignores touches, a touch on it only slides the content back.
     */
    public class ContentController {
        private boolean ignoreTouch;

        public void a(boolean ignoreTouch) {
            this.ignoreTouch = ignoreTouch;
        }
    }

    private static final float ACTIONS_WIDTH_PART = 0.8f;

    private final ContentController contentController = new ContentController();
    private final int touchSlop;
    private b listener;
    private boolean swipingEnabled = true;
    private View[] touchDisabledViews = new View[0];
    private float offset;
    private float downX;
    private float downY;
    private float downOffset;
    private boolean dragging;
    private boolean trackingTouch;

    public ActionsContentView(Context context) {
        this(context, null);
    }

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnActionsContentListener(b listener) {
        this.listener = listener;
    }

    public ContentController getContentController() {
        return contentController;
    }

    public boolean isActionsShown() {
        return offset > 0;
    }

    public void toggleActions() {
        if (isActionsShown()) {
            setOffset(0);
        } else {
            setOffset(getActionsWidth());
        }
        notifyStateChanged();
    }

    public void setSwipingEnabled(boolean enabled) {
        swipingEnabled = enabled;
    }

    /**
     * Swipes that start on one of these views stay with them (their own scrolling) and do not slide the content.
     */
    public void setTouchDisabledView(View... views) {
        touchDisabledViews = views;
    }

    private int getActionsWidth() {
        return (int) (getWidth() * ACTIONS_WIDTH_PART);
    }

    private void setOffset(float newOffset) {
        float old = offset;
        offset = Math.max(0, Math.min(newOffset, getActionsWidth()));
        requestLayout();
        if (listener != null && old != offset) {
            listener.a(this, offset, old);
        }
    }

    private void notifyStateChanged() {
        if (listener != null) {
            listener.a(this, !isActionsShown());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int actionsWidth = (int) (width * ACTIONS_WIDTH_PART);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = i == 0 ? actionsWidth : width;
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        if (getChildCount() > 0) {
            View actions = getChildAt(0);
            actions.layout(0, 0, actions.getMeasuredWidth(), height);
        }
        if (getChildCount() > 1) {
            View content = getChildAt(1);
            int left = (int) offset;
            content.layout(left, 0, left + content.getMeasuredWidth(), height);
        }
    }

    private boolean isOnDisabledView(MotionEvent event) {
        Rect rect = new Rect();
        for (View view : touchDisabledViews) {
            if (view != null && view.isShown() && view.getGlobalVisibleRect(rect)
                    && rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                return true;
            }
        }
        return false;
    }

    private boolean isOnContent(MotionEvent event) {
        return event.getX() >= offset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downOffset = offset;
                dragging = false;
                trackingTouch = swipingEnabled && isOnContent(event) && !isOnDisabledView(event);
                // while the actions are shown, a touch on the content only slides it back
                return isActionsShown() && isOnContent(event) && contentController.ignoreTouch;
            case MotionEvent.ACTION_MOVE:
                if (trackingTouch && !dragging) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        dragging = true;
                        if (listener != null) {
                            listener.b(this, true);
                        }
                    }
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    setOffset(downOffset + event.getX() - downX);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasShown = downOffset > 0;
                if (dragging) {
                    dragging = false;
                    setOffset(offset > getActionsWidth() / 2 ? getActionsWidth() : 0);
                    if (listener != null) {
                        listener.b(this, false);
                    }
                } else if (isActionsShown()) {
                    setOffset(0);
                }
                if (wasShown != isActionsShown()) {
                    notifyStateChanged();
                }
                return true;
            default:
                return true;
        }
    }
}
