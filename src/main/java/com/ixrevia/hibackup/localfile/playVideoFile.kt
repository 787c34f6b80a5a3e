/*
 * Opens VideoPlayerActivity on a playlist of every video in the current list, rebuilt in the
 * shared HSApplication.fileItems, with "index" marking the tapped file.
 */
package com.ixrevia.hibackup.localfile

import android.content.Intent
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.player.VideoPlayerActivity
import com.ixrevia.hibackup.saf.FileIconConverter
import com.ixrevia.hibackup.saf.From
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun playVideoFile(fragment: LocalFileFragment, fileItem:LocalFileItem) {
    val intent = Intent(fragment.activity, VideoPlayerActivity::class.java)

    HSApplication.fileItems.clear()
    intent.putExtra("from", From.Local)
    // Builds the playlist off the main thread, and the activity starts only after it completes.
    withContext(Dispatchers.Default) {
        for (item in fragment.viewModel.fileItems.value) {
            if (FileIconConverter.isVideo(item.file.name)) {
                HSApplication.fileItems.add(fragment.changeToFileItem(item))
            }
            // The index is read after any add. If the tapped file is the third video, it gets 2. A
            // non-video gets the previous video's slot, or -1 when none precede it.
            if (item == fileItem) {
                intent.putExtra("index", HSApplication.fileItems.size-1)
            }
        }
    }
    fragment.startActivity(intent)
}
