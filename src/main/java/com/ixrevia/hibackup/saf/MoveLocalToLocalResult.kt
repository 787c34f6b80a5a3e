/*
 * Forwards the local-to-local move result flag to SAFOpBoard.onceItem, if set.
 */
package com.ixrevia.hibackup.saf

import kotlin.jvm.internal.Ref

internal fun moveLocalToLocalResult(suc: Ref.BooleanRef) {
    SAFOpBoard.onceItem?.invoke(suc.element)
}
