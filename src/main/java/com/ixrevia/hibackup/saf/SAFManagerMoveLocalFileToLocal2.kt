package com.ixrevia.hibackup.saf

/**
 * Runnable that fires SAFOpBoard.onceWrite. The safe call skips a null callback.
 */
private object SAFManagerMoveLocalFileToLocal2 : Runnable {
    override fun run() {
        SAFOpBoard.onceWrite?.invoke()
    }
}
