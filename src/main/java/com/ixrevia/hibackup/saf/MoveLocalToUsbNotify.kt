/*
 * Forwards the local-to-USB move result flag to SAFOpBoard.onceItem, if set.
 */
package com.ixrevia.hibackup.saf

import kotlin.jvm.internal.Ref

internal fun moveLocalToUsbNotify(suc: Ref.BooleanRef) {
    SAFOpBoard.onceItem?.invoke(suc.element)
}
