/*
 * Inline shortcut that shows the view through DialogUtil.showDialogNotBack and returns whatever
 * that call returns.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.view.View
import com.ixrevia.hibackup.utils.DialogUtil

private inline fun copyUsbToLocalDialog(activity: Activity, view: View?) = DialogUtil.showDialogNotBack(activity, view)
