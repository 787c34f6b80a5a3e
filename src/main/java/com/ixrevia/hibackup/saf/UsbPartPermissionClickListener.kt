/*
 * On confirming the partition permission dialog, it asks SAFHelper for access to that partition by
 * name, then closes the dialog.
 */
package com.ixrevia.hibackup.saf

import android.content.DialogInterface

class UsbPartPermissionClickListener(private val fragment: UsbFileFragment,private val part: SAFHelper.USBState):
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        SAFHelper.requestPermission(fragment.activity, part.name,888)
        dialog?.dismiss()
    }
}
