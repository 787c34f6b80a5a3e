/*
 * Lists ProblemBean entries as single-choice rows, each showing its name with a selected or
 * unselected background and left icon. Tapping a row first reports its position to the registered
 * listener. It then clears the selected flag on every bean, marks the tapped one and redraws the
 * whole list. The shared state is the selected flag, changed in place inside mData, and setDefault
 * clears it without notifying anyone. mData must be non-null and a listener must be registered
 * before any tap, since both are dereferenced with !!.
 */
package com.ixrevia.hibackup.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.feedback.bean.ProblemBean
import com.ixrevia.hibackup.utils.DensityUtil

import java.util.ArrayList

class ProblemAdapter(
    val mContext: Context,
    val mData: ArrayList<ProblemBean>?
) : RecyclerView.Adapter<ProblemAdapter.ViewHolder>() {
    /**
     * Set by setOnItemClickListener and dereferenced with !! on every tap, so a tap before
     * registration throws.
     */
    private var itemClickListener: IItemClickListener? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.problem_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mData!![position])
        holder.itemView.setOnClickListener {
            // The listener runs before the flags change, so during the call mData still holds the
            // previous selection.
            itemClickListener!!.onItemClickListener(position)
            // Clearing every flag and then setting one keeps at most one row selected. For
            // example, tapping position 2 while 0 is selected sets 0 to false and 2 to true, and
            // notifyDataSetChanged rebinds both rows.
            for (b in mData){
                b.selected = false
            }
            mData[position].selected = true
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        // Throws if the adapter was built with a null list.
        return mData!!.size;
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(problemBean: ProblemBean?) {
            itemView.findViewById<TextView>(R.id.tvProblem).text = problemBean!!.problemName
            // Both branches set the text colour, background, icon and padding, so a recycled view
            // never keeps the previous row's look. Only the background and icon differ between
            // them.
            if (problemBean.selected) {
                itemView.findViewById<TextView>(R.id.tvProblem).setTextColor(mContext.resources.getColor(R.color.white))
                itemView.findViewById<LinearLayout>(R.id.ll).setBackgroundResource(R.drawable.feed_back_blue_bg)
                val drawableLeft = mContext.resources.getDrawable(R.mipmap.choose_white)
                // setCompoundDrawables draws a drawable only within the bounds it already has, so
                // the bounds are set to the intrinsic size first.
                drawableLeft.setBounds(
                    0,
                    0,
                    drawableLeft.intrinsicWidth,
                    drawableLeft.intrinsicHeight
                )
                itemView.findViewById<TextView>(R.id.tvProblem).compoundDrawablePadding =
                    DensityUtil.dip2px(mContext, 6f)
                itemView.findViewById<TextView>(R.id.tvProblem)
                    .setCompoundDrawables(drawableLeft, null, null, null)
            } else {
                itemView.findViewById<TextView>(R.id.tvProblem).setTextColor(mContext.resources.getColor(R.color.white))
                itemView.findViewById<LinearLayout>(R.id.ll).setBackgroundResource(R.drawable.feed_back_bg)
                val drawableLeft = mContext.resources.getDrawable(R.mipmap.choose_nor)
                drawableLeft.setBounds(
                    0,
                    0,
                    drawableLeft.intrinsicWidth,
                    drawableLeft.intrinsicHeight
                )
                itemView.findViewById<TextView>(R.id.tvProblem).compoundDrawablePadding =
                    DensityUtil.dip2px(mContext, 6f)
                itemView.findViewById<TextView>(R.id.tvProblem)
                    .setCompoundDrawables(drawableLeft, null, null, null)
            }
        }
    }

    fun setOnItemClickListener(iItemClickListener: IItemClickListener) {
        this.itemClickListener = iItemClickListener
    }

    /**
     * Clears every selection and redraws without calling the listener, returning the list to a
     * state where nothing is chosen.
     */
    fun setDefault(){
        for (b in mData!!){
            b.selected = false
        }
        notifyDataSetChanged()
    }

    interface IItemClickListener {
        fun onItemClickListener(position: Int)
    }
}
