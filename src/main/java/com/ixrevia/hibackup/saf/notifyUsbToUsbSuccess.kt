package com.ixrevia.hibackup.saf

/**
 * Description: 成功上报(SAF USB->SAF USB)
 */

suspend fun notifyUsbToUsbSuccess() {
    // Same as notifyUsbToUsbResult(true); skipped when no callback is set.
    SAFOpBoard.onceItem?.invoke(true)
}
