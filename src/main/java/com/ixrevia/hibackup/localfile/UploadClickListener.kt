/*
 * Sends the selected local files to USB. It sets an Add operation from Local to Usb on the shared
 * SAFOpBoard and starts TransDialogUtil's task. When its dialog is dismissed, the selection is
 * cleared and the activity finishes.
 */
package com.ixrevia.hibackup.localfile

import android.view.View
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.Op
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.To
import com.ixrevia.hibackup.saf.TransDialogUtil

class UploadClickListener(private val fragment: LocalFileFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        SAFOpBoard.op = Op.Add
        SAFOpBoard.from = From.Local
        SAFOpBoard.to = To.Usb
        // The !! throws if the selection has never been given a value.
        SAFOpBoard.opLocalFiles = fragment.viewModel.selectFileItems.value!!
        fragment.activity?.let {
            TransDialogUtil.easyDoTask(it)
            TransDialogUtil.dialogDismiss = {
                fragment.viewModel.unSelectAll()
                fragment.activity?.finish()
            }
        }
    }
}
