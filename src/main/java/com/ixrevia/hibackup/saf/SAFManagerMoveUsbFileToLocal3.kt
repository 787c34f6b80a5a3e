package com.ixrevia.hibackup.saf

/**
 * Runnable that passes null to SAFOpBoard.onceFile. It does nothing if the callback is unset.
 */
private object SAFManagerMoveUsbFileToLocal3 : Runnable {
    override fun run() {
        SAFOpBoard.onceFile?.invoke(null)
    }
}
