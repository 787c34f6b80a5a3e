package com.ixrevia.hibackup.saf

import android.content.DialogInterface

class UsbPartPermissionClickListener(private val fragment: UsbFileFragment,private val part: SAFHelper.USBState):
    DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        // Uses the same request code 888 as the pre-Android 10 path.
        SAFHelper.requestPermission(fragment.activity, part.name,888)
        p0?.dismiss()
    }
}
