/*
 * Sort key that yields false for directories and true for other items, so an ascending sort lists
 * directories first.
 */
package com.ixrevia.hibackup.saf

import com.ixrevia.hibackup.data.USBFileItem

private object DirectoryFirstSortKey : (USBFileItem) -> Comparable<*>? {
    override fun invoke(item: USBFileItem): Comparable<*>? {
        return !item.isDirectory
    }
}
