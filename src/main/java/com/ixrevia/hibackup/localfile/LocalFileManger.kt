/*
 * Builds the directory listings and recursive sizes for local files. getLocalFileList deletes
 * leftover ".hiBackTemp" files, drops hidden entries, and in path-choosing mode also drops files
 * already held in SAFOpBoard. It then sorts the rest and wraps each one in a LocalFileItem.
 */
package com.ixrevia.hibackup.localfile

import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.utils.ToolUtils
import java.io.File

object LocalFileManger {
    fun getLocalFileList(file: File, type: String = "default"): ArrayList<LocalFileItem> {
        try {
            if (!file.isDirectory) {
                return ArrayList()
            } else {
                val files = file.listFiles() ?: return ArrayList()
                // Remove leftover temporary backup files
                files.forEach {
                    if (it.name.contains(".hiBackTemp")) {
                        it.delete()
                    }
                }
                // Files deleted just above are left out too.
                var listFile: List<File> = files
                    .filter {
                        !it.name.startsWith(".") && it.exists()
                    }
                // Paths matching an entry in SAFOpBoard.opLocalFiles are removed only when type is
                // "choose_path" and SAFOpBoard.from is From.Local.
                if (type == "choose_path" && SAFOpBoard.from == From.Local){
                    listFile = listFile.filterNot { listItem ->
                        SAFOpBoard.opLocalFiles.find { listItem.path == it.file.path } != null
                    }
                }
                // false sorts before true, so directories come first; within each group, the
                // getPingYin key of the name sets the order.
                listFile = listFile.sortedWith(
                    compareBy(
                        {
                            !it.isDirectory
                        },
                        { ToolUtils.getPingYin(it.name) }
                    )
                )
                val fileBeanList = ArrayList<LocalFileItem>()
                for (listItem: File in listFile) {
                    val fileBean = LocalFileItem()
                    fileBean.file = listItem
                    fileBeanList.add(fileBean)
                }
                return fileBeanList
            }
        } catch (e: Exception) {
            // Any exception while listing, deleting or sorting gives an empty list.
            e.printStackTrace()
            return ArrayList()

        }
    }

    @JvmStatic
    fun getLocalFileSize(file: File): Long {
        return if (file.isDirectory) {
            // The directory's own length() is counted as well as each child, recursively. If
            // listFiles() returns null, only that own length is counted.
            var dirSize = file.length()
            file.listFiles()?.forEach {
                dirSize += getLocalFileSize(it)
            }
            dirSize
        } else {
            file.length()
        }
    }
}
