/*
 * Asks the user to confirm deleting the selected USB files. On confirm it records the delete job
 * on the shared SAFOpBoard, leaves edit mode and starts the task through TransDialogUtil. The
 * dismiss callback then tells the view model that the transfer is finished.
 */
package com.ixrevia.hibackup.saf

import android.content.DialogInterface
import android.view.View
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.DialogUtil

class UsbFileDeleteClickListener(private val fragment: UsbFileFragment):
    View.OnClickListener {
    override fun onClick(v: View?) {
        DialogUtil.confirmMessage(
            fragment.activity,
            R.string.confirm_delete_select,
            "",
            DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                // Operation kind, source side and the file list are all written to SAFOpBoard
                // before easyDoTask is called.
                SAFOpBoard.op = Op.Delete
                SAFOpBoard.from = From.Usb
                SAFOpBoard.opUsbFiles = fragment.viewModel.selectFileItems.value
                fragment.viewModel.isEdit.value = false
                fragment.activity?.let {
                    TransDialogUtil.easyDoTask(it)
                    TransDialogUtil.dialogDismiss = {
                        fragment.viewModel.transFinish()
                    }
                }
            }
        )
    }
}
