/*
 * Closes the dialog held in the shared reference, then shows a short merge-failure toast.
 */
package com.ixrevia.hibackup.saf

import android.app.Dialog

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.ToastUtil

import kotlin.jvm.internal.Ref

private suspend fun dismissMergeFail(dialog: Ref.ObjectRef<Dialog>) {
    dialog.element.dismiss()
    ToastUtil.showShortToast(R.string.merge_fail)
}
