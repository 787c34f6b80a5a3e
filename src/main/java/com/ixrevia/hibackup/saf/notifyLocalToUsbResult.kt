/*
 * Forwards the local-to-USB outcome to SAFOpBoard.onceItem, and does nothing when that callback is
 * null.
 */
package com.ixrevia.hibackup.saf

/**
 * Description: 结果上报(本地->SAF USB)
 */

suspend fun notifyLocalToUsbResult(suc: Boolean) {
    SAFOpBoard.onceItem?.invoke(suc)
}
