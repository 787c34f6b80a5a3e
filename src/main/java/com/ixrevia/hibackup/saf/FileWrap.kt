/*
 * Wraps either a plain File or a SAF DocumentFile behind one set of display accessors. Most
 * accessors use file when it is set and fall back to doc otherwise.
 */
package com.ixrevia.hibackup.saf

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.utils.FileUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class FileWrap(val file: File? = null, val doc: DocumentFile? = null) {

    fun isDir(): Boolean {
        return (file != null && file.isDirectory) || (doc != null && doc.isDirectory)
    }

    fun name(): String {
        // Empty string when neither is set or the document reports no name.
        return (file?.name ?: doc?.name) ?: ""
    }


    fun uri(): Uri {
        return if (file != null) {
            Uri.fromFile(file)
        } else {
            // Uri.EMPTY when both file and doc are null.
            return doc?.uri ?: Uri.EMPTY
        }
    }

    fun mTime(): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // With neither source set, the time is 0L, the epoch, formatted in the device's default
        // time zone.
        val date = Date(file?.lastModified() ?: doc?.lastModified() ?: 0L)
        return simpleDateFormat.format(date)
    }

    fun size(): String {
        // Directories show no size. Files show FileUtil's formatted byte count, using 0 bytes when
        // both are null.
        if ((file != null && file.isDirectory) || (doc != null && doc.isDirectory)) return ""
        val s = if (file != null) {
            file.length()
        } else {
            doc?.length() ?: 0L
        }
        return FileUtil.formatFromSizeByByte(s)
    }

}
