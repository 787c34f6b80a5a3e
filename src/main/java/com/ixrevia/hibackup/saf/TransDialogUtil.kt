/*
 * Builds the dialogs around a file job kept in SAFOpBoard: an optional move warning, a bottom
 * progress sheet, a failure summary, and two suspending prompts for VCF files and name clashes.
 * easyDoTask is the entry point; it may first show the move tip, then opens the progress sheet
 * right before calling SAFOpBoard.doTask. The progress sheet installs ready, onceWrite, onceItem
 * and finish lambdas on SAFOpBoard that update its views. In finish it closes itself and shows a
 * toast or an error dialog. The dialog field tracks the open progress sheet, and dialogDismiss is
 * a one-shot hook run and cleared when a job succeeds or its error dialog is acknowledged.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.SP
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.utils.ToolUtils
import com.ixrevia.hibackup.utils.getString
import com.ixrevia.hibackup.view.CustomDialog
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 一些 Dialog
 */
object TransDialogUtil {

    /**
     * Reads the stored flag, defaulting to true, so the move tip keeps appearing until the user
     * ticks its box and confirms.
     */
    private fun moveTipDialogNeedShow(): Boolean = SP.get("moveTipDialogNeedShow", true)

    const val SPACE = (1024 * 1024 * 10)

    /**
     * Holds the progress sheet while it is showing; it is set after show() in
     * showTransDialogWithProgress and reset to null by that sheet's dismiss listener.
     */
    var dialog: Dialog? = null

    /**
     * One-shot hook, run and then cleared either when a job finishes with no failures or when the
     * error dialog's OK is pressed; the cancel button does not run it.
     */
    var dialogDismiss: (() -> Unit)? = null

    /**
     * Starts the job held in SAFOpBoard, putting a move tip in front of moves when the stored flag
     * asks for it.
     */
    fun easyDoTask(activity: Activity) {
        if (SAFOpBoard.op == Op.Move) {
            if (moveTipDialogNeedShow()) {
                // On this path the progress sheet and the task start only when the tip's confirm
                // button is pressed.
                showMoveTipDialog(activity, confirm = {
                    showTransDialogWithProgress(activity)
                    SAFOpBoard.doTask(activity)
                })
            } else {
                // In every branch the sheet is shown before doTask, so the SAFOpBoard callbacks it
                // installs are in place when the task is started.
                showTransDialogWithProgress(activity)
                SAFOpBoard.doTask(activity)
            }
        } else {
            showTransDialogWithProgress(activity)
            SAFOpBoard.doTask(activity)
        }
    }

    //移动文件提示
    private fun showMoveTipDialog(activity: Activity, confirm: (() -> Unit)? = null) {
        val v = activity.layoutInflater.inflate(R.layout.dialog_move_tip, null)
        val alertDialog = DialogUtil.showDialog(activity, v)
        // Clicking the row flips the image's selected state, which acts as the tip's tick box.
        v.findViewById<LinearLayout>(R.id.moveNo).setOnClickListener {
            v.findViewById<ImageView>(R.id.moveIv).isSelected = !v.findViewById<ImageView>(R.id.moveIv).isSelected
        }
        v.findViewById<TextView>(R.id.moveConfirm).setOnClickListener {
            // The box's final state is written when confirm is pressed, so a cancelled tip keeps
            // the preference.
            SP.set("moveTipDialogNeedShow", !v.findViewById<ImageView>(R.id.moveIv).isSelected)
            // confirm runs before dismiss, so the progress sheet is opened while the tip is still
            // on screen.
            confirm?.invoke()
            alertDialog.dismiss()
        }
        alertDialog.show()
    }

