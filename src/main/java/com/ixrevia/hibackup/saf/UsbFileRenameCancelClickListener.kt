/*
 * Handles cancel in the rename dialog by hiding the soft keyboard, then dismissing the dialog.
 */
package com.ixrevia.hibackup.saf

import android.view.View
import com.ixrevia.hibackup.view.RenameDialog

class UsbFileRenameCancelClickListener(private val dialog: RenameDialog):
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.closeSoftInput()
        dialog.dismiss()
    }

}
