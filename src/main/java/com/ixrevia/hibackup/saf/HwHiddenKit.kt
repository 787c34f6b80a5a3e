package com.ixrevia.hibackup.saf

/**
 * Access to the storage calls some vendors hide. Stock Android has no locked volumes, so a
 * volume is always ready to open.
 */
object HwHiddenKit {
    fun unlockStorageVolume(uuid: String?, then: () -> Unit) {
        then()
    }
}