    //操作进度对话框
    internal fun showTransDialogWithProgress(activity: Activity) {
        val v = activity.layoutInflater.inflate(R.layout.dialog_process, null)
        val alertDialog = DialogUtil.showBottomDialog(activity, v)
        // allSize stays empty until the ready callback runs, so size text shown before that is the
        // current size followed by a bare slash.
        var allSize = ""
        var curSize = ""
        // The title picks the verb for the current op; Op.Non and any other value leave it blank.
        v.findViewById<TextView>(R.id.progressTitle).text = (
                if (SAFOpBoard.op == Op.Copy) {
                    getString(R.string.copying)
                } else if (SAFOpBoard.op == Op.Delete) {
                    getString(R.string.deleting)
                } else if (SAFOpBoard.op == Op.Move) {
                    getString(R.string.moving)
                } else if (SAFOpBoard.op == Op.Add) {
                    getString(R.string.adding)
                } else ""
                )

        // The counter starts at zero over the USB or the local file list, depending on the source.
        if (SAFOpBoard.from == From.Usb) {
            v.findViewById<TextView>(R.id.count).text = "0/${SAFOpBoard.opUsbFiles.size}"
        } else {
            v.findViewById<TextView>(R.id.count).text = "0/${SAFOpBoard.opLocalFiles.size}"
        }

        v.findViewById<TextView>(R.id.size).text = ""

        // Formats the total once and keeps it in the local shared with the two progress callbacks
        // below.
        SAFOpBoard.ready = {
            allSize = ToolUtils.formatSize(HSApplication.mContext, SAFOpBoard.allSize.toFloat())
        }

        SAFOpBoard.onceWrite = {
            curSize = ToolUtils.formatSize(HSApplication.mContext, SAFOpBoard.curSize.toFloat())
            v.findViewById<TextView>(R.id.size).text = "$curSize/$allSize"
            var pb = 0L
            try {
                // Gives progress in thousandths of the total: allSize 5,000,000 and curSize
                // 2,500,000 give a divisor of 5,000 and a value of 500. With allSize below 1,000
                // the divisor is 0, the Long division throws ArithmeticException, and the catch
                // leaves the bar at 0.
                pb = SAFOpBoard.curSize / (SAFOpBoard.allSize / 1000)
            } catch (e: Exception) {
            }
            v.findViewById<ProgressBar>(R.id.pb).progress = pb.toInt()
        }

        // Does the same size and bar update as onceWrite, and also refreshes the item counter from
        // curItemNum.
        SAFOpBoard.onceItem = {
            curSize = ToolUtils.formatSize(HSApplication.mContext, SAFOpBoard.curSize.toFloat())
            v.findViewById<TextView>(R.id.size).text = "$curSize/$allSize"
            var pb = 0L
            try {
                pb = SAFOpBoard.curSize / (SAFOpBoard.allSize / 1000)
            } catch (e: Exception) {
            }
            v.findViewById<ProgressBar>(R.id.pb).progress = pb.toInt()

            if (SAFOpBoard.from == From.Usb) {
                v.findViewById<TextView>(R.id.count).text = "${SAFOpBoard.curItemNum}/${SAFOpBoard.opUsbFiles.size}"
            } else {
                v.findViewById<TextView>(R.id.count).text = "${SAFOpBoard.curItemNum}/${SAFOpBoard.opLocalFiles.size}"
            }

        }

        // Both branches dismiss the sheet and both end with cleanAfterTask, which runs after the
        // toast or error dialog has been started.
        SAFOpBoard.finish = {
            if (SAFOpBoard.failNum != 0 || SAFOpBoard.failItem != 0) {
                alertDialog.dismiss()
                // failNum is used when it is positive; with failNum 0 and failItem 3 the title
                // reports 3.
                val failNum = if (SAFOpBoard.failNum > 0) SAFOpBoard.failNum else SAFOpBoard.failItem
                // Any op other than Copy, Move or Add, including Delete, gets the delete-failure
                // text.
                val title = when (SAFOpBoard.op) {
                    Op.Copy -> HSApplication.mContext.getString(R.string.files_copy_fail, failNum)
                    Op.Move -> HSApplication.mContext.getString(R.string.files_move_fail, failNum)
                    Op.Add -> HSApplication.mContext.getString(R.string.files_add_fail, failNum)
                    else -> HSApplication.mContext.getString(R.string.files_delete_fail, failNum)
                }
                // USB shortage is checked before phone shortage; with neither flag set the dialog
                // shows an empty message.
                if (SAFOpBoard.usbSpaceNotEnough) {
                    showErrorDialog(activity, title, getString(R.string.usb_space_not_enough))
                } else if (SAFOpBoard.localSpaceNotEnough) {
                    showErrorDialog(activity, title, getString(R.string.phone_space_not_enough))
                } else showErrorDialog(activity, title, "")
            } else {
                alertDialog.dismiss()
                // Only the success path runs the hook here; on failure it waits for the error
                // dialog's OK button.
                dialogDismiss?.invoke()
                dialogDismiss = null

                //成功提示
                when (SAFOpBoard.op) {
                    Op.Copy -> ToastUtil.showShortToast(R.string.copy_suc)
                    Op.Move -> ToastUtil.showShortToast(R.string.move_suc)
                    Op.Delete -> ToastUtil.showShortToast(R.string.delete_suc)
                    Op.Add -> ToastUtil.showShortToast(R.string.add_suc)
                    Op.Non -> {}
                }
            }
            SAFOpBoard.cleanAfterTask()
        }

        // Cancelling asks SAFOpBoard to stop and closes the sheet; dialogDismiss is not run on
        // this path.
        v.findViewById<TextView>(R.id.progressCancel).setOnClickListener {
            SAFOpBoard.cancel()
            alertDialog.dismiss()
        }

        // Clears the field on every dismissal, whether from finish, cancel or any other path.
        alertDialog.setOnDismissListener {
            dialog = null
        }
        alertDialog.show()
        dialog = alertDialog
    }

    /**
     * 完成Dialog，失败时提示
     */
    internal fun showErrorDialog(activity: Activity, title: String, msg: String) {
        val v = activity.layoutInflater.inflate(R.layout.dialog_error, null)
        val alertDialog = DialogUtil.showBottomDialog(activity, v)
        v.findViewById<TextView>(R.id.errorTitle).text = title
        v.findViewById<TextView>(R.id.msg).text = msg
        // The OK button runs and clears dialogDismiss before closing, so the job's one-shot hook
        // ends here on failure.
        v.findViewById<TextView>(R.id.ok).setOnClickListener {
            dialogDismiss?.invoke()
            dialogDismiss = null
            alertDialog.dismiss()
        }
        alertDialog.show()
    }

