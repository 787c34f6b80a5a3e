/*
 * Suspending inline shortcut that passes the file and activity to TransDialogUtil.getVCFAction and
 * returns its result.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import java.io.File

private suspend inline fun copyUsbToLocalAction(file: File, activity: Activity) = TransDialogUtil.getVCFAction(file, activity)
