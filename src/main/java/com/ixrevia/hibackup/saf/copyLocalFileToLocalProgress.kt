/*
 * Runnable that calls SAFOpBoard.onceWrite, and does nothing while that callback is unset.
 */
package com.ixrevia.hibackup.saf

internal object copyLocalFileToLocalProgress : Runnable {
    override fun run() {
        SAFOpBoard.onceWrite?.invoke()
    }
}
