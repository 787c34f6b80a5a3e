/*
 * Binds USBFileItem rows into file_item views for a BaseQuickAdapter list. For each row, convert
 * picks an icon: the backup-folder icon, the plain folder icon, a Glide thumbnail for images, or a
 * type icon. It then sets the name, size, time and tick box. Together, isEdit and type decide
 * whether the choice box or the more-operations button shows, and whether the row is tagged "open"
 * or "close". enterEdit and quitEdit flip isEdit and rebind every row.
 */
package com.ixrevia.hibackup.saf

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.utils.FileUtil
import java.text.SimpleDateFormat
import java.util.Date

class UsbFileAdapter :
    BaseQuickAdapter<USBFileItem, BaseViewHolder>(R.layout.file_item) {
    var isEdit = false
        private set
    /**
     * The pattern has three spaces between date and time and uses the default locale and time
     * zone.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd   HH:mm")
    /**
     * Only TYPE_DEFAULT allows edit controls and the "open" tag; assigning it does not notify the
     * adapter, so rows change on their next bind.
     */
    var type = UsbFileFragment.TYPE_DEFAULT
    override fun convert(holder: BaseViewHolder, item: USBFileItem) {
        if (item.isDirectory) {
            // Only a directory named exactly SUNEAST, case-sensitive, gets the backup-folder icon.
            if ("SUNEAST" == item.name) {
                Glide.with(context).load(R.mipmap.folder_backup)
                    .into(holder.getView<ImageView>(R.id.file_image))
            } else {
                Glide.with(context).load(R.mipmap.folder)
                    .into(holder.getView<ImageView>(R.id.file_image))
            }
            // Folders show no size; clearing it stops a recycled view from keeping an earlier
            // file's size.
            holder.setText(R.id.file_size, "")
        } else {
            if (FileIconConverter.isImage(item.name)) {
                // The key joins name and lastModified, so a file rewritten under the same name
                // loads a fresh thumbnail instead of the cached one.
                val key =
                    ObjectKey("${item.name}${item.lastModified}")
                Glide.with(context).load(item.usbFile.uri).placeholder(R.mipmap.g_pic_def)
                    .signature(key)
                    .into(holder.getView<ImageView>(R.id.file_image))
                holder.setText(R.id.file_size, FileUtil.formatFromSizeByByte(item.length))
            } else {
                // a pending thumbnail of the row's earlier item would overwrite the icon
                Glide.with(context).clear(holder.getView<View>(R.id.file_image))
                holder.setImageResource(
                    R.id.file_image,
                    FileIconConverter.getFileIcon(item.name)
                )
                holder.setText(R.id.file_size, FileUtil.formatFromSizeByByte(item.length))
            }
        }
        holder.setText(R.id.file_name, item.name)
        holder.setText(R.id.file_time, formatter.format(Date(item.lastModified)))
        holder.getView<View>(R.id.ivMoreOperate).tag = "ivMoreOperate"
        if (item.isSelect) {
            holder.setImageResource(R.id.choice_box, R.mipmap.sel_che_def)
        } else {
            holder.setImageResource(R.id.choice_box, R.mipmap.box_def)
        }
        // In edit mode the choice box shows and the more button hides, and outside edit mode the
        // reverse holds.
        if (canEdit()) {
            if (isEdit) {
                holder.setGone(R.id.choice_box, false)
                holder.setGone(R.id.ivMoreOperate, true)
            } else {
                holder.setGone(R.id.choice_box, true)
                holder.setGone(R.id.ivMoreOperate, false)
            }
        } else {
            // Outside TYPE_DEFAULT neither control shows, whatever isEdit is.
            holder.setGone(R.id.choice_box, true)
            holder.setGone(R.id.ivMoreOperate, true)
        }
        // A row is tagged "open" only for TYPE_DEFAULT outside edit mode; every other combination
        // gives "close".
        if (type == UsbFileFragment.TYPE_DEFAULT && !isEdit) {
            holder.itemView.tag = "open"
        } else {
            holder.itemView.tag = "close"
        }
    }

    private fun canEdit(): Boolean {
        return type == UsbFileFragment.TYPE_DEFAULT
    }


    fun enterEdit() {
        isEdit = true
        // Every row is rebound because each row's control visibility and tag depend on isEdit.
        notifyDataSetChanged()
    }

    fun quitEdit() {
        isEdit = false
        notifyDataSetChanged()
    }

    /**
     * Ticks or unticks the row at [position].
     */
    fun changeSelectStatu(position: Int) {
        // A position with no item gives null and is ignored. The notify adds headerLayoutCount
        // because adapter positions count header views, so data index 0 with one header refreshes
        // position 1.
        getItemOrNull(position)?.let {
            it.isSelect = !it.isSelect
            notifyItemChanged(position + headerLayoutCount)
        }
    }

}
