package com.ixrevia.hibackup.saf

import android.app.Activity
import com.ixrevia.hibackup.data.LocalFileItem
import java.io.File

/**
 * Description: 获取同名文件的处理方式(本地->本地)
 */

suspend fun askSameActionLocal(opFile: LocalFileItem, child: File?, activity: Activity) =
    TransDialogUtil.getSameAction(
        FileWrap(opFile.file),
        FileWrap(child),
        activity
    )
