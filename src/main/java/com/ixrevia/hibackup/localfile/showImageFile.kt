/*
 * Loads every image in the current list into LocalImageManager, records the tapped file's index
 * there, then opens LocalImageActivity.
 */
package com.ixrevia.hibackup.localfile

import android.content.Intent
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.image.LocalImageActivity
import com.ixrevia.hibackup.image.LocalImageManager
import com.ixrevia.hibackup.saf.FileIconConverter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showImageFile(fragment: LocalFileFragment, fileItem:LocalFileItem) {
    withContext(Dispatchers.Default) {
        // source is appended to here without being cleared, so the index counts any entries
        // already in it.
        for (item in fragment.viewModel.fileItems.value) {
            if (FileIconConverter.isImage(item.file.name)) {
                LocalImageManager.source.add(HSFileItem().apply { filePath = item.file.path; fileName = item.file.name })
            }
            // The index is read after the add, so the fourth image added gets 3.
            if (item == fileItem) {
                LocalImageManager.index = LocalImageManager.source.size - 1
            }
        }
    }
    fragment.startActivity(Intent(fragment.activity, LocalImageActivity::class.java))
}
