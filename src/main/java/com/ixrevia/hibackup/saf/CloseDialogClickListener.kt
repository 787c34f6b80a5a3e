/*
 * Click handler that calls closeSoftInput on the rename dialog and then dismisses it, in that
 * order.
 */
package com.ixrevia.hibackup.saf

import android.view.View

import com.ixrevia.hibackup.view.RenameDialog

internal class CloseDialogClickListener(private val reNameDialog: RenameDialog) :
    View.OnClickListener {

    override fun onClick(v: View) {
        reNameDialog.closeSoftInput()
        reNameDialog.dismiss()
    }
}
