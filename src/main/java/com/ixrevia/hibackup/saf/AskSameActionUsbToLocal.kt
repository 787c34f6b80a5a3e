package com.ixrevia.hibackup.saf

import android.app.Activity
import com.ixrevia.hibackup.data.USBFileItem
import java.io.File

/**
 * Description: 获取同名文件的处理方式(SAF USB->本地)
 */

internal suspend fun askSameActionUsb(opFile: USBFileItem, child: File?, activity: Activity) =
    TransDialogUtil.getSameAction(
        FileWrap(null, opFile.usbFile),
        FileWrap(child),
        activity
    )
