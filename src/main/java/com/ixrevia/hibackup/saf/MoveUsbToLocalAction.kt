/*
 * Passes the referenced file and the activity to TransDialogUtil.getVCFAction and returns its
 * result.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity

import java.io.File

import kotlin.jvm.internal.Ref

private suspend fun moveUsbToLocalAction(
    file: Ref.ObjectRef<File>,
    activity: Activity
) = TransDialogUtil.getVCFAction(file.element, activity)
