package com.ixrevia.hibackup.saf

/**
 * Posts the pending write callback from a Runnable. Nothing happens when SAFOpBoard.onceWrite is
 * unset.
 */
private object SAFManagerCopyLocalFileToLocal2 : Runnable {
    override fun run() {
        SAFOpBoard.onceWrite?.invoke()
    }
}
