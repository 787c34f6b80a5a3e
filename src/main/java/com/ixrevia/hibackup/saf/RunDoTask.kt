package com.ixrevia.hibackup.saf

import android.app.Activity
import com.ixrevia.hibackup.localfile.LocalFileManger
import com.ixrevia.hibackup.logger.XLog
import com.ixrevia.hibackup.utils.getPartOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one transfer or delete that callers describe beforehand in SAFOpBoard's from, to and op
 * fields, reporting through the board's ready and finish callbacks.
 */
suspend fun runDoTask(activity: Activity) {
    // Clears leftover state from an earlier task before the new one is sized and run.
    SAFOpBoard.cleanBeforeTask()
    XLog.i(
        "SAFOpBoard",
        SAFOpBoard.op.toString() + " from " + SAFOpBoard.from.toString() + " to " + SAFOpBoard.to.toString()
    )
    withContext(Dispatchers.IO) {
        SAFOpBoard.running = true
        // When the target lacks space, calculateTotalNum has already set failNum and called
        // finish, so the task stops here without calling ready or any start function.
        if (!calculateTotalNum()) return@withContext
        // The ready and finish callbacks run on the main dispatcher while the sizing and file work
        // stay on IO.
        withContext(Dispatchers.Main) {
            SAFOpBoard.ready?.invoke()
        }
        if (SAFOpBoard.from == From.Usb && SAFOpBoard.to == To.Usb && SAFOpBoard.op == Op.Copy) {
            SAFOpBoard.startCopyUsbToUsb(activity)
        } else if (SAFOpBoard.from == From.Usb && SAFOpBoard.to == To.Usb && SAFOpBoard.op == Op.Move) {
            SAFOpBoard.startMoveUsbToUsb(activity)
        } else if (SAFOpBoard.from == From.Usb && SAFOpBoard.to == To.Local && SAFOpBoard.op == Op.Copy) {
            SAFOpBoard.startCopyUsbToLocal(activity)
        } else if (SAFOpBoard.from == From.Usb && SAFOpBoard.to == To.Local && SAFOpBoard.op == Op.Move) {
            SAFOpBoard.startMoveUsbToLocal(activity)
        } else if (SAFOpBoard.from == From.Local && SAFOpBoard.to == To.Usb && (SAFOpBoard.op == Op.Copy || SAFOpBoard.op == Op.Add)) {
            SAFOpBoard.startCopyLocalToUsb(activity)
        } else if (SAFOpBoard.from == From.Local && SAFOpBoard.to == To.Usb && SAFOpBoard.op == Op.Move) {
            SAFOpBoard.startMoveLocalToUsb(activity)
        } else if (SAFOpBoard.from == From.Local && SAFOpBoard.to == To.Local && SAFOpBoard.op == Op.Copy) {
            SAFOpBoard.startCopyLocalToLocal(activity)
        } else if (SAFOpBoard.from == From.Local && SAFOpBoard.to == To.Local && SAFOpBoard.op == Op.Move) {
            SAFOpBoard.startMoveLocalToLocal(activity)
        } else if (SAFOpBoard.from == From.Usb && SAFOpBoard.op == Op.Delete) {
            SAFOpBoard.startDeleteUsb()
        } else if (SAFOpBoard.from == From.Local && SAFOpBoard.op == Op.Delete) {
            SAFOpBoard.startDeleteLocal()
        }
        // running is cleared before finish is invoked, so the callback runs after the flag is
        // already false.
        SAFOpBoard.running = false
        withContext(Dispatchers.Main) {
            SAFOpBoard.finish?.invoke()
        }
    }
}

/**
 * The task's total size, then the free-space check of its target. When the target cannot hold it,
 * every item counts as failed, finish reports it and false ends the task.
 */
suspend fun calculateTotalNum(): Boolean {
    if (SAFOpBoard.from == From.Usb) {
        // The total is summed over the selected USB files here, or over local files below; an
        // empty selection gives 0.
        SAFOpBoard.allSize = SAFOpBoard.opUsbFiles.sumOf {
            SAFManager.getUsbFileSize(
                it.usbFile
            )
        }
    }
    if (SAFOpBoard.from == From.Local) {
        SAFOpBoard.allSize = SAFOpBoard.opLocalFiles.sumOf {
            LocalFileManger.getLocalFileSize(
                it.file
            )
        }
    }
    // Delete passes neither space check, so for it this function returns true.
    if (SAFOpBoard.to == To.Usb && (SAFOpBoard.op == Op.Move || SAFOpBoard.op == Op.Copy || SAFOpBoard.op == Op.Add)) {
        // Free space comes from the partition holding the USB target path; a null partition is
        // treated as 0 free bytes.
        val p = getPartOf(SAFOpBoard.usbTargetPath)
        XLog.i("SAFOpBoard", "总大小" + SAFOpBoard.allSize + "， 磁盘剩余" + p?.freeSpace)
        // require a 10 MB margin on top of the total size
        SAFOpBoard.usbSpaceNotEnough = (p?.freeSpace ?: 0L) < SAFOpBoard.allSize + TransDialogUtil.SPACE;
        if (SAFOpBoard.usbSpaceNotEnough) {
            // Every selected item counts as failed, so three chosen local files give failNum 3.
            SAFOpBoard.failNum =
                if (SAFOpBoard.from == From.Local) SAFOpBoard.opLocalFiles.size else SAFOpBoard.opUsbFiles.size
            withContext(Dispatchers.Main) {
                SAFOpBoard.finish?.invoke()
            }
            return false
        }
    } else if (SAFOpBoard.to == To.Local && (SAFOpBoard.op == Op.Move || SAFOpBoard.op == Op.Copy)) {
        // The local target's free space comes from SAFHelper.queryAvailableExternal instead of a
        // partition lookup, and Add is not checked on this side.
        val p = SAFHelper.queryAvailableExternal();
        SAFOpBoard.localSpaceNotEnough =
            p < SAFOpBoard.allSize + TransDialogUtil.SPACE;
        XLog.i("SAFOpBoard", "总大小" + SAFOpBoard.allSize + "， 磁盘剩余" + p)
        if (SAFOpBoard.localSpaceNotEnough) {
            SAFOpBoard.failNum =
                if (SAFOpBoard.from == From.Local) SAFOpBoard.opLocalFiles.size else SAFOpBoard.opUsbFiles.size
            withContext(Dispatchers.Main) {
                SAFOpBoard.finish?.invoke()
            }
            return false
        }
    }
    return true
}
