/*
 * Splits each gesture between ViewPager paging and a vertical drag: onInterceptTouchEvent records
 * the start point and claims the gesture, then onTouchEvent moves and scales currentShowView until
 * release. The two share dragging, downX and downY. The host must set currentShowView for the
 * shown page, since no drag starts while it is null.
 */
package com.ixrevia.hibackup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

/**
 * Image pager whose current page can be dragged down to close the screen. While the page's
 * details are closed, a downward drag moves and shrinks the page set by setCurrentShowView.
 * Released past a sixth of the pager's height it calls IAnimClose.onPictureRelease with the item
 * view; otherwise the page springs back.
 */
public class BaseAnimCloseViewPager extends ViewPager implements SlideDetailsLayout.OnSlideDetailsListener {

    public interface IAnimClose {
        void onPictureRelease(View view);
    }

    /**
     * Smallest scale while dragging; a drag of half the height or more reaches it.
     */
    private static final float MIN_SCALE = 0.5f;

    /**
     * Minimum movement in pixels before a touch counts as a drag, from the system's scaled slop.
     */
    private final int touchSlop;
    private IAnimClose iAnimClose;
    private ViewGroup currentShowView;
    private View itemView;
    private boolean newMotionEvent = true;
    private SlideDetailsLayout.Status status = SlideDetailsLayout.Status.CLOSE;
    private boolean dragging;
    private float downX;
    private float downY;

    public BaseAnimCloseViewPager(Context context) {
        this(context, null);
    }

    public BaseAnimCloseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setIAnimClose(IAnimClose iAnimClose) {
        this.iAnimClose = iAnimClose;
    }

    public void setCurrentShowView(ViewGroup currentShowView) {
        this.currentShowView = currentShowView;
    }

    public View getItemView() {
        return itemView;
    }

    public void setItemView(View itemView) {
        this.itemView = itemView;
    }

    /** True when the pages moved, so the next touch event starts a new drag. */
    public void setNewMotionEvent(boolean newMotionEvent) {
        this.newMotionEvent = newMotionEvent;
    }

    /** Drag-to-close works only while the details are closed. */
    public void setStatus(SlideDetailsLayout.Status status) {
        this.status = status;
    }

    @Override
    public void onStatusChanged(SlideDetailsLayout.Status status) {
        setStatus(status);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A new start point is taken on every down, and once after setNewMotionEvent(true), even
        // in the middle of a gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || newMotionEvent) {
            newMotionEvent = false;
            dragging = false;
            downX = ev.getX();
            downY = ev.getY();
        }
        // The pager still sees every event, so sideways swipes keep paging; the close drag is only
        // considered when the pager did not claim the move.
        boolean pagerIntercepts = super.onInterceptTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !pagerIntercepts
                && status == SlideDetailsLayout.Status.CLOSE && currentShowView != null) {
            float dy = ev.getY() - downY;
            // Needs a downward move past the slop that is larger than the sideways move: with a
            // slop of 16, dy 30 and dx 10 start the drag, while dy 30 and dx 40 do not.
            if (dy > touchSlop && dy > Math.abs(ev.getX() - downX)) {
                dragging = true;
                return true;
            }
        }
        return pagerIntercepts;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return super.onTouchEvent(ev);
        float dx = ev.getX() - downX;
        // Upward movement is clamped to zero, so the page never rises or grows above scale 1.
        float dy = Math.max(0, ev.getY() - downY);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Example: height 1200 and dy 300 give scale 0.75; dy 600 or more stays at 0.5.
                float scale = Math.max(MIN_SCALE, 1 - dy / getHeight());
                currentShowView.setTranslationX(dx);
                currentShowView.setTranslationY(dy);
                currentShowView.setScaleX(scale);
                currentShowView.setScaleY(scale);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // The pager closes only on ACTION_UP with dy above a sixth of the height (200 on a
                // 1200 pixel pager) and a callback set; a cancel always springs back.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dy > getHeight() / 6f && iAnimClose != null) {
                    iAnimClose.onPictureRelease(itemView != null ? itemView : currentShowView);
                } else {
                    currentShowView.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).start();
                }
                break;
        }
        return true;
    }
}
