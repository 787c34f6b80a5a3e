/*
 * Keeps a single pull distance, offset, and shows it through translationY. applyOffset moves the
 * header, which is laid out just above the top edge, down by offset; when targetScrollWithLayout
 * is set, it moves the content too. Every change goes through setOffset, whether it comes from a
 * finger drag in onTouchEvent or from a ValueAnimator started by animateTo, so the listener hears
 * each step. onInterceptTouchEvent takes touches from the content only while canPull holds and the
 * finger has moved down past the touch slop. release then decides between refreshing and springing
 * back.
 */
package com.ixrevia.hibackup.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pull to refresh. Its content is the first child from the layout; the header view set by
 * setHeaderView sits above it, out of sight. Pulling down while the content is scrolled to its
 * top reveals the header: the listener hears the distance, and whether a release would refresh
 * (once the whole header shows). Releasing then starts a refresh (onRefresh) and keeps the
 * header shown until setRefreshing(false); a shorter pull springs back.
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    /**
     * A finger move counts half: pulling 200 px moves the header 100 px.
     */
    private static final float DRAG_RATE = 0.5f;
    private static final int ANIM_DURATION = 200;

    private final int touchSlop;
    private View headerView;
    private OnPullRefreshListener listener;
    private boolean targetScrollWithLayout = true;
    private boolean refreshing;
    private boolean dragging;
    private boolean pullEnable;
    private float downY;
    private int startOffset;
    // How far the header is pulled into view, in pixels.
    private int offset;
    private ValueAnimator animator;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.listener = listener;
    }

    public void setHeaderView(View view) {
        if (headerView != null) removeView(headerView);
        headerView = view;
        // The header is added as an ordinary child; target() then treats the first child that is
        // not the header as the content.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** When true the content moves down with the header; otherwise the header slides over it. */
    public void setTargetScrollWithLayout(boolean targetScrollWithLayout) {
        this.targetScrollWithLayout = targetScrollWithLayout;
        applyOffset();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Shows or hides the header; the listener is not called. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Without a header the height is 0, so both values animate to 0.
        animateTo(refreshing ? headerHeight() : 0);
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView) return child;
        }
        return null;
    }

    private int headerHeight() {
        return headerView == null ? 0 : headerView.getMeasuredHeight();
    }

    private boolean canPull() {
        View target = target();
        // When canScrollVertically(-1) is false, the content is at its top, so a downward pull
        // cannot be a scroll of the content.
        return isEnabled() && headerView != null && target != null && !target.canScrollVertically(-1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The header is measured at its natural height (UNSPECIFIED), which headerHeight()
            // later reads; every other child fills the layout exactly.
            child.measure(width, child == headerView
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A top of minus the header height puts the header's bottom at the layout's top edge,
            // so an offset equal to that height shows all of it.
            int top = child == headerView ? -child.getMeasuredHeight() : 0;
            child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the content can still scroll up, every event passes to it untouched.
        if (!canPull()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached when no child takes the touch or after an intercept; without a header there is
        // nothing to pull.
        if (!isEnabled() || headerView == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canPull()) checkDragStart(ev.getY());
                if (dragging) {
                    // Example: startOffset 0 and a finger 300 px down give 150. The result is
                    // clamped between 0 and twice the header height, so a 120 px header can be
                    // pulled to at most 240.
                    int pulled = startOffset + (int) ((ev.getY() - downY) * DRAG_RATE);
                    setOffset(Math.max(0, Math.min(pulled, headerHeight() * 2)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) release();
                dragging = false;
                return true;
        }
        return true;
    }

    private void startDrag(float y) {
        downY = y;
        dragging = false;
        // Starting from the current offset lets a pull continue from a header that is already
        // shown, as during a refresh.
        startOffset = offset;
    }

    private void checkDragStart(float y) {
        // Only downward motion past the slop starts a drag; upward motion is left to the content.
        if (!dragging && y - downY > touchSlop) {
            dragging = true;
            downY = y;
            if (animator != null) animator.cancel();
            startOffset = offset;
        }
    }

    private void release() {
        int header = headerHeight();
        // Example: with a 120 px header, offset 130 starts a refresh and settles at 120. Offset 90
        // returns to 120 if a refresh is running, or to 0 if not. A release past the header during
        // a refresh calls onRefresh again.
        if (header > 0 && offset >= header) {
            refreshing = true;
            animateTo(header);
            if (listener != null) listener.onRefresh();
        } else {
            animateTo(refreshing ? header : 0);
        }
    }

    private void animateTo(int to) {
        if (animator != null) animator.cancel();
        // When the offset is already at the target, there is no animation and the listener is not
        // called.
        if (offset == to) return;
        animator = ValueAnimator.ofInt(offset, to).setDuration(ANIM_DURATION);
        animator.addUpdateListener(a -> setOffset((Integer) a.getAnimatedValue()));
        animator.start();
    }

    private void setOffset(int value) {
        offset = value;
        applyOffset();
        if (listener == null) return;
        listener.onPullDistance(value);
        // pullEnable holds the last value reported, so onPullEnable fires only when the offset
        // crosses the header height, not on every step.
        boolean enable = value >= headerHeight() && headerHeight() > 0;
        if (enable != pullEnable) {
            pullEnable = enable;
            listener.onPullEnable(enable);
        }
    }

    private void applyOffset() {
        if (headerView != null) headerView.setTranslationY(offset);
        View target = target();
        // The content is reset to 0 when it does not move with the header, so switching modes
        // never leaves it shifted.
        if (target != null) target.setTranslationY(targetScrollWithLayout ? offset : 0);
    }
}
