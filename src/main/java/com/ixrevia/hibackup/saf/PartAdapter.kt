/*
 * Binds each partition to an item_partition row, using the space figures that
 * SAFHelper.initUsedSize filled in.
 */
package com.ixrevia.hibackup.saf

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.ToolUtils

/**
 * The rows of the USB drive's partitions: name, and used of total space.
 */
class PartAdapter : BaseQuickAdapter<SAFHelper.USBState, BaseViewHolder>(R.layout.item_partition) {
    override fun convert(holder: BaseViewHolder, item: SAFHelper.USBState) {
        holder.setText(R.id.tvPartName, item.disPlayName)
        // Each byte count is formatted on its own, and the two are joined with a slash, used
        // first.
        holder.setText(R.id.tvPartSpace, ToolUtils.formatSize(context, item.usedSpace.toFloat()) + "/" +
                ToolUtils.formatSize(context, item.totalSpace.toFloat()))
    }
}
