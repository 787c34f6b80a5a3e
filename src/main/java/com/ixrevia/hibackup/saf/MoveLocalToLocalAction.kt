package com.ixrevia.hibackup.saf

import android.app.Activity
import com.ixrevia.hibackup.data.LocalFileItem
import java.io.File
import kotlin.jvm.internal.Ref

/**移动本地文件到文件夹*/
internal suspend fun moveLocalToLocalAction(opFile: LocalFileItem, child: Ref.ObjectRef<File>, activity: Activity): Any? =
    TransDialogUtil.getSameAction(FileWrap(file = opFile.file), FileWrap(file = child.element), activity)
