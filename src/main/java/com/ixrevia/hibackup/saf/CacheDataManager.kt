package com.ixrevia.hibackup.saf

import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.data.USBFileItem
import java.util.Stack

/**
 * The back stack of folder levels of one browser; the USB and phone browsers and their path
 * pickers each keep their own.
 */
class CacheDataManager<T : Any> private constructor() {
    val dataStack = Stack<CacheData<T>>()

    fun pushData(data: CacheData<T>) {
        dataStack.push(data)
    }

    fun clearData() {
        dataStack.clear()
    }

    companion object {
        private val usbIns = CacheDataManager<USBFileItem>()
        private val usbChoosePathIns = CacheDataManager<USBFileItem>()
        private val localIns = CacheDataManager<LocalFileItem>()
        private val localChoosePathIns = CacheDataManager<LocalFileItem>()

        fun getUsbIns() = usbIns
        fun getUsbChoosePathIns() = usbChoosePathIns
        fun getLocalIns() = localIns
        fun getLocalChoosePathIns() = localChoosePathIns
    }
}
