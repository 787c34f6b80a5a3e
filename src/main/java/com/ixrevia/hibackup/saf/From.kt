package com.ixrevia.hibackup.saf

/**
 * The source side of a file task.
 */
enum class From {
    Non, Local, Usb
}
