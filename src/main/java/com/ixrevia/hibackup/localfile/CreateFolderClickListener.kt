/*
 * Closes the rename dialog's soft keyboard and then dismisses the dialog whenever the bound view
 * is clicked.
 */
package com.ixrevia.hibackup.localfile

import android.view.View
import com.ixrevia.hibackup.view.RenameDialog

class CreateFolderClickListener(private val reNameDialog: RenameDialog): View.OnClickListener {
    override fun onClick(v: View?) {
        reNameDialog.closeSoftInput()
        reNameDialog.dismiss()
    }
}
