/*
 * Confirm handler that records a delete of one USB item in the shared SAFOpBoard and hands the job
 * to TransDialogUtil.
 */
package com.ixrevia.hibackup.saf

import android.content.DialogInterface

internal class DeleteConfirmListener(private val owner: UsbFileItemChildClickListener, private val position: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {

        dialog.dismiss()
        SAFOpBoard.op = Op.Delete
        SAFOpBoard.from = From.Usb
        SAFOpBoard.opUsbFiles = arrayListOf(
            owner.fragment.viewModel.fileItems.value[position]
        )
        // Without an activity nothing starts; otherwise the view model's transFinish is set as
        // dialogDismiss.
        owner.fragment.activity?.let {
            TransDialogUtil.easyDoTask(it)
            TransDialogUtil.dialogDismiss = {
                owner.fragment.viewModel.transFinish()
            }
        }
    }
}
