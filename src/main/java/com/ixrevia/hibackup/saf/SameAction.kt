package com.ixrevia.hibackup.saf

/**
 * The answer to a name clash: Zero skips the file, One overwrites the target, Two keeps both.
 */
enum class SameAction {
    Zero, One, Two
}
