package com.ixrevia.hibackup.localfile.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.localfile.bean.DocType

/**
 * The document tabs. The focused tab is highlighted; while disabled (edit mode) the tabs are
 * greyed and ignore taps.
 */
class TypeAdapter(data: ArrayList<DocType>) : BaseQuickAdapter<DocType, BaseViewHolder>(R.layout.item_doc_type, data) {
    var curFocus = 0
    private var enable = true

    fun setEnable(enable: Boolean) {
        this.enable = enable
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: DocType) {
        holder.setText(R.id.tv_type, item.name)
        holder.itemView.isSelected = holder.layoutPosition == curFocus
        holder.itemView.isEnabled = enable
    }

    override fun setOnItemClick(v: View, position: Int) {
        if (enable) super.setOnItemClick(v, position)
    }
}
