/*
 * Shows the referenced view through DialogUtil.showDialogNotBack for the activity and returns its
 * result.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.view.View

import com.ixrevia.hibackup.utils.DialogUtil

import kotlin.jvm.internal.Ref

private suspend fun moveUsbToLocalDialog(
    activity: Activity,
    view: Ref.ObjectRef<View>
) = DialogUtil.showDialogNotBack(activity, view.element)
