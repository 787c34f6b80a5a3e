package com.ixrevia.hibackup.saf

import android.app.Activity
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.data.USBFileItem

/**复制Usb文件到Usb下的文件夹*/
internal suspend fun askSameActionUsb(opFile: USBFileItem, child: DocumentFile, activity: Activity): Any? =
    TransDialogUtil.getSameAction(FileWrap(doc = opFile.usbFile), FileWrap(doc = child), activity)
