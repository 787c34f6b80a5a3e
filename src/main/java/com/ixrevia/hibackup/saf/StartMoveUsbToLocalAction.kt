/*
 * Wraps the USB source document and the File held by child as FileWraps and passes both to
 * TransDialogUtil.getSameAction.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import com.ixrevia.hibackup.data.USBFileItem
import java.io.File
import kotlin.jvm.internal.Ref

private suspend fun startMoveUsbToLocalAction(
    opFile: USBFileItem,
    child: Ref.ObjectRef<*>,
    activity: Activity
) = TransDialogUtil.getSameAction(
    FileWrap(doc = opFile.usbFile),
    FileWrap(file = child.element as File),
    activity
)
