/*
 * Adapts the generic NaviBar to DocumentFile: paths come from the URI path, names from the
 * document name, and the parent and root checks from parentFile. A null file or missing value
 * becomes an empty string.
 */
package com.ixrevia.hibackup.saf

import android.content.Context
import android.util.AttributeSet

import androidx.documentfile.provider.DocumentFile

import com.ixrevia.hibackup.view.NaviBar

/**
 *@ClassName  UsbNaviBar
 *@Description navigation bar of USB file screen
 */
class UsbNaviBar(context: Context, attrs: AttributeSet?) : NaviBar<DocumentFile>(context, attrs) {

    constructor(context: Context): this(context, null)

    override fun absolutePath(file: DocumentFile?): String {
        return file?.uri?.path ?: ""
    }

    override fun isRoot(file: DocumentFile?): Boolean {
        return file?.parentFile == null
    }

    override fun name(file: DocumentFile?): String {
        return file?.name ?: ""
    }

    override fun parent(file: DocumentFile?): DocumentFile? {
        return file?.parentFile
    }

    override fun root(file: DocumentFile?): String {
        // When there is exactly one USB device, its display name labels the root; with none or
        // several, the base label is used.
        return if (SAFHelper.usbList.size == 1) {
            SAFHelper.usbList[0].disPlayName
        } else {
            super.root(file)
        }
    }

}
