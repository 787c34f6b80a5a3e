/*
 * Reports true to SAFOpBoard.onceItem, and is skipped while that callback is null.
 */
package com.ixrevia.hibackup.saf

private suspend fun startMoveUsbToUsbNotifyTrue() = SAFOpBoard.onceItem?.invoke(true)
