/*
 * Forwards the local delete result flag to SAFOpBoard.onceItem when it is set.
 */
package com.ixrevia.hibackup.saf

import kotlin.jvm.internal.Ref

internal fun deleteLocalNotify(suc: Ref.BooleanRef) {
    SAFOpBoard.onceItem?.invoke(suc.element)
}
