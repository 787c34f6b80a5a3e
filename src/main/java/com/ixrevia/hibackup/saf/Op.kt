package com.ixrevia.hibackup.saf

/**
 * What a file task does. Add puts local files into the USB folder on screen.
 */
enum class Op {
    Non, Copy, Move, Delete, Add
}
