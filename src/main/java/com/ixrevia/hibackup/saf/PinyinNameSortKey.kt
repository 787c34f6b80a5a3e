/*
 * Sort key that returns the item's pinyinName, which may be null, for name ordering.
 */
package com.ixrevia.hibackup.saf

import com.ixrevia.hibackup.data.USBFileItem

private object PinyinNameSortKey : (USBFileItem) -> Comparable<*>? {
    override fun invoke(item: USBFileItem): Comparable<*>? {
        return item.pinyinName
    }
}
