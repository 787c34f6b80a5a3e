package com.ixrevia.hibackup.image

import com.ixrevia.hibackup.data.USBFileItem

/**
 * The images UsbImageActivity pages through, and the one it opens at.
 */
object UsbImageManager {
    var source: MutableList<USBFileItem> = mutableListOf()
    var index = 0

    fun clean() {
        source.clear()
        index = 0
    }
}
