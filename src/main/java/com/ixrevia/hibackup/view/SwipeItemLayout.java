package com.ixrevia.hibackup.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that swipes open. The first child is the row's content and fills its width; the
 * other children (such as the delete button) are laid out to its right, as high as the content.
 * Swiping the row left reveals them, swiping right hides them again. The swipes are read by
 * OnSwipeItemTouchListener on the RecyclerView, whose item views are SwipeItemLayouts.
 */
public class SwipeItemLayout extends ViewGroup {

    /** Row click, with the adapter position. */
    public interface OnClickListener {
        void onClick(int position);
    }

    /** Row long press, with the adapter position. */
    public interface OnLongClickListener {
        void onClick(int position);
    }

    private static final int ANIM_DURATION = 200;
    private ValueAnimator animator;

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Width of the buttons behind the content, the distance the row opens. */
    public int getMenuWidth() {
        int width = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    public boolean isOpen() {
        return getScrollX() != 0;
    }

    public void open() {
        smoothScrollTo(getMenuWidth());
    }

    public void close() {
        smoothScrollTo(0);
    }

    private void smoothScrollTo(int x) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(getScrollX(), x).setDuration(ANIM_DURATION);
        animator.addUpdateListener(a -> scrollTo((Integer) a.getAnimatedValue(), 0));
        animator.start();
    }

    // Moves the row by dx, kept between closed and fully open.
    void dragBy(int dx) {
        if (animator != null) animator.cancel();
        scrollTo(Math.max(0, Math.min(getScrollX() + dx, getMenuWidth())), 0);
    }

    // Opens when more than half of the buttons show, otherwise closes.
    void settle() {
        if (getScrollX() > getMenuWidth() / 2) open();
        else close();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (getChildCount() == 0) {
            setMeasuredDimension(width, 0);
            return;
        }
        View content = getChildAt(0);
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
        int height = content.getMeasuredHeight();
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            menu.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0,
                            menu.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A recycled row comes back closed.
        if (animator != null) animator.cancel();
        scrollTo(0, 0);
        super.onDetachedFromWindow();
    }

    /**
     * Reads row swipes on a RecyclerView. Only one row is open at a time: a touch on any other
     * row, or on the content of the open one, closes it and goes no further.
     */
    public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {
        private final int touchSlop;
        private SwipeItemLayout captured;
        private boolean swiping;
        private boolean closing;
        private float downX;
        private float downY;
        private float lastX;

        public OnSwipeItemTouchListener(Context context) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = y;
                    swiping = false;
                    closing = false;
                    View child = rv.findChildViewUnder(x, y);
                    captured = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
                    SwipeItemLayout open = findOpen(rv);
                    if (open != null && (open != captured || x < open.getRight() - open.getScrollX())) {
                        open.close();
                        closing = true;
                    }
                    return closing;
                case MotionEvent.ACTION_MOVE:
                    if (closing) return true;
                    if (captured != null && !swiping) {
                        float dx = x - downX;
                        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(y - downY)) {
                            swiping = true;
                            lastX = x;
                            rv.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    return swiping;
                default:
                    return closing || swiping;
            }
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (swiping && captured != null) {
                        captured.dragBy((int) (lastX - e.getX()));
                        lastX = e.getX();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (swiping && captured != null) captured.settle();
                    swiping = false;
                    closing = false;
                    captured = null;
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        private static SwipeItemLayout findOpen(RecyclerView rv) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                View child = rv.getChildAt(i);
                if (child instanceof SwipeItemLayout && ((SwipeItemLayout) child).isOpen()) {
                    return (SwipeItemLayout) child;
                }
            }
            return null;
        }
    }
}
