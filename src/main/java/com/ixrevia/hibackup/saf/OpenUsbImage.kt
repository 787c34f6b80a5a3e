/*
 * Collects the image items of the current listing into UsbImageManager.source on the Default
 * dispatcher, records the clicked item's index, then opens UsbImageActivity.
 */
package com.ixrevia.hibackup.saf

import android.content.Intent

import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.image.UsbImageActivity
import com.ixrevia.hibackup.image.UsbImageManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UsbFileItemChildClickListener.openUsbImage(fileItem: USBFileItem) {
    withContext(Dispatchers.Default) {
        fragment.viewModel.fileItems.value.forEach {
            if (FileIconConverter.isImage(it.usbFile.name)) {
                UsbImageManager.source.add(it)
            }
            if (it == fileItem) {
                // Set after the add, so a clicked image gets its own slot: for [a.jpg, b.txt,
                // c.jpg], clicking c.jpg gives index 1.
                UsbImageManager.index = UsbImageManager.source.size - 1
            }
        }
    }
    val intent = Intent(fragment.activity, UsbImageActivity::class.java)
    fragment.startActivity(intent)
}
