package com.ixrevia.hibackup.saf

import android.app.Activity
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.data.USBFileItem
import kotlin.jvm.internal.Ref

/**复制Usb文件到Usb下的文件夹*/
internal suspend fun copyUsbToUsbAction(opFile: USBFileItem, child: Ref.ObjectRef<DocumentFile>, activity: Activity): Any? =
    TransDialogUtil.getSameAction(FileWrap(usbFile = opFile.usbFile), FileWrap(usbFile = child.element), activity)
