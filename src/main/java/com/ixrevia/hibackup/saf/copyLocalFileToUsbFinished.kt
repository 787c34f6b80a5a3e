/*
 * Runnable that calls SAFOpBoard.onceFile with null, and does nothing if no callback is set.
 */
package com.ixrevia.hibackup.saf

internal object copyLocalFileToUsbFinished : Runnable {
    override fun run() {
        SAFOpBoard.onceFile?.invoke(null)
    }
}
