/*
 * Opens a RenameDialog prefilled with the name of the first selected USB file and attaches its
 * confirm and cancel listeners. No dialog opens if that name is null.
 */
package com.ixrevia.hibackup.saf

import android.view.View
import com.ixrevia.hibackup.view.RenameDialog

class UsbFileRenameClickListener(private val fragment: UsbFileFragment):View.OnClickListener {
    override fun onClick(v: View?) {
        // Only the first selected item is renamed, whatever else is selected.
        val usbFileItem = fragment.viewModel.selectFileItems.value[0]
        usbFileItem.name?.let {
            val dialog = RenameDialog(fragment.activity, true, it, 10002)
            dialog.show()
            dialog.setConfirmBtnListener(
                UsbFileRenameConfirmClickListener(
                    fragment,
                    dialog,
                    it
                )
            )
            dialog.setCancelBtnListener(UsbFileRenameCancelClickListener(dialog))
        }
    }
}
