/*
 * Binds each LocalFileItem to a file_item row: icon or thumbnail, name, modified time, size and a
 * selection box. Rows depend on two settings shared by every row, the public type string and the
 * private isEdit flag. enterEdit and quitEdit change isEdit and rebind all rows. The type is read
 * at each bind, so a changed type shows only on rows bound afterwards.
 */
package com.ixrevia.hibackup.localfile

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.saf.FileIconConverter
import com.ixrevia.hibackup.utils.FileUtil
import java.text.SimpleDateFormat
import java.util.Date

class LocalFileAdapter : BaseQuickAdapter<LocalFileItem, BaseViewHolder>(R.layout.file_item) {
    private var isEdit: Boolean = false
    var type: String = "default"
    /**
     * Formats modification times to minute precision in the default locale.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
    override fun convert(holder: BaseViewHolder, item: LocalFileItem) {
        val file = item.file
        if (file.isDirectory) {
            Glide.with(context).load(R.mipmap.folder)
                .into(holder.getView(R.id.file_image))
            holder.setText(R.id.file_size, "")
        } else {
            if (FileIconConverter.isImage(file.name)) {
                // Keying the Glide cache on name plus last-modified time makes a changed file load
                // a fresh thumbnail rather than a cached one.
                val objectKey = ObjectKey(file.name + item.file.lastModified())
                Glide.with(context)
                    .load(item.file)
                    .placeholder(R.mipmap.g_pic_def)
                    .signature(objectKey)
                    .into(holder.getView(R.id.file_image))
                holder.setText(R.id.file_size, FileUtil.formatFromSizeByByte(item.file.length()))
            } else {
                holder.setImageResource(R.id.file_image, FileIconConverter.getFileIcon(file.name))
                holder.setText(R.id.file_size, FileUtil.formatFromSizeByByte(item.file.length()))
            }
        }
        holder.setText(R.id.file_name, file.name)
        holder.setText(R.id.file_time, formatter.format(Date(item.file.lastModified())))
        holder.getView<ImageView>(R.id.ivMoreOperate).tag = "ivMoreOperate"
        if (item.isSelect) {
            holder.setImageResource(R.id.choice_box, R.mipmap.sel_che_def)
        } else {
            holder.setImageResource(R.id.choice_box, R.mipmap.box_def)
        }
        // Only the "default" and "upload" types show either control. Edit mode shows the checkbox
        // and hides the more button, and browsing does the reverse. Any other type hides both.
        if (canEdit()) {
            if (isEdit) {
                holder.setGone(R.id.choice_box, false)
                holder.setGone(R.id.ivMoreOperate, true)
            } else {
                holder.setGone(R.id.choice_box, true)
                holder.setGone(R.id.ivMoreOperate, false)
            }
        } else {
            holder.setGone(R.id.choice_box, true)
            holder.setGone(R.id.ivMoreOperate, true)
        }

        // The item view is tagged "open" only for a default-type adapter outside edit mode; every
        // other combination, including "upload", gets "close".
        if (type == "default" && !isEdit) {
            holder.itemView.tag = "open"
        } else {
            holder.itemView.tag = "close"
        }
    }


    private fun canEdit(): Boolean {
        return type == "default" || type == "upload"
    }

    fun enterEdit() {
        isEdit = true
        // isEdit affects every row's visibility and tag, so the whole list is rebound.
        notifyDataSetChanged()
    }

    fun quitEdit() {
        isEdit = false
        notifyDataSetChanged()
    }

    fun isEdit(): Boolean {
        return isEdit
    }
}
