package com.ixrevia.hibackup.saf

import android.app.Activity
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.data.LocalFileItem
import kotlin.jvm.internal.Ref

/**移动本地文件到一个USB文件夹*/
internal suspend fun moveLocalToUsbAction(opFile: LocalFileItem, child: Ref.ObjectRef<DocumentFile>, activity: Activity): Any? =
    TransDialogUtil.getSameAction(FileWrap(file = opFile.file), FileWrap(doc = child.element), activity)
