/*
 * Wraps the USB source document and the DocumentFile held by child as FileWraps for
 * TransDialogUtil.getSameAction; any other element type fails the cast.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.data.USBFileItem
import kotlin.jvm.internal.Ref

private suspend fun startMoveUsbToUsbAction(
    opFile: USBFileItem,
    child: Ref.ObjectRef<*>,
    activity: Activity
) = TransDialogUtil.getSameAction(
    FileWrap(doc = opFile.usbFile),
    FileWrap(doc = child.element as DocumentFile),
    activity
)
