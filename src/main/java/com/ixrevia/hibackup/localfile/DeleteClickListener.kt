/*
 * Deletes local files through the shared SAFOpBoard. Each path writes a Delete operation from
 * Local onto the board and then hands it to TransDialogUtil.easyDoTask. When that task's dialog is
 * dismissed, the view model's transFinish is called.
 */
package com.ixrevia.hibackup.localfile

import android.content.DialogInterface
import android.view.View
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.Op
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.utils.DialogUtil

/**
 * 文件名称: DeleteClickListener
 * 文件描述: 删除点击
 * As a dialog listener it deletes the row at position once its confirm dialog is answered; as a
 * view listener (the bottom bar) it asks itself, then deletes the selection.
 */
class DeleteClickListener(private val fragment: LocalFileFragment, val position: Int = -1): DialogInterface.OnClickListener,
    View.OnClickListener {
    /**
     * This path requires position to index the current fileItems list, so the constructor must
     * have been given a real row.
     */
    override fun onClick(di: DialogInterface?, which: Int) {
        di?.dismiss()
        //执行删除
        SAFOpBoard.op = Op.Delete
        SAFOpBoard.from = From.Local
        // Wraps the one row in a new list, so the operation covers only that file.
        SAFOpBoard.opLocalFiles = arrayListOf(fragment.viewModel.fileItems.value[position])
        // Without an activity, the board stays filled, no task runs and transFinish is never
        // called.
        fragment.activity?.let {
            TransDialogUtil.easyDoTask(it)
            TransDialogUtil.dialogDismiss = {
                fragment.viewModel.transFinish()
            }
        }
    }

    /**
     * Nothing changes until the confirm dialog calls the listener below.
     */
    override fun onClick(v: View) {
        DialogUtil.confirmMessage(
            fragment.activity,
            R.string.confirm_delete_select,
            "",
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    SAFOpBoard.run {
                        op = Op.Delete
                        from = From.Local
                        // The !! throws if the selection has never been given a value.
                        opLocalFiles = fragment.viewModel.selectFileItems.value!!
                    }
                    // Edit mode is left before the activity check, so it ends even when no task
                    // starts.
                    fragment.viewModel.isEdit.value = false

                    // Leaving here keeps the board set, but nothing runs it.
                    val activity = fragment.activity ?: return
                    TransDialogUtil.run {
                        easyDoTask(activity)
                        dialogDismiss = {
                            fragment.viewModel.transFinish()
                        }
                    }
                }

            })
    }
}
