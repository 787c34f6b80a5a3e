package com.ixrevia.hibackup.saf

import android.content.Intent

import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.player.VideoPlayerActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Collects the videos of the current listing into HSApplication.fileItems and
 * passes the position of the chosen one as "index" while walking the list.
 */
internal suspend fun UsbFileItemChildClickListener.openUsbVideo(fileItem: USBFileItem) {
    // The intent is built first so that "index" can be set during the walk.
    val intent = Intent(fragment.activity, VideoPlayerActivity::class.java)
    // Cleared so that "index" counts only this listing's videos.
    HSApplication.fileItems.clear()
    intent.putExtra("from", From.Usb)
    // The walk runs off the main thread, and startActivity runs after it returns.
    withContext(Dispatchers.Default) {
        fragment.viewModel.fileItems.value.forEach {
            if (FileIconConverter.isVideo(it.name)) {
                HSApplication.fileItems.add(fragment.changeToFileItem(it))
            }
            if (it == fileItem) {
                // For example, with [a.mp4, b.txt, c.mp4] and c chosen, this is 1.
                intent.putExtra("index", HSApplication.fileItems.size - 1)
            }
        }
    }
    fragment.startActivity(intent)
}
