/*
 * Maps a file name to a mipmap icon id using case-insensitive suffix tests. getFileIcon runs the
 * is* predicates in a fixed order and returns the icon of the first one that matches, or
 * R.mipmap.unk when none does. Every predicate returns false for a null name, so a null name also
 * yields unk.
 */
package com.ixrevia.hibackup.saf

import com.ixrevia.hibackup.R

object FileIconConverter {

    /**
     * 文件名 获取图标
     */
    fun getFileIcon(name: String?): Int {
        // Order decides overlaps. The tests check the bare suffix with no dot, so "backup.doc" and
        // even a name like "mydoc" both get R.mipmap.wor. Example: "Report.PDF" fails isDoc and
        // isExcel, then isPdf matches ignoring case and returns R.mipmap.pdf.
        return when {
            isDoc(name) -> {
                R.mipmap.wor
            }
            isExcel(name) -> {
                R.mipmap.exc
            }
            isPdf(name) -> {
                R.mipmap.pdf
            }
            isPpt(name) -> {
                R.mipmap.ppt
            }
            isTxt(name) -> {
                R.mipmap.tex
            }
            isDoc(name) -> {
                R.mipmap.wor
            }
            isMusic(name) -> {
                R.mipmap.mus
            }
            isVideo(name) -> {
                R.mipmap.vid
            }
            isBt(name) -> {
                R.mipmap.bt_icon
            }
            isZip(name) -> {
                R.mipmap.zip_icon
            }
            else -> {
                R.mipmap.unk
            }
        }
    }

    /**
     * doc文件
     */
    fun isDoc(name: String?): Boolean {
        // Both suffixes are tested because "report.docx" ends with "docx", not "doc". isExcel and
        // isPpt pair their suffixes for the same reason.
        return (name?.endsWith("doc", ignoreCase = true) ?: false) || (name?.endsWith(
            "docx",
            ignoreCase = true
        ) ?: false)
    }

    /**
     * excel文件
     */
    fun isExcel(name: String?): Boolean {
        return (name?.endsWith("xls", ignoreCase = true) ?: false) || (name?.endsWith("xlsx", ignoreCase = true) ?: false)
    }

    /**
     * pdf文件
     */
    fun isPdf(name: String?): Boolean {
        return name?.endsWith("pdf", ignoreCase = true) ?: false
    }

    /**
     * ppt文件
     */
    fun isPpt(name: String?): Boolean {
        return (name?.endsWith("ppt", ignoreCase = true) ?: false) || (name?.endsWith("pptx", ignoreCase = true) ?: false)
    }

    /**
     * txt文件
     */
    fun isTxt(name: String?): Boolean {
        return name?.endsWith("txt", ignoreCase = true) ?: false
    }


    fun isMusic(name: String?): Boolean {
        return (name?.endsWith("mp3", ignoreCase = true) ?: false) || (name?.endsWith(
            "wav",
            ignoreCase = true
        ) ?: false) ||
                (name?.endsWith("wma", ignoreCase = true) ?: false) ||
                (name?.endsWith("m4a", ignoreCase = true) ?: false) ||
                (name?.endsWith("flac", ignoreCase = true) ?: false) ||
                (name?.endsWith("ape", ignoreCase = true) ?: false) ||
                (name?.endsWith("aac", ignoreCase = true) ?: false) ||
                (name?.endsWith("ogg", ignoreCase = true) ?: false)
    }

    /**
     * "jpg" and "jpeg" are listed separately because neither is a suffix of the other. Case is
     * ignored, so "IMG.HEIC" matches.
     */
    fun isImage(name: String?): Boolean {
        return (name?.endsWith("jpg", ignoreCase = true) ?: false) || (name?.endsWith(
            "png",
            ignoreCase = true
        ) ?: false) ||
                (name?.endsWith("gif", ignoreCase = true) ?: false) ||
                (name?.endsWith("jpeg", ignoreCase = true) ?: false) ||
                (name?.endsWith("ico", ignoreCase = true) ?: false) ||
                (name?.endsWith("bmp", ignoreCase = true) ?: false) ||
                (name?.endsWith("heic", ignoreCase = true) ?: false)
    }

    /**
     * 视频格式
     */
    fun isVideo(name: String?): Boolean {
        // As with every predicate here, a bare extension with no base name, such as "mp4", also
        // matches.
        return (name?.endsWith("wmv", ignoreCase = true) ?: false) || (name?.endsWith(
            "avi",
            ignoreCase = true
        ) ?: false) ||
                (name?.endsWith("mkv", ignoreCase = true)?: false) ||
                (name?.endsWith("mp4", ignoreCase = true) ?: false) ||
                (name?.endsWith("mov", ignoreCase = true) ?: false) ||
                (name?.endsWith("rmvb", ignoreCase = true) ?: false) ||
                (name?.endsWith("m4v", ignoreCase = true) ?: false) ||
                (name?.endsWith("flv", ignoreCase = true) ?: false) ||
                (name?.endsWith("vob", ignoreCase = true) ?: false) ||
                (name?.endsWith("3gp", ignoreCase = true) ?: false)
    }

    fun isBt(name: String?): Boolean {
        // ".torrent" and ".metalink" names both map to R.mipmap.bt_icon in getFileIcon.
        return (name?.endsWith("torrent", ignoreCase = true) ?:false) || (name?.endsWith("metalink", ignoreCase = true)
                ?: false)
    }


    fun isZip(name: String?): Boolean {
        // Only a final "zip" or "tar" counts, so "a.tar.gz" ends in "gz" and gets R.mipmap.unk.
        return (name?.endsWith("zip", ignoreCase = true) ?:false) || (name?.endsWith("tar", ignoreCase = true) ?:false)
    }

}
