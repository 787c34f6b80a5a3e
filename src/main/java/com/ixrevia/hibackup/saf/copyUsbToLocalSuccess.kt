/*
 * Ends a successful merge: it dismisses the given dialog first, then shows a short merge_suc
 * toast.
 */
package com.ixrevia.hibackup.saf

import android.app.Dialog
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.ToastUtil

private inline fun copyUsbToLocalSuccess(dialog: Dialog) {
    dialog.dismiss()
    ToastUtil.showShortToast(R.string.merge_suc)
}
