package com.ixrevia.hibackup.saf

import android.content.Intent

import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.player.AudioPlayerActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Collects the music files of the current listing into HSApplication.fileItems and
 * passes the position of the chosen one as "index" while walking the list.
 */
internal suspend fun UsbFileItemChildClickListener.openUsbAudio(fileItem: USBFileItem) {
    // The intent is built first so that "index" can be set during the walk.
    val intent = Intent(fragment.activity, AudioPlayerActivity::class.java)
    // Cleared so that "index" counts only this listing's music files.
    HSApplication.fileItems.clear()
    intent.putExtra("from", From.Usb)
    // The walk runs off the main thread, and startActivity runs after it returns.
    withContext(Dispatchers.Default) {
        fragment.viewModel.fileItems.value.forEach {
            if (FileIconConverter.isMusic(it.name)) {
                HSApplication.fileItems.add(fragment.changeToFileItem(it))
            }
            if (it == fileItem) {
                // For example, with [a.mp3, b.txt, c.mp3] and c chosen, this is 1.
                intent.putExtra("index", HSApplication.fileItems.size - 1)
            }
        }
    }
    fragment.startActivity(intent)
}
