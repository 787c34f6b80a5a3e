package com.ixrevia.hibackup.saf

import android.app.Activity
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.data.LocalFileItem

/**
 * Description: 获取同名文件的处理方式(本地->SAF USB)
 */

internal suspend fun askSameActionLocal(opFile: LocalFileItem, child: DocumentFile?, activity: Activity) = TransDialogUtil.getSameAction(
    FileWrap(opFile.file),
    FileWrap(null, child),
    activity
)
