/*
 * One-shot pre-draw hook that plays ToolUtils.itemBgAnim on the rl_file_item layout of the row at
 * pos just before the RecyclerView draws.
 */
package com.ixrevia.hibackup.saf

import android.view.ViewTreeObserver
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.ToolUtils

internal class ItemAnimPreDrawListener(private val recyclerView: RecyclerView, private val pos: Int) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        // Removed straight away so the animation runs on a single frame only.
        recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
        val viewHolder =
            recyclerView.findViewHolderForAdapterPosition(pos)
        if (viewHolder != null) {
            ToolUtils.itemBgAnim(viewHolder.itemView.findViewById<RelativeLayout>(R.id.rl_file_item))
        }
        return true
    }
}
