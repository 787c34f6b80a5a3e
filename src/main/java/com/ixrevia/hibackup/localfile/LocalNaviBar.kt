/*
 * Adapts the generic NaviBar breadcrumb to java.io.File. Parent, path and name lookups delegate to
 * File, and the two directories LocalFileFragment.ROOT and StorageHelper.TFCARD count as roots.
 * addRootItem builds the one clickable root entry, labels it by which root it is, and tags it with
 * its File so that a click passes that File to onClick.
 */
package com.ixrevia.hibackup.localfile

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.getString
import com.ixrevia.hibackup.view.NaviBar
import java.io.File

class LocalNaviBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NaviBar<File>(context, attrs) {

    override fun parent(file: File?) : File? = file?.parentFile

    override fun absolutePath(file: File?): String = file?.absolutePath ?: ""

    override fun name(file: File?): String = file?.name ?: ""

    /**
     * Only an exact absolute-path match counts, so a subfolder of either root is never treated as
     * a root itself.
     */
    override fun isRoot(file: File?): Boolean = file?.absolutePath == LocalFileFragment.ROOT || file?.absolutePath == StorageHelper.TFCARD


    override fun addRootItem() {
        val file = root ?: return

        val naviItem = LayoutInflater.from(context).inflate(R.layout.file_navi_root_item, null)

        // The two known roots get fixed string labels, and any other root falls back to its folder
        // name.
        if (file.absolutePath == LocalFileFragment.ROOT) {
            naviItem.findViewById<TextView>(R.id.mTvNaviItem).text = getString(R.string.baby_upload_local)
        }
        else if (file.absolutePath == StorageHelper.TFCARD) {
            naviItem.findViewById<TextView>(R.id.mTvNaviItem).text = getString(R.string.tf_card)
        }
        else {
            naviItem.findViewById<TextView>(R.id.mTvNaviItem).text = file.name
        }
        naviItem.tag = file
        naviItem.setOnClickListener { view ->
            if (view.tag as File != currentFile) {
                onClick?.invoke(view.tag as File)
            }
        }

        findViewById<LinearLayout>(R.id.llDiskRootPath).addView(naviItem)
    }
}
