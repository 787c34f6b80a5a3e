/*
 * Shows the chosen feedback pictures, each loaded from its file path with Glide, followed by one
 * add cell while fewer than MAX_PICTURES are chosen. The adapter never changes mData itself: the
 * add cell and each picture's delete mark only report to the listener set through
 * setClickListener, which does the adding and removing.
 */
package com.ixrevia.hibackup.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.feedback.bean.FeedbackPictureBean

import java.io.File

/**
 * The feedback form's pictures: a cell per picture with a delete mark, then an add cell while
 * fewer than MAX_PICTURES are chosen.
 */
class FeedbackPictureAdapter(
    val mContext: Context,
    val mData: ArrayList<FeedbackPictureBean>
) : RecyclerView.Adapter<FeedbackPictureAdapter.ViewHolder>() {
    private var clickListener: OnClickListener? = null

    interface OnClickListener {
        fun addOnClick()
        fun deleteOnClick(position: Int)
    }

    fun setClickListener(listener: OnClickListener) {
        clickListener = listener
    }

    /**
     * The view type is the layout id itself, so onCreateViewHolder can inflate it directly; any
     * position past the pictures gets the add layout.
     */
    override fun getItemViewType(position: Int): Int =
        if (position < mData.size) R.layout.feedback_picture_item else R.layout.feedback_picture_add

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position >= mData.size) {
            holder.itemView.setOnClickListener { clickListener?.addOnClick() }
            return
        }
        Glide.with(mContext).load(File(mData[position].path))
            .into(holder.itemView.findViewById<ImageView>(R.id.iv_picture))
        holder.itemView.findViewById<View>(R.id.tv_delete).setOnClickListener {
            // The position is captured when the cell is bound, so after a picture is removed the
            // cells must be bound again for later clicks to report the right index.
            clickListener?.deleteOnClick(position)
        }
    }

    /**
     * With 3 pictures the count is 4, three pictures plus the add cell; with 4 pictures it stays 4
     * and the add cell is gone.
     */
    override fun getItemCount(): Int =
        if (mData.size < MAX_PICTURES) mData.size + 1 else mData.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        const val MAX_PICTURES = 4
    }
}