    /**
     * VCF对话框
     */
    suspend fun getVCFAction(file: File, activity: Activity): VCFAction = suspendCoroutine {
        // The coroutine resumes with Merge from the first button or Skip from the second, and the
        // dialog is closed afterwards.
        DialogUtil.AlertTypeDialog(activity,
                CustomDialog.DialogType.NORMAL,
                getString(R.string.detect_vcf),
                "",
                R.string.vcf_merge,
                R.string.vcf_skip,
                DialogInterface.OnClickListener { dialog, which ->
                    it.resume(VCFAction.Merge)
                    dialog.dismiss()
                },
                DialogInterface.OnClickListener { dialog, which ->
                    it.resume(VCFAction.Skip)
                    dialog.dismiss()
                })
    }

    //同名文件对话框  sameName && 是否处理过了,apply处理时，此处直接返回选择结果
    suspend fun getSameAction(from: FileWrap, to: FileWrap, activity: Activity): SameAction {
        // A choice saved with the apply-to-all box is returned at once, so later clashes in the
        // same job skip the dialog.
        return if (SAFOpBoard.sameAction != null) {
            SAFOpBoard.sameAction!!
        } else {
            suspendCoroutine { continuation ->
                val v = activity.layoutInflater.inflate(R.layout.dialog_same, null)
                val alertDialog = DialogUtil.showBottomDialog(activity, v)
                // Row 1 describes the existing target and row 2 the incoming source.
                v.findViewById<TextView>(R.id.name1).text = to.name()
                v.findViewById<TextView>(R.id.name2).text = from.name()
                v.findViewById<TextView>(R.id.time1).text = to.mTime()
                v.findViewById<TextView>(R.id.time2).text = from.mTime()
                v.findViewById<TextView>(R.id.size1).text = to.size()
                v.findViewById<TextView>(R.id.size2).text = from.size()

                if (to.isDir()) {
                    v.findViewById<ImageView>(R.id.iv1).setImageResource(R.mipmap.folder)
                } else {
                    // Image files get a Glide preview loaded from their uri with a placeholder;
                    // other files get a type icon, and folders a folder icon.
                    if (FileIconConverter.isImage(to.name())) {
                        Glide.with(activity)
                                .load(to.uri())
                                .placeholder(R.mipmap.pic)
                                .into(v.findViewById<ImageView>(R.id.iv1))
                    } else {
                        v.findViewById<ImageView>(R.id.iv1).setImageResource(FileIconConverter.getFileIcon(to.name()))
                    }
                }

                if (from.isDir()) {
                    v.findViewById<ImageView>(R.id.iv2).setImageResource(R.mipmap.folder)
                } else {
                    if (FileIconConverter.isImage(from.name())) {
                        Glide.with(activity)
                                .load(from.uri())
                                .placeholder(R.mipmap.pic)
                                .into(v.findViewById<ImageView>(R.id.iv2))
                    } else {
                        v.findViewById<ImageView>(R.id.iv2).setImageResource(FileIconConverter.getFileIcon(from.name()))
                    }
                }

                // The source's label says moving for Op.Move and copying for every other op.
                if (SAFOpBoard.op == Op.Move) {
                    v.findViewById<TextView>(R.id.tag2).text = getString(R.string.file_moving)
                } else {
                    v.findViewById<TextView>(R.id.tag2).text = getString(R.string.file_copying)
                }

                v.findViewById<LinearLayout>(R.id.actionSame).setOnClickListener {
                    v.findViewById<ImageView>(R.id.actionIv).isSelected = !v.findViewById<ImageView>(R.id.actionIv).isSelected
                }
                // Each of the three buttons saves its choice to SAFOpBoard only when the box is
                // ticked, then resumes the coroutine with that choice and closes the dialog.
                v.findViewById<TextView>(R.id.action2).setOnClickListener {
                    if (v.findViewById<ImageView>(R.id.actionIv).isSelected)
                        SAFOpBoard.sameAction = SameAction.Two
                    continuation.resume(SameAction.Two)
                    alertDialog.dismiss()
                }
                v.findViewById<TextView>(R.id.action1).setOnClickListener {
                    if (v.findViewById<ImageView>(R.id.actionIv).isSelected)
                        SAFOpBoard.sameAction = SameAction.One
                    continuation.resume(SameAction.One)
                    alertDialog.dismiss()
                }
                v.findViewById<TextView>(R.id.action0).setOnClickListener {
                    if (v.findViewById<ImageView>(R.id.actionIv).isSelected)
                        SAFOpBoard.sameAction = SameAction.Zero
                    continuation.resume(SameAction.Zero)
                    alertDialog.dismiss()
                }
                alertDialog.show()
            }
        }
    }
}
