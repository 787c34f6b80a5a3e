/*
 * Keeps the slide state in status and moves the panels by scrolling this view's content
 * vertically; the children themselves never move. A scrollY of 0 shows the front, and a scrollY
 * equal to range() shows the details. Touch handling works in two stages. onInterceptTouchEvent
 * watches a gesture on its way to the children and takes it over once checkDragStart sees a
 * vertical drag in the opening or closing direction. onTouchEvent then follows the finger and, on
 * release, scrollToStatus animates to a status.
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
 * Two panels on top of each other: the front (first child) fills the layout, the details (second
 * child, at most as high as the layout) wait below it. Dragging up opens the details by sliding
 * both up by the details' height (Status.OPEN); dragging down, or smoothClose, slides them back
 * (Status.CLOSE). The listener hears each change of status.
 */
public class SlideDetailsLayout extends ViewGroup {

    public enum Status {
        OPEN, CLOSE
    }

    public interface OnSlideDetailsListener {
        void onStatusChanged(Status status);
    }

    private static final int ANIM_DURATION = 250;

    private final int touchSlop;
    private Status status = Status.CLOSE;
    private OnSlideDetailsListener listener;
    private ValueAnimator animator;
    private boolean dragging;
    private float downX;
    private float downY;
    /**
     * The scrollY when the drag began; the finger's distance from downY is applied relative to it.
     */
    private int startScroll;

    public SlideDetailsLayout(Context context) {
        this(context, null);
    }

    public SlideDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSlideDetailsListener(OnSlideDetailsListener listener) {
        this.listener = listener;
    }

    public Status getStatus() {
        return status;
    }

    public void smoothClose(boolean smooth) {
        scrollToStatus(Status.CLOSE, smooth);
    }

    // How far the panels slide: the height of the details.
    private int range() {
        return getChildCount() < 2 ? 0 : getChildAt(1).getMeasuredHeight();
    }

    private void scrollToStatus(Status target, boolean smooth) {
        // Any running animation is stopped first, so two animators never compete over scrollY.
        if (animator != null) animator.cancel();
        int to = target == Status.OPEN ? range() : 0;
        if (smooth) {
            // The animation starts from the current scroll, which after a drag may be partway
            // between the two ends.
            animator = ValueAnimator.ofInt(getScrollY(), to).setDuration(ANIM_DURATION);
            animator.addUpdateListener(a -> scrollTo(0, (Integer) a.getAnimatedValue()));
            animator.start();
        } else {
            scrollTo(0, to);
        }
        // status and the listener change right away, before any animation ends. A call with the
        // current status only scrolls again and notifies nobody.
        if (status != target) {
            status = target;
            if (listener != null) listener.onStatusChanged(target);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout takes the size its parent offers, not a size worked out from its children.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
                    i == 0 ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are stacked top to bottom, so the details begin just below the visible
            // area, at the layout's height.
            child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight();
        }
        // Each layout applies the open scroll again, so the details stay in view if their height
        // changed.
        if (status == Status.OPEN) scrollTo(0, range());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true takes the rest of the gesture away from the children, which receive
        // ACTION_CANCEL.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Claiming the down event makes the following moves come here when no child took
                // the touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) checkDragStart(ev);
                if (dragging) {
                    // Moving the finger up makes ev.getY() - downY negative, so the scroll grows.
                    // Example: startScroll 0 and a finger 80 px up give y 80, which is then
                    // clamped to the range 0..range().
                    int y = startScroll - (int) (ev.getY() - downY);
                    scrollTo(0, Math.max(0, Math.min(y, range())));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // The panels stay on the side they were dragged more than a quarter towards.
                    int moved = getScrollY() - startScroll;
                    // Example: with range 400, a drag of 150 px is more than 100 and switches the
                    // status, while 60 px springs back to the old one. If range is below 4, the
                    // threshold is 0, so any movement switches.
                    if (Math.abs(moved) > range() / 4) {
                        scrollToStatus(moved > 0 ? Status.OPEN : Status.CLOSE, true);
                    } else {
                        scrollToStatus(status, true);
                    }
                }
                return true;
        }
        return true;
    }

    // A vertical drag up while closed, or down while open, moves the panels.
    private void checkDragStart(MotionEvent ev) {
        float dy = ev.getY() - downY;
        // Movement within the touch slop is ignored, and so is any gesture more horizontal than
        // vertical.
        if (dragging || Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(ev.getX() - downX)) return;
        if ((status == Status.CLOSE && dy < 0) || (status == Status.OPEN && dy > 0)) {
            dragging = true;
            // downY is reset here so the panels do not jump by the slop distance when the drag
            // begins.
            downY = ev.getY();
            startScroll = getScrollY();
            // A drag that starts during an animation continues from the current scroll.
            if (animator != null) animator.cancel();
            // Stops parent views, such as an outer scrolling container, from taking over the
            // gesture once the drag has begun.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
}
