package com.ixrevia.hibackup.saf

/**
 * The answer to a contacts file that reached the phone: merge it into the contacts, or leave it.
 */
enum class VCFAction {
    Merge, Skip
}
