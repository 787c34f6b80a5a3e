/*
 * Plays the item background animation once on the row at pos, just before the RecyclerView next
 * draws, so that the row is laid out first.
 */
package com.ixrevia.hibackup.localfile

import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.ToolUtils

class ItemAnimPreDrawListener(val recyclerView: RecyclerView, val pos: Int): ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Unregisters first, so the animation fires once per registration.
        recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
        // This is null when that row is not bound, and then nothing animates.
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(pos)
        viewHolder?.let {
            ToolUtils.itemBgAnim(it.itemView.findViewById<RelativeLayout>(R.id.rl_file_item))
        }
        // Returning true lets the frame draw.
        return true
    }
}
