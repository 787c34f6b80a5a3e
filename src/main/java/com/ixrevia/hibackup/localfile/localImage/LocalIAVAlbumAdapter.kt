/*
 * Binds album buckets into list rows, showing each bucket's image count with digit grouping, its
 * name, a cover loaded by Glide from the first image's path, and a "chosen" marker. The marker
 * appears only on the row whose bucketId equals mSelectID.
 */
package com.ixrevia.hibackup.localfile.localImage

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.PhotoUpImageBucket
import java.text.DecimalFormat

class LocalIAVAlbumAdapter(data: List<PhotoUpImageBucket>) : BaseQuickAdapter<PhotoUpImageBucket, BaseViewHolder>(R.layout.item_local_album, data as MutableList<PhotoUpImageBucket>) {
    /**
     * Compared with each bucket's bucketId in convert; the empty-string default marks no row until
     * an id is set.
     */
    var mSelectID: String? = ""

    /**
     * Only stores the id. Rows show the new marker the next time convert runs for them.
     */
    fun setmSelectID(selectId: String?) {
        mSelectID = selectId
    }

    /**
     * DecimalFormat uses the default locale, so in a comma locale 1234567 becomes "1,234,567";
     * counts under 1000 print unchanged.
     */
    private fun changeSize(itemCount: Int): String {
        val formatter = DecimalFormat()
        formatter.groupingSize = 3
        return formatter.format(itemCount)
    }

    override fun convert(holder: BaseViewHolder, item: PhotoUpImageBucket) {
        holder.setText(R.id.albumSize, changeSize(item.count))
        holder.setText(R.id.albumName, item.bucketName)
        // The placeholder shows until Glide finishes loading the first image of the bucket.
        Glide.with(HSApplication.mContext).load(item.imageList[0].imagePath).placeholder(R.mipmap.g_pic_def).into(holder.getView<ImageView>(R.id.albumShow))
        // Both branches set visibility because view holders are recycled; setting it only on a
        // match would leave the marker on a reused row.
        if (item.bucketId == mSelectID) {
            holder.setVisible(R.id.chosen, true)
        } else {
            holder.setVisible(R.id.chosen, false)
        }
    }
}
