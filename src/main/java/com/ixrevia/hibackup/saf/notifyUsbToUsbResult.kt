package com.ixrevia.hibackup.saf

/**
 * Description: 结果上报(SAF USB->SAF USB)
 */

suspend fun notifyUsbToUsbResult(suc: Boolean) {
    // Nothing is reported when onceItem is null at call time.
    SAFOpBoard.onceItem?.invoke(suc)
}
