package com.ixrevia.hibackup.saf

import android.view.View
import com.ixrevia.hibackup.view.RenameDialog

class UsbFileRenameClickListener(private val fragment: UsbFileFragment):View.OnClickListener {
    override fun onClick(p0: View?) {
        var oldName: String? = null
        // Only the first selected item is renamed; an empty selection throws here.
        val usbFileItem = fragment.viewModel.selectFileItems.value[0]
        // An item with a null name opens no dialog.
        usbFileItem.name?.let {
            oldName = it
            val dialog = RenameDialog(fragment.activity, true, it, 10002)
            dialog.show()
            dialog.setConfirmBtnListener(
                UsbFileRenameConfirmClickListener(
                    fragment,
                    dialog,
                    oldName!!
                )
            )
            dialog.setCancelBtnListener(UsbFileRenameCancelClickListener(dialog))
        }
    }
}
