/*
 * Forwards the local-to-local outcome to SAFOpBoard.onceItem, and does nothing when that callback
 * is null.
 */
package com.ixrevia.hibackup.saf

/**
 * Description: 结果上报(本地->本地)
 */

suspend fun notifyLocalToLocalResult(suc: Boolean) {
    SAFOpBoard.onceItem?.invoke(suc)
}
