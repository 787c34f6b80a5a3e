/*
 * Passes the boolean held in suc to SAFOpBoard.onceItem, doing nothing while that callback is
 * null.
 */
package com.ixrevia.hibackup.saf

import kotlin.jvm.internal.Ref

private suspend fun startMoveUsbToUsbNotifySuc(suc: Ref.BooleanRef) = SAFOpBoard.onceItem?.invoke(suc.element)
