/*
 * Reports local-to-local success by invoking SAFOpBoard.onceItem with true, and does nothing when
 * that callback is null.
 */
package com.ixrevia.hibackup.saf

/**
 * Description: 成功上报(本地->本地)
 */

suspend fun notifyLocalToLocalSuccess() {
    SAFOpBoard.onceItem?.invoke(true)
}
