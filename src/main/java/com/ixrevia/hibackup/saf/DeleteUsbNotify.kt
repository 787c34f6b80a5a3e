/*
 * Forwards the USB delete result flag to SAFOpBoard.onceItem when it is set.
 */
package com.ixrevia.hibackup.saf

import kotlin.jvm.internal.Ref

internal fun deleteUsbNotify(suc: Ref.BooleanRef) {
    SAFOpBoard.onceItem?.invoke(suc.element)
}
