package com.ixrevia.hibackup.view;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-to-select over a grid. The screen calls setStartSelectPosition once it sees a sideways
 * drag on a cell, passing the cell next to it on the side the finger came from. That cell is the
 * anchor: the range runs from the anchor (left out) to the cell under the finger (included).
 * As the finger moves, the listener hears the cells that join the range (isSelected true) and
 * the cells that leave it (false), each as an inclusive start..end.
 */
public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {

    public interface onSelectListener {
        void onSelectChange(int start, int end, boolean isSelected);
    }

    private onSelectListener selectListener;
    private boolean active;
    private int anchor = RecyclerView.NO_POSITION;
    private int current = RecyclerView.NO_POSITION;

    public void setSelectListener(onSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /** Starts a drag from the given anchor; later calls in the same gesture are ignored. */
    public void setStartSelectPosition(int position) {
        if (active) return;
        active = true;
        anchor = position;
        current = position;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            active = false;
        }
        if (!active) return false;
        update(rv, e);
        return true;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (!active) return;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                update(rv, e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void update(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child == null) return;
        int position = rv.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION || position == current) return;
        // Cells dropped from the old range, then cells added by the new one.
        report(low(current), high(current), low(position), high(position), false);
        report(low(position), high(position), low(current), high(current), true);
        current = position;
    }

    // The range for a finger on cell c: (anchor, c] to the right, [c, anchor) to the left, empty on
    // the anchor itself (low > high).
    private int low(int c) {
        return c > anchor ? anchor + 1 : c;
    }

    private int high(int c) {
        return c > anchor ? c : anchor - 1;
    }

    // Reports the cells of [lo, hi] that are outside [exLo, exHi].
    private void report(int lo, int hi, int exLo, int exHi, boolean selected) {
        if (lo > hi || selectListener == null) return;
        if (exLo > exHi) {
            selectListener.onSelectChange(lo, hi, selected);
            return;
        }
        if (lo < exLo) selectListener.onSelectChange(lo, Math.min(hi, exLo - 1), selected);
        if (hi > exHi) selectListener.onSelectChange(Math.max(lo, exHi + 1), hi, selected);
    }
}
