/*
 * Always invokes SAFOpBoard.onceItem with true, and does nothing while it is null.
 */
package com.ixrevia.hibackup.saf

internal fun reportSameDirectory() {
    SAFOpBoard.onceItem?.invoke(true)
}
