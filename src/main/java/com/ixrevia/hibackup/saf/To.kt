package com.ixrevia.hibackup.saf

/**
 * The target side of a file task.
 */
enum class To {
    Non, Local, Usb
}
