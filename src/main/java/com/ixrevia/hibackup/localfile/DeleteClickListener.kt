package com.ixrevia.hibackup.localfile

import android.content.DialogInterface
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.Op
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.TransDialogUtil

class DeleteClickListener(private val fragment: LocalFileFragment, val position: Int): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        di?.dismiss()
        //执行删除
        SAFOpBoard.op = Op.Delete
        SAFOpBoard.from = From.Local
        // Only the one item at position is deleted, read at click time, so the list must still
        // match the position the dialog was opened for.
        SAFOpBoard.opLocalFiles = arrayListOf(fragment.viewModel.fileItems.value[position])
        fragment.activity?.let {
            TransDialogUtil.easyDoTask(it)
            TransDialogUtil.dialogDismiss = {
                fragment.viewModel.transFinish()
            }
        }
    }
}
