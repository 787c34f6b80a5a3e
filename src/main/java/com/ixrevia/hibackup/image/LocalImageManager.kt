package com.ixrevia.hibackup.image

import android.app.Activity
import android.content.Intent
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.localfile.LocalImage
import com.ixrevia.hibackup.localfile.LocalVideo
import com.ixrevia.hibackup.player.VideoPlayerActivity
import com.ixrevia.hibackup.saf.From
import java.io.File

/**
 * The phone images LocalImageActivity pages through (source, from index). The phone browser fills
 * them through the image group calls; its video group goes to VideoPlayerActivity.
 */
object LocalImageManager {
    var source: MutableList<HSFileItem> = ArrayList()
    var index = 0
    private val videos = ArrayList<HSFileItem>()
    private var videoIndex = 0

    /** A new list, so that a grid which handed its own list in keeps it. */
    fun clean() {
        source = ArrayList()
        index = 0
    }

    fun addImageGroup(image: LocalImage) {
        source.add(toItem(image.file))
    }

    fun setLocalImageSelectIndex(index: Int) {
        this.index = index
    }

    fun getImageSize() = source.size

    fun gotoPreviewLocalImageActivity(activity: Activity?) {
        activity?.startActivity(Intent(activity, LocalImageActivity::class.java))
    }

    fun addVideoGroup(video: LocalVideo) {
        videos.add(toItem(video.file))
    }

    fun setLocalVideoSelectIndex(index: Int) {
        videoIndex = index
    }

    fun getVideoSize() = videos.size

    /** The group becomes the player's list, and is emptied for the next one. */
    fun gotoPreviewLocalVideoActivity(activity: Activity?) {
        HSApplication.fileItems.clear()
        HSApplication.fileItems.addAll(videos)
        videos.clear()
        activity?.startActivity(
            Intent(activity, VideoPlayerActivity::class.java).putExtra("index", videoIndex).putExtra("from", From.Local)
        )
    }

    private fun toItem(file: File) = HSFileItem().apply {
        filePath = file.path
        fileName = file.name
    }
}
