/*
 * Forwards the USB-to-local outcome to SAFOpBoard.onceItem, and does nothing when that callback is
 * null.
 */
package com.ixrevia.hibackup.saf

/**
 * Description: 结果上报(SAF USB->本地)
 */

suspend fun notifyUsbToLocalResult(suc: Boolean) {
    SAFOpBoard.onceItem?.invoke(suc)
}
